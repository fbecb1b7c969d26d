/*
 * Builds the headers for each request and sends it as a GET through NetworkController, turning the
 * result into a Callback call with 1 or 0. Every request carries a Basic Authorization header made
 * from app code, device id and key, and the app code itself. reqModel adds the model name, and
 * reqSelections adds the stored registration email. determineAppCode decides the app code when
 * none is stored.
 */
package com.dratavel.lib.restapi;

import android.app.ProgressDialog;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.edu.Dratavel;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the app's own requests through NetworkController and hands each reply to a Callback.
 */
public class Restapi {
	private static final String mClass = "Restapi";
	public static boolean showDiags = true;

	// The stored app code, else the flavour with '_' turned into '-'
	public static String determineAppCode() {
		String appCode = Data.getString("dratavel_appcode");
		if (appCode == null || appCode.trim().length() == 0) {
			String flavour = Dratavel.getFlavor();
			// E.g. flavour "b_dublin_edu" gives "b-dublin-edu"; a null flavour leaves null.
			appCode = flavour == null ? null : flavour.replace('_', '-');
		}
		return appCode;
	}

	public String getBasicAuth(String appCode, String deviceId, String key) {
		String creds = appCode + ":" + deviceId + ":" + key;
		// NO_WRAP keeps the Base64 text on one line, as a header value needs; the credentials are
		// encoded from their UTF-8 bytes.
		return "Basic " + Base64.encodeToString(creds.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	private HashMap<String, String> headers(String appCode) {
		HashMap<String, String> hdrs = new HashMap<String, String>();
		hdrs.put("Authorization", getBasicAuth(appCode, "android", "YOUR_API_KEY"));
		hdrs.put("appcode", appCode);
		return hdrs;
	}

	private void send(int reqCode, HashMap<String, String> hdrs, final String where, final Callback cb) {
		new Logger(mClass, "send").info(where + " req " + reqCode);
		NetworkController.getInstance().connect(Utils.getContext(), reqCode, Request.Method.GET, hdrs, null,
				new NetworkController.ResultListener() {
					@Override
					public void onResult(int requestCode, boolean success, JSONObject response,
										 VolleyError error, ProgressDialog progressDialog) {
						// success becomes 1 or 0, and the error and progress dialog are dropped,
						// so the receiver gets only the code and the response.
						cb.onRestapiResult(requestCode, success ? 1 : 0, response);
					}
				});
	}

	public void reqModel(String appCode, String modelName, String where, Callback cb) {
		HashMap<String, String> hdrs = headers(appCode);
		hdrs.put("model", modelName);
		send(UrlConstants.GET_MODEL, hdrs, where, cb);
	}

	public void reqSelections(String appCode, String where, Callback cb) {
		HashMap<String, String> hdrs = headers(appCode);
		// The email is read from the store at call time, so a change after registration is picked
		// up by the next request.
		hdrs.put("email", Data.getString("regemail"));
		send(UrlConstants.GET_SELECTIONS, hdrs, where, cb);
	}
}
