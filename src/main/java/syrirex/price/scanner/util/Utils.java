package syrirex.price.scanner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.security.MessageDigest;

import syrirex.price.scanner.R;

public class Utils {

	/** Entidades HTML de acentos que envia el servicio y su letra */
	private static final String[][] ACUTES = {
			{"&aacute;", "á"}, {"&eacute;", "é"}, {"&iacute;", "í"}, {"&oacute;", "ó"}, {"&uacute;", "ú"},
			{"&Aacute;", "Á"}, {"&Eacute;", "É"}, {"&Iacute;", "Í"}, {"&Oacute;", "Ó"}, {"&Uacute;", "Ú"},
			{"&ntilde;", "ñ"}, {"&Ntilde;", "Ñ"}, {"&uuml;", "ü"}, {"&Uuml;", "Ü"}};

	/**
	 * Sustituye el fragment del contenedor principal de la actividad.
	 */
	public static void launchFragment(Fragment fragment, FragmentActivity act) {
		// commit() throws IllegalStateException once the activity has saved its state.
		act.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	/**
	 * Igual que launchFragment, desde el onPostExecute de una AsyncTask: el estado puede estar ya guardado.
	 */
	public static void launchFragmentOnPostExecute(Fragment fragment, FragmentActivity act) {
		// The replacement may be lost if the activity is later restored from saved state.
		act.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
	}

	public static boolean getNetStateOK(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network when getActiveNetworkInfo() returns null.
		return info != null && info.isConnected();
	}

	public static String md5(String text) {
		try {
			// Hashes the UTF-8 bytes and returns 32 lowercase hex digits. Any failure, a null text
			// included, returns "".
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes at two digits: byte -1 gives "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String replaceAcutes(String text) {
		for (String[] acute : ACUTES) {
			// Only these fourteen entities are replaced; any other entity is left as sent.
			text = text.replace(acute[0], acute[1]);
		}
		return text;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the manufacturer when the model already starts with it. The match is
		// case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/**
	 * Valor guardado en las preferencias de la app, o "" si no hay ninguno.
	 */
	public static String readSharedPreferences(Context ctx, String key) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
	}
}
