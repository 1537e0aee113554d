/*
 * Shows price search results for a barcode or name, or on a first load an offers query that can
 * open a web page or a not-found screen instead. onResume shows results already stored when
 * PreciosController.checkBusqueda accepts the search terms, and otherwise starts a ConsultaPrecios
 * task. The task may wait for a GPS fix and then runs the query. Its onPostExecute reads the
 * stored Precio rows back from the database into the adapter. Reaching the end of the list starts
 * another task with data.size() as the offset, guarded by stopLoadMore, while showScreen switches
 * between the loading, results, error and cancel layouts.
 */
package syrirex.price.scanner.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import syrirex.price.scanner.AppDelegate;
import syrirex.price.scanner.SyrirexActivity;
import syrirex.price.scanner.R;
import syrirex.price.scanner.ShowPriceActivity;
import syrirex.price.scanner.adapter.ResultsAdapter;
import syrirex.price.scanner.controllers.PreciosController;
import syrirex.price.scanner.persistence.model.Precio;
import syrirex.price.scanner.util.ErrorAdapterListener;
import syrirex.price.scanner.util.LocationService;
import syrirex.price.scanner.util.Utils;
import syrirex.price.scanner.widget.SyrirexTextView;

/**
 * Pantalla de resultados de busqueda.
 */
public class ResultadoFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		View.OnClickListener, ErrorAdapterListener {

	/**
	 * Constantes.
	 */
	public static final String SEARCH_EAN = "ean";
	/**
	 * Argument keys read in onActivityCreated; a missing SEARCH_EAN or SEARCH_NAME becomes an
	 * empty string and a missing FIRST means false.
	 */
	public static final String SEARCH_NAME = "name";
	public static final String FIRST = "first";
	public static final int ACTIVATE_GPS = 0;
	/**
	 * Request code used when onItemClick opens ShowPriceActivity.
	 */
	public static final int VIEW_PRICE = 1;

	/**
	 * Estados de pantalla
	 */
	private final int LOADING_SCREEN = 0;
	/**
	 * Values accepted by showScreen; ERROR_SCREEN and CANCEL_SCREEN both show error_layout but set
	 * different button and message texts.
	 */
	private final int RESULTS_SCREEN = 1;
	private final int ERROR_SCREEN = 3;
	private final int CANCEL_SCREEN = 4;

	/**
	 * Pantalla de resultados.
	 */
	private ListView results;
	private LinearLayout listFooter;
	private LinearLayout loading_layout;
	private LinearLayout error_layout;
	private View separator;
	private Button butError;
	private SyrirexTextView txtError;

	/**
	 * Elementos logicos.
	 */
	private ConsultaPrecios consultaTask;
	private SyrirexActivity act;
	private LocationService locService;
	private ResultsAdapter adapter;
	private Context ctx;
	private ArrayList<Precio> data = new ArrayList<Precio>(); // preprellenos a vacio el array.
	/**
	 * Starts true so onScroll pages nothing until loadResults finds more results. It is set true
	 * again before each paging task, so repeated scroll callbacks at the bottom launch only one
	 * task.
	 */
	private boolean stopLoadMore = true;
	private String ean;
	private String name;
	/**
	 * Chooses the offers query over a normal search; it also hides the separator and disables
	 * paging.
	 */
	private boolean firstLoad = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.result_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle info = getArguments();

		ean = info.getString(SEARCH_EAN);
		if (ean == null) {
			ean = "";
		}
		name = info.getString(SEARCH_NAME);
		if (name == null) {
			name = "";
		}
		// Trimming comes after the null checks, so a missing argument becomes "" rather than
		// failing.
		name = name.trim();
		ean = ean.trim();
		firstLoad = info.getBoolean(FIRST, false);

		act = (SyrirexActivity) getActivity();
		// Views are looked up through the activity, so this must run after the activity's layout
		// holds the inflated fragment view.
		loadViews();
		// Inicializar servicio localizacion
		locService = act.getLocationService();

		// Analytics
		Tracker t = ((AppDelegate) act.getApplication()).getTracker(AppDelegate.TrackerName.APP_TRACKER);
		t.setScreenName("Lista resultados");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	private void loadViews() {

		results = (ListView) act.findViewById(R.id.results_list);
		loading_layout = (LinearLayout) act.findViewById(R.id.results_loading_layout);
		error_layout = (LinearLayout) act.findViewById(R.id.results_error);
		separator = act.findViewById(R.id.results_header_separator);
		butError = (Button) act.findViewById(R.id.results_reload);
		txtError = (SyrirexTextView) act.findViewById(R.id.results_reload_text);
		ctx = act;

		// Footer listado
		listFooter = (LinearLayout) LayoutInflater.from(act).inflate(R.layout.result_list_footer, null, false);
		// The footer is added before setAdapter, which keeps this working on platform versions
		// that reject addFooterView once an adapter is set.
		results.addFooterView(listFooter);

		// Insertar adaptador listado
		adapter = new ResultsAdapter(act, this, results);
		results.setAdapter(adapter);

		// Eventos
		results.setOnItemClickListener(this);
		butError.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!firstLoad) {
			// Busqueda normal
			act.setBarTitle(act.getString(R.string.syrirex_title_resultado));
			// The scroll listener is set only in this branch, so a first load never pages.
			results.setOnScrollListener(this);

			// A true result means the stored rows belong to this ean/name, so they are shown
			// without a network query.
			if (PreciosController.checkBusqueda(ean, name)) {
				// Comprobamos si son los mismos datos que los de la busqueda anterior
				loadResults();
			} else {
				// Si no lanzamos consulta
				consultaTask = new ConsultaPrecios(data.size(), false);
				consultaTask.execute();
			}
		} else {
			// Primera carga de resultados
			act.setBarTitle(null);
			results.removeFooterView(listFooter);

			// The first load checks with fixed terms. Even when stored offers exist, it still
			// needs a working network before showing them and shows the error screen otherwise.
			if (PreciosController.checkBusqueda("1", "")) {
				// Comprobamos si son los mismos datos que los de la busqueda anterior
				if (Utils.getNetStateOK(act)) {
					loadResults();
				} else {
					showScreen(ERROR_SCREEN);
				}
			} else {
				// Si no lanzamos consulta
				consultaTask = new ConsultaPrecios(data.size(), false);
				consultaTask.execute();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (position >= 0) {
			Precio precio = (Precio) adapter.getItem(position);
			if (precio != null) {
				Intent infoPrecio = new Intent(act, ShowPriceActivity.class);
				infoPrecio.putExtra("precio", precio);
				// Started through the activity, so the result for VIEW_PRICE arrives at the
				// activity and not at this fragment.
				act.startActivityForResult(infoPrecio, VIEW_PRICE);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Pulsado boton para reintentar carga por error de red.
		case R.id.results_reload:
			// The retry passes data.size() as the offset with isScrolling false, so the loading
			// screen is shown while it runs.
			consultaTask = new ConsultaPrecios(data.size(), false);
			consultaTask.execute();
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Example: with rows 10 to 14 visible (first 10, count 5) and 15 items in total, 10+5
		// equals 15 and the next page is requested. The total includes the footer row.
		int lastInScreen = firstVisibleItem + visibleItemCount;

		// Si hemos llegado al final del listview y hay, mas titulos cargamos.
		if ((lastInScreen == totalItemCount) && !(stopLoadMore)) {
			stopLoadMore = true;
			consultaTask = new ConsultaPrecios(data.size(), true);
			consultaTask.execute();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * There are three outcomes. A single END_RESULTS row opens the not-found screen. On a first
	 * load, exactly two rows with the first named "url" open a WebFragment. In every other case
	 * the rows go to the adapter.
	 */
	private void loadResults() {

		showScreen(RESULTS_SCREEN);

		// Obtenemos info de la BD.
		data = PreciosController.obtenerPreciosBD(false);
		if (data.size() > 0) {
			// The search terms are replaced by those stored with the first row, so retries and
			// later pages use the stored search.
			ean = data.get(0).searchEan;
			name = data.get(0).searchName;
		}

		if ((data.size() == 1) && (data.get(0).name.equalsIgnoreCase("END_RESULTS"))) {
			// Sin resultados: pantalla de producto no encontrado.
			ErrorNotFoundFragment fragment = new ErrorNotFoundFragment();
			fragment.setParams(ean, name);
			Utils.launchFragment(fragment, act);

		} else if ((firstLoad) && (data.size() == 2) && (data.get(0).name.compareTo("url") == 0)) {
			// Primera carga de resultados.
			Precio p = data.get(0);
			WebFragment fragment = new WebFragment();
			fragment.setUrl(p.url);
			Utils.launchFragment(fragment, act);

		} else {
			String res = adapter.setNewInfo(data);
			adapter.notifyDataSetChanged();

			// The adapter's END_RESULTS answer means no further pages, so paging stops and the
			// footer is dropped.
			if (res.equalsIgnoreCase("END_RESULTS")) {
				stopLoadMore = true;
				results.removeFooterView(listFooter);
			} else {
				// The footer is removed before it is added again, so it never appears twice after
				// several pages.
				results.removeFooterView(listFooter);
				results.addFooterView(listFooter);
				stopLoadMore = false;
			}

		}
	}

	/**
	 * Same logic as loadResults, but fragments are launched through
	 * Utils.launchFragmentOnPostExecute because this runs from the task's onPostExecute.
	 */
	private void loadResultsOnPostExecute() {

		showScreen(RESULTS_SCREEN);

		// Obtenemos info de la BD.
		data = PreciosController.obtenerPreciosBD(false);
		if (data.size() > 0) {
			ean = data.get(0).searchEan;
			name = data.get(0).searchName;
		}

		if ((data.size() == 1) && (data.get(0).name.equalsIgnoreCase("END_RESULTS"))) {
			// Sin resultados: pantalla de producto no encontrado.
			ErrorNotFoundFragment fragment = new ErrorNotFoundFragment();
			fragment.setParams(ean, name);
			Utils.launchFragmentOnPostExecute(fragment, act);

		} else if ((firstLoad) && (data.size() == 2) && (data.get(0).name.compareTo("url") == 0)) {
			// Primera carga de resultados.
			Precio p = data.get(0);
			WebFragment fragment = new WebFragment();
			fragment.setUrl(p.url);
			Utils.launchFragmentOnPostExecute(fragment, act);

		} else {
			String res = adapter.setNewInfo(data);
			adapter.notifyDataSetChanged();

			if (res.equalsIgnoreCase("END_RESULTS")) {
				stopLoadMore = true;
				results.removeFooterView(listFooter);
			} else {
				results.removeFooterView(listFooter);
				results.addFooterView(listFooter);
				stopLoadMore = false;
			}

		}
	}

	/**
	 * Muestra una pantalla y oculta las demas.
	 * 
	 * @param screenToShow
	 *            - Pantalla a mostrar.
	 */
	private void showScreen(int screenToShow) {

		switch (screenToShow) {

		// Carga
		case LOADING_SCREEN:
			// The header separator stays hidden on first loads in both the loading and results
			// states.
			if (firstLoad) {
				separator.setVisibility(View.GONE);
			} else {
				separator.setVisibility(View.VISIBLE);
			}
			results.setVisibility(View.GONE);
			error_layout.setVisibility(View.GONE);
			loading_layout.setVisibility(View.VISIBLE);
			break;

		// Resultados
		case RESULTS_SCREEN:
			if (firstLoad) {
				separator.setVisibility(View.GONE);
			} else {
				separator.setVisibility(View.VISIBLE);
			}
			results.setVisibility(View.VISIBLE);
			loading_layout.setVisibility(View.GONE);
			error_layout.setVisibility(View.GONE);
			break;

		// Error de red
		case ERROR_SCREEN:
			butError.setText(act.getString(R.string.error_reintentar));
			txtError.setText(act.getString(R.string.error_network));
			results.setVisibility(View.GONE);
			loading_layout.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			error_layout.setVisibility(View.VISIBLE);
			break;

		// Cancelacion
		case CANCEL_SCREEN:
			butError.setText(act.getString(R.string.cancel_reintentar));
			txtError.setText(act.getString(R.string.cancel_reintentar_txt));
			results.setVisibility(View.GONE);
			loading_layout.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			error_layout.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Muestra pantalla de error.
	 * 
	 * @param errorCode
	 *            - Tipo de error.
	 */
	private void showError(String errorCode) {
		// Pantalla de red de error.
		showScreen(ERROR_SCREEN);
	}

	// ***************************
	// Inicio de TASKS
	// ***************************

	/**
	 * Task que realiza la consulta de precios. (Busqueda inicial y paginacion)
	 * 
	 */
	public class ConsultaPrecios extends AsyncTask<Void, Void, String> {
		/**
		 * The offset passed to consultarPrecios; callers use data.size(), the number of rows
		 * already loaded.
		 */
		private int position;
		private boolean isScrolling;
		/**
		 * Set in onPreExecute when GPS is disabled, so doInBackground skips waiting for a location
		 * fix.
		 */
		private boolean gpsOff = false;

		public ConsultaPrecios(int position, boolean isScrolling) {
			this.position = position;
			this.isScrolling = isScrolling;
		}

		@Override
		protected void onPreExecute() {
			// When paging, the current list stays visible instead of the loading layout.
			if (!isScrolling) {
				showScreen(LOADING_SCREEN);
			}

			// Inicializar modulo de localizacion.
			if (locService.isEnabledGPS()) {
				locService.startLocations();
			} else {
				gpsOff = true;
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String ret = "";
			if (!firstLoad) {
				// Si no es primera carga en todos los casos se busca, pero realizamos espera activa si el gps esta activado.

				// Loop para esperar por los datos de localizacion.
				if (!gpsOff) {
					long iniTime = System.currentTimeMillis();
					boolean timeout = false;

					// The loop ends after more than 10000 ms, on cancellation, or once a location
					// has an accuracy below 150. For example, a fix with accuracy 40 arriving
					// after 2 s ends the wait at 2 s.
					while (!timeout) {
						long actTime = System.currentTimeMillis();
						if ((actTime - iniTime) > 10000L) {
							timeout = true;
						}

						if (isCancelled()) {
							timeout = true;
						}

						Location posUser = locService.getUserLocation();
						if ((posUser != null) && (posUser.getAccuracy() < 150)) {
							timeout = true;
						}
					}

					locService.stopLocations();
				}

				if (!isCancelled()) {
					// The location is read again after the wait, whatever its accuracy, and sent
					// with the offset to the price query.
					Location posUser = locService.getUserLocation();
					ret = PreciosController.consultarPrecios(ctx, ean, name, position, posUser, false);
				}
			} else {
				// Peticion de ofertas.
				if (!isCancelled()) {
					Location posUser = locService.getUserLocation();
					// The offers query does not wait for a fix. It uses whatever location is
					// present and then force-stops location updates.
					ret = PreciosController.consultarOfertasInicial(act, posUser);
					locService.forceStopLocations();
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String title) {
			super.onPostExecute(title);

			// Only these two strings count as failures. Any other value is treated as success, and
			// the data is read from the database rather than from this string.
			if ((title.equalsIgnoreCase("NETWORK_ERROR"))
					|| (title.equalsIgnoreCase("TIMEOUT_ERROR"))) {
				showError(title);

				// Permite reintentar la carga de paginacion.
				stopLoadMore = false;
			} else {
				loadResultsOnPostExecute();
				if (!isScrolling) {
					// A new search scrolls back to the top, while paging keeps the user's
					// position.
					results.setSelectionFromTop(0, 0);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Stored prices are cleared. The cancel screen's button is results_reload, so onClick
			// can start the query again.
			PreciosController.cleanDatabase();
			showScreen(CANCEL_SCREEN);
		}
	}

	@Override
	public void onErrorAdapter() {
		// Mostrar pantalla de error.
		showScreen(ERROR_SCREEN);
	}
	
}
