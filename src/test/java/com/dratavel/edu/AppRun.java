/*
 * Starts the app in Robolectric the way the launcher does and drives the registration screen, with
 * DratavelServer as the HTTP server. setting must run before start, since StartActivity reads the
 * store in onCreate. start clears the shared statics so each test begins from a fresh state, and
 * idleUntil lets asynchronous replies arrive before assertions.
 */
package com.dratavel.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dratavel.lib.data.Data;
import com.dratavel.stubs.DratavelServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does, with the server stand-in, for the tests and LaunchApp. */
class AppRun {
	private static String base;

	// The stand-in's base URL; it is started once per JVM
	static synchronized String server() throws Exception {
		if (base == null) {
			// Port 0 lets the server take any free port, which is read back from its address.
			base = "http://127.0.0.1:" + DratavelServer.start(0).getAddress().getPort();
		}
		return base;
	}

	// Stores settings in the app's data store before the start, as an earlier run would have
	static void setting(String key, String value) {
		// Opening with StartActivity.DB_NAME makes the value land in the store StartActivity
		// reads.
		Data.open(RuntimeEnvironment.getApplication(), StartActivity.DB_NAME);
		Data.writeString(key, value);
	}

	// Runs StartActivity and returns the registration screen it opens
	static RegistrationViewActivity start() {
		// StartActivity's statics outlive one activity, so values left by an earlier test would
		// otherwise carry over.
		StartActivity.gApp = null;
		StartActivity.gT2Categories = null;
		StartActivity.gT2SelectedTags = null;
		StartActivity.gModelJson = new String[15];
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The intent StartActivity fired names the registration screen, which is then built from
		// it.
		Intent next = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(RegistrationViewActivity.class, next).setup().get();
	}

	static void fill(Activity a, String email, String first, String last, String phone) {
		((EditText) a.findViewById(com.dratavel.dratavel.R.id.reg_email)).setText(email);
		((EditText) a.findViewById(com.dratavel.dratavel.R.id.reg_firstname)).setText(first);
		((EditText) a.findViewById(com.dratavel.dratavel.R.id.reg_lastname)).setText(last);
		((EditText) a.findViewById(com.dratavel.dratavel.R.id.reg_contactno)).setText(phone);
	}

	// Idles the main looper, where Volley delivers, until done or 15 s have passed
	static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The sleep between idles gives background threads time; this last idle runs anything
		// posted at the deadline, and the result tells whether done was reached.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}
}
