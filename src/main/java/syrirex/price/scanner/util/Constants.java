/*
 * Two identifiers of this install: the Android ID from the secure settings, and the id of the
 * current Parse installation.
 */
package syrirex.price.scanner.util;

import android.content.Context;
import android.provider.Settings;

import com.parse.ParseInstallation;

public class Constants {

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getParseInstalationId() {
		return ParseInstallation.getCurrentInstallation().getInstallationId();
	}
}
