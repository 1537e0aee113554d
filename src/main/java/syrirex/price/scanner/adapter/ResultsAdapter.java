/*
 * Shows search results, each a Precio, in a ListView. setNewInfo replaces the list with the given
 * prices up to an "END_RESULTS" marker and reports whether the marker appeared. Rows named "url"
 * are an embedded WebView loading precio.url, while others show name, dealer, price, an optional
 * distance and an image from ImageLoader, with a default image when none is given. WebView load
 * errors go to the ErrorAdapterListener, and a finished not-found page scrolls the list back to
 * its top after a short delay.
 */
package syrirex.price.scanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import syrirex.price.scanner.R;
import syrirex.price.scanner.persistence.model.Precio;
import syrirex.price.scanner.util.ErrorAdapterListener;
import syrirex.price.scanner.util.ImageLoader;
import syrirex.price.scanner.util.Utils;
import syrirex.price.scanner.widget.SyrirexTextView;
import syrirex.price.scanner.widget.WebViewClientAdapted;

public class ResultsAdapter extends BaseAdapter {

	/**
	 * Static, so it is shared by all instances and replaced by each new constructor call.
	 */
	private static LayoutInflater mInflater;
	private Context ctx;
	public ImageLoader imageLoader; // Cache de imagenes
	private ArrayList<Precio> results;
	private ListView listView;

	private ErrorAdapterListener errorListener;
	public static final String TAG_MORE_INFO = "MORE_INFO"; // Indica que hay mas resultados en el servidor

	public ResultsAdapter( Context contxt, ErrorAdapterListener list, ListView listV) {
		mInflater = LayoutInflater.from( contxt );
		ctx = contxt;
		imageLoader = new ImageLoader( ctx );
		results = new ArrayList<Precio>();
		errorListener = list;
		listView = listV;
	}

	/**
	 * Example: [A, B, END_RESULTS, C] leaves results [A, B] and returns "END_RESULTS", dropping C;
	 * [A, B] or an empty list returns TAG_MORE_INFO. The marker match ignores case, and every
	 * entry needs a non-null name.
	 */
	public String setNewInfo( ArrayList<Precio> results ) {
		// Previous results are discarded, not appended to; no change notification is sent here.
		this.results = new ArrayList<Precio>();
		for (Precio p : results) {
			if ( p.name.equalsIgnoreCase( "END_RESULTS" ) ) {
				return "END_RESULTS";
			}
			this.results.add( p );
		}
		return TAG_MORE_INFO;
	}

	/**
	 * Obtiene el tamaño de la lista de precios
	 */
	@Override
	public int getCount() {
		return results.size();
	}

	/**
	 * Obtiene un determinado elemento de la lista de precios
	 */
	@Override
	public Object getItem( int position ) {
		Object o = null;
		// Positions at or past the end yield null instead of throwing.
		if ( position < results.size() ) {
			o = results.get( position );
		}
		return o;
	}

	/**
	 * Obtiene el id de un elemento de la lista
	 */
	@Override
	public long getItemId( int position ) {
		// Results with the same name share an id.
		return results.get( position ).name.hashCode();
	}

	/**
	 * Obtiene una vista concreta del elemento de la lista, tanto si es de
	 * patrocinador como de otros
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		final Precio precio = results.get( position );
		ViewHolder holder;
		if ( convertView == null ) {
			holder = new ViewHolder();
			convertView = mInflater.inflate( R.layout.result_list_item, null,
					false );

			holder.name = ( SyrirexTextView ) convertView
					.findViewById( R.id.result_list_name );
			holder.image = ( ImageView ) convertView
					.findViewById( R.id.result_list_image );
			holder.dealer = ( SyrirexTextView ) convertView
					.findViewById( R.id.result_list_dealer );
			holder.price = ( SyrirexTextView ) convertView
					.findViewById( R.id.result_list_price );
			holder.datos = ( RelativeLayout ) convertView
					.findViewById( R.id.result_list_data );
			holder.locLayout = ( LinearLayout ) convertView
					.findViewById( R.id.result_list_loc_layout );
			holder.loc = ( SyrirexTextView ) convertView
					.findViewById( R.id.result_list_position );

			// Fuentes
			holder.name.setFont( "LiberationSans-Bold.ttf" );
			holder.price.setFont( "LiberationSans-Bold.ttf" );
			holder.web = ( WebView ) convertView
					.findViewById( R.id.result_item_webView );
			// When progress reaches 100 on a url starting with the not-found page's address, the
			// list scrolls back to the top; startsWith lets query strings still match.
			holder.web.setWebChromeClient( new WebChromeClient() {
				@Override
				public void onProgressChanged (WebView view, int progress ) {
					if (view.getProgress() == 100 && view.getUrl().startsWith( "http://www.shopscan.example/app/app_search_not_found.php" )) {
						jumpToStart( view );
					}
				}
			} );
			holder.web.setWebViewClient( new WebViewClientAdapted(ctx) {

				@Override
				public void onReceivedError( WebView view, int errorCode,
						String description, String failingUrl ) {

					// Any load error in any row's WebView is reported to the listener; the row
					// itself stays as it is.
					errorListener.onErrorAdapter();

				}

				@Override
				public boolean shouldOverrideUrlLoading( WebView view, String url ) {
					// Delegates unchanged to WebViewClientAdapted.
					return super.shouldOverrideUrlLoading( view, url );
				}

			} );
			holder.web.setVerticalScrollbarOverlay( true );
			holder.web.setHorizontalScrollbarOverlay( false );
			holder.web.getSettings().setBuiltInZoomControls( false );
			holder.web.getSettings().setSupportZoom( false );
			holder.web.getSettings().setDefaultTextEncodingName( "utf-8" );
			holder.web.getSettings().setJavaScriptEnabled( true );

			convertView.setTag( holder );
		} else {
			holder = ( ViewHolder ) convertView.getTag();
		}

		// Exact, case-sensitive match on "url", unlike the case-insensitive END_RESULTS check.
		if ( precio.name.compareTo( "url" ) == 0 ) {
			holder.web.setVisibility( View.VISIBLE );
			holder.datos.setVisibility( View.GONE );

			// Offline, no load is started, so a reused WebView keeps whatever page it showed
			// before.
			if (Utils.getNetStateOK( ctx )) {
				holder.web.loadUrl( precio.url );
			}

		} else {
			holder.web.setVisibility( View.GONE );
			holder.datos.setVisibility( View.VISIBLE );
			holder.name.setText( precio.name );
			holder.dealer.setText( precio.affiliate_source );
			holder.price.setText( precio.priceTxt );
			if (precio.distanciaLoc != null && precio.distanciaLoc.length() > 0) {
				holder.locLayout.setVisibility( View.VISIBLE );
				holder.loc.setText( precio.distanciaLoc );
			} else {
				// INVISIBLE keeps the location layout's space in the row, unlike GONE.
				holder.locLayout.setVisibility( View.INVISIBLE );
			}
			// Si existe el logo miramos si existe en cache o lo descargamos y lo
            // mostramos
            if ( precio.imageUrl != null && precio.imageUrl.length() != 0) {
                // Both branches pass the row position to the loader along with the image url.
                imageLoader.DisplayImage( precio.imageUrl, holder.image, position );
            } else { // Si no existe mostramos la imagen por defecto
                imageLoader.DisplayImage( "http://www.shopscan.example/app/images/notfoundapp.png", holder.image, position );
            }

		}
		return convertView;
	}

	private void jumpToStart(final WebView wv) {
        // After 300 ms, run on the view's UI thread, the WebView scrolls to its own top and the
        // list selects its first item after any header.
        wv.postDelayed( new Runnable() {
            @Override
            public void run() {
                wv.scrollTo( 0 , 0 );
                listView.setSelectionAfterHeaderView();
            }
        }, 300 );
	}

	static class ViewHolder {
		SyrirexTextView name;
		ImageView image;
		SyrirexTextView dealer;
		SyrirexTextView price;
		RelativeLayout datos;
		WebView web;
		LinearLayout locLayout;
		SyrirexTextView loc;
	}
}
