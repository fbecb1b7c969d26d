/*
 * Launches the registration screen under Robolectric with settings taken from system properties,
 * prints the toolbar title and the four form fields, and saves a PNG of the window. When an email
 * property is given, it fills the form and presses continue. It then waits until another activity
 * is started or an outcome toast appears, and reports every toast and the next screen. Finally it
 * starts the app a second time to print what the form holds then.
 */
package com.dratavel.edu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric (not part of the test suite):
 *   mvn -q test -Dtest=LaunchApp [-Demail=.. -Dfirstname=.. -Dlastname=.. -Dcontactno=.. -Dregid=..]
 *       [-Dapi=http://host:port] [-Dscreenshot=target/registration.png]
 * Without -Dapi the server stand-in in stubs/ is started in-process and used.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		String api = System.getProperty("api");
		// The api property wins when it is set; otherwise AppRun.server() supplies the base. The
		// setting is made before AppRun.start() so the activity sees it from its first request.
		AppRun.setting("apibase", api != null ? api : AppRun.server());
		if (System.getProperty("regid") != null) {
			AppRun.setting("regcode", System.getProperty("regid"));
		}
		RegistrationViewActivity reg = AppRun.start();
		print(reg);
		screenshot(reg, new File(System.getProperty("screenshot", "target/registration.png")));

		if (System.getProperty("email") != null) {
			AppRun.fill(reg, System.getProperty("email"), System.getProperty("firstname", ""),
					System.getProperty("lastname", ""), System.getProperty("contactno", ""));
			reg.findViewById(R.id.reg_continue).performClick();
			// The wait ends on whichever outcome comes first: a recorded activity start, the
			// unrecognised-id toast, or a latest toast beginning with "Unrecognised" or "Please".
			AppRun.idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null || ShadowToast.showedToast(
					"Your registration id is not recognised") || ShadowToast.getTextOfLatestToast().startsWith("Unrecognised")
					|| ShadowToast.getTextOfLatestToast().startsWith("Please"));
			for (Toast t : shadowOf(reg.getApplication()).getShownToasts()) {
				// Every toast shown is listed, not only the latest. The shadow's text field is
				// read by reflection to get each one's text.
				System.out.println("[LaunchApp] toast: " + ReflectionHelpers.getField(shadowOf(t), "text"));
			}
			// getNextStartedActivity removes the intent from the shadow's queue, unlike the peek
			// used while waiting, so it is read only once here.
			Intent next = shadowOf(reg).getNextStartedActivity();
			System.out.println("[LaunchApp] next screen: " + (next == null ? "none, still " + reg.getClass().getSimpleName()
					: next.getComponent().getClassName()));
			System.out.println("[LaunchApp] started again:");
			print(AppRun.start());
		}
	}

	private static void print(RegistrationViewActivity reg) {
		Toolbar tb = reg.findViewById(R.id.reg_toolbar);
		System.out.println("[LaunchApp] " + reg.getClass().getSimpleName() + " title: " + tb.getTitle());
		for (int id : new int[] { R.id.reg_email, R.id.reg_firstname, R.id.reg_lastname, R.id.reg_contactno }) {
			EditText f = reg.findViewById(id);
			System.out.println("[LaunchApp]   " + reg.getResources().getResourceEntryName(id) + ": " + f.getText());
		}
	}

	private static void screenshot(RegistrationViewActivity reg, File out) throws Exception {
		View root = reg.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The parent is taken from the absolute file because a bare relative name such as
		// registration.png has no parent of its own.
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("[LaunchApp] screenshot: " + out);
	}
}
