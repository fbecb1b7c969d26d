/*
 * Drives the registration screen against DratavelServer through AppRun and checks several results:
 * what the server records, what Data and Persist keep, the static StartActivity fields, and which
 * activity is started next. Each case sets apibase before AppRun.start(). Cases that expect a new
 * screen read it through next(), which blocks until a start is recorded.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.stubs.DratavelServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Waits until an activity start is recorded, then takes that intent off the shadow's queue, so
	 * a later call needs a further start.
	 */
	private static String next(RegistrationViewActivity reg) throws Exception {
		AppRun.idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
		return shadowOf(reg).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void newRegistrantIsStoredSentAndEndsOnProfileScreen() throws Exception {
		AppRun.setting("apibase", AppRun.server());
		RegistrationViewActivity reg = AppRun.start();
		// The spaces around the email must be trimmed before sending, because the server's
		// registrant is looked up below under the bare address.
		AppRun.fill(reg, " bob@example.com ", "Bob", "Byrne", "0861234567");
		reg.findViewById(R.id.reg_continue).performClick();

		assertEquals(ProfileViewActivity.class.getName(), next(reg));
		assertEquals("Bob", DratavelServer.REGISTRANTS.get("bob@example.com").get("firstname"));
		assertEquals("b-dublin-demo", Data.getString("dratavel_appcode"));
		assertEquals("Dublin Demo School", Data.getString("desc"));
		assertNotNull(Data.getString("LastProfileResetDate"));
		// The defaults model is found by name through Model.getModelIndex rather than by a fixed
		// slot.
		assertNotNull(StartActivity.gModelJson[Model.getModelIndex("json/defaults.json")]);
		// The server holds two categories for b-dublin-demo. A new registrant has no stored
		// selections, so no tag is selected.
		assertEquals(2, StartActivity.gT2Categories.size());
		assertTrue(StartActivity.gT2SelectedTags.isEmpty());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void registrantWithSelectionsEndsOnMenuAndIsShownAgainAtRestart() throws Exception {
		AppRun.setting("apibase", AppRun.server());
		RegistrationViewActivity reg = AppRun.start();
		AppRun.fill(reg, "ana@example.com", "Ana", "Byrne", "0861111111");
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(reg).clickMenuItem(R.id.saveprofile);

		assertEquals(MenuViewActivity.class.getName(), next(reg));
		// The server's saved selections for this email are category 1 with no groups and category
		// 3 with group Year2. These become the tags "1" and "3_Year2".
		assertEquals(new HashSet<>(Arrays.asList("1", "3_Year2")), new HashSet<>(StartActivity.gT2SelectedTags));
		assertEquals(new HashSet<>(StartActivity.gT2SelectedTags),
				new HashSet<>(Persist.loadSelected("b-dublin-demo", "tags.ser")));

		// Closing the store before starting again means the prefilled fields and app code must
		// come from what was saved, not from the first activity.
		Data.close();
		RegistrationViewActivity again = AppRun.start();
		assertEquals("ana@example.com", ((EditText) again.findViewById(R.id.reg_email)).getText().toString());
		assertEquals("Ana", ((EditText) again.findViewById(R.id.reg_firstname)).getText().toString());
		assertEquals("Byrne", ((EditText) again.findViewById(R.id.reg_lastname)).getText().toString());
		assertEquals("0861111111", ((EditText) again.findViewById(R.id.reg_contactno)).getText().toString());
		assertEquals("b-dublin-demo", StartActivity.gAppCode);
	}

	@Test
	public void badFieldGivesOneToastForTheFirstAndSendsNothing() throws Exception {
		AppRun.setting("apibase", AppRun.server());
		RegistrationViewActivity reg = AppRun.start();
		// The first form has a valid email but a blank first name, and the second has a bad email
		// and a one-digit number. Only one toast per press is expected, for the first bad field in
		// order, so two toasts in all, with the email one last.
		AppRun.fill(reg, "carl@example.com", " ", "", "");
		reg.findViewById(R.id.reg_continue).performClick();
		AppRun.fill(reg, "carl.example.com", "Carl", "Byrne", "1");
		reg.findViewById(R.id.reg_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(reg.getString(R.string.reginvalidfirstname)));
		assertEquals(reg.getString(R.string.reginvalidemail), ShadowToast.getTextOfLatestToast());
		// A rejected form leaves nothing behind: no saved email, no registrant on the server and
		// no next screen.
		assertNull(Data.getString("regemail"));
		assertFalse(DratavelServer.REGISTRANTS.containsKey("carl@example.com"));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void unknownRegistrationIdAndUnreachableServerGiveTheirToasts() throws Exception {
		AppRun.setting("apibase", AppRun.server());
		// NOPE-0000 is not among the server's registration ids, so registration is refused and the
		// app shows its not-recognised toast.
		AppRun.setting("regcode", "NOPE-0000");
		RegistrationViewActivity reg = AppRun.start();
		AppRun.fill(reg, "dan@example.com", "Dan", "Byrne", "1");
		reg.findViewById(R.id.reg_continue).performClick();
		assertTrue(AppRun.idleUntil(() -> ShadowToast.showedToast("Your registration id is not recognised")));

		int closedPort;
		// Binding port 0 and closing the socket at once gives a port with no listener, so
		// connecting to it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		AppRun.setting("apibase", "http://127.0.0.1:" + closedPort);
		reg = AppRun.start();
		reg.findViewById(R.id.reg_continue).performClick();
		assertTrue(AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Unrecognised or disabled")));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}
}
