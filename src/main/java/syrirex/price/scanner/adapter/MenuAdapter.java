/*
 * Builds a menu list from up to ten configurable entries read through SettingsController under the
 * keys json_menuN_imagen, _texto and _enlace. An entry appears only when all three values are
 * non-null and non-empty. texts and imagesNet grow in step, and netPositions records which of the
 * ten slots each shown row came from, so getItemId maps a row to its slot's screen constant even
 * when earlier slots are skipped. Row images come from ImageLoader into an ImageView sized by
 * screen density; setData must run before getCount, since texts starts null.
 */
package syrirex.price.scanner.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import syrirex.price.scanner.R;
import syrirex.price.scanner.SyrirexActivity;
import syrirex.price.scanner.controllers.SettingsController;
import syrirex.price.scanner.util.ImageLoader;

public class MenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private ArrayList<String> texts;
	private ArrayList<String> imagesNet;
	/**
	 * Index is the shown row, value is the source slot 0..9; ten elements cover every slot.
	 */
	private int[] netPositions;
	private int net;
	private int imageviewSize;

	public MenuAdapter( Context c ) {
		mInflater = LayoutInflater.from( c );
		imageLoader = new ImageLoader( c );
		netPositions = new int[10];
		// Computed once; every inflated row gets this width and height.
		imageviewSize = getImageSize( c );
	}

	/**
	 * Rebuilds both lists and restarts position at 0 on each call. The link value is only checked
	 * here, not stored.
	 */
	public void setData() {
		texts = new ArrayList<String>();
		imagesNet = new ArrayList<String>();
		String img;
		String text;
        String link;
		int position = 0;

		img = SettingsController.obtenerSetting( "json_menu1_imagen" );
		text = SettingsController.obtenerSetting( "json_menu1_texto" );
        link = SettingsController.obtenerSetting( "json_menu1_enlace" );
		// Example: slot 1 empty, slots 2 and 3 filled gives two rows with netPositions starting 1,
		// 2, so row 0 maps to the second slot's screen.
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 0;
		}
		img = SettingsController.obtenerSetting( "json_menu2_imagen" );
		text = SettingsController.obtenerSetting( "json_menu2_texto" );
        link = SettingsController.obtenerSetting("json_menu2_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 1;
		}
		img = SettingsController.obtenerSetting( "json_menu3_imagen" );
		text = SettingsController.obtenerSetting( "json_menu3_texto" );
        link = SettingsController.obtenerSetting( "json_menu3_enlace" );
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 2;
		}
		img = SettingsController.obtenerSetting( "json_menu4_imagen" );
		text = SettingsController.obtenerSetting( "json_menu4_texto" );
        link = SettingsController.obtenerSetting("json_menu4_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 3;
		}
		img = SettingsController.obtenerSetting( "json_menu5_imagen" );
		text = SettingsController.obtenerSetting( "json_menu5_texto" );
        link = SettingsController.obtenerSetting("json_menu5_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 4;
		}
		img = SettingsController.obtenerSetting( "json_menu6_imagen" );
		text = SettingsController.obtenerSetting( "json_menu6_texto" );
        link = SettingsController.obtenerSetting("json_menu6_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 5;
		}
		img = SettingsController.obtenerSetting( "json_menu7_imagen" );
		text = SettingsController.obtenerSetting( "json_menu7_texto" );
        link = SettingsController.obtenerSetting("json_menu7_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 6;
		}
		img = SettingsController.obtenerSetting( "json_menu8_imagen" );
		text = SettingsController.obtenerSetting( "json_menu8_texto" );
        link = SettingsController.obtenerSetting("json_menu8_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 7;
		}
		img = SettingsController.obtenerSetting( "json_menu9_imagen" );
		text = SettingsController.obtenerSetting( "json_menu9_texto" );
        link = SettingsController.obtenerSetting("json_menu9_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 8;
		}
		// Last slot; position can reach at most 10, the array's length.
		img = SettingsController.obtenerSetting( "json_menu10_imagen" );
		text = SettingsController.obtenerSetting( "json_menu10_texto" );
        link = SettingsController.obtenerSetting("json_menu10_enlace");
		if ( img != null && text != null && link != null
                && img.length() > 0 && text.length() > 0 && link.length() > 0 ) {
			texts.add( text );
			imagesNet.add( img );
			netPositions[position++] = 9;
		}
	}

	@Override
	public int getCount() {
		return texts.size();
	}

	@Override
	public Object getItem( int position ) {
		return texts.get(position);
	}

	/**
	 * Entry index 0..9 becomes the screen PANT_MENU_1..PANT_MENU_10, which keeps ids 0 and 1 apart
	 * from the configurable entries; any other value yields PANT_HOME.
	 */
	@Override
	public long getItemId( int position ) {
		// Read from the slot recorded in setData, not from the row position itself.
		int netMenu = netPositions[position];
		long l;
		switch ( netMenu ) {
		case 0:
			l = SyrirexActivity.PANT_MENU_1;
			break;
		case 1:
			l = SyrirexActivity.PANT_MENU_2;
			break;
		case 2:
			l = SyrirexActivity.PANT_MENU_3;
			break;
		case 3:
			l = SyrirexActivity.PANT_MENU_4;
			break;
		case 4:
			l = SyrirexActivity.PANT_MENU_5;
			break;
		case 5:
			l = SyrirexActivity.PANT_MENU_6;
			break;
		case 6:
			l = SyrirexActivity.PANT_MENU_7;
			break;
		case 7:
			l = SyrirexActivity.PANT_MENU_8;
			break;
		case 8:
			l = SyrirexActivity.PANT_MENU_9;
			break;
		case 9:
			l = SyrirexActivity.PANT_MENU_10;
			break;
		default:
			l = SyrirexActivity.PANT_HOME;
			break;
		}
		return l;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;
		if ( convertView == null ) {
			convertView = mInflater.inflate( R.layout.menu_item, parent, false );

			holder = new ViewHolder();
			holder.text = ( TextView ) convertView.findViewById( R.id.item_menu_text );
			holder.image = ( ImageView ) convertView.findViewById( R.id.item_menu_img );
			// Size is applied only when a row is first inflated; reused rows keep it.
			RelativeLayout.LayoutParams params = ( RelativeLayout.LayoutParams ) holder.image.getLayoutParams();
			params.height = imageviewSize;
			params.width = imageviewSize;
			holder.image.setLayoutParams( params );
			convertView.setTag( holder );
		} else {
			holder = ( ViewHolder ) convertView.getTag();
		}
		// texts and imagesNet share indices because setData adds to both together.
		holder.text.setText( texts.get( position ) );
		imageLoader.DisplayImage( imagesNet.get( position ), holder.image, 0 );
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		ImageView image;
	}

	private int getImageSize( Context c ) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		int density = dm.densityDpi;

		// 33 dp is the default for densities not listed; low gets 22, medium and high 26, xhigh
		// and xxhigh 33.
		int dps = 33;
		switch ( density ) {
		case DisplayMetrics.DENSITY_LOW:
			dps = 22;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			dps = 26;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			dps = 26;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			dps = 33;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			dps = 33;
			break;
		}
		// Converts dp to pixels for this display: 26 dp at high density (scale 1.5) gives 39 px;
		// the cast truncates any fraction.
		int hxw = ( int ) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dps, c
						.getResources().getDisplayMetrics() );
		return hxw;
	}

}
