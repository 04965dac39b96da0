/*
 * The start command's host: starts the app in Robolectric the way the platform would (Main from
 * its launcher intent, then what it asks for), with the server stand-in running, writes a
 * screenshot to target/start-screen.png and prints the texts on screen. Run it with the README's
 * start command.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydetia.safeguardindia.Main;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SdkServer.start();
		Intent launch = Host.launcherIntent();
		Host.launch(Main.class, launch);
		Host.await(() -> SdkServer.lastVisitId() != null, 10000);
		Host.pump();

		Activity top = Host.top();
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + top.getClass().getSimpleName() + " (" + top.getTitle() + "), visit " + SdkServer.lastVisitId()
				+ ", screenshot target/start-screen.png");
		if (printTexts(screen) == 0) {
			System.out.println("  (no text on screen)");
		}
		SdkServer.stop();
	}

	private static int printTexts(View view) {
		int count = 0;
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  text: " + ((TextView) view).getText());
			count++;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}
}
