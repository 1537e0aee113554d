/*
 * Tests search by name with paging, the stored search history and its order, parsing of price
 * service replies, the past-search adapter and web page, and back navigation. Most tests wait on
 * row counts: the home list shows 6 rows, a first page of results 10, and a code search 3. The
 * answer helper swaps the price service singleton so PreciosController parses canned replies.
 */
package syrirex.price.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.webservice.RestConsumer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syrirex.price.scanner.adapter.BusquedaAdapter;
import syrirex.price.scanner.controllers.BusquedasController;
import syrirex.price.scanner.controllers.PreciosController;
import syrirex.price.scanner.fragments.*;
import syrirex.price.scanner.net.PreciosWS;
import syrirex.price.scanner.persistence.model.Busqueda;
import syrirex.price.scanner.persistence.model.Precio;
import syrirex.price.scanner.util.Utils;

/** Search by name, previous searches, back. */
public class SearchTest extends AppTestBase {
	private SyrirexActivity act;

	/**
	 * Turns GPS off before launch when asked, then waits for the 6 home rows.
	 */
	private void start(boolean gps) throws Exception {
		if (!gps) gps(false);
		act = launch();
		waitFor(() -> rows() == 6);
	}

	private SearchView sv() { return (SearchView) act.findViewById(R.id.action_search_name); }

	private ListView list(int id) { return (ListView) act.findViewById(id); }

	private int rows() {
		// Counts rows without footers, and gives 0 while the list is missing, hidden or has no
		// adapter.
		ListView l = list(R.id.results_list);
		return l == null || l.getVisibility() != View.VISIBLE || l.getAdapter() == null ? 0 : l.getCount() - l.getFooterViewsCount();
	}

	private Fragment screen() { return act.getSupportFragmentManager().findFragmentById(R.id.container); }

	private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	private String title() {
		TextView t = (TextView) act.findViewById(R.id.title_bar);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	private void searchLeche() throws Exception {
		sv().setQuery("leche", true);
		waitFor(() -> rows() == 10);
	}

	@Test
	public void searchByNameShowsPagedResultsAndIsRemembered() throws Exception {
		// The loading layout shows while the search waits for location. A fix at a store lets the
		// first 10 rows arrive with a 0 m distance and a price such as 1,23 €. Selecting row 9
		// loads the next page, giving 15 rows and no footer, so no more pages remain. The name is
		// saved as the newest search.
		start(true);
		sv().setQuery("leche", true);
		waitFor(() -> act.findViewById(R.id.results_loading_layout).getVisibility() == View.VISIBLE);
		gpsFix(40.4165, -3.7058); // at a store
		waitFor(() -> rows() == 10);
		assertEquals("Resultados", title());
		View row = list(R.id.results_list).getChildAt(0);
		assertTrue(text(row, R.id.result_list_name).startsWith("Leche "));
		assertFalse(text(row, R.id.result_list_dealer).isEmpty());
		assertTrue(text(row, R.id.result_list_price).matches("\\d+,\\d\\d €"));
		assertEquals("0 m", text(row, R.id.result_list_position));
		assertEquals(View.VISIBLE, row.findViewById(R.id.result_list_loc_layout).getVisibility());
		ImageView img = (ImageView) row.findViewById(R.id.result_list_image);
		waitFor(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.default_bitmap); // downloaded
		list(R.id.results_list).setSelection(9);
		waitFor(() -> rows() == 15);
		assertEquals(0, list(R.id.results_list).getFooterViewsCount());
		assertEquals("leche", BusquedasController.obtenerBusquedasAnteriores().get(0).nameSearched);
	}

	@Test
	public void historyKeepsNewestFirstAndDropsOldestPastMax() {
		// Adds b0 to b101, 102 entries in all. The newest comes first and b1 is the oldest kept,
		// so b0 is dropped and at most 101 remain.
		for (int i = 0; i < 102; i++) BusquedasController.añadirBusquedaBD("", "b" + i);
		List<Busqueda> h = BusquedasController.obtenerBusquedasAnteriores();
		assertTrue(h.size() <= 101);
		assertEquals("b101", h.get(0).nameSearched);
		assertEquals("b1", h.get(h.size() - 1).nameSearched);
	}

	private void answer(String json) throws Exception {
		// Replaces the private static instance field of PreciosWS by reflection with a subclass
		// whose getPrecios always returns json, so later queries in the test parse that text.
		Field f = PreciosWS.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, new PreciosWS(app) {
			@Override
			public String getPrecios(String e, String n, String d, int p, int r, Location l, boolean g, String i) { return json; }
		});
	}

	private String query() { return PreciosController.consultarPrecios(app, "", "q", 0, null, false); }

	@Test
	public void parsePreciosTitleUrlRowAndErrors() throws Exception {
		// A normal search returns its title and stores 10 rows, the last one carrying the title.
		// The initial offers for a location at 0,0 store only a url row and an END_RESULTS row. A
		// reply whose third element is not an object reports an error but keeps the title row
		// stored before it. A row without a name, or text that is not JSON, also gives an error,
		// and an empty array gives no_results with no rows.
		assertEquals("leche", PreciosController.consultarPrecios(app, "", "leche", 0, null, false));
		ArrayList<Precio> s = PreciosController.obtenerPreciosBD(false);
		assertEquals(10, s.size());
		assertEquals("leche", s.get(9).title);
		assertEquals("", PreciosController.consultarOfertasInicial(app, new Location("gps"))); // far from any offer
		s = PreciosController.obtenerPreciosBD(false);
		assertEquals(2, s.size());
		assertEquals("url", s.get(0).name);
		assertEquals("http://www.shopscan.example/app/ofertas.php", s.get(0).url);
		assertEquals("END_RESULTS", s.get(1).name);
		answer("[{\"name\":\"T\"},{\"name\":\"a\"},5]");
		assertTrue(query().startsWith("Error:"));
		s = PreciosController.obtenerPreciosBD(false);
		assertEquals(1, s.size());
		assertEquals("T", s.get(0).title);
		for (String bad : new String[] {"[{\"price\":\"1\"}]", "<html>"}) {
			answer(bad);
			assertTrue(query().startsWith("Error:"));
		}
		answer("[]");
		assertEquals("no_results", query());
		assertEquals(0, PreciosController.obtenerPreciosBD(false).size());
	}

	@Test
	public void busquedaAdapterTimeAgo() {
		// Ten seconds already reads 1 minute, 2 h 5 min reads 2 hours and 26 h reads 1 day. An
		// entry with a code and no name is labelled by the code.
		long now = System.currentTimeMillis(), m = 60000, h = 60 * m;
		long[] ago = {10000, 59 * m, h, 2 * h + 5 * m, 26 * h, 3 * 24 * h};
		String[] want = {"1 minuto", "59 minutos", "1 hora", "2 horas", "1 día", "3 días"};
		ArrayList<Busqueda> b = new ArrayList<>();
		for (long a : ago) b.add(new Busqueda(new Date(now - a), "", "x"));
		b.add(new Busqueda(new Date(now), "8410000000030", ""));
		BusquedaAdapter ad = new BusquedaAdapter(app);
		ad.setData(b);
		FrameLayout parent = new FrameLayout(app);
		for (int i = 0; i < ago.length; i++) assertEquals("hace " + want[i], text(ad.getView(i, null, parent), R.id.busqueda_list_time));
		assertEquals("Código: 8410000000030", text(ad.getView(ago.length, null, parent), R.id.busqueda_list_name));
	}

	@Test
	public void openingSearchBoxShowsServicePageOfRecentSearchesAndACodeEntryReopensItsPrices() throws Exception {
		start(false);
		// Expanding the search box loads the service's recent-search page for this device. The
		// test fetches that page itself, finds the entry for the scanned code and passes its link
		// to the web client as a tap would. The activity started by the tap is fed back as a new
		// intent and must reopen the 3 price rows for that code.
		act.launchResultsFragment("8410000000030", "", false); // as a scan does
		waitFor(() -> rows() == 3);
		sv().setIconified(false);
		waitFor(() -> screen() instanceof BusquedasAntsWebFragment);
		WebView web = (WebView) act.findViewById(R.id.bus_ants_webView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://www.tiendas-demo.example/app/app_search_ultimas.php?identificador=a1b2c3d4e5f60718&"));
		String page = new RestConsumer(url, null, true).consumeGet();
		Matcher entry = Pattern.compile("href=\"([^\"]+)\">8410000000030 \\(Leche desnatada").matcher(page);
		assertTrue(page, entry.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, entry.group(1))); // the tap
		launched.pause().newIntent(shadowOf(act).getNextStartedActivity()).resume(); // as Android delivers it
		waitFor(() -> rows() == 3 && screen() instanceof ResultadoFragment);
		assertTrue(text(list(R.id.results_list).getChildAt(0), R.id.result_list_name).startsWith("Leche desnatada Puleva"));
	}

	private void history() throws Exception {
		Utils.launchFragment(new BusquedasAntsFragment(), act);
		waitFor(() -> screen() instanceof BusquedasAntsFragment && screen().isResumed());
	}

	@Test
	public void localHistoryListsPastSearchesAndReopensOne() throws Exception {
		start(false);
		history();
		// With no history the empty message shows instead of the list. The code entry is added
		// before the leche search, so leche is listed first.
		assertEquals(View.VISIBLE, act.findViewById(R.id.busquedas_empty).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.busquedas_list).getVisibility());
		BusquedasController.añadirBusquedaBD("8410000000030", "");
		searchLeche();
		history();
		ListView l = list(R.id.busquedas_list);
		waitFor(() -> l.getChildCount() == 2);
		assertEquals("leche", text(l.getChildAt(0), R.id.busqueda_list_name));
		assertEquals("hace 1 minuto", text(l.getChildAt(0), R.id.busqueda_list_time));
		assertEquals("Código: 8410000000030", text(l.getChildAt(1), R.id.busqueda_list_name));
		l.performItemClick(l.getChildAt(1), 1, l.getItemIdAtPosition(1));
		waitFor(() -> rows() == 3);
		assertEquals("Resultados", title());
		assertTrue(text(list(R.id.results_list).getChildAt(0), R.id.result_list_name).startsWith("Leche desnatada"));
	}

	@Test
	public void backGoesToResultsThenHomeThenExits() throws Exception {
		// Back from help returns to the 10 results still kept, then to the 6 home rows with the
		// title hidden. Only the third back finishes the activity.
		start(false);
		searchLeche();
		act.mostrarPantalla(SyrirexActivity.PANT_AYUDA);
		waitFor(() -> screen() instanceof AyudaFragment);
		act.onBackPressed();
		waitFor(() -> screen() instanceof ResultadoFragment && rows() == 10);
		assertEquals("Resultados", title());
		act.onBackPressed();
		waitFor(() -> rows() == 6);
		assertNull(title());
		assertFalse(act.isFinishing());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}
}
