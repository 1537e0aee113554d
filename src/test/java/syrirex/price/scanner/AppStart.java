/*
 * Launches the app as the launcher would and waits for the first screen to stop loading. It prints
 * the title bar, the result rows or the fragment shown, and the side menu entries. It then renders
 * the window at 480x800 and writes it as a PNG under target.
 */
package syrirex.price.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import syrirex.price.scanner.persistence.model.Precio;

/**
 * The start (README): runs the app from its launcher under Robolectric, its Android host here,
 * prints what the first screen shows and saves it as target/app-start.png.
 * Not part of the default test run: mvn test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		final SyrirexActivity act = launch();
		// The wait ends when the loading layout is absent or hidden. The absent case covers a
		// first screen that has no results layout.
		waitFor(() -> act.findViewById(R.id.results_loading_layout) == null
				|| act.findViewById(R.id.results_loading_layout).getVisibility() != View.VISIBLE);
		Thread.sleep(1000); // images
		// Idles the main looper once more so that images fetched during the sleep are posted to
		// their views.
		waitFor(() -> true);

		TextView title = (TextView) act.findViewById(R.id.title_bar);
		System.out.println("Barra: " + (title.getVisibility() == View.VISIBLE ? title.getText() : "[logo]"));
		ListView results = (ListView) act.findViewById(R.id.results_list);
		if (results != null && results.getVisibility() == View.VISIBLE) {
			ListAdapter rows = results.getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				// The adapter's items are Precio objects, and null items are skipped.
				Precio p = (Precio) rows.getItem(i);
				if (p != null) {
					System.out.println("  " + p.name + " | " + p.affiliate_source + " | " + p.priceTxt + " | " + p.distanciaLoc);
				}
			}
		} else {
			System.out.println("Pantalla: " + act.getSupportFragmentManager().findFragmentById(R.id.container));
		}
		ListAdapter menu = ((ListView) act.findViewById(R.id.act_syrirex_menu_principal)).getAdapter();
		for (int i = 0; i < menu.getCount(); i++) {
			System.out.println("Menu: " + menu.getItem(i));
		}

		View screen = act.getWindow().getDecorView();
		// Measuring and laying out by hand gives the decor view a fixed 480x800 size that matches
		// the bitmap, since nothing else has laid it out before drawing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/app-start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Pantalla guardada en target/app-start.png");
	}
}
