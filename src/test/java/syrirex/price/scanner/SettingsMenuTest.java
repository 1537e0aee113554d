/*
 * Tests under Robolectric with native graphics that settings fetched from the service are stored
 * and can be read back by key, and that a failed or non-settings reply leaves the stored values in
 * place. Other tests check the side menu, whose rows come from the json_menuN_* settings. Tapping
 * an "interno" entry puts a WebFragment in the container, loading the link's path with the
 * identificador and lang_id_app parameters. Tapping an external entry starts a view intent for the
 * bare link. The two private helpers, tap and opens, are shared by both menu tests, which first
 * wait on StartTest.offers for the start screen.
 */
package syrirex.price.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.lazylist.FileCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

import syrirex.price.scanner.controllers.SettingsController;
import syrirex.price.scanner.fragments.WebFragment;
import syrirex.price.scanner.net.SettingsWS;

/** Settings and the side menu. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsMenuTest extends AppTestBase {

	/**
	 * Clicks through the Robolectric shadow, which runs the list's item-click listener as a tap
	 * would; row is the adapter position, not the index of a laid-out child view.
	 */
	private static void tap(SyrirexActivity a, ListView menu, int row) throws Exception {
		shadowOf(menu).performItemClick(row);
		waitFor(() -> true);
	}

	/** A WebFragment shows the page at that path, with the common parameters. */
	private static void opens(SyrirexActivity a, String path) {
		// Only the path of the last loaded URL is compared, so host and other query parameters may
		// vary, while the two common parameters must match these literal values exactly.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebFragment);
		Uri u = Uri.parse(shadowOf((WebView) a.findViewById(R.id.help_webView)).getLastLoadedUrl());
		assertEquals(path, u.getPath());
		assertEquals("a1b2c3d4e5f60718", u.getQueryParameter("identificador"));
		assertEquals("es", u.getQueryParameter("lang_id_app"));
	}

	@Test
	public void storesSettingsAndKeepsThemWhenOffline() throws Exception {
		// A successful query gives the empty string, and the reads after it check values from the
		// served settings, json_menu4_enlace among them as an empty string.
		assertEquals("", SettingsController.consultarSettings(app));
		assertEquals("10", SettingsController.obtenerSetting(SettingsController.TIME_OUT));
		assertEquals("Blog de ahorro", SettingsController.obtenerSetting("json_menu2_texto"));
		assertEquals("interno", SettingsController.obtenerSetting("json_menu3_tipo"));
		assertEquals("", SettingsController.obtenerSetting("json_menu4_enlace"));
		startService(); // a new process: the connectors read the stored time-out
		// With no active network info, the next query fails with NETWORK_ERROR instead of reaching
		// the service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		long t = System.currentTimeMillis();
		assertEquals("NETWORK_ERROR", SettingsController.consultarSettings(app));
		// retries for half the time-out: 5 s with the stored 10, 25 s with the default 50
		assertTrue(System.currentTimeMillis() - t < 20000);
		// The time-out and a menu link read the same after the failed query, so a failure neither
		// clears nor overwrites what was stored.
		assertEquals("10", SettingsController.obtenerSetting(SettingsController.TIME_OUT));
		assertEquals("http://www.shopsite.example/blog.html", SettingsController.obtenerSetting("json_menu2_enlace"));
		// a reply that is no settings object, such as a server's error page, leaves them as they are
		Field instance = SettingsWS.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new SettingsWS(app) {
			@Override
			public String getParams() {
				return "<html><body>Error 500</body></html>";
			}
		});
		// Only the prefix is checked, so any detail after SettingsController_NOOK is accepted.
		assertTrue(SettingsController.consultarSettings(app).startsWith(SettingsController.SettingsController_NOOK));
		assertEquals("10", SettingsController.obtenerSetting(SettingsController.TIME_OUT));
	}

	@Test
	public void menuEntriesOpenTheirPages() throws Exception {
		SyrirexActivity a = launch();
		StartTest.offers(a);
		ListView menu = (ListView) a.findViewById(R.id.act_syrirex_menu_principal);
		// The settings served at start give three menu rows, the first labelled "Nuestras
		// tiendas".
		assertEquals(3, menu.getCount());
		View row = menu.getChildAt(0);
		assertEquals("Nuestras tiendas", ((TextView) row.findViewById(R.id.item_menu_text)).getText().toString());
		ImageView icon = (ImageView) row.findViewById(R.id.item_menu_img);
		// The test expects the cached icon of entry 1 under the decimal hashCode of its image URL,
		// in the directory FileCache uses for this context.
		File cached = new FileCache(a).getFile(String.valueOf(SettingsController.obtenerSetting("json_menu1_imagen").hashCode()));
		// Polls until that file exists and decodes and the row's ImageView shows a bitmap with the
		// same pixels; GraphicsMode NATIVE lets decodeFile and sameAs work on real pixel data.
		waitFor(() -> {
			Bitmap b = BitmapFactory.decodeFile(cached.getPath());
			return b != null && icon.getDrawable() instanceof BitmapDrawable && b.sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap());
		});
		tap(a, menu, 0);
		opens(a, "/app/tiendas.php");
		tap(a, menu, 1);
		// The second row opens no fragment: the activity starts a view intent carrying the blog
		// link unchanged.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.shopsite.example/blog.html", i.getDataString());
	}

	@Test
	public void menuRowsMapToTheirConfiguredEntries() throws Exception {
		// Only entries 2 and 5 are set here: 2 as "externo" and 5 as "interno", each with a link
		// ending in "?".
		for (int n : new int[] {2, 5}) {
			setting("json_menu" + n + "_imagen", "https://www.tiendas-demo.example/app/images/m" + n + ".png");
			setting("json_menu" + n + "_texto", "Entrada " + n);
			setting("json_menu" + n + "_enlace", "http://www.shopscan.example/app/m" + n + ".php?");
			setting("json_menu" + n + "_tipo", n == 2 ? "externo" : "interno");
		}
		SyrirexActivity a = Robolectric.buildActivity(SyrirexActivity.class).setup().get();
		StartTest.offers(a);
		ListView menu = (ListView) a.findViewById(R.id.act_syrirex_menu_principal);
		assertEquals(2, menu.getCount());
		// Item ids name the configured entry, PANT_MENU_2 and PANT_MENU_5, not the row position,
		// so the gap between 2 and 5 does not shift them.
		assertEquals(SyrirexActivity.PANT_MENU_2, menu.getItemIdAtPosition(0));
		assertEquals(SyrirexActivity.PANT_MENU_5, menu.getItemIdAtPosition(1));
		tap(a, menu, 1);
		// The internal link's trailing "?" still leaves path /app/m5.php, with the common
		// parameters checked by opens.
		opens(a, "/app/m5.php");
		tap(a, menu, 0);
		// The external link comes back exactly as configured, "?" included, so external entries
		// get no common parameters added.
		assertEquals("http://www.shopscan.example/app/m2.php?", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
