/*
 * Restapi passes each request's code back, so one receiver can tell its requests apart.
 */
package com.dratavel.lib.restapi;

import org.json.JSONObject;

/**
 * Receives the replies of Restapi's requests; resultCode is 1 on success and 0 on failure.
 */
public interface Callback {
	void onRestapiResult(int reqCode, int resultCode, JSONObject jobj);
}
