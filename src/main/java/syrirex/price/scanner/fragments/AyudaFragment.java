/*
 * Shows a help page in a WebView when Utils.getNetStateOK reports a connection, and otherwise an
 * error panel whose reload button tries again. The page URL is a fixed address extended by
 * WebServiceConnector.addParams. Creating the view records an "Ayuda" screen view on the app
 * tracker.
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

public class AyudaFragment extends Fragment implements View.OnClickListener
{
	private WebView webHelp;
	private Button reloadHelp;
	private LinearLayout pantError;
	/**
	 * showHelp overwrites this with the result of addParams just before loading it.
	 */
	private String urlAyuda = "http://www.shopsite.example/loaders/appsearch.php?tipo=ayuda";
	private SyrirexActivity act;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.help_fragment, container, false);
		
		// Get tracker.
		Tracker t = ((AppDelegate) getActivity().getApplication()).getTracker(AppDelegate.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Ayuda");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		return rootView;
     }

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		act = (SyrirexActivity) getActivity();
		
        webHelp = (WebView) act.findViewById(R.id.help_webView);
        reloadHelp = (Button) act.findViewById(R.id.help_reload);
        pantError = (LinearLayout) act.findViewById(R.id.help_error);
        ActionBar bar = act.getSupportActionBar();
        String title = act.getString(R.string.syrirex_title_ayuda);
        bar.setTitle(title);
        webHelp.getSettings().setDefaultTextEncodingName("utf-8");
        // On a load error the view steps back in its history, so the previously shown page stays
        // rather than an error page.
        webHelp.setWebViewClient(new WebViewClientAdapted(act)
		{
          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
          {
           view.goBack();
          }
         });
        reloadHelp.setOnClickListener(this);

        showHelp();
        act.setBarTitle(null);
}

	public void showHelp()
	{
		// The error panel and the web view are toggled as a pair, so only one of them is visible
		// at a time.
		if (Utils.getNetStateOK(act))
		{
			pantError.setVisibility(View.GONE);
			webHelp.setVisibility(View.VISIBLE);

			// JavaScript is turned on only on the path that loads the page.
			webHelp.getSettings().setJavaScriptEnabled(true);
			urlAyuda = WebServiceConnector.addParams(urlAyuda, act);

			webHelp.loadUrl(urlAyuda);
		}
		else
		{
			pantError.setVisibility(View.VISIBLE);
			webHelp.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the reload button is handled; clicks from any other view are ignored.
		switch (v.getId())
		{
			case R.id.help_reload:
			{
				showHelp();
				break;
			}
		}
	}

}
