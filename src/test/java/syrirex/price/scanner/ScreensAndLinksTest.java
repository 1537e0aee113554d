/*
 * Drives SyrirexActivity through its screens. It covers scanning rendered EAN-13 images, the
 * not-found and add-price flow, the help page with and without a network, and every screen
 * constant including the configurable menus. It also sends radarprice deep links on a cold start
 * and to a running activity. Helpers find the fragment in the container and read list rows and
 * views by id, while GPS is switched off or given a fix so location waits can end.
 */
package syrirex.price.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static syrirex.price.scanner.SyrirexActivity.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import syrirex.price.scanner.controllers.BusquedasController;
import syrirex.price.scanner.fragments.*;
import syrirex.price.scanner.persistence.model.Precio;

/** Scan, not found and add price, help and every screen, deep links. */
public class ScreensAndLinksTest extends AppTestBase {
	private static final String EAN = "8410000000023", NEW_EAN = "8410000999907";
	private SyrirexActivity act;

	@Test
	public void scanShowsResultsOfTheCode() throws Exception {
		act = launch();
		gps(false);
		// The flash icon switches between its on and off drawables on each click. After a decoded
		// scan, every row carries the scanned code, the scan hint is hidden, and the code is saved
		// as the last search.
		shadowOf(act).clickMenuItem(R.id.action_code_bar);
		waitFor(() -> screen() instanceof BarcodeFragment);
		assertEquals(View.VISIBLE, view(R.id.layout_text_codigo_barras).getVisibility());
		assertEquals(act.getString(R.string.scan_cod_barras_spanish), text(R.id.cod_barras_text_spanish));
		ImageView flash = (ImageView) view(R.id.cod_barras_flash);
		flash.performClick();
		assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
		flash.performClick();
		assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
		scan(EAN);
		waitFor(() -> !rows().isEmpty());
		for (Precio p : rows()) assertEquals(EAN, p.searchEan);
		assertEquals(View.GONE, view(R.id.layout_text_codigo_barras).getVisibility());
		assertEquals(EAN, BusquedasController.obtenerUltimaBusqueda().eanSearched);
	}

	@Test
	public void unknownCodeAddPriceThenFound() throws Exception {
		act = launch();
		// An unknown code leads to the not-found screen, whose button opens the add-price form
		// with the code in its label. After sending, the thanks page loads a product URL built
		// from the code and the store name, lowercased with hyphens for spaces. Scanning again
		// lists the new price, and its distance shows the location was sent.
		scanWithFix(NEW_EAN);
		waitFor(() -> screen() instanceof ErrorNotFoundFragment);
		assertTrue(text(R.id.error_ean_text1).contains(NEW_EAN));
		view(R.id.error_ean_precio).performClick();
		waitFor(() -> screen() instanceof AnadirPrecioFragment);
		assertTrue(text(R.id.anadir_ean_txt).endsWith(" " + NEW_EAN));
		type(R.id.anadir_tienda, "Tienda de Prueba");
		type(R.id.anadir_precio, "2,35");
		view(R.id.anadir_enviar).performClick();
		waitFor(() -> true);
		gpsFix(40.4165, -3.7058);
		waitFor(() -> view(R.id.anadir_thanks_screen).getVisibility() == View.VISIBLE);
		assertEquals("http://www.shopscan.example/producto/" + NEW_EAN + "-tienda-de-prueba.html",
				shadowOf((WebView) view(R.id.anadir_webview)).getLastLoadedUrl());
		scanWithFix(NEW_EAN);
		waitFor(() -> !rows().isEmpty());
		Precio p = rows().get(0);
		assertEquals("Tienda de Prueba", p.affiliate_source);
		assertEquals("2,35 €", p.priceTxt);
		assertFalse("sent without the location", p.distanciaLoc.isEmpty());
	}

	@Test
	public void addPriceRequiresStorePriceAndNameWithoutCode() throws Exception {
		act = launch();
		gps(false);
		String name = "Producto inexistente zq";
		SearchView sv = searchView();
		sv.setIconified(false);
		waitFor(() -> true);
		sv.setQuery(name, true);
		waitFor(() -> screen() instanceof ErrorNotFoundFragment);
		assertTrue(text(R.id.error_ean_text1).contains(name));
		gps(true); // no fix comes: the form still sends after its 10 s wait
		view(R.id.error_ean_precio).performClick();
		waitFor(() -> screen() instanceof AnadirPrecioFragment);
		// Each bad row blanks one of product, store or price, and the loading screen staying
		// hidden shows nothing was sent. The final send reuses the product name still typed from
		// the last bad row and has no code, since the search was by name.
		String[][] bad = {{"", "Tienda", "1"}, {name, "", "1"}, {name, "Tienda", ""}};
		for (String[] f : bad) {
			type(R.id.anadir_producto, f[0]);
			type(R.id.anadir_tienda, f[1]);
			type(R.id.anadir_precio, f[2]);
			view(R.id.anadir_enviar).performClick();
			waitFor(() -> true);
			assertEquals("sent: " + String.join("|", f), View.GONE, view(R.id.anadir_loading_screen).getVisibility());
		}
		type(R.id.anadir_tienda, "Tienda");
		type(R.id.anadir_precio, "1,10");
		view(R.id.anadir_enviar).performClick();
		waitFor(() -> view(R.id.anadir_thanks_screen).getVisibility() == View.VISIBLE);
		gpsFix(40.4, -3.7); // ends the form's wait for a fix
	}

	@Test
	public void helpLoadsPageAndRetriesOffline() throws Exception {
		act = launch();
		gps(false);
		assertTrue(show(PANT_AYUDA) instanceof AyudaFragment);
		assertHelpLoaded();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the help screen shows its error and loads nothing. Restoring the
		// saved NetworkInfo and pressing reload must then load the page.
		shadowOf(cm).setActiveNetworkInfo(null);
		show(PANT_AYUDA);
		assertEquals(View.VISIBLE, view(R.id.help_error).getVisibility());
		assertEquals(View.GONE, view(R.id.help_webView).getVisibility());
		assertNull(shadowOf((WebView) view(R.id.help_webView)).getLastLoadedUrl());
		shadowOf(cm).setActiveNetworkInfo(net);
		view(R.id.help_reload).performClick();
		assertHelpLoaded();
	}

	@Test
	public void everyScreenConstantOpensItsScreen() throws Exception {
		act = launch();
		gps(false);
		// Index 0 is unused so each index matches its menu number. Menus 4 to 10 are set here,
		// even ones internal and odd ones external. Menus 1 to 3 keep their stock settings, and
		// menu 2, with no type here, is expected to open in the browser. The loop relies on the
		// menu constants running in sequence from PANT_MENU_1.
		String[] links = new String[11], types = new String[11];
		links[1] = "https://www.tiendas-demo.example/app/tiendas.php?";
		links[2] = "http://www.shopsite.example/blog.html";
		links[3] = "https://www.shopscan.example/app/ofertas.php";
		types[1] = types[3] = "interno";
		for (int n = 4; n <= 10; n++) {
			links[n] = "http://www.shopsite.example/m" + n + ".html?";
			types[n] = n % 2 == 0 ? "interno" : "externo";
			setting("json_menu" + n + "_enlace", links[n]);
			setting("json_menu" + n + "_tipo", types[n]);
		}
		assertTrue(show(PANT_C_BARRAS) instanceof BarcodeFragment);
		assertEquals(View.VISIBLE, view(R.id.layout_text_codigo_barras).getVisibility());
		assertTrue(show(PANT_QR) instanceof BarcodeFragment);
		assertTrue(show(PANT_HOME).getArguments().getBoolean(ResultadoFragment.FIRST));
		Fragment f = show(PANT_RESULTADO);
		assertTrue(f instanceof ResultadoFragment && !f.getArguments().getBoolean(ResultadoFragment.FIRST));
		assertTrue(show(PANT_AYUDA) instanceof AyudaFragment);
		assertTrue(show(PANT_BUSQUEDAS_ANTS) instanceof BusquedasAntsWebFragment);
		assertTrue(show(PANT_ANADIR_PRECIO) instanceof AnadirPrecioFragment);
		for (int n = 1; n <= 10; n++) {
			// An internal menu shows a WebFragment, whose web view shares the help view's id and
			// loads the link's path with the identificador parameter added. An external menu
			// starts ACTION_VIEW with the link unchanged.
			f = show(PANT_MENU_1 + n - 1);
			Intent browser = shadowOf(act).getNextStartedActivity();
			if ("interno".equals(types[n])) {
				assertTrue("menu " + n, f instanceof WebFragment && browser == null);
				Uri page = Uri.parse(shadowOf((WebView) view(R.id.help_webView)).getLastLoadedUrl());
				assertEquals("menu " + n, Uri.parse(links[n]).getPath(), page.getPath());
				assertEquals("a1b2c3d4e5f60718", page.getQueryParameter("identificador"));
			} else {
				assertEquals(Intent.ACTION_VIEW, browser.getAction());
				assertEquals(links[n], browser.getDataString());
			}
		}
	}

	@Test
	public void deepLinksOnColdStart() throws Exception {
		// Each path starts a new activity: /link/<name> searches that name, /scan opens the
		// scanner, /gps opens location settings and /search expands the search box.
		act = open("/link/aceite").get();
		assertLinkResults("aceite");
		act = open("/scan").get();
		waitFor(() -> screen() instanceof BarcodeFragment);
		act = open("/gps").get();
		assertGpsSettings();
		act = open("/search").get();
		waitFor(() -> !searchView().isIconified());
	}

	@Test
	public void deepLinksOnRunningApp() throws Exception {
		// The same four links go to one running activity as new intents, so their handling must
		// not depend on a fresh start.
		ActivityController<SyrirexActivity> c = open(null);
		act = c.get();
		c.pause().newIntent(link("/link/aceite")).resume(); // as Android delivers it: paused, then resumed
		assertLinkResults("aceite");
		c.pause().newIntent(link("/scan")).resume();
		waitFor(() -> screen() instanceof BarcodeFragment);
		c.pause().newIntent(link("/gps")).resume();
		assertGpsSettings();
		c.pause().newIntent(link("/search")).resume();
		waitFor(() -> !searchView().isIconified());
	}

	private ActivityController<SyrirexActivity> open(String path) throws Exception {
		gps(false);
		ActivityController<SyrirexActivity> c = Robolectric.buildActivity(SyrirexActivity.class,
				path == null ? null : link(path)).setup();
		waitFor(() -> true);
		return c;
	}

	private static Intent link(String path) {
		// Deep links are ACTION_VIEW intents on the radarprice scheme with host app.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("radarprice://app" + path));
	}

	private void assertLinkResults(String name) throws Exception {
		waitFor(() -> !rows().isEmpty());
		for (Precio p : rows()) assertEquals(name, p.searchName);
	}

	private void assertGpsSettings() throws Exception {
		// Waits until some activity has been started, then takes it and checks it is the location
		// source settings screen.
		waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
	}

	private void assertHelpLoaded() {
		assertEquals(View.GONE, view(R.id.help_error).getVisibility());
		String url = shadowOf((WebView) view(R.id.help_webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://www.shopsite.example/loaders/appsearch.php?tipo=ayuda&dispositivo=android&model="));
		assertTrue(url, url.contains("&lang_id_app=es&"));
	}

	private Fragment show(int screen) throws Exception {
		// Switches screens directly through mostrarPantalla and returns whichever fragment then
		// fills the container.
		act.mostrarPantalla(screen);
		waitFor(() -> true);
		return screen();
	}

	private void scanWithFix(String code) throws Exception {
		// Opens the scanner from the menu and decodes the code, then supplies a GPS fix so a
		// search waiting for location can go on.
		shadowOf(act).clickMenuItem(R.id.action_code_bar);
		waitFor(() -> screen() instanceof BarcodeFragment);
		scan(code);
		waitFor(() -> true);
		gpsFix(40.4165, -3.7058);
	}

	private void scan(String code) throws Exception {
		// Renders the code with ZXing's EAN-13 writer at 300 by 120, one black or white pixel per
		// matrix cell, and asserts that the barcode fragment decodes the frame.
		BitMatrix m = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 300, 120);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < m.getHeight(); y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		}
		assertTrue(((BarcodeFragment) screen()).decodeFrame(b));
	}

	private SearchView searchView() {
		return (SearchView) act.findViewById(R.id.action_search_name);
	}

	private Fragment screen() {
		return act.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private View view(int id) {
		return act.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void type(int id, String s) {
		((TextView) view(id)).setText(s);
	}

	private List<Precio> rows() {
		// Collects only Precio items and skips any other entries. It gives an empty list while the
		// results list is absent or hidden, so waits on it stay false during loading.
		List<Precio> r = new ArrayList<>();
		ListView l = (ListView) view(R.id.results_list);
		for (int i = 0; l != null && l.getVisibility() == View.VISIBLE && i < l.getCount(); i++) {
			if (l.getItemAtPosition(i) instanceof Precio) r.add((Precio) l.getItemAtPosition(i));
		}
		return r;
	}
}
