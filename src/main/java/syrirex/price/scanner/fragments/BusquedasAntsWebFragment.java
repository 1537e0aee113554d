/*
 * Shows the user's previous searches as a web page when Utils.getNetStateOK reports a connection,
 * and otherwise an error panel whose reload button calls showBusquedasAnteriores again. The page
 * URL is built on each load by WebServiceConnector.getBusquedasAnterioresURL. Creating the view
 * records a "BusquedasAnteriores" screen view on the app tracker. On a load error the web view
 * goes back to its previous page.
 */
package syrirex.price.scanner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import syrirex.price.scanner.AppDelegate;
import syrirex.price.scanner.SyrirexActivity;
import syrirex.price.scanner.R;
import syrirex.price.scanner.net.WebServiceConnector;
import syrirex.price.scanner.util.Utils;
import syrirex.price.scanner.widget.WebViewClientAdapted;

public class BusquedasAntsWebFragment extends Fragment implements View.OnClickListener
{
	private WebView webAnteriores;
	private Button reloadAnteriores;
	private LinearLayout pantError;

	private SyrirexActivity act;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.busquedas_anteriores_web_fragment, container, false);
		
		// Get tracker.
		Tracker t = ((AppDelegate) getActivity().getApplication()).getTracker(AppDelegate.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("BusquedasAnteriores");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
        return rootView;
     }

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		act = (SyrirexActivity) getActivity();
        webAnteriores = (WebView) act.findViewById(R.id.bus_ants_webView);
        reloadAnteriores = (Button) act.findViewById(R.id.bus_ants_reload);
        pantError = (LinearLayout) act.findViewById(R.id.bus_ants_error);
        
        // The title comes from the syrirex_title_ayuda string, the same resource the help screen
        // uses.
        ActionBar bar = act.getSupportActionBar();
        String title = act.getString(R.string.syrirex_title_ayuda);
        bar.setTitle(title);
        
        webAnteriores.getSettings().setDefaultTextEncodingName("utf-8");
        // goBack on error keeps the last successfully loaded page in view rather than an error
        // page.
        webAnteriores.setWebViewClient(new WebViewClientAdapted(act)
        {
          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
          {
           view.goBack();
          }
         });
        
        reloadAnteriores.setOnClickListener(this);

        showBusquedasAnteriores();
        act.setBarTitle(null);
	}

	/**
	 * Loads the previous-searches page; with no network it shows the error panel, whose reload
	 * button calls it again.
	 */
	public void showBusquedasAnteriores()
	{
		if (Utils.getNetStateOK(act))
		{
			// The panel and the web view are switched together so exactly one of them shows.
			pantError.setVisibility(View.GONE);
			webAnteriores.setVisibility(View.VISIBLE);
			
			webAnteriores.getSettings().setJavaScriptEnabled(true);
			// The URL is requested again on every call rather than stored, so each reload asks
			// WebServiceConnector for a fresh one.
			String url = WebServiceConnector.getBusquedasAnterioresURL(act);
			webAnteriores.loadUrl(url);
		}
		else
		{
			pantError.setVisibility(View.VISIBLE);
			webAnteriores.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the reload button is handled; other views fall through the switch and do nothing.
		switch (v.getId())
		{
			case R.id.bus_ants_reload:
			{
				showBusquedasAnteriores();
				break;
			}
		}
	}

}
