/*
 * Loads the address given to setUrl into a WebView, or shows an error layout with a reload button
 * when there is no network. setUrl must be called before onActivityCreated, because show() loads
 * the url right away. The reload button simply calls show() again.
 */
package syrirex.price.scanner.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import syrirex.price.scanner.util.Utils;
import syrirex.price.scanner.widget.WebViewClientAdapted;

public class WebFragment extends Fragment implements View.OnClickListener {

	private SyrirexActivity act;
	private WebView web;
	private Button reload;
	private LinearLayout pantError;
	private String url;

	public void setUrl(String urlParam) {
		url = urlParam;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.help_fragment, container, false);

		Tracker t = ((AppDelegate) getActivity().getApplication()).getTracker(AppDelegate.TrackerName.APP_TRACKER);
		t.setScreenName("menu_dinamico");
		t.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		act = (SyrirexActivity) getActivity();
		// Views are found through the activity, so they exist only after the fragment's layout has
		// been attached.
		web = (WebView) act.findViewById(R.id.help_webView);
		reload = (Button) act.findViewById(R.id.help_reload);
		pantError = (LinearLayout) act.findViewById(R.id.help_error);

		act.setBarTitle(null);

		web.getSettings().setDefaultTextEncodingName("utf-8");

		web.setWebViewClient(new WebViewClientAdapted(act) {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A load error sends the WebView back to its previous page instead of leaving the
				// failed page shown.
				view.goBack();
			}

		});

		reload.setOnClickListener(this);
		show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_reload:
			show();
			break;
		}
	}

	public void show() {
		// The network is checked on each call. JavaScript is enabled only on the path that
		// actually loads the page.
		if (Utils.getNetStateOK(act)) {

			pantError.setVisibility(View.GONE);
			web.setVisibility(View.VISIBLE);
			web.getSettings().setJavaScriptEnabled(true);
			web.loadUrl(url);
		} else {

			pantError.setVisibility(View.VISIBLE);
			web.setVisibility(View.GONE);
		}
	}
}
