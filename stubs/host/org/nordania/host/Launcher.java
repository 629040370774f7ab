/*
 * Stand-in for Android's launcher (stubs/, see README): Robolectric is the Android host here. Run by the
 * README's start command, it starts the web service stand-in, signs in through the app's link when
 * -Dusername and -DapiKey are given (as the device-support page's link does), starts the launcher
 * activity as Android's launcher would, runs the services the app starts, and writes a PNG
 * screenshot of the window to target/screenshot.png.
 */
package org.nordania.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.PostShelfActivity;
import org.nordania.webservice.StubWebService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		StubWebService.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Application app = RuntimeEnvironment.getApplication();
		final String username = System.getProperty("username");
		final String apiKey = System.getProperty("apiKey");

		Activity shown;
		if (username != null && apiKey != null) {
			// the device-support page's link, opened in the browser
			final Uri link = Uri.parse("nordania://settings").buildUpon().appendQueryParameter("username", username)
					.appendQueryParameter("apiKey", apiKey).build();
			shown = start(new Intent(Intent.ACTION_VIEW, link));
			// the link opens the shelf with the first-sync prompt: answer it with "Sync"
			shown = start(shadowOf(app).getNextStartedActivity());
			final Dialog prompt = ShadowDialog.getLatestDialog();
			if (prompt != null && prompt.isShowing()) {
				((android.app.AlertDialog) prompt).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		} else {
			final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PostShelfActivity.class);
			shown = start(main);
			final Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				// without an account the shelf asks LoginActivity for a result
				shown = start(next);
			}
		}
		runStartedServices(app);

		final View root = shown.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot of " + shown.getClass().getSimpleName() + " written to target/screenshot.png");
	}

	/** Starts the activity that the intent resolves to, as the host does. */
	private static Activity start(final Intent intent) throws ClassNotFoundException {
		final String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs each service the app started and waits for its work to end. */
	private static void runStartedServices(final Application app) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			final Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
			for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
