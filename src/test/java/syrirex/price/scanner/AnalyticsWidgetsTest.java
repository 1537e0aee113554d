/*
 * Robolectric tests on AppTestBase covering screen-view hits, the search spinner and custom fonts.
 * The hit test opens four screens and reads the Tracker log, keeping the cd value of each hit in
 * order. The spinner test submits a search and inspects the rotating image while results load. The
 * font test loads a bold font from assets and tries a missing one.
 */
package syrirex.price.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import syrirex.price.scanner.widget.LoadingImage;
import syrirex.price.scanner.widget.SyrirexTextView;

/** Analytics and widgets. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsWidgetsTest extends AppTestBase {

	@Test
	public void eachScreenSendsItsHit() throws Exception {
		// no GPS: the add-price screen would otherwise go on waiting for a fix after the test
		gps(false);
		SyrirexActivity a = launch();
		StartTest.offers(a);
		for (int screen : new int[] {SyrirexActivity.PANT_AYUDA, SyrirexActivity.PANT_MENU_1,
				SyrirexActivity.PANT_BUSQUEDAS_ANTS, SyrirexActivity.PANT_ANADIR_PRECIO}) {
			a.mostrarPantalla(screen);
			// A condition that is always true makes waitFor idle the main looper exactly once, so
			// the new screen's pending work, its hit included, runs.
			waitFor(() -> true);
		}
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Tracker")) {
			// Keeps only the cd value. For example, a message containing &cd=Ayuda, becomes Ayuda.
			// The value stops at a comma or closing brace.
			hits.add(l.msg.replaceAll(".*&cd=([^,}]*).*", "$1"));
		}
		assertEquals(java.util.Arrays.asList("Lista resultados", "Ayuda", "menu_dinamico", "BusquedasAnteriores",
				"Anadir Precio", "Anadir Precio"), hits); // add price: one hit per tracking id
	}

	@Test
	public void loadingImageSpinsWhileSearching() throws Exception {
		SyrirexActivity a = launch();
		StartTest.offers(a);
		a.onQueryTextSubmit("leche");
		waitFor(() -> a.findViewById(R.id.results_loading_layout).getVisibility() == View.VISIBLE);
		Animation spin = ((LoadingImage) ((ViewGroup) a.findViewById(R.id.results_loading_layout)).getChildAt(0)).getChildAt(0).getAnimation();
		assertTrue(spin instanceof RotateAnimation);
		assertEquals(Animation.INFINITE, spin.getRepeatCount());
		assertFalse(spin.hasEnded());
		gpsFix(40.4165, -3.7058);
		StartTest.offers(a);
	}

	@Test
	public void textViewTakesItsFontFromAssets() {
		SyrirexTextView v = new SyrirexTextView(app);
		assertTrue(v.setTextCustomFont(app, "LiberationSans-Bold.ttf"));
		assertTrue(v.getTypeface().isBold());
		// A missing asset makes setTextCustomFont return false instead of throwing.
		assertFalse(v.setTextCustomFont(app, "fonts/none.ttf"));
	}
}
