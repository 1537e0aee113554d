package syrirex.price.scanner.util;

import android.location.Location;
import android.location.LocationManager;

/**
 * Pide actualizaciones de GPS (y de red si esta activa) y guarda la ultima posicion recibida.
 */
public class LocationService {

	private LocationManager locationManager;
	private PosicionListener listener = new PosicionListener();
	private boolean started = false;

	public LocationService(LocationManager locManager) {
		locationManager = locManager;
	}

	public boolean isEnabledGPS() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void startLocations() {
		// With 0 ms and 0 m, every fix is delivered. GPS is requested even when disabled;
		// isEnabledGPS() lets callers check first.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		}
		started = true;
	}

	public void stopLocations() {
		// Does nothing before startLocations() or after a stop.
		if (started) {
			forceStopLocations();
		}
	}

	public void forceStopLocations() {
		// Removes the listener from every provider, whatever started says.
		locationManager.removeUpdates(listener);
		started = false;
	}

	/**
	 * Ultima posicion recibida, o null si no ha llegado ninguna.
	 */
	public Location getUserLocation() {
		return listener.getLocation();
	}
}
