package syrirex.price.scanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import stubservice.StubService;
import syrirex.price.scanner.net.AnadirPrecioWS;
import syrirex.price.scanner.net.PreciosWS;
import syrirex.price.scanner.net.SettingsWS;
import syrirex.price.scanner.persistence.model.Setting;

/**
 * Runs the app under Robolectric against the service replacement (stubs/service).
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {

	/**
	 * Robolectric, with org.apache.http from the app's httpclient jar: the few classes of it in Android's framework
	 * jar (SSLSocketFactory among them) would hide the jar's own and fail its HTTPS connections.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Without this, org.apache.http classes would come from Android's framework jar
			// instead of the app's httpclient jar, as the Runner description explains.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected Application app;

	@Before
	public void startService() throws Exception {
		// Started before the app, so the settings download at launch reaches it.
		StubService.start();
		app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID, so Constants.getDeviceId returns the same value in every test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Android's default socket factory for HttpsURLConnection takes only its own TLS sockets, not this JVM's
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
		// The web service singletons outlive a test in this JVM, with the context of an older one.
		for (Class<?> ws : new Class<?>[] {PreciosWS.class, SettingsWS.class, AnadirPrecioWS.class}) {
			// Each listed class must have a static field named instance. Setting it to null makes
			// the next use build it again with this test's context.
			Field instance = ws.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Parse keeps its state in static fields, and each test's Application initializes it again. */
	@After
	public void stopParse() throws Exception {
		Class<?> parse = Class.forName("com.parse.Parse");
		// Cleared before destroy(), which would otherwise try to shut the queue down.
		Field queue = parse.getDeclaredField("eventuallyQueue"); // its shutdown fails without a network notifier
		queue.setAccessible(true);
		queue.set(null, null);
		java.lang.reflect.Method destroy = parse.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** Runs the main looper until the condition holds; background work runs on real threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The time limit is 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Runs the tasks posted to the main thread, which is where background threads deliver
			// their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked once more before the deadline fails the test.
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** The SyrirexActivity that launch() opened, to hand it new intents. */
	public static ActivityController<SyrirexActivity> launched;

	/** The launcher: loads the settings, then opens SyrirexActivity, built as Android would. */
	public static SyrirexActivity launch() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// peek does not consume the intent, so getNextStartedActivity still returns it below.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		// Built from the splash's intent, as Android would build it.
		launched = Robolectric.buildActivity(SyrirexActivity.class, next).setup();
		return launched.get();
	}

	/** Stores one setting, as the settings download does. */
	public static void setting(String name, String value) {
		Setting s = new Setting();
		s.name = name;
		s.value = value;
		s.insert();
		// Saved at once, because insert() only holds the row as pending.
		Setting.getDao().save();
	}

	/** Turns the GPS provider on or off (off: no screen waits for a fix). */
	public void gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** A GPS fix at that place, 10 m accurate. */
	public static void gpsFix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Delivered to the listeners registered on the location manager, such as PosicionListener.
		shadowOf(lm).simulateLocation(loc);
	}
}
