/*
 * Keeps only the latest Location passed to onLocationChanged. The status and provider callbacks do
 * nothing.
 */
package syrirex.price.scanner.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Guarda la ultima localizacion recibida.
 */
public class PosicionListener implements LocationListener {

	/**
	 * This field is volatile so that getLocation, called from another thread, sees the latest fix.
	 * It is null until the first fix arrives.
	 */
	private volatile Location location;

	public Location getLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location loc) {
		location = loc;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
