/*
 * Sends JSON requests for numbered endpoints through one shared Volley queue and hands each
 * outcome to a caller-supplied ResultListener. connect first checks connectivity, then builds the
 * full URL from a base chosen from global app state plus the path that getUrl maps from the
 * request code. It then queues a NetworkRequest with caching off and a 6-second initial timeout.
 * Success and error callbacks both pass the request code back, so one listener can serve several
 * request types. The single instance and its queue are shared by every caller through getInstance.
 */
package com.dratavel.lib.restapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;

import java.util.HashMap;

import org.json.JSONObject;

/** Creates the appropriate network and start its, it is an interface between UI and request generation **/

public class NetworkController {
    private static final String mClass = "NetworkController";

    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static NetworkController controller = new NetworkController();
    /**
     * Passed unchanged to every ResultListener callback; connect itself never assigns it.
     */
    private ProgressDialog progressDialog;
    private RequestQueue queue;

    public static NetworkController getInstance() {
        return controller;
    }

    boolean showDialog = true;

    /**
     * Results arrive only through resultListener. When the device is offline, or when building and
     * queuing the request throws, the listener is never called, so callers must not wait on it in
     * those cases.
     */
    public void connect(final Context mContext, int requestCode, int method,
                        HashMap<String, String> headerParams, HashMap<String, String> params, final ResultListener resultListener) {
        final Logger diag = new Logger(mClass, "connect");

        try {

            // The connectivity check comes before any URL building, so offline calls touch no
            // global state and create no queue.
            if (CheckNetworkState.isOnline(mContext)) {

                // Pick the API base: apps gateway, model override, web server, then flavour default
                String url = "";
                // GET_APPS is tested first, so the apps request uses the gateway even when a model
                // API base is set.
                if (requestCode == UrlConstants.GET_APPS) {
                    url = "https://gateway.example/gwapi" + getUrl(requestCode);
                } else
                if (StartActivity.gModelApiBase != null && StartActivity.gModelApiBase.trim().length() > 0) {
                    url = StartActivity.gModelApiBase + getUrl(requestCode);
                }else
                if (StartActivity.gApp != null && StartActivity.gApp.getWebServer() != null) {
                    if (StartActivity.gApp.getWebServer().endsWith("/")) {
                        url = StartActivity.gApp.getWebServer() + "api7" + getUrl(requestCode);
                    }else{
                        url = StartActivity.gApp.getWebServer() + "/api7" + getUrl(requestCode);
                    }
                }else{


                    if (StartActivity.gModelApiBase != null && StartActivity.gModelApiBase.trim().length() > 0) {
                        url = StartActivity.gModelApiBase + getUrl(requestCode);

                    }else{
                        // As a side effect this overwrites the global StartActivity.gApiBase, so
                        // later readers of it see the flavour's base.
                        switch (Dratavel.getFlavor()) {
                            case "b_dublin_livedin":
                                StartActivity.gApiBase = "https://api-secondary.example/api7";
                                break;
                            default:
                                StartActivity.gApiBase = "https://api-primary.example/api7";
                                break;

                        }
                        url = StartActivity.gApiBase + getUrl(requestCode);
                    }
                }

                // Diagnostics uploads, whose path ends in diagV7, are left out of the log even
                // when showDiags is on.
                if (Restapi.showDiags && !url.endsWith("diagV7"))
                    diag.info("URL >" + url + "< method " + method);

                // Both callbacks close over requestCode and resultListener; the success path
                // passes a null error and the failure path a null response.
                NetworkRequest jsonObjectRequest = new NetworkRequest(mContext, url, method, headerParams, params, requestCode,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            resultListener.onResult(requestCode, true, response, null, progressDialog);

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            resultListener.onResult(requestCode, false, null, error, progressDialog);
                            error.printStackTrace();
                        }
                    }
                );

                // With caching off, Volley neither stores nor serves cached responses, so every
                // call reaches the server.
                jsonObjectRequest.setShouldCache(false);
                // Starts at a 6000 ms timeout and uses Volley's default retry count and backoff
                // multiplier for later attempts.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The first call builds and starts the request queue; later calls reuse it.
                if (queue == null)
                    queue = Volley.newRequestQueue(mContext);
                queue.add(jsonObjectRequest);
            } else {
                diag.error("Network not available!");
                Toast.makeText(mContext, "Network not available, please try again later", Toast.LENGTH_LONG).show();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }




    /**
     * Called once per queued request, either with success true, a response and a null error, or
     * with success false, a null response and the Volley error.
     */
    public interface ResultListener {
        void onResult(int requestCode, boolean success, JSONObject response,
                      VolleyError error, ProgressDialog progressDialog);

    }


    /**
     * Maps each request code from UrlConstants to its path. An unknown code is logged and yields
     * an empty string, so connect then sends the request to the bare base URL.
     */
    private String getUrl(int selURL) {
        String url = "";
        Logger diag = new Logger(mClass, "getUrl");
        switch (selURL) {
            case UrlConstants.GET_DOC:
                url = UrlConstants.URL_DOC;
                break;
            case UrlConstants.GET_PASSWORD:
                url = UrlConstants.URL_LOGIN;
                break;
            case UrlConstants.PUT_SAVE_PASSWORD:
                url = UrlConstants.URL_SAVE_PASSWORD;
                break;
            case UrlConstants.PUT_SETACCESSPASSWORD:
                url = UrlConstants.URL_PUT_SETACCESSPASSWORD;
                break;
            case UrlConstants.GET_HASACCESSLOGIN:
                url = UrlConstants.URL_GET_HASACCESSLOGIN;
                break;
            case UrlConstants.GET_RESETACCESSLOGIN:
                url = UrlConstants.URL_GET_RESETACCESSLOGIN;
                break;
            case UrlConstants.GET_ANSWER:
                url = UrlConstants.URL_CHECK_ANSWER;
                break;
            case UrlConstants.PUT_OCPM_REG:
                url = UrlConstants.URL_PUT_OCPM_REG;
                break;
            case UrlConstants.GET_OCPM_CHECKREG:
                url = UrlConstants.URL_GET_OCPM_CHECKREG;
                break;
            case UrlConstants.GET_ISREGISTERED:
                url = UrlConstants.URL_GET_ISREGISTERED;
                break;
            case UrlConstants.GET_REGISTER:
                url = UrlConstants.URL_GET_REGISTER;
                break;
            case UrlConstants.GET_MSGS:
                url = UrlConstants.URL_GET_MSGS;
                break;
            case UrlConstants.GET_CATS:
                url = UrlConstants.URL_GET_CATS;
                break;
            case UrlConstants.GET_CATCONFIRM:
                url = UrlConstants.URL_GET_CATCONFIRM;
                break;
            case UrlConstants.GET_CAL:
                url = UrlConstants.URL_GET_GCAL;
                break;
            case UrlConstants.GET_LICENSE:
                url = UrlConstants.URL_GET_LICENSE;
                break;
            case UrlConstants.GET_MODEL:
                url = UrlConstants.URL_GET_MODEL;
                break;
            case UrlConstants.PUT_SEND_NOTIFICATION:
                url = UrlConstants.URL_PUT_SEND_NOTIFICATION;
                break;
            case UrlConstants.GET_DETECT:
                url = UrlConstants.URL_GET_DETECT;
                break;
            case UrlConstants.GET_SELECTIONS:
                url = UrlConstants.URL_GET_SELECTION;
                break;
            case UrlConstants.PUT_CLEAR_DATA:
                url = UrlConstants.URL_PUT_CLEAR_DATA;
                break;
            case UrlConstants.PUT_SETEMAIL:
                url = UrlConstants.URL_PUT_SETEMAIL;
                break;
            case UrlConstants.PUT_TAGS:
                url = UrlConstants.URL_PUT_TAGS;
                break;
            case UrlConstants.PUT_CLEAR_TAGS:
                url = UrlConstants.URL_PUT_CLEAR_TAGS;
                break;
            case UrlConstants.PUT_DIAG:
                url = UrlConstants.URL_PUT_DIAG;
                break;
            case UrlConstants.GET_APPS:
                url = UrlConstants.URL_GET_APPS;
                break;
            default:
                diag.error("Unexpected URL requestCode " + selURL);
                break;
        }
        return url;
    }
}
