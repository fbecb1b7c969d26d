/*
 * Robolectric tests of the launch. StartActivity must hand over to RegistrationViewActivity and
 * finish, and the settings must read back through Model and Restapi. The toolbar must show its
 * title in Lato, and three ways of going back must close the screen. The options menu must offer
 * Save with a tinted up arrow.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startOpensRegistrationWithToolbarAndSettings() {
		// setup drives the activity through creation to resume, so the started intent and the
		// settings are in place when checked.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(RegistrationViewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		// Both values come through Data after StartActivity has loaded settings; the app code is
		// the stored one, or the flavour rewritten by determineAppCode.
		assertEquals("DEMO-1234", Model.getRegCode());
		assertEquals("b-dublin-edu", com.dratavel.lib.restapi.Restapi.determineAppCode());

		RegistrationViewActivity reg = Robolectric.buildActivity(RegistrationViewActivity.class, next).setup().get();
		Toolbar tb = reg.findViewById(R.id.reg_toolbar);
		assertEquals("Contact Details", String.valueOf(tb.getTitle()));
		assertNotNull(StartActivity.gLato);
		boolean latoTitle = false;
		for (int i = 0; i < tb.getChildCount(); i++) {
			View v = tb.getChildAt(i);
			// Identity comparison works because the font is made once in onCreate and shared
			// through gLato.
			latoTitle |= v instanceof TextView && ((TextView) v).getTypeface() == StartActivity.gLato;
		}
		assertTrue("title in Lato", latoTitle);
	}

	@Test
	public void backButtonUpArrowAndBackKeyCloseTheScreen() {
		RegistrationViewActivity reg = AppRun.start();
		reg.findViewById(R.id.reg_back).performClick();
		assertTrue(reg.isFinishing());

		reg = AppRun.start();
		Toolbar tb = reg.findViewById(R.id.reg_toolbar);
		// Idles the main looper so work posted during setup has run before the children are
		// scanned.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < tb.getChildCount(); i++) {
			// The up button is the child whose content description equals the toolbar's navigation
			// description.
			if (tb.getChildAt(i).getContentDescription() != null
					&& tb.getChildAt(i).getContentDescription().equals(tb.getNavigationContentDescription())) {
				tb.getChildAt(i).performClick();
			}
		}
		assertTrue(reg.isFinishing());

		reg = AppRun.start();
		// Down and up are both sent, as a real key press would be.
		reg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(reg.isFinishing());
	}

	@Test
	public void optionsMenuShowsSaveAndTintsTheUpArrow() {
		RegistrationViewActivity reg = AppRun.start();
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar tb = reg.findViewById(R.id.reg_toolbar);
		MenuItem save = tb.getMenu().findItem(R.id.saveprofile);
		assertEquals("Save", String.valueOf(save.getTitle()));
		// A colour filter on the navigation icon shows it was tinted; its colour is not checked.
		assertNotNull("up arrow tinted", tb.getNavigationIcon().getColorFilter());
	}
}
