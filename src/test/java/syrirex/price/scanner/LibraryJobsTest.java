/*
 * Exercises library helpers under Robolectric with native graphics and a bare Application: list
 * image loading and caching, ImageUtils downloads and resizing, BitMap save and reload, stream
 * skipping, REST calls and typed JSON reads, geocoding, and WebView link routing. Image tests tell
 * a download from a cached or local picture by the first pixel. A download is expected in the
 * colour rgb derives from the file name, while a planted file is solid red.
 */
package syrirex.price.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.pelneren.lazylist.FileCache;
import com.pelneren.utils.ImageUtils;
import com.pelneren.utils.ReverseGeocoding;
import com.pelneren.webservice.BitMap;
import com.pelneren.webservice.FlushedInputStream;
import com.pelneren.webservice.RestConsumer;
import com.pelneren.webservice.WSParameter;
import com.pelneren.webservice.WSRequest;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.GregorianCalendar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import syrirex.price.scanner.util.ImageLoader;
import syrirex.price.scanner.widget.WebViewClientAdapted;

/** Links in web pages, images in lists, ImageUtils, BitMap, RestConsumer/WSRequest, ReverseGeocoding.
 * Library code, run with a plain Application (no database/Parse needed). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class LibraryJobsTest extends AppTestBase {

	static String img(String n) { return "http://www.shopscan.example/app/images/" + n; }

	/**
	 * Keeps the low 24 bits of the name's hash as red, green and blue and forces alpha to 0xFF, so
	 * a hash of 0x12345678 gives 0xFF345678. Downloaded pictures are expected to start with this
	 * colour.
	 */
	static int rgb(String n) { return 0xFF000000 | (n.hashCode() & 0xFFFFFF); }

	static Bitmap bmp(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * Gives 0 while no bitmap is shown, which is transparent black and never equals an rgb value,
	 * whose alpha is 0xFF.
	 */
	static int px(ImageView v) { return bmp(v) == null ? 0 : bmp(v).getPixel(0, 0); }

	static void png(File f, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}

	@Test
	public void listImageDownloadedThenFromFileCache() throws Exception {
		// The cache file is named by the URL's hashCode, so the test can check and overwrite what
		// the loader stored. A fresh loader must show a planted red file without downloading. A
		// two-byte file cannot be decoded, so it forces a new download.
		String u = img("l14.png");
		File f = new FileCache(app).getFile(String.valueOf(u.hashCode()));
		show(u, rgb("l14.png"));
		assertTrue(f.exists());
		png(f, 4, 4); // another picture in the cache: a new loader shows it, no new download
		show(u, Color.RED);
		Files.write(f.toPath(), new byte[] {1, 2}); // unreadable: downloaded again
		show(u, rgb("l14.png"));
	}

	private void show(String u, int want) throws Exception {
		// A new loader per call rules out its memory cache. The wait also ends on the download
		// colour, so if a cache file is ignored the assertion fails at once instead of timing out.
		ImageView v = new ImageView(app);
		new ImageLoader(app).DisplayImage(u, v, 0);
		waitFor(() -> px(v) == want || px(v) == rgb("l14.png"));
		assertEquals(want, px(v));
	}

	@Test
	public void memoryCacheAndReusedViewKeepsItsImage() throws Exception {
		// One loader serves b from its memory cache, and assertSame with no wait shows the cached
		// Bitmap is set at once. b first asks for r14 and is then reused for m14, like a recycled
		// row. After the sleep the r14 download has had time to land, and b's image must still not
		// change.
		ImageLoader l = new ImageLoader(app);
		String u = img("m14.png");
		ImageView a = new ImageView(app), b = new ImageView(app);
		l.DisplayImage(u, a, 0);
		waitFor(() -> px(a) == rgb("m14.png"));
		l.DisplayImage(img("r14.png"), b, 1);
		l.DisplayImage(u, b, 1); // row reused before r14 arrives
		assertSame(bmp(a), bmp(b));
		Thread.sleep(700);
		waitFor(() -> true);
		assertSame(bmp(a), bmp(b));
	}

	@Test
	public void getImageDownloadsOnceThenReadsPictures() throws Exception {
		// The named call downloads the picture and scales it to width 24, hiding the progress bar
		// when done. A 10 by 20 red file is then placed under that name in the pictures folder.
		// The unnamed call reads it at once and keeps width 20, though 40 is passed. Corrupting
		// the file makes the next call download again.
		ImageView a = new ImageView(app), b = new ImageView(app);
		ProgressBar pa = new ProgressBar(app), pb = new ProgressBar(app);
		ImageUtils.getImage(img("p15.png"), "p15.png", app, a, pa, 24, 0);
		waitFor(() -> pa.getVisibility() == View.GONE);
		assertEquals(24, bmp(a).getWidth());
		assertEquals(rgb("p15.png"), px(a));
		File f = new File(ImageUtils.getLocalFileDir(app, Environment.DIRECTORY_PICTURES), "p15.png");
		png(f, 10, 20); // read from there, not downloaded
		ImageUtils.getImage(img("p15.png"), app, b, pb, 40, 0);
		assertEquals(Color.RED, px(b));
		assertEquals(20, bmp(b).getWidth());
		assertEquals(View.GONE, pb.getVisibility());
		Files.write(f.toPath(), new byte[] {1, 2}); // unreadable: downloaded again
		ImageUtils.getImage(img("p15.png"), app, b, pb, 40, 0);
		waitFor(() -> px(b) == rgb("p15.png"));
	}

	@Test
	public void resizeKeepsAspectAndScaleImage() {
		Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// Each row holds two size arguments, then the expected width and height from the 200 by
		// 100 source. A zero in either argument gives 100 by 50, keeping the 2:1 shape, while 30
		// and 40 give exactly 40 by 30.
		for (int[] c : new int[][] {{0, 100, 100, 50}, {50, 0, 100, 50}, {30, 40, 40, 30}}) {
			Bitmap r = ImageUtils.getResizedBitmap(bm, c[0], c[1]);
			assertEquals(c[2], r.getWidth());
			assertEquals(c[3], r.getHeight());
		}
		Bitmap s = ((BitmapDrawable) ImageUtils.getScaleImage(30, 20, R.drawable.default_bitmap, app)).getBitmap();
		assertEquals(30, s.getWidth());
		assertEquals(20, s.getHeight());
	}

	@Test
	public void bitMapDownloadSaveAndLoadBack() throws Exception {
		// The saved file lands in a folder named after the BitMap. The low resolution read has
		// width 6 against 48 for the high one, an eighth. A missing file or a null path gives a
		// bitmap equal to default_bitmap, not null.
		BitMap bm = new BitMap("b16", img("b16.png"), app);
		bm.createdBitMapRemoteUrl();
		assertEquals(rgb("b16.png"), bm.getBitmap().getPixel(0, 0));
		String path = bm.saveBitmapAs("saved");
		assertTrue(path.endsWith("b16/saved.png"));
		BitMap load = new BitMap(app);
		assertEquals(6, load.loadImageFromSdLowResolution(path).getWidth());
		Bitmap high = load.loadImageFromSdHighResolution(path);
		assertEquals(48, high.getWidth());
		assertEquals(rgb("b16.png"), high.getPixel(0, 0));
		Bitmap def = BitmapFactory.decodeResource(app.getResources(), R.drawable.default_bitmap);
		assertTrue(def.sameAs(load.loadImageFromSdLowResolution(path + ".missing")));
		assertTrue(def.sameAs(load.loadImageFromSdHighResolution(null)));
	}

	@Test
	public void flushedSkipGoesOnAfterShortSkips() throws Exception {
		byte[] d = new byte[20];
		for (int i = 0; i < 20; i++) d[i] = (byte) i;
		// The inner stream skips nothing on every other call and at most 3 bytes otherwise, so the
		// wrapper must loop to report 10 and land on byte 10. Once 11 of the 20 bytes are used, a
		// skip of 50 returns the 9 left and read then gives -1.
		InputStream in = new FlushedInputStream(new ByteArrayInputStream(d) {
			int k;
			@Override
			public synchronized long skip(long n) { return k++ % 2 == 0 ? 0 : super.skip(Math.min(n, 3)); }
		});
		assertEquals(10, in.skip(10));
		assertEquals(10, in.read());
		assertEquals(9, in.skip(50));
		assertEquals(-1, in.read());
	}


	static final String S = "https://www.tiendas-demo.example/";

	/**
	 * Takes keys and values in turn; an odd count makes kv[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static WSParameter params(String... kv) {
		WSParameter p = new WSParameter();
		for (int i = 0; i < kv.length; i += 2) p.setValues(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void restGetWithParamsAndPost() throws Exception {
		// Covers a GET with parameters and a timeout in seconds, a timed call parsed by WSRequest,
		// untimed calls with null parameters, a form body, and a JSON body with an accented term.
		String help = new RestConsumer(S + "loaders/appsearch.php", params("tipo", "ayuda", "identificador", "d17"), true)
				.consumeGetTimeout(5);
		assertTrue(help, help.contains("<title>Ayuda</title>"));
		WSRequest r = new WSRequest(new RestConsumer(S + "app/vars.php", params("identificador", "d17"), false).consumeTimeOut(5));
		assertEquals("Nuestras tiendas", r.getString("json_menu1_texto"));
		assertEquals(10, r.getInt("json_timeout"));
		assertTrue(new RestConsumer(S + "app/vars.php", null, false).consume().contains("json_menu3_enlace"));
		assertTrue(new RestConsumer(S + "app/vars.php", null, true).consumeGet().contains("json_menu3_enlace"));
		// a form body and a JSON body, each read as the type it is sent with
		help = new RestConsumer(S + "loaders/appsearch.php", params("tipo", "ayuda"), false).consumeTimeOut(5);
		assertTrue(help, help.contains("<title>Ayuda</title>"));
		String found = new RestConsumer(S + "loaders/appsearch.php", new JSONObject().put("name", "café molido")).consume();
		assertTrue(found, found.contains("Marcilla"));
	}

	@Test
	public void silentServerGivesEmptyWithinTimeOut() throws Exception {
		// The socket is bound but never accepts or writes, so connections queue and no reply
		// comes. Both calls must return an empty string after their 1 second timeout instead of
		// throwing, and the 9 second bound catches a call that ignores it.
		try (ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			String u = "http://127.0.0.1:" + s.getLocalPort() + "/app/vars.php";
			long t = System.currentTimeMillis();
			assertEquals("", new RestConsumer(u, params("a", "1"), true).consumeGetTimeout(1));
			assertEquals("", new RestConsumer(u, null, false).consumeTimeOut(1));
			assertTrue(System.currentTimeMillis() - t < 9000);
		}
	}

	@Test
	public void typedReadsAndDefaults() {
		// A missing key gives an empty string, 0, false or null, and a non-numeric string gives 0.
		// The string 1 reads true while the string true reads false. GregorianCalendar months
		// start at 0, so 2 is March. When s is Errant, reads return defaults even for n.
		WSRequest r = new WSRequest("{\"s\":\"x\",\"n\":\"12\",\"bad\":\"x1\",\"t\":\"1\",\"f\":\"true\",\"a\":[\"p\",\"q\"],"
				+ "\"o\":{\"k\":1},\"d\":\"2024-03-05 10:20:30\",\"d2\":\"2024-03-05\",\"dx\":\"ayer\"}");
		assertEquals("x", r.getString("s"));
		assertEquals("", r.getString("no"));
		assertEquals(12, r.getInt("n"));
		assertEquals(0, r.getInt("bad"));
		assertTrue(r.getBoolean("t"));
		assertFalse(r.getBoolean("f") || r.getBoolean("no"));
		assertArrayEquals(new String[] {"p", "q"}, r.getArray("a"));
		assertNull(r.getArray("no"));
		assertEquals(1, r.getJSONObject("o").optInt("k"));
		assertEquals(2, r.getJSONArray("a").length());
		assertNull(r.getJSONObject("s"));
		assertNull(r.getJSONArray("no"));
		assertEquals(new GregorianCalendar(2024, 2, 5, 10, 20, 30).getTime(), r.getDate("d"));
		assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), r.getDate("d2"));
		assertNull(r.getDate("dx"));
		assertNull(r.getDate("no"));
		WSRequest e = new WSRequest("{\"s\":\"Errant\",\"n\":\"3\"}");
		assertEquals("", e.getString("s"));
		assertEquals(0, e.getInt("n"));
	}

	@Test
	public void geocodingExpandsAbbreviations() {
		// The abbreviated street types must be expanded for these addresses to match, and an
		// address with no match gives null.
		Location l = ReverseGeocoding.getPosicion("C. Mayor 5 Madrid");
		assertEquals(40.4165, l.getLatitude(), 1e-9);
		assertEquals(-3.7058, l.getLongitude(), 1e-9);
		l = ReverseGeocoding.getPosicion("Avda. Diagonal 100 Barcelona");
		assertEquals(41.4034, l.getLatitude(), 1e-9);
		assertEquals(2.1995, l.getLongitude(), 1e-9);
		assertNull(ReverseGeocoding.getPosicion("Calle Sin Tiendas 9 Lugo"));
		assertNull(ReverseGeocoding.getPosicion("Calle Mayor 5 #3 Lugo")); // all of it is sent, not just what precedes '#'
	}

	@Test
	public void webLinksOpenOutsideOrInApp() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		WebViewClientAdapted c = new WebViewClientAdapted(act);
		WebView w = new WebView(act);
		// Prefixed links become intents and return true. An http target gets back its missing
		// colon. A messaging target becomes a plain-text send to a fixed package, with its text
		// URL-decoded: plus becomes a space and percent bytes become UTF-8 characters. A mailto
		// target becomes an email-type send. Custom schemes open unchanged with ACTION_VIEW, while
		// an ordinary page returns false and starts nothing.
		String l = "http://syrirex_link--";
		assertTrue(c.shouldOverrideUrlLoading(w, l + "http//www.shopsite.example/blog.html"));
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.shopsite.example/blog.html", i.getDataString());
		assertTrue(c.shouldOverrideUrlLoading(w, l + "whatsapp//send?text=Leche+a+0%2C95%E2%82%AC%20aqu%C3%AD"));
		i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("text/plain", i.getType());
		assertEquals("com.whatsapp", i.getPackage());
		assertEquals("Leche a 0,95€ aquí", i.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(c.shouldOverrideUrlLoading(w, l + "mailto/?subject=x&text=Mira%20esto"));
		i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("message/rfc822", i.getType());
		assertEquals("Mira esto", i.getStringExtra(Intent.EXTRA_TEXT));
		for (String u : new String[] {"radarprice://app/link/leche", "syrirex://app/scan"}) {
			assertTrue(c.shouldOverrideUrlLoading(w, u));
			i = shadowOf(act).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(u, i.getDataString());
		}
		assertFalse(c.shouldOverrideUrlLoading(w, "http://www.shopscan.example/producto/x.html"));
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
