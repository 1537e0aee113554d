/*
 * Collects a product name, shop, price and address for a barcode (EAN), gets a device location,
 * and submits them, then shows the URL the submit returns in a web view on a thanks panel. While
 * the fragment is resumed, GetPositionTask registers a PosicionListener with GPS, and with the
 * network provider when that is also enabled, then waits for a fix. That listener is kept in
 * positionlistener, which the submit chain reads. A click that passes validation runs
 * LocationOKTask, which waits up to 10 seconds for the listener's location and then starts
 * SendDataTask. SendDataTask hands the fields and the location, which is null if none arrived, to
 * AnadirPrecioController.anadirPrecio.
 */
package syrirex.price.scanner.fragments;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import syrirex.price.scanner.AppDelegate;
import syrirex.price.scanner.SyrirexActivity;
import syrirex.price.scanner.R;
import syrirex.price.scanner.controllers.AnadirPrecioController;
import syrirex.price.scanner.util.PosicionListener;
import syrirex.price.scanner.widget.SyrirexTextView;

public class AnadirPrecioFragment extends Fragment implements View.OnClickListener
{
	private SyrirexActivity act;
	/**
	 * Replaced each time a GetPositionTask starts, so it changes on every resume; LocationOKTask
	 * and SendDataTask read whichever listener the latest position task created.
	 */
	private PosicionListener positionlistener;
	private GetPositionTask positionTask;
	private Button enviar;
	private EditText nombre, tienda, precio, direccion;
	private SyrirexTextView eanTxt;
	private WebView web;
	private RelativeLayout loadingScreen, thanksScreen;
	/**
	 * Empty means no barcode: the EAN label is then hidden, and validation requires a product name
	 * instead.
	 */
	private String ean = "";
	private String name = "";
	private Context ctx;
	
	public AnadirPrecioFragment()
	{
		ean = "";
		name = "";
	}

	/**
	 * Must be called before onActivityCreated for the value to reach the label; a value set here
	 * is not overwritten by the saved one.
	 */
	public void setEan(String eanAdd)
	{
		ean = eanAdd;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.anadir_precio_fragment, container, false);
		
		// Get tracker.
		Tracker t = ((AppDelegate) getActivity().getApplication()).getTracker(AppDelegate.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Anadir Precio");
		
		// Send the screen view to each tracking id.
		t.set("&tid", "A-00000000-1");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		t.set("&tid", "UA-00000000-2");
		t.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		act = (SyrirexActivity) getActivity();
        // Views are found through the activity rather than rootView, which works because by
        // onActivityCreated the inflated view is attached to the activity's hierarchy.
        enviar = (Button) act.findViewById(R.id.anadir_enviar);
        enviar.setOnClickListener(this);
        nombre = (EditText)act.findViewById(R.id.anadir_producto);
        tienda = (EditText)act.findViewById(R.id.anadir_tienda);
        precio = (EditText)act.findViewById(R.id.anadir_precio);
        direccion = (EditText)act.findViewById(R.id.anadir_direccion);
        eanTxt = (SyrirexTextView)act.findViewById(R.id.anadir_ean_txt);
        web = (WebView) act.findViewById(R.id.anadir_webview);
        loadingScreen = (RelativeLayout) act.findViewById(R.id.anadir_loading_screen);
        thanksScreen = (RelativeLayout) act.findViewById(R.id.anadir_thanks_screen);
        ctx = act;
        
        // Saved values only fill fields still empty, so after recreation, when the constructor has
        // reset both to "", the EAN and name come from the bundle.
        if (savedInstanceState != null)
        {
        	if (ean == null || ean.length() == 0)
        	{
        		ean = savedInstanceState.getString("ean");
        	}
        	if (name == null || name.length() == 0)
        	{
        		name = savedInstanceState.getString("name");
        	}
        }
        
        nombre.setText(name);
        if (ean == null || ean.length() == 0)
        {
        	eanTxt.setVisibility(View.GONE);
        }
        else
        {
        	// The EAN is appended after the label's inflated text with one space, so a label
        	// reading "EAN" with ean "123" shows "EAN 123".
        	eanTxt.setText(eanTxt.getText().toString()+" "+ean);
        }
        
        act.setBarTitle(null);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		positionTask = new GetPositionTask();
		// On the pool, so its wait for a fix doesn't hold the sending tasks queued behind it.
        positionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// cancel(true) sets isCancelled, which ends the wait loop in doInBackground, and leads to
		// onCancelled, which removes the location updates.
		if (positionTask != null)
		{
			positionTask.cancel(true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("ean", ean);
		outState.putString("name", name);
	}

	@Override
	public void onClick(View v)
	{
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before validation, so it closes even when the fields are rejected
		// and nothing is sent.
		imm.hideSoftInputFromWindow( precio.getWindowToken(), 0);
		if (ControlarCampos())
		{
			new LocationOKTask().execute();
		}
	}
	
	/**
	 * Returns false when both the product name and the EAN are empty, or when the shop or price is
	 * empty, and true otherwise; for example name "", ean "123", shop "X", price "1" passes.
	 * Lengths are checked untrimmed, so whitespace-only input counts as filled even though it is
	 * trimmed when sent.
	 */
	private boolean ControlarCampos()
	{
		boolean ret = true;
		if (nombre.getText().length() == 0 && ean.length() == 0)
		{
			ret = false;
		}
		else if (tienda.getText().length() == 0)
		{
			ret = false;
		}
		else if (precio.getText().length() == 0)
		{
			ret = false;
		}
		return ret;
	}
	
	public class GetPositionTask extends AsyncTask<Void, Void, Void>
	{
		private LocationManager locationManager;
		private PosicionListener listener;
		/**
		 * Set only when GPS is enabled; without it no updates are requested and doInBackground
		 * returns at once.
		 */
		private boolean gpsOn = false;

		@Override
		protected void onPreExecute()
		{
			// Assigns the task's field and the fragment-wide one together, so the submit tasks
			// poll the same listener this task registers.
			listener = positionlistener = new PosicionListener();
			locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	        
	        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	        {
	        	// A minimum time and distance of 0 ask for every update as soon as the provider
	        	// has one. The network provider is only added inside the GPS check.
	        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
	        	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
	        	{
	        		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
	        	}
	        	gpsOn = true;
	        }
		}
		
		@Override
		protected Void doInBackground(Void... voids)
		{
			if (gpsOn)
			{
				// Busy-wait until the listener has a location or the task is cancelled
				while (listener.getLocation() == null && !isCancelled())
				{
				}
				// Updates stop once a location has arrived or the task was cancelled.
				locationManager.removeUpdates(listener);
			}
			return null;
		}

		@Override
		protected void onCancelled()
		{
			// Also when cancelled before doInBackground ran
			locationManager.removeUpdates(listener);
		}
	}
	
	/**
	 * Shows the loading panel on the UI thread, waits in the background for a location, then
	 * chains the send from onPostExecute, so sending never starts before the wait ends.
	 */
	public class LocationOKTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			loadingScreen.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(Void... voids)
		{
			long iniTime = System.currentTimeMillis();
			long actTime = 0;
			
			boolean timeout = false;
			// Wait for a location for at most 10 seconds
			while (positionlistener.getLocation() == null && !timeout)
			{
				actTime = System.currentTimeMillis();
				// Stops once more than 10000 ms have passed: starting at 1000, a reading of 11001
				// gives 10001 and ends the loop, and SendDataTask then runs with whatever
				// getLocation returns.
				if (actTime - iniTime > 10000L)
				{
					timeout = true;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			new SendDataTask().execute();
		}
	}
	
	/**
	 * Reads the text fields off the UI thread and trims the name, shop and price but not the
	 * address. Whatever anadirPrecio returns is loaded into the web view after the loading panel
	 * is swapped for the thanks panel.
	 */
	public class SendDataTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			String url = AnadirPrecioController.anadirPrecio(ctx, nombre.getText().toString().trim(), ean, tienda.getText().toString().trim(), precio.getText().toString().trim(), positionlistener.getLocation(), direccion.getText().toString());
			return url;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			loadingScreen.setVisibility(View.GONE);
			thanksScreen.setVisibility(View.VISIBLE);
			web.loadUrl(result);
		}
	}

}
