/*
 * Displays one price entry passed in the launching intent, loading its page in a WebView or, for
 * urls with the custom prefix checked in onCreate, handing it to another app through an
 * ACTION_VIEW intent. The options menu opens the shown page externally, reports the price as
 * wrong, marks it as a favourite, or shares a text whose placeholders are filled with the name,
 * price and a link built by buildLink. The report and favourite calls run on AsyncTasks that send
 * the url and name copied in onCreate, then show a toast. Back and up navigation both finish with
 * a result code chosen by precio.geo.
 */
package syrirex.price.scanner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import syrirex.price.scanner.controllers.PreciosController;
import syrirex.price.scanner.persistence.model.Precio;
import syrirex.price.scanner.util.Constants;
import syrirex.price.scanner.util.Utils;
import syrirex.price.scanner.widget.WebViewClientAdapted;

public class ShowPriceActivity extends AppCompatActivity {
	/**
	 * Intent extra key for the Parcelable Precio; the caller must supply it, since onCreate
	 * dereferences the value directly.
	 */
	public static final String PRECIO = "precio";
	/**
	 * Result codes set on back or up navigation: PRECIO_GEO when precio.geo is true, otherwise
	 * PRECIO_NO_GEO.
	 */
	public static final int PRECIO_GEO = 0;
	public static final int PRECIO_NO_GEO = 1;

	private LinearLayout errorLayout;
	private WebView web;

	/**
	 * The activity itself, used by the anonymous WebViewClient and the inner tasks, which run
	 * outside the activity's own methods.
	 */
	private Context ctx = this;
	private ActionBar bar;
	private Precio precio;

    /**
     * Copies of precio.url and precio.name taken in onCreate; EnviaPrecioErroneoTask and
     * EnviaFavTask send these.
     */
    private String url;
    private String name;

    /**
     * Placeholders in the share text resource; sharePrice replaces every occurrence of each with
     * the product name, the price text and the built link.
     */
    public static final String REPLACE_SHARE_PROD = "@prod";
    public static final String REPLACE_SHARE_PRICE = "@price";
    public static final String REPLACE_SHARE_LINK = "@link";

    @Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.show_price_activity );
		bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled( true );
		bar.setDisplayHomeAsUpEnabled( true );
		bar.setDisplayShowHomeEnabled( true );
		bar.setElevation(0);
		bar.setBackgroundDrawable(getResources().getDrawable(R.color.color_background_splash));


		web = (WebView) findViewById( R.id.show_price_webView );
		errorLayout = (LinearLayout) findViewById( R.id.show_price_error );
		web.getSettings().setJavaScriptEnabled( true );
		web.setWebChromeClient(new WebChromeClient());
		// On a load error the WebView is hidden and the error layout shown instead; nothing in
		// this class switches them back.
		web.setWebViewClient(new WebViewClientAdapted(ctx) {
			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
				errorLayout.setVisibility( View.VISIBLE );
				web.setVisibility( View.GONE );
			}
		} );
		web.getSettings().setBuiltInZoomControls( true );
		web.getSettings().setSupportZoom( true );

		// precio.name becomes the bar title, and url and name are kept for the menu actions and
		// the tasks.
		precio = getIntent().getParcelableExtra( PRECIO );
		bar.setTitle( precio.name );
        url = precio.url;
        name = precio.name;
		// For this prefix the WebView loads nothing and the url goes to whatever app handles
		// ACTION_VIEW for it.
		if (precio.url.startsWith("radarprice:")) {
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( url ) );
			startActivity( intent );
		} else {
			web.loadUrl( precio.url );
		}
    }

    @Override
	public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate(R.menu.show_price_menu, menu);
        return super.onCreateOptionsMenu( menu );
    }

    @Override
	public void onBackPressed() {
		// Same result-code choice as the home item in onOptionsItemSelected, so both ways out
		// report to the caller alike.
		if (precio.geo) {
			setResult( PRECIO_GEO );
		} else {
			setResult( PRECIO_NO_GEO );
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		if ( item.getItemId() == R.id.show_price_web ) {
			Intent intPrecio = new Intent( Intent.ACTION_VIEW );
			// Opens whatever page the WebView is showing now, so links followed inside the WebView
			// are kept; precio.url when it shows none (a "radarprice:" url handed on).
			intPrecio.setData( Uri.parse( web.getUrl() != null ? web.getUrl() : url ) );
			startActivity( intPrecio );
		} else if (item.getItemId() == R.id.show_price_wrong) {
			// Runs the report off the UI thread; the confirmation toast follows when it completes.
			new EnviaPrecioErroneoTask().execute();
		} else if (item.getItemId() == R.id.show_price_share_icon || item.getItemId() == R.id.show_price_share_text) {
            sharePrice();
        } else if (item.getItemId() == R.id.show_price_fav) {
            new EnviaFavTask().execute();
        } else if (item.getItemId() == android.R.id.home) {
			if (precio.geo) {
				setResult(PRECIO_GEO);
			} else {
				setResult(PRECIO_NO_GEO);
			}
			finish();
		}


		// True is returned for every item, including ids none of the branches match.
		return true;
    }

    public class EnviaPrecioErroneoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground( Void... params ) {
            // The controller's returned string reaches onPostExecute but is not used there.
            return PreciosController.reportarPrecioErroneo( ctx, url );
        }

        @Override
        protected void onPostExecute( String title ) {
            super.onPostExecute( title );
            // The toast is shown whatever string the report returned.
            Toast.makeText( ctx, R.string.show_price_error_report, Toast.LENGTH_LONG ).show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Builds a plain-text ACTION_SEND and wraps it in a chooser, so the user picks the target app
     * each time.
     */
    private void sharePrice() {
        Intent sendIntent = new Intent();
        sendIntent.setAction( Intent.ACTION_SEND );
        String textShared = getString( R.string.show_price_share_text );
        textShared = textShared.replace( REPLACE_SHARE_PROD, precio.name );
        textShared = textShared.replace( REPLACE_SHARE_PRICE, precio.priceTxt );
        textShared = textShared.replace( REPLACE_SHARE_LINK, buildLink() );

        sendIntent.putExtra( Intent.EXTRA_TEXT, textShared );
		sendIntent.setType( "text/plain" );
		String textShare = getString( R.string.show_price_share_menu);
        startActivity( Intent.createChooser( sendIntent, textShare ) );
    }

    /**
     * Link is base + encoded affiliate source + "/" + lowercased name slug + "/" + Utils.md5 of
     * the device id. Example: name "Leche  Entera" encodes to "Leche++Entera", '+' becomes '-'
     * giving "Leche--Entera", runs collapse to "Leche-Entera", and lowercasing gives
     * "leche-entera".
     */
    private String buildLink() {
        String link = "http://shopscan.example/share/";
        String name = precio.name;
        String affiliate_source = precio.affiliate_source;
        String deviceId = Constants.getDeviceId(this);
        try {
            name = URLEncoder.encode( name, "UTF-8" );
            affiliate_source = URLEncoder.encode( affiliate_source, "UTF-8" );
            // Espacios como guiones, y varios guiones seguidos en uno solo
            name = name.replace( '+', '-' ).replaceAll( "-+", "-" );
        } catch ( UnsupportedEncodingException e ) {
            // Falls back to the raw name; UTF-8 is a charset every Java platform must support, so
            // URLEncoder is not expected to throw here.
            name = precio.name;
        }
        deviceId = Utils.md5( deviceId );
        link += ( affiliate_source );
        // Only the name segment is lowercased; the affiliate source keeps its case.
        link += ( "/" + name.toLowerCase() );
        link += ( "/" + deviceId );
        return link;
    }

    public class EnviaFavTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground( Void... params ) {
            // Sends the url and name copied in onCreate; the returned string is not used.
            return PreciosController.reportarFav( ctx, url, name );
        }

        @Override
        protected void onPostExecute( String title ) {
            super.onPostExecute( title );
            // Shown after the background call whatever it returned.
            Toast.makeText( ctx, R.string.show_price_menu_fav_ok, Toast.LENGTH_LONG ).show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
