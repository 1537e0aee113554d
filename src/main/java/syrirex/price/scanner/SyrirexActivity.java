/*
 * Runs the app's single main screen: a navigation drawer, a custom action bar header, a search
 * field and one content area where fragments are swapped in (search results, barcode scanner, web
 * pages, help, previous searches, add price). Scanner callbacks, search submissions, action bar
 * items, drawer clicks and deep-link URIs all end up calling mostrarPantalla or
 * launchResultsFragment. Before a fragment is launched, the shared fields eanScaned, nameWrited,
 * start and pantSaved are updated through setScreenSaved. The searchView exists only after
 * onCreateOptionsMenu, so deep links that need it are parked in deepLinkPendiente and replayed
 * there or in onResume. The Back button steps from any other screen to the results, then to the
 * empty start results, then closes the activity.
 */
package syrirex.price.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanFlashListener;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelneren.utils.DisplayUtils;
import com.pelneren.utils.ViewsUtils;

import syrirex.price.scanner.adapter.MenuAdapter;
import syrirex.price.scanner.controllers.BusquedasController;
import syrirex.price.scanner.controllers.PreciosController;
import syrirex.price.scanner.controllers.SettingsController;
import syrirex.price.scanner.fragments.AnadirPrecioFragment;
import syrirex.price.scanner.fragments.AyudaFragment;
import syrirex.price.scanner.fragments.BusquedasAntsWebFragment;
import syrirex.price.scanner.fragments.ResultadoFragment;
import syrirex.price.scanner.fragments.WebFragment;
import syrirex.price.scanner.net.WebServiceConnector;
import syrirex.price.scanner.util.CacheManager;
import syrirex.price.scanner.util.LocationService;
import syrirex.price.scanner.util.Utils;

/**
 * Acts as its own listener for drawer list clicks, scanner results and flash changes, search text
 * events and view clicks, so each callback below changes the same shared screen state.
 */
public class SyrirexActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, IScanResultHandler, IScanFlashListener, SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Screen ids understood by mostrarPantalla; onItemClick passes the drawer adapter's item id
     * straight in, so adapter ids must use these values.
     */
    public static final int PANT_HOME 			= 0;
    public static final int PANT_C_BARRAS 		= 1;
    public static final int PANT_MENU_1 		= 2;
    public static final int PANT_MENU_2 		= 3;
    public static final int PANT_MENU_3 		= 4;
    public static final int PANT_MENU_4 		= 5;
    public static final int PANT_MENU_5 		= 6;
    public static final int PANT_MENU_6 		= 7;
    public static final int PANT_MENU_7 		= 8;
    public static final int PANT_MENU_8 		= 9;
    public static final int PANT_MENU_9 		= 10;
    public static final int PANT_MENU_10 		= 11;
    public static final int PANT_RESULTADO 		= 12;
    public static final int PANT_AYUDA 			= 13;
    public static final int PANT_QR 		    = 14;
	public static final int PANT_BUSQUEDAS_ANTS = 15;
	public static final int PANT_ANADIR_PRECIO = 16;

    private ListView 			menuListPrincipal;
    private RelativeLayout 		menuPrincipal;
    private DrawerLayout 		mDrawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private BarcodeFragment 	barFragment;
	private RelativeLayout 		layout_text_cod_barras;
    private TextView 			cod_barras_text_spanish;
    private LocationService 	locServ;
    private MenuAdapter			adapter;

    /**
     * True while the results screen is in its initial empty state; onBackPressed finishes the
     * activity only when this is true and the results screen is showing.
     */
    private boolean 	start 				= true;
    /**
     * Last screen recorded by setScreenSaved; onBackPressed compares it with PANT_RESULTADO to
     * decide whether Back returns to the results first.
     */
    private int 		pantSaved;
    private String 		eanScaned;
    private String 		nameWrited;
    private ImageView 	flash;
    private ImageView 	closeButton;
    
    //search view
    private String 					queryText 	= "";
    private ActionBar 				bar;
    private ImageView 				imageBar;
    private TextView 				textBar;
	private View 					searchFrame;
    private SearchView 				searchView;
    /**
     * Left margin that centres the logo, computed once in customizeBar and restored by
     * setBarTitle(null).
     */
    private int 					leftMargin;

    private MenuItem 			itemSearch;
    /**
     * Deep-link path waiting for searchView to exist; consumed in onCreateOptionsMenu or onResume
     * and then reset to null.
     */
    private String 				deepLinkPendiente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrirex);

        //Application initialization
        loadViews();
        // Must run after loadViews, because it uses menuPrincipal and menuListPrincipal found
        // there.
        createMenuDrawer();
        configDrawer();
        // Runs after the drawer is configured because a "link" deep link handled here closes the
        // drawer and launches the results fragment straight away.
        controlActivityState(savedInstanceState);

        mDrawerLayout.closeDrawer(menuPrincipal);
        locServ = new LocationService((LocationManager) getSystemService(Context.LOCATION_SERVICE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the results screen from the saved ean, name and start each time the activity
        // becomes visible; launchResultsFragment also resets pantSaved to PANT_RESULTADO.
        launchResultsFragment(eanScaned, nameWrited, start);
    }

    private void loadViews() {
        mDrawerLayout 			= (DrawerLayout) findViewById(R.id.drawer_layout);
        menuPrincipal 			= (RelativeLayout) findViewById(R.id.layout_syrirex_menu_principal);
        menuListPrincipal 		= (ListView) menuPrincipal.findViewById(R.id.act_syrirex_menu_principal);
        cod_barras_text_spanish = (TextView) findViewById(R.id.cod_barras_text_spanish);
        layout_text_cod_barras 	= (RelativeLayout) findViewById(R.id.layout_text_codigo_barras);
        flash 					= (ImageView) findViewById(R.id.cod_barras_flash);

        flash.setOnClickListener(this);
        mDrawerLayout.setFocusableInTouchMode(false);

        // Configurem el action bar
        bar = getSupportActionBar();
        // Needs bar, so it must follow getSupportActionBar.
        customizeBar();
    }

    private void configDrawer() {
    	//Utilitzem ActionBarToggle perque actui ell com a 'listener' del sliding panel
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Raises the drawer above the content and relayouts, then collapses the search
                // field so it is not left open behind the menu.
                menuPrincipal.bringToFront();
                mDrawerLayout.requestLayout();
                ((SearchView) MenuItemCompat.getActionView(itemSearch)).onActionViewCollapsed();
            }
        };
        mDrawerLayout.setDrawerListener(drawerToggle);
    }

    private void controlActivityState(Bundle savedInstanceState) {
        // Defaults to true (empty start screen); a restored bundle always holds false from
        // onSaveInstanceState, so a recreated activity shows the last search instead.
        boolean loading = true;
        if(savedInstanceState != null){
            // Posem l'app a l'estat que estava...
            loading 		= savedInstanceState.getBoolean("loading", true);
            eanScaned 		= savedInstanceState.getString("ean");
            nameWrited 		= savedInstanceState.getString("name");
        }


        // onStart will launch the results fragment, so that is recorded as the current screen.
        pantSaved = PANT_RESULTADO;
        start = loading;

        Uri dataInfo = getIntent().getData();

        // At this point the options menu has not been created, so deepLinks runs only "link" paths
        // now and parks the rest in deepLinkPendiente.
        if(dataInfo != null){
            //Tractarem el deep link
            deepLinks(dataInfo.getPath());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri dataInfo = intent.getData();
        if(dataInfo != null){
            // Handled in onResume, after the onStart that rebuilds the results screen
            deepLinkPendiente = dataInfo.getPath();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // searchView is set only in onCreateOptionsMenu; until it exists the link stays pending
        // and onCreateOptionsMenu replays it.
        if(deepLinkPendiente != null && searchView != null){
            deepLinks(deepLinkPendiente);
            deepLinkPendiente = null;
        }
    }

    private void deepLinks(String path) {
        // On a cold start the menu (and searchView) doesn't exist yet: all but a link wait for
        // onCreateOptionsMenu.
        if(searchView == null && !path.contains("link")){
            deepLinkPendiente = path;
            return;
        }
        // "link" is tested first, so a path containing both "link" and "scan" is treated as a name
        // search.
        if(path.contains("link")){
            // The name is everything after "link" plus one more character, so a path like
            // "/link/milk" yields "milk"; a path ending exactly in "link" yields "".
            nameWrited	= path.substring(Math.min(path.length(), path.indexOf("link") + "link".length()+1)); //Agafem el subtext que es el nom
            // An empty EAN with start false makes the results fragment search by the extracted
            // name.
            eanScaned	= "";
            start		= false;

            mDrawerLayout.closeDrawer(menuPrincipal);
            launchResultsFragment(eanScaned,nameWrited,start);

        } else if(path.contains("scan")){

            // Opens the camera scanner exactly as the barcode action bar item does.
            mostrarPantalla(PANT_C_BARRAS);

        } else if(path.contains("gps")){

            // Sends the user to the system location settings screen.
            Intent intGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intGPS, 0);

        } else if(path.contains("search")){
            // Expanding the search field makes searchFrame visible, which triggers the layout
            // listener that opens the previous searches screen.
            searchView.setIconified(false);
        }
    }

    private void customizeBar() {

        bar.setDisplayUseLogoEnabled(false);
        // Show the title text
        bar.setDisplayShowTitleEnabled(true);
        // Enable the Up button
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle("");
        bar.setElevation(0);
        bar.setBackgroundDrawable(getResources().getDrawable(R.color.color_background_splash));

        bar.setDisplayShowCustomEnabled(true);
        // Inflated without a parent; setCustomView below gives it ActionBar.LayoutParams, which is
        // why the params are read only after that call.
        View header = LayoutInflater.from(this).inflate(R.layout.bar_radarprice, null);
        imageBar =(ImageView)header.findViewById(R.id.image_bar);
        textBar = (TextView) header.findViewById(R.id.title_bar);

        // Full screen width from DisplayUtils, used as the bar width.
        int actionBarWidth = DisplayUtils.getInstance(this).x;

        // An unspecified measure gives the logo's natural width before any layout pass has
        // happened.
        imageBar.measure(0, 0);
        int imageWidth = imageBar.getMeasuredWidth();

        // Fallback width for the home area, used when the lookup below fails or throws.
        int leftSpace = 50;
        try {
            View homeButton = findViewById(android.R.id.home);
            ViewGroup holder=(ViewGroup)homeButton.getParent();
            View child0 = holder.getChildAt(0);
            View child1 = holder.getChildAt(1);
            // Width taken by the first two children of the home button's parent, i.e. the space to
            // the left of the custom view.
            leftSpace = child0.getWidth() + child1.getWidth();
        } catch (Exception e) {
            //Do nothing
        }

        bar.setCustomView(header);
        if (header != null) {
            ActionBar.LayoutParams p = (ActionBar.LayoutParams) header.getLayoutParams();

            if (p != null) {
                // Places the logo centre at the screen centre, for example width 1080, leftSpace
                // 120 and imageWidth 200 give 540 - 120 - 100 = 320; a negative result is clamped
                // to 0.
                leftMargin = actionBarWidth / 2 - leftSpace - imageWidth / 2;
                leftMargin = leftMargin <=0 ?0:leftMargin;
                p.leftMargin = leftMargin;
            }
        }
    }

    public void setBarTitle(String text) {
        View header = bar.getCustomView();
        ActionBar.LayoutParams p;

        // Null means show the centred logo; any other value hides the logo and shows the text
        // flush left.
        if(text == null){

            // INVISIBLE rather than GONE keeps both views' space in the header, so only the margin
            // changes between modes.
            imageBar.setVisibility(View.VISIBLE);
            textBar.setVisibility(View.INVISIBLE);

            if (header != null) {
                p = (ActionBar.LayoutParams) header.getLayoutParams();

                if (p != null) {
                    p.leftMargin = leftMargin;
                }
                header.setLayoutParams(p);
            }


        } else {

            imageBar.setVisibility(View.INVISIBLE);
            textBar.setVisibility(View.VISIBLE);
            textBar.setText(text);

            p = (ActionBar.LayoutParams) header.getLayoutParams();
            if (p != null) {
                p.leftMargin = 0;
                header.setLayoutParams(p);
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always stored as false so a recreated activity skips the empty start state.
        outState.putBoolean("loading", false);
        // Saves the last search held by BusquedasController rather than the eanScaned and
        // nameWrited fields.
        outState.putString	("ean"	, BusquedasController.getLastSearchEan());
        outState.putString	("name"	, BusquedasController.getLastSearchName());
    }

    /**
     * Metode per mostrar els items del menu principal
     */
    private void createMenuDrawer(){

        menuPrincipal.setBackgroundResource(android.R.color.white);
        menuListPrincipal.setOnItemClickListener(this);
        adapter = new MenuAdapter(this);
        // The adapter's data is filled before it is attached to the list.
        adapter.setData();
        menuListPrincipal.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.syrirex, menu);

        // Finding the search item and its SearchView here is what makes searchView non-null for
        // the other methods.
        itemSearch = menu.findItem(R.id.action_search_name);

        searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        searchView.setQueryHint(getString(R.string.busqueda_hint_searcview));

        // change default image
        ImageView iv = ( ImageView ) searchView.findViewById(R.id.search_button);
        iv.setImageResource(R.drawable.icon_bar_search);
        iv.setScaleType( ImageView.ScaleType.FIT_CENTER);
        // Converts 11 dp to pixels for the icon padding, e.g. 33 px at a density of 3.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                11,
                getResources().getDisplayMetrics());
        iv.setPadding(px,px,px,px);

        searchView.setOnQueryTextListener(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setOnSearchClickListener(this);
        searchView.setSubmitButtonEnabled(false);

        searchFrame = searchView.findViewById(R.id.search_edit_frame);
        closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
        // The first tap on the close button clears the text and the second collapses the field;
        // both reset queryText so a reopened field starts empty.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryText = "";
                if(searchView.getQuery().length() >0){
                    searchView.setQuery("", false);
                }
                else{
                    searchView.onActionViewCollapsed();
                }
            }
        });

        // Global layout callbacks fire on every layout pass, so the listener compares each
        // visibility with the previous one and acts only when searchFrame changes to VISIBLE.
        ViewTreeObserver vto = searchFrame.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Opens the previous searches screen whenever the search field becomes visible
            int oldVisibility = -1;
            @Override
            public void onGlobalLayout() {
                int currentVisibility = searchFrame.getVisibility();
                if (currentVisibility != oldVisibility) {
                    if (currentVisibility == View.VISIBLE) {
                        // View is now visible.
                        mostrarPantalla(PANT_BUSQUEDAS_ANTS);
                        // Puts back the text typed before the field was collapsed.
                        searchView.setQuery(queryText, false);
                    }

                    oldVisibility = currentVisibility;
                }
            }
        });

        // The menu now exists, so a link parked during onCreate or onNewIntent can run.
        if(deepLinkPendiente != null){
            deepLinks(deepLinkPendiente);
            deepLinkPendiente = null;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Eliminem la cache de precios
        PreciosController.cleanDatabase();
        // Comprobem si cal eliminar cache
        CacheManager.checkCache(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's row id is used directly as a PANT_ constant.
		mostrarPantalla((int) id);
    }

    public void mostrarPantalla(int pantalla){
        // A partir de aques la pantalla es guarda en saved...
        Fragment f = null;
        String url;
        Intent intNav = null;
		// Hidden by default; only the scanner branch below shows the instructions overlay again.
		layout_text_cod_barras.setVisibility(View.GONE);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		// The query is captured here and written back at the end, so the search text survives the
		// screen change.
		CharSequence saveQuery = searchView.getQuery();
		// Records the new screen while keeping the current start, ean and name.
		setScreenSaved(pantalla, start, eanScaned, nameWrited);
        switch(pantalla){
            case PANT_HOME :
                // The home screen is the empty results screen, so start becomes true and the
                // fragment gets empty ean and name with first set.
                start	= true;
                f = new ResultadoFragment();
                Bundle pars = new Bundle();
                pars.putString("ean", "");
                pars.putString("name", "");
                pars.putBoolean("first", true);
                f.setArguments(pars);
                break;
            case PANT_C_BARRAS:
            case PANT_QR :

                // An existing scanner fragment is reused; the result and flash listeners are
                // attached only when a new one is created.
                if(barFragment == null){
                    barFragment = new BarcodeFragment();
                    barFragment.setScanResultHandler(this);
                    barFragment.setScanFlashListener(this);
                }

                break;
            case PANT_MENU_1 :

                // Each menu entry reads its link and type from settings: type "interno" opens the
                // link in an in-app WebFragment, any other type opens it externally with
                // ACTION_VIEW. The same pattern repeats for menus 2 to 10.
                url = SettingsController.obtenerSetting("json_menu1_enlace");
                if(SettingsController.obtenerSetting("json_menu1_tipo").equals("interno"))
                    f = getWebFragment(url);
                else{
                    intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                break;
                case PANT_MENU_2 :

                    url = SettingsController.obtenerSetting("json_menu2_enlace");
                    if(SettingsController.obtenerSetting("json_menu2_tipo").equals("interno"))
                        f = getWebFragment(url);
                        else{
                            intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    break;
                case PANT_MENU_3 :

                    url = SettingsController.obtenerSetting("json_menu3_enlace");
                    if(SettingsController.obtenerSetting("json_menu3_tipo").equals("interno"))
                        f = getWebFragment(url);
                            else{
                                intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }
                        break;
                case PANT_MENU_4 :

                    url = SettingsController.obtenerSetting("json_menu4_enlace");
                    if(SettingsController.obtenerSetting("json_menu4_tipo").equals("interno"))
                        f = getWebFragment(url);
                                else{
                                    intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            }
                            break;
                case PANT_MENU_5 :

                    url = SettingsController.obtenerSetting("json_menu5_enlace");
                    if(SettingsController.obtenerSetting("json_menu5_tipo").equals("interno"))
                        f = getWebFragment(url);
                                    else{
                                        intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                }
                                break;
                case PANT_MENU_6 :

                    url = SettingsController.obtenerSetting("json_menu6_enlace");
                    if(SettingsController.obtenerSetting("json_menu6_tipo").equals("interno"))
                        f = getWebFragment(url);
                                        else{
                                            intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    }
                                    break;
                    case PANT_MENU_7 :

                    url = SettingsController.obtenerSetting("json_menu7_enlace");
                    if(SettingsController.obtenerSetting("json_menu7_tipo").equals("interno"))
                        f = getWebFragment(url);
                                            else{
                                                intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        }
                                        break;
                    case PANT_MENU_8 :

                    url = SettingsController.obtenerSetting("json_menu8_enlace");
                    if(SettingsController.obtenerSetting("json_menu8_tipo").equals("interno"))
                        f = getWebFragment(url);
                                                else{
                                                    intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            }
                                            break;
                    case PANT_MENU_9 :

                    url = SettingsController.obtenerSetting("json_menu9_enlace");
                    if(SettingsController.obtenerSetting("json_menu9_tipo").equals("interno"))
                        f = getWebFragment(url);
                                                    else{
                                                        intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                }
                                                break;
                    case PANT_MENU_10 :

                    url = SettingsController.obtenerSetting("json_menu10_enlace");
                    if(SettingsController.obtenerSetting("json_menu10_tipo").equals("interno"))
                        f = getWebFragment(url);
                                                        else{
                                                            intNav = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                    }
                                                    break;
            // Shows the results for the current EAN or name, not the start state.
            case PANT_RESULTADO:
                f = new ResultadoFragment();
                Bundle par = new Bundle();
                par.putString("ean", eanScaned);
                par.putString("name", nameWrited);
                par.putBoolean("first", false);
                f.setArguments(par);

                break;
            case PANT_AYUDA:
                f = new AyudaFragment();
                break;
            case PANT_BUSQUEDAS_ANTS:
                f = new BusquedasAntsWebFragment();
                break;
			case PANT_ANADIR_PRECIO:
				f = new AnadirPrecioFragment();
				break;
            default: break;
        }

        // En el cas de QR i codi de barres es mostra el fragment de la camera
        if(f != null){
            // Any other fragment drops the scanner, so the next scan screen builds a fresh
            // BarcodeFragment.
            barFragment = null;
            Utils.launchFragment(f, this);
        } else if(barFragment != null) {
            Utils.launchFragment(barFragment, this);

            layout_text_cod_barras.setVisibility(View.VISIBLE);
            // Quan volguem tornar a posar el codi de barres o altra cosa en texte ka instruccio utilitzar el metode makeTextViewHyperLink per ressaltat
            if(getString(R.string.idioma_app).equals("es") && pantalla == PANT_C_BARRAS){
                cod_barras_text_spanish.setText(R.string.scan_cod_barras_spanish);
                ViewsUtils.makeTextViewHyperlink(cod_barras_text_spanish);
                cod_barras_text_spanish.setOnClickListener(this);
            } else {
                cod_barras_text_spanish.setText("");
                cod_barras_text_spanish.setOnClickListener(null);
            }

        } else if(intNav != null){
            // External links leave the activity; pantSaved already holds the menu screen id, so
            // Back on return goes to the results.
            barFragment = null;
            startActivity(intNav);
        }

        // The drawer is closed in every case, including unknown ids.
        mDrawerLayout.closeDrawer(menuPrincipal);
        searchView.setQuery(saveQuery, false);
    }


    private Fragment getWebFragment(String link){
        WebFragment f = new WebFragment();
        // The link is expanded by WebServiceConnector with the app language before loading.
        f.setUrl(completeUrl(link));
        return f;
    }

    /**
     * Single place where the current screen and its search state are written; mostrarPantalla and
     * launchResultsFragment both go through it.
     */
    public void setScreenSaved(int screen, boolean st, String ean, String name){
        start = st;
        pantSaved = screen;
        eanScaned = ean;
        nameWrited = name;
    }

    public String completeUrl(String urlStr){
    	return WebServiceConnector.getUrlExtended(urlStr, getString(R.string.idioma_app), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // The drawer toggle handles the home button, and the search item needs nothing here
        // because its SearchView expands itself; both report the event as handled.
        if (drawerToggle.onOptionsItemSelected(item) || id == R.id.action_search_name) {
            return result;
        }
        if(id == R.id.action_code_bar){
            mostrarPantalla(PANT_C_BARRAS);
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onBackPressed() {

        // On any screen other than the results, with the drawer closed, Back returns to the
        // results for the current EAN or name.
        if(pantSaved != PANT_RESULTADO && !mDrawerLayout.isDrawerOpen(Gravity.START)){
            mDrawerLayout.closeDrawer(menuPrincipal);
            layout_text_cod_barras.setVisibility(View.GONE);
            launchResultsFragment(eanScaned, nameWrited, start);
        } else if(mDrawerLayout.isDrawerOpen(Gravity.START)){
        	mDrawerLayout.closeDrawer(menuPrincipal);
        }
        else{

            // On the results screen, Back after a search goes to the empty start results, and Back
            // on the start results finishes the activity.
            if(!start){
                start		= true;
                launchResultsFragment("","",start);
            } else {
                finish();
            }
        }
    }

    @Override
    public void scanResult(ScanResult result) {
    //Scan look for ean
        eanScaned	= result.getRawResult().getText();
        start		= false;

        layout_text_cod_barras.setVisibility(View.GONE);
        // Cleared so that reopening the search field after a scan starts empty.
        queryText = "";

        // Sends a screen-view hit titled "Scanner" to analytics.
        Tracker t = ((AppDelegate) getApplication()).getTracker(AppDelegate.TrackerName.APP_TRACKER);
        t.setTitle("Scanner");
        t.send(new HitBuilders.AppViewBuilder().build());

        launchResultsFragment(eanScaned, "", start);
        // The scan is stored in the search history with an empty name.
        BusquedasController.añadirBusquedaBD(eanScaned, "");
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text is ignored, so clearing the field by deleting characters leaves queryText at
        // its last non-empty value; only the close button and a scan reset it.
        if(newText.length() > 0)
            queryText = newText;
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Tracker t = ((AppDelegate) getApplication()).getTracker(AppDelegate.TrackerName.APP_TRACKER);
		layout_text_cod_barras.setVisibility(View.GONE);

        t.setTitle("Busqueda nombre");
        t.send(new HitBuilders.AppViewBuilder().build());
        // A name search replaces the last EAN, and the history entry below is stored with an empty
        // EAN.
        nameWrited = query;
        start = false;


        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        launchResultsFragment("", nameWrited, start);
        BusquedasController.añadirBusquedaBD("", nameWrited);

        // Returning false lets the SearchView still run its default submit handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.cod_barras_flash:
                // Flash taps are ignored while no scanner fragment is held.
                if(barFragment != null){
                    if(barFragment.getFlashState())
                        barFragment.turnOffFlash();
                    else
                        barFragment.turnOnFlash();
                }

                break;
            case R.id.cod_barras_text_spanish:
                // Tapping the Spanish instruction text opens the search field instead.
                searchView.setIconified(false);
                break;
            // Also reached from the search button click registered in onCreateOptionsMenu, so
            // opening the search closes the drawer.
            default: mDrawerLayout.closeDrawer(menuPrincipal);
                break;
        }

    }

    public void launchResultsFragment(String ean, String name, boolean first) {

        // Hides the scanner instructions in case the call comes from the scanner screen.
        layout_text_cod_barras.setVisibility(View.GONE);

        Fragment f = new ResultadoFragment();
        Bundle pars 		= new Bundle();
        pars.putString("ean", ean);
        pars.putString("name", name);

        f.setArguments(pars);
        pars.putBoolean("first", first);
        // Every launch of the results screen records PANT_RESULTADO with the given values as the
        // current state.
        setScreenSaved(PANT_RESULTADO,first, ean, name);
        Utils.launchFragment(f, this);
    }

    /**
     * Metode per obtindre el locationService
     * @return locationService
     */
    public LocationService getLocationService(){
        return locServ;
    }

    @Override
    public void flashState(boolean on) {
        // Called by the scanner fragment when the flash changes, so the icon follows the real
        // flash state rather than the last tap.
        if(on)
            flash.setImageResource(R.drawable.ic_flash_on);
        else
            flash.setImageResource(R.drawable.ic_flash_off);
    }
}
