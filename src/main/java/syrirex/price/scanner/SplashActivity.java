/*
 * Shows a plain view in the splash colour, fetches the settings on a background thread through
 * SettingsController, then starts SyrirexActivity and finishes itself. The next screen opens
 * whatever string the fetch returns.
 */
package syrirex.price.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import syrirex.price.scanner.controllers.SettingsController;

/**
 * Pantalla de inicio: descarga los settings (menu lateral, timeout) y abre SyrirexActivity.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View splash = new View(this);
		splash.setBackgroundResource(R.color.color_background_splash);
		setContentView(splash);
		// The fetch runs off the main thread, and the splash stays up until onPostExecute.
		new ConsultaSettingsTask().execute();
	}

	private class ConsultaSettingsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return SettingsController.consultarSettings(getApplicationContext());
		}

		@Override
		protected void onPostExecute(String result) {
			startActivity(new Intent(SplashActivity.this, SyrirexActivity.class));
			finish();
		}
	}
}
