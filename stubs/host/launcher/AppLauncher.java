// The app's start under Robolectric, its host here (no device or emulator can be had): see the class comment.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.traffic.turk.ui.LandingPageActivity;

/**
 * The app's start here, with Robolectric as its host: it gives the device a Google account
 * (-Dlauncher.account), boots TrafficTurkApplication and LandingPageActivity, lets the app's
 * timers and tasks run, and starts each activity the app asks for. For each screen it prints the
 * class and the visible texts and saves a PNG under target/screens/. It stops when a screen waits
 * for the user. -Dlauncher.returning=true starts as a returning user (IsFirstTime already false).
 * Run through Maven: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	private static final long SCREEN_WAIT = 10000;

	@Test
	public void run() throws Exception {
		Host.addGoogleAccount(System.getProperty("launcher.account", "counter@gmail.com"));
		if (Boolean.getBoolean("launcher.returning")) {
			RuntimeEnvironment.getApplication().getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE)
					.edit().putBoolean("IsFirstTime", false).commit();
		}
		File folder = new File("target/screens");
		folder.mkdirs();
		Activity screen = Host.start(LandingPageActivity.class);
		for (int n = 1; screen != null; n++) {
			Activity next = Host.follow(SCREEN_WAIT);
			show(screen, new File(folder, n + "_" + screen.getClass().getSimpleName() + ".png"));
			screen = next;
		}
	}

	private void show(Activity screen, File png) throws Exception {
		StringBuilder texts = new StringBuilder();
		View root = screen.getWindow().getDecorView();
		collectTexts(root, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			texts.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		System.out.println("Screen " + screen.getClass().getName() + texts);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + png.getPath());
	}

	private void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
