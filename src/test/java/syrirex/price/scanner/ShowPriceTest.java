/*
 * Tests the price detail screen in two steps. First a search for "leche" is run from the main
 * activity and its first result tapped; the started intent must carry that row's Precio.
 * ShowPriceActivity is then opened with that intent and each of its menu actions is tried: viewing
 * in the browser, reporting a wrong link (checked against the service's product page), sharing,
 * marking a favourite, and going back with PRECIO_NO_GEO. The second test gives a Precio whose url
 * uses the app's own scheme and has geo set. That link is handed on as a view intent instead of
 * being loaded, and home finishes with PRECIO_GEO.
 */
package syrirex.price.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Scanner;

import syrirex.price.scanner.controllers.PreciosController;
import syrirex.price.scanner.persistence.model.Precio;

/** Price detail. */
public class ShowPriceTest extends AppTestBase {

	private ShowPriceActivity open(Intent i) {
		// setup() runs create, start, resume and visible, so the WebView has loaded by the time
		// the activity is returned.
		return Robolectric.buildActivity(ShowPriceActivity.class, i).setup().get();
	}

	private static void toast(int id) throws Exception {
		// The resource is resolved first, then the poll waits for a toast with exactly that text;
		// a toast already showing the same text passes at once.
		String want = org.robolectric.RuntimeEnvironment.getApplication().getString(id);
		waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tappedResultShowsItsPageAndMenuActs() throws Exception {
		gps(false);
		SyrirexActivity act = launch();
		waitFor(() -> ((ListView) act.findViewById(R.id.results_list)).getCount() == 6); // offers, no footer
		((SearchView) act.findViewById(R.id.action_search_name)).setQuery("leche", true);
		waitFor(() -> ((ListView) act.findViewById(R.id.results_list)).getCount() == 11); // 10 and footer
		ListView l = (ListView) act.findViewById(R.id.results_list);
		// performItemClick on the ListView with the first child, position 0 and its item id runs
		// the activity's item-click listener as a tap would.
		l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(ShowPriceActivity.class.getName(), i.getComponent().getClassName());
		// The row's Precio travels as a parcelable extra under PRECIO, and only its url is
		// compared with the adapter's item.
		Precio p = i.getParcelableExtra(ShowPriceActivity.PRECIO);
		assertEquals(((Precio) l.getItemAtPosition(0)).url, p.url);
		ShowPriceActivity sp = open(i);
		assertTrue(p.url.startsWith("http://www.shopscan.example/producto/"));
		assertEquals(p.url, shadowOf((WebView) sp.findViewById(R.id.show_price_webView)).getLastLoadedUrl());

		shadowOf(sp).clickMenuItem(R.id.show_price_web);
		Intent v = shadowOf(sp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals(p.url, v.getDataString());

		shadowOf(sp).clickMenuItem(R.id.show_price_wrong);
		toast(R.string.show_price_error_report);
		// The \A delimiter makes next() return the whole page as one token; the service's product
		// page adds "Enlace reportado" once that page's url has been reported.
		try (Scanner s = new Scanner(new URL(p.url).openStream(), "UTF-8")) {
			assertTrue(s.useDelimiter("\\A").next().contains("Enlace reportado"));
		}
		String withQuery = p.url + "?ref=app&id=3";
		// The service echoes feed_url in its reply, so the full url with "?ref=app&id=3" reaches
		// it as one parameter instead of being split into separate ones.
		assertEquals("OK report " + withQuery, PreciosController.reportarPrecioErroneo(app, withQuery));

		shadowOf(sp).clickMenuItem(R.id.show_price_share_icon);
		Intent c = shadowOf(sp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		String text = ((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The expected tail of the share link is the MD5 of the identifier, written by %032x as 32
		// lowercase hex digits with leading zeros kept.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("a1b2c3d4e5f60718".getBytes("UTF-8"))));
		// The share text is the assertion message, so a failure shows what was actually built.
		assertTrue(text, text.contains(p.name) && text.contains(p.priceTxt) && text.contains(" http://shopscan.example/share/") && text.endsWith("/" + md5));

		shadowOf(sp).clickMenuItem(R.id.show_price_fav);
		toast(R.string.show_price_menu_fav_ok);

		sp.onBackPressed();
		assertTrue(sp.isFinishing());
		assertEquals(ShowPriceActivity.PRECIO_NO_GEO, shadowOf(sp).getResultCode());
	}

	@Test
	public void appLinkIsHandedOnAndHomeReturnsGeoCode() {
		Precio p = new Precio();
		p.name = "x";
		// The scheme comes from the first data scheme of SyrirexActivity's first intent filter, so
		// the test follows whatever scheme the manifest declares.
		p.url = shadowOf(app.getPackageManager()).getIntentFiltersForActivity(new ComponentName(app, SyrirexActivity.class))
				.get(0).getDataScheme(0) + "://app/link/leche"; // the app's own scheme
		p.geo = true;
		ShowPriceActivity sp = open(new Intent(app, ShowPriceActivity.class).putExtra(ShowPriceActivity.PRECIO, p));
		Intent v = shadowOf(sp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals(p.url, v.getDataString());
		// A link in the app's own scheme is passed on as a view intent as soon as the screen
		// opens, and the WebView loads nothing.
		assertNull(shadowOf((WebView) sp.findViewById(R.id.show_price_webView)).getLastLoadedUrl());
		shadowOf(sp).clickMenuItem(R.id.show_price_web); // back on the empty page: the browser gets the link
		assertEquals(p.url, shadowOf(sp).getNextStartedActivity().getDataString());
		shadowOf(sp).clickMenuItem(android.R.id.home);
		assertTrue(sp.isFinishing());
		// With geo set, leaving through home gives PRECIO_GEO as the result code.
		assertEquals(ShowPriceActivity.PRECIO_GEO, shadowOf(sp).getResultCode());
	}
}
