/*
 * Tests the main activity's start and exit. The start shows the initial offers list, or the offers
 * web page when no offer store is near the given point. Without a network the start shows an error
 * panel whose reload button retries once the network is back. Leaving the activity empties the
 * stored prices and trims an oversized image cache, while a small cache is kept. offers, which
 * polls for a visible and filled results list, is package-private so that SettingsMenuTest can
 * wait on the start screen with it.
 */
package syrirex.price.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.lazylist.FileCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import syrirex.price.scanner.controllers.PreciosController;
import syrirex.price.scanner.fragments.WebFragment;
import syrirex.price.scanner.util.CacheManager;

/** Start and leaving. */
public class StartTest extends AppTestBase {

	static ListView offers(SyrirexActivity a) throws Exception {
		ListView l = (ListView) a.findViewById(R.id.results_list);
		waitFor(() -> l.getVisibility() == View.VISIBLE && l.getCount() > 0);
		return l;
	}

	private static String price(ListView l, int row) {
		// Builds each row afresh from the adapter instead of reading a child of the list, so rows
		// that are not laid out can be read too.
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.result_list_price)).getText().toString();
	}

	@Test
	public void opensOnInitialOffers() throws Exception {
		ListView l = offers(launch());
		assertEquals(6, l.getCount());
		// Prices arrive formatted with a decimal comma and the euro sign; the first and sixth of
		// the six offers are checked.
		assertEquals("0,55 €", price(l, 0));
		assertEquals("7,95 €", price(l, 5));
	}

	@Test
	public void offersPageWhenNoOfferStoreNear() throws Exception {
		// The initial offers query is run for this far point before launch; the service answers
		// with its offers page link when the nearest offer is over 100 km away, and the activity
		// shows that page in a WebFragment.
		Location far = new Location("gps");
		far.setLatitude(40.71);
		far.setLongitude(-74.0);
		PreciosController.consultarOfertasInicial(app, far);
		SyrirexActivity a = launch();
		waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebFragment);
		assertEquals("http://www.shopscan.example/app/ofertas.php",
				shadowOf((WebView) a.findViewById(R.id.help_webView)).getLastLoadedUrl());
	}

	@Test
	public void offlineErrorScreenRetriesWhenNetworkIsBack() throws Exception {
		PreciosController.consultarOfertasInicial(app, null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored before the retry.
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		SyrirexActivity a = Robolectric.buildActivity(SyrirexActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.results_error).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.error_network),
				((TextView) a.findViewById(R.id.results_reload_text)).getText().toString());
		shadowOf(cm).setActiveNetworkInfo(on);
		// After the network is restored, reload runs the offers query again, which fills the list
		// with six rows and hides the error panel.
		a.findViewById(R.id.results_reload).performClick();
		assertEquals(6, offers(a).getCount());
		assertEquals(View.GONE, a.findViewById(R.id.results_error).getVisibility());
	}

	@Test
	public void leavingEmptiesPricesAndTrimsImageCache() throws Exception {
		ActivityController<SyrirexActivity> c = Robolectric.buildActivity(SyrirexActivity.class).setup();
		offers(c.get());
		assertFalse(PreciosController.obtenerPreciosBD().isEmpty());
		File dir = new File(new FileCache(app).pathCacheDir());
		File big = new File(dir, "big");
		RandomAccessFile f = new RandomAccessFile(big, "rw");
		// setLength gives a 6 MiB file (6 << 20 = 6,291,456 bytes) without writing its bytes;
		// leaving must remove it.
		f.setLength(6 << 20);
		f.close();
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		// The rest of the lifecycle runs through destroy before the price table and the big file
		// are checked.
		c.pause().stop().destroy();
		assertTrue(PreciosController.obtenerPreciosBD().isEmpty());
		assertFalse(big.exists());
		// below the limit the cache stays
		File small = new File(dir, "small");
		new FileOutputStream(small).close();
		// checkCache is called directly here, outside any activity lifecycle.
		CacheManager.checkCache(app);
		assertTrue(small.exists());
	}
}
