/*
 * Starts the app. onCreate sets the context, opens the Data store, loads settings.xml, reads the
 * app code and API base, and builds the Restapi and the font. It then opens
 * RegistrationViewActivity and finishes itself. The public statics are shared state that other
 * screens and replies read and write, so they outlive this activity. The helpers store per-app
 * values under keys prefixed by the app code and set the current app.
 */
package com.dratavel.edu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The launcher: opens the data store and settings, then the registration screen. Its statics
 * hold the app's state for every screen and reply.
 */
public class StartActivity extends AppCompatActivity {
	private static final String mClass = "StartActivity";
	public static final String DB_NAME = "dratavel";

	public static int gNavBarColour = 0xFF1565C0;
	public static int gNavBarTextColour = 0xFFFFFFFF;
	public static Typeface gLato;
	public static String gAppCode, gModelApiBase, gApiBase, gDocsEmail, gHandsetId, gDescription,
			gLockedProfile, gCalDesc, gDocQuestion;
	public static Restapi gRestapi;
	public static AppSummary gApp;
	public static Type5Site gT5Site;
	public static Latest gOtherAppsWithNewMsgs;
	public static List<T2Category> gT2Categories;
	public static List<String> gT2SelectedTags;
	public static List<Tag> gAllTags, gFilteredTags;
	public static List<Object> gDocs;
	public static long gHouseholdId;
	public static int gStudentId, gHttpCode;
	public static Set<String> gSendEnabled = new HashSet<String>();
	public static boolean gRefreshMsgs, gLicenseEnabled, gUsePrivateMsgs;
	/**
	 * Fifteen slots indexed by Model.getModelIndex; a model is stored only if its name has a slot
	 * in Model's list.
	 */
	public static String[] gModelJson = new String[15];
	/**
	 * Every app passed to setApp, keyed by app code; a later app with the same code replaces the
	 * earlier entry.
	 */
	public static Map<String, AppSummary> gApps = new HashMap<String, AppSummary>();
	public static List<AppSummary> gAvailableApps;
	public static byte[] gDocPdfData, gDocHtmlData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger logger = new Logger(mClass, "onCreate");

		// Set first: Persist and Restapi fetch the context through Utils, which returns null until
		// this call has run.
		Utils.setContext(getApplicationContext());
		Data.open(this, DB_NAME);
		// A missing or unreadable settings.xml is only logged, and start continues with whatever
		// Data already holds.
		try {
			Data.setProperties(getAssets().open("settings.xml"));
		} catch (Exception e) {
			logger.logExc("settings", e, 4);
		}
		gAppCode = Data.getString("dratavel_appcode");
		gModelApiBase = Data.getString("apibase");
		gRestapi = new Restapi();
		gLato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		// Runs after the store and settings are loaded, since it reads its values from Data.
		loadProfileSettings("SA.onCreate");
		logger.info("AppCode >" + gAppCode + "< ApiBase >" + gModelApiBase + "<");

		startActivity(new Intent(this, RegistrationViewActivity.class));
		// finish removes the launcher from the back stack, so going back from registration does
		// not return here.
		finish();
	}

	// Sets the typeface of the toolbar's title view
	public static void applyFontForToolbarTitle(Toolbar toolbar, Typeface font) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View v = toolbar.getChildAt(i);
			// Matching is by text, so any child TextView showing the same text as the title gets
			// the font too.
			if (v instanceof TextView && ((TextView) v).getText().equals(toolbar.getTitle())) {
				((TextView) v).setTypeface(font);
			}
		}
	}

	public static void loadProfileSettings(String where) {
		gDescription = Data.getString("desc");
		gLockedProfile = Data.getString("lockedprofile");
		// Only the exact string "true" turns private messages on; null or any other value leaves
		// them off.
		gUsePrivateMsgs = "true".equals(Data.getString("useprivatemsgs"));
		new Logger(mClass, "loadProfileSettings").info(where + ": desc >" + gDescription + "<");
	}

	// The current app's tag prefix; warn logs its absence
	public static String getAppPrefix(String where, boolean warn) {
		String prefix = gApp != null ? gApp.getPrefix() : null;
		if (prefix == null && warn)
			new Logger(mClass, "getAppPrefix").warn(where + ": no prefix for >" + gAppCode + "<");
		return prefix;
	}

	public static void setDataForAC(String appCode, String value, String key, String where) {
		// Keys are the app code, '_' and the key, e.g. "b-dublin-edu_PHONEID", so each app keeps
		// its own values.
		Data.writeString(appCode + "_" + key, value);
	}

	public static String getDataForAC(String appCode, String key) {
		return Data.getString(appCode + "_" + key);
	}

	public static void setPhoneId(String appCode, String phoneId, String where) {
		setDataForAC(appCode, phoneId, "PHONEID", where);
	}

	public static void setApp(AppSummary app, String where) {
		// app must not be null, since its code is read below; it becomes the current app and is
		// also kept in gApps.
		gApp = app;
		gApps.put(app.getAppCode(), app);
		new Logger(mClass, "setApp").info(where + ": " + app);
	}
}
