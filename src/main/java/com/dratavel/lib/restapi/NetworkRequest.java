/*
 * Runs one REST call through Volley and, chosen by the request code, turns the response body into
 * updates of StartActivity's static fields, the persisted tag and site files, the notification
 * store and the memory cache. The listener then gets a small JSONObject that sums up the outcome,
 * such as a count, a model index or a file name, or it gets null. Volley calls
 * parseNetworkResponse with the raw response and then deliverResponse with the result. On failure
 * Volley calls parseNetworkError and deliverError instead. Several handlers share the tag state:
 * they save the selected tags and then call initTags, which rebuilds gAllTags and gFilteredTags
 * from gT2Categories.
 */
package com.dratavel.lib.restapi;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dratavel.edu.AppSummary;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.Latest;
import com.dratavel.edu.Model;
import com.dratavel.edu.Msgs;
import com.dratavel.edu.Notification;
import com.dratavel.edu.Selections;
import com.dratavel.edu.StartActivity;
import com.dratavel.edu.T2Category;
import com.dratavel.edu.Tag;
import com.dratavel.edu.Type5Site;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A Volley request whose parsed result is a JSONObject. Most of its work is done as side effects
 * on globals during parsing, not in the returned object.
 */
public class NetworkRequest extends Request<JSONObject> {
	private static final String mClass = "NetworkRequest";
	/**
	 * Gets the parsed result in deliverResponse. It may be null, and that case is only logged.
	 */
	private Response.Listener<JSONObject> listener;
	/**
	 * Returned unchanged as the request headers. The GET_MODEL branch also reads its "model"
	 * entry, so this map must be non-null for that request code.
	 */
	private Map<String, String> mHeaderParams;

	/**
	 * Form parameters for the request body. When this is null, getParams hands Volley an empty map
	 * instead.
	 */
	private Map<String, String> params;
	private Context context;
	private String url;
	/**
	 * Picks the parsing branch in parseNetworkResponse. A code not listed there ends in a
	 * VolleyError.
	 */
	private int requestCode;
	/**
	 * Process-wide cache singleton that holds downloaded document bytes under the app code and
	 * file name.
	 */
	private MoCache mCache;
	

	public NetworkRequest(Context context, String url, int method,
                          Map<String, String> headerParams, Map<String, String> params,
                          int pRequestCode, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		// The url field is only read by the status log line in parseNetworkResponse. Volley itself
		// gets the URL through the super call.
		this.url = "";
		
		mCache = MoCache.getInstance();
		// Turns off Volley's response cache, so every request goes to the network and is parsed
		// again.
		setShouldCache(false);
		try {
			this.listener = listener;
			this.mHeaderParams = headerParams;
			this.params = params;
			this.context = context;
			this.url = url;
			this.requestCode = pRequestCode;			
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley form-encodes this map into the body of POST and PUT requests. Returning an empty
		// map keeps a null params map from reaching it.
		return (params == null) ? new HashMap<String, String>() : params;
	}

	/**
	 * Passing some request headers
	 * */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaderParams;
	}

	/**
	 * Sorts the body into PDF or HTML by its first four bytes, matched against %PDF without regard
	 * to case. The body must be longer than four bytes, so a body of exactly four bytes counts as
	 * HTML. The bytes go to one of two static buffers and, when a file name is known, into the
	 * memory cache.
	 */
	private Response<JSONObject> handlePDF(NetworkResponse response) {
		Logger logger = new Logger(mClass, "handlePDF");
		try {
			boolean isPdf = false;

			if (response.data != null && response.data.length > 4) {
				byte []pdfb = new byte[4];
				for (int i = 0; i < 4; i++) {
					pdfb[i] = response.data[i];
				}
				String signature = new String(pdfb);
				if (signature.equalsIgnoreCase("%PDF")) {
					isPdf = true;
				}
			}

			// The whole Content-Disposition value is used as the name. If the header is absent,
			// the name is null and the result is { "pdf" : "null" }, because string concatenation
			// turns null into the text null.
			String filename = response.headers.get("Content-Disposition");
			if (isPdf) {
				if (Restapi.showDiags)
					logger.info("pdflen >" + response.data.length + "< filename >" + filename + "<");
				// The copy stays in a static field so that later screens can read the document
				// after this request object is gone.
				StartActivity.gDocPdfData = Arrays.copyOf(response.data, response.data.length);
				if (filename != null) {
					// cache to memory
					mCache.saveToCache(StartActivity.gAppCode, StartActivity.gDocPdfData, filename);
				}
				String jsonstr = "{ \"pdf\" : \"" + filename + "\" } ";
				return Response.success(new JSONObject(jsonstr), HttpHeaderParser.parseCacheHeaders(response));
			} else {
				// Covers every body that does not start with the PDF signature, including bodies
				// of four bytes or fewer.
				if (Restapi.showDiags)
					logger.info("len >" + response.data.length + "< filename >" + filename + "<");
				StartActivity.gDocHtmlData = Arrays.copyOf(response.data, response.data.length);
				if (filename != null) {
					// cache to memory
					mCache.saveToCache(StartActivity.gAppCode, StartActivity.gDocHtmlData, filename);
				}
				// The listener tells from the key, html or pdf, which static buffer holds the
				// bytes.
				String jsonstr = "{ \"html\" : \"" + filename + "\" } ";
				return Response.success(new JSONObject(jsonstr), HttpHeaderParser.parseCacheHeaders(response));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * Parses DetailsAndDocs and copies its email, documents, household id and student id into
	 * globals. A household id above zero is stored as FID, and the household and year tags are
	 * merged into the saved tag list. Year tags from the response are stored as one comma-joined
	 * YEARTAGS value. The result counts the documents and is 0 when the parse gives null or there
	 * is no document list.
	 */
	private Response<JSONObject> handleDocsList(String json, NetworkResponse response) {
		Logger logger = new Logger(mClass, "handleDocsList");
		// If the prefix is null, the tag merge below is skipped and only the warning branch runs.
		String prefix = StartActivity.getAppPrefix("NR.handleDocsList", true);
		
		if (Restapi.showDiags)
			logger.info("Json >" + json + "<");
		try {
			Gson gson = new Gson();
			DetailsAndDocs dnd = gson.fromJson(json,
					new TypeToken<DetailsAndDocs>() {
					}.getType());
			int DLength = 0;
			if (dnd != null) {				
				StartActivity.gDocsEmail = dnd.getEmail();
				if (Restapi.showDiags)
					logger.info("DocEmail >" + StartActivity.gDocsEmail + "<");
				StartActivity.gDocs = dnd.getDocs();
				StartActivity.gHouseholdId = dnd.getHouseholdId();
				StartActivity.gStudentId = dnd.getStudentId();
				
				if (StartActivity.gHouseholdId > 0) {
					StartActivity.setDataForAC(StartActivity.gAppCode,""+ StartActivity.gHouseholdId, "FID", "NR.handDocsList");
					if (Restapi.showDiags)
						logger.info("SET FID >" + StartActivity.gHouseholdId
								+ "<");
				
					// Persist FID and add family tag for filtering
					List<String> tagList = Persist.loadSelected(StartActivity.gAppCode, "tags.ser");
					if (tagList != null && prefix != null) {
						// For example, prefix abc and household 42 give abc_2_fd_42.
						String parentTag = prefix + "_2_fd_" + StartActivity.gHouseholdId;
						if (Restapi.showDiags)
							logger.info("parenttag >" + parentTag + "<");
						
						boolean addIt = true;
						boolean addParent = true;
						// Scans the saved tags so that neither "2" nor the household tag is added
						// a second time.
						for (String tg: tagList) {
							if (Restapi.showDiags)
								logger.info("tag >" + tg + "<");
							if (tg.equals("2")) {
								addIt = false;
								if (Restapi.showDiags)
									logger.info("2 Tag is already set");
							} else if (tg.equals(parentTag)) {
								addParent = false;
								if (Restapi.showDiags)
									logger.info("Parent Tag is already set");
							}							
						}	
						// Year tags are added only when "2" is missing. They come from the
						// YEARTAGS value stored before this call, because the new value from this
						// response is written only further down.
						if (addIt) {
							tagList.add("2");
							
							String yearstags = StartActivity.getDataForAC(StartActivity.gAppCode, "YEARTAGS");
							if (yearstags != null && yearstags.trim().length() > 0) {
								String [] yts = yearstags.split(",");
								if (yts != null && yts.length > 0) {
									for (String y: yts) {
										// For example, a stored YEARTAGS of 7,8 with prefix abc
										// adds abc_7 and abc_8.
										String yr = prefix + "_" + y;
										tagList.add(yr);
										if (Restapi.showDiags)
											logger.info("add YEARCHAN >" + yr + "<");
									}
								}
							}
						}
						if (addParent) {
							tagList.add(parentTag);
						}
						
						// The list is saved before the rebuild. initTags works from gT2Categories,
						// and the merged list is published as gT2SelectedTags only after the
						// rebuild.
						Persist.saveSelected(StartActivity.gAppCode, "tags.ser", tagList, "handleDocList");
						initTags(false);
						StartActivity.gT2SelectedTags = tagList;
						if (Restapi.showDiags)
							logger.info("ADDED Parent Tags");
					} else {
						logger.warn("No persisted tags");
					}
					
					// Runs whenever the household id is positive, even when there were no saved
					// tags to merge.
					StartActivity.loadProfileSettings("NR.handleDocs");
					Dratavel.cleanOldTags(true, "From Profile");
				}
				
				if (dnd.getYearTags() != null) {
					if (Restapi.showDiags)
						logger.info("YearTags >" + dnd.getYearTags() + "<");
					
					// Joins the tags with commas. For example, ["7","8"] gives 7,8, and an empty
					// list stores an empty string.
					StringBuffer yTagBuf = new StringBuffer();
					int yt = 0;
					for (String yTag: dnd.getYearTags()) {
						if (Restapi.showDiags)
							logger.info("yTag >" + yTag + "<");
						if (yt > 0)
							yTagBuf.append(",");
						yTagBuf.append(yTag);
						yt++;
					}
					
					if (Restapi.showDiags)
						logger.info("yTagBuf >" + yTagBuf.toString() + "<");
					StartActivity.setDataForAC(StartActivity.gAppCode, yTagBuf.toString(), "YEARTAGS", "NR.handDocsList");
				}

				if (StartActivity.gDocs != null)
					DLength = StartActivity.gDocs.size();
				
				if (Restapi.showDiags)
					logger.info(" HID " + StartActivity.gHouseholdId
					+ " SID " + StartActivity.gStudentId
					+ " Docs has " + DLength + " rows");
			} 
			
			// DLength stays 0 when the parse gave null or there was no document list.
			String jsonstr = "{ \"noofdocs\" : " + DLength + " } ";

			return Response.success(new JSONObject(jsonstr),
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (Exception e) {
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * Applies the message poll result to global state. It resets send permission, updates the
	 * handset id and the API server, stores notifications that are still current, and records
	 * another app code that has new messages. The listener gets noofmsgs. A body that cannot be
	 * parsed still returns success with 0.
	 */
	private Response<JSONObject> handleMsgsList(String json, NetworkResponse response) {
		Logger logger = new Logger(mClass, "handleMsgsList");
		try {
			// Assume sendenabled is false
			// JSON may have sendenabled false
			// If there is an error parsing json
			// we want send to be disabled
			try {
				// Send permission is removed first, so it comes back only when the body says
				// "true". A parse failure therefore leaves sending off.
				StartActivity.gSendEnabled.remove(StartActivity.gAppCode);
			} catch (Exception e) {
				logger.error("SE Exc: >" + StartActivity.gAppCode + "< " + e.getMessage());
			}

			// Cleared on each poll so that a flag from an earlier poll does not outlive the
			// current response.
			StartActivity.gOtherAppsWithNewMsgs = null;
			Msgs msgs = null;
			// A Gson failure is only logged. msgs stays null and the method falls through to the
			// Empty msgs branch.
			try {
				Gson gson = new Gson();
				msgs = gson.fromJson(json, new TypeToken<Msgs>() {
				}.getType());
			} catch (Exception ex) {
				logger.error("GSON Exc: " + ex.getMessage() + " Json >" + json + "<");
			}

			int noOfMsgs = 0;

			if (msgs != null) {
				if (msgs.getMsgs() != null) {
					noOfMsgs = msgs.getMsgs().size();
				}

				logger.info("Handset > " + msgs.getPhoneId() + "< noOfMsgs " + noOfMsgs);

				// Takes the server's phone id when it differs from the one held. Since gHandsetId
				// is updated here, the later phone-id check finds the two equal and only logs.
				if (msgs.getPhoneId() != null && (StartActivity.gHandsetId == null
						|| !StartActivity.gHandsetId.equals(msgs
						.getPhoneId()))) {
					logger.info("Set PhoneId to >" + msgs.getPhoneId() + "< from >" +
							StartActivity.gHandsetId + "<");
					StartActivity.gHandsetId = msgs.getPhoneId();
					StartActivity.setPhoneId(StartActivity.gAppCode,msgs.getPhoneId(), "NR.handMsgList");
					Dratavel.cleanOldTags(true, "handleMsgsList");
				}

				if (StartActivity.gApp != null) {
					logger.info("getApiServer >" + msgs.getApiServer() + "<  curr >" + StartActivity.gApp.getWebServer() + "<");
					
					// The web server is replaced only when a current one exists and differs from
					// the server's value. A null current web server is never set here.
					if (msgs.getApiServer() != null && StartActivity.gApp != null && StartActivity.gApp.getWebServer() != null && !StartActivity.gApp.getWebServer().equals(msgs.getApiServer()))  {
						StartActivity.gApp.setWebServer(msgs.getApiServer());
						logger.warn("Updating ApiServer to >" + msgs.getApiServer() + "<");
						StartActivity.setApp(StartActivity.gApp, 	"RI.handleMsgs");
					}
				} else {
					logger.error("gApp is null");
				}

				// The flag arrives as a string. Only the exact text "true" enables sending.
				if (msgs.isSendEnabled() != null && msgs.isSendEnabled().equals("true")) {
					try {
						StartActivity.gSendEnabled.add(StartActivity.gAppCode);
					} catch (Exception e) {
						logger.error("SE Exc: >" + StartActivity.gAppCode + "< " + e.getMessage());
					}
					logger.warn("SendEnabled ENABLED for >" + StartActivity.gAppCode + "<");		
				}

				if (noOfMsgs > 0) {

					// The notification store is reset and filled only when at least one message
					// came back. Only messages whose end date passes hasCurrentDate are kept, and
					// the store is then saved under the app code.
					CacheUtils.initNotifications();
					for (Notification notification : msgs.getMsgs()) {
						if (CacheUtils.hasCurrentDate(notification.getEndDate())) {
							CacheUtils.updateOrCreateNotification(notification);
						}
					}
					
					CacheUtils.saveNotifications(StartActivity.gAppCode, "rapi.handMsg");
				}

				// flag if we have any new msgs for alt ACS
				if (msgs.getAppCodesWithNewMsgs() != null && msgs.getAppCodesWithNewMsgs().size() > 0) {
					// Entries for the current app are skipped. When several other apps are listed,
					// the last one seen is the one kept.
					for (Latest la: msgs.getAppCodesWithNewMsgs()) {
						// don't notify for current App
						if (la.getAppCode().equals(StartActivity.gAppCode)) {
							logger.info("Latest == gAppCode >" + StartActivity.gAppCode + "< ignore");
						} else {
							StartActivity.gOtherAppsWithNewMsgs = la;
							logger.info("ACs with new msgs >" + StartActivity.gOtherAppsWithNewMsgs.getAppCode() + "<");
						}
					}
				} else {
					logger.info("No other ACs with msgs at this time");
				}
								
				if (msgs.getPhoneId() != null) {
					if (StartActivity.gHandsetId == null
							|| !StartActivity.gHandsetId.equals(msgs
									.getPhoneId())) {
						StartActivity.gHandsetId = msgs.getPhoneId();
						StartActivity.setPhoneId(StartActivity.gAppCode, StartActivity.gHandsetId, "NR.handMsgList");
						if (Restapi.showDiags)
							logger.info("PhoneId set to "
									+ msgs.getPhoneId());
						Dratavel.cleanOldTags(true, "handleMsgsList");
					} 
				} else {
					logger.error("PhoneId returned from getMSG is null");
				}

				
				if (Restapi.showDiags)
					logger.info("PhoneId "
							+ msgs.getPhoneId() + " SendEnabled "
							+ msgs.isSendEnabled() + " noOfMsgs " + noOfMsgs
							+ " licenseEnabled " + msgs.isLicenseEnabled());

				StartActivity.gLicenseEnabled = msgs.isLicenseEnabled();
			} else {
				logger.warn("Empty msgs");
			}

			String jsonstr = "{ \"noofmsgs\" : " + noOfMsgs + " } ";
			// Set after every successful parse, including one where msgs was null.
			StartActivity.gRefreshMsgs = true;
			
			return Response.success(new JSONObject(jsonstr), HttpHeaderParser.parseCacheHeaders(response));
			
		} catch (Exception e) {
			logger.error("Exc3: " + e.getMessage() + " Json >" + json + "<");
			return Response.error(new ParseError(e));
		}
	}

	
	/**
	 * Adds the tag to gFilteredTags with the given reference. For the app code b-dublin-ocpm, or
	 * any app code starting with l-, only tags whose category id equals the current site id, or
	 * whose category name equals gDescription, are let through. For all other apps, every tag not
	 * locked for the profile screen is added.
	 */
	private void filterTag(Tag t, int ref, String where) {
		Logger logger = new Logger(mClass, "filtTag");
		
		if (StartActivity.gAppCode == null) {
			// Resolves the app code lazily, because the filter rule depends on it.
			StartActivity.gAppCode = Restapi.determineAppCode();
		}

		// Special condtions for certain Apps

		if (StartActivity.gAppCode != null
			&& (StartActivity.gAppCode.equals("b-dublin-ocpm")
					|| StartActivity.gAppCode.startsWith("l-"))) {
			if (StartActivity.gT5Site != null && t.getCatId() == StartActivity.gT5Site.getSiteId()) {
				t.setReference(ref);
				StartActivity.gFilteredTags.add(t);				
			} else if (t.getCatName() != null 
					&& StartActivity.gDescription != null
					&& t.getCatName().equals(StartActivity.gDescription)) {
				t.setReference(ref);
				StartActivity.gFilteredTags.add(t);
			}
		} else if (!t.isLockedForProfileScreen()) {	
			t.setReference(ref);
			StartActivity.gFilteredTags.add(t);
		}
	}
	
	/**
	 * Keeps the raw model JSON in the gModelJson slot that the model name maps to, and reports
	 * that index as modelIdx. Only indexes 0 to 14 are accepted. A name that maps outside this
	 * range gives a VolleyError.
	 */
	private Response<JSONObject> handleModel(String json,
			NetworkResponse response, String pModelName) {
		Logger logger = new Logger(mClass, "handleMod");
		int idx = Model.getModelIndex(pModelName);

		if (Restapi.showDiags)
			logger.info("pModeName >" + pModelName + "<"	+ " Ind " + idx);
		
		if (idx >= 0 && idx < 15) {
			try {
				StartActivity.gModelJson[idx] = json;
				String jsonstr = "{ \"modelIdx\" : " + idx + " } ";
				
				if (Restapi.showDiags)
					logger.info("json >" + jsonstr + "<");
				return Response.success(new JSONObject(jsonstr),
						HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				logger.error("handleMod Exc: " + e.getMessage());
				return Response.error(new ParseError(e));
			}
		} else {
			logger.error("Unexpected model >" + pModelName + "<");
			return Response.error(new VolleyError());
		}
	}
	
	/**
	 * Expects the body to be count|description|calendar JSON, split on the pipe character into
	 * exactly three parts. Any other number of parts gives a VolleyError, so the calendar JSON
	 * must not contain a pipe. For example, 3|Term|{...} sets gCalDesc to Term, loads the JSON as
	 * the calendar model and returns noofevents 3.
	 */
	private Response<JSONObject> handleGCal(String json, NetworkResponse response) {
		Logger logger = new Logger(mClass, "handleGCal");
	 
		try {		
			String []parts = json.split("\\|");
			if (parts != null && parts.length == 3) {
				if (Restapi.showDiags)
					logger.info(parts.length + " items");
									
				// A count that is not numeric becomes 0 through getIntFrom instead of failing the
				// request.
				int events = getIntFrom(parts[0]); 
				
				StartActivity.gCalDesc = parts[1]; 

				String cJson =  parts[2];
				
				if (cJson != null) {
					Model.getInstance().loadDynamicModel(cJson,
							"calendar", StartActivity.gAppCode);
				}
				
				if (Restapi.showDiags)
					logger.info("events returned >" + events + " events");
				String jsonstr = "{ \"noofevents\" : " + events + " } ";
				if (Restapi.showDiags)
					logger.info("json >" + jsonstr + "<");
				
				return Response.success(new JSONObject(jsonstr),
						HttpHeaderParser.parseCacheHeaders(response));	
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			return Response.error(new ParseError(e));
		}
		
		return Response.error(new VolleyError());
	}
	
	/**
	 * Parses one AppSummary and makes it the current app. On success the result and its cache
	 * entry are both null, so the listener gets null. A blank body, or a parse that gives null,
	 * ends in a VolleyError.
	 */
	private Response<JSONObject> handleLicense(String json,
			NetworkResponse response) {
		Logger logger = new Logger(mClass, "handleLicense");
		
		if (Restapi.showDiags)
			logger.info("Json >" + json + "< status " + response.statusCode);
		
		if (json != null && json.trim().length() > 0) {
			try {
				Gson gson = new Gson();
				AppSummary app = gson.fromJson(json,
						new TypeToken<AppSummary>(){}.getType());

				if (app != null) {
					StartActivity.setApp(app, "NR.handLic");
					if (Restapi.showDiags) 
						logger.info("AC >" + app.getAppCode() + "<");
					return Response.success(null, null);
				} else {
					logger.error("FAILED TO PARSE >" + json + "<");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return Response.error(new ParseError(e));
			}
			
		}
		return Response.error(new VolleyError());
	}
	
	/**
	 * True only when gApps holds the app's code as a key. It is false when either gApps or app is
	 * null.
	 */
	private boolean appLicensed(AppSummary app) {
		Logger logger = new Logger(mClass, "appLicensed");
		boolean licd = false;
		
		if (StartActivity.gApps != null && app != null) {
			if (StartActivity.gApps.containsKey(app.getAppCode())) {
				licd = true;
			}
		}
		
		return licd;
	}
	
	/**
	 * Rebuilds gAvailableApps from the apps linked to the account, leaving out those already in
	 * gApps. An empty body returns success with null and leaves gAvailableApps unchanged.
	 */
	private Response<JSONObject> handleApps(String json, NetworkResponse response) {
		Logger logger = new Logger(mClass, "handleApps");
		if (Restapi.showDiags) {
			logger.info("Json >" + json + "<");
		}
		
		if (json != null && json.length() > 0) {
			try {
				// Get All apps linked to email
				Gson gson = new Gson();
				List<AppSummary> apps = gson.fromJson(json,
						new TypeToken<ArrayList<AppSummary>>(){}.getType());
				// Replaced before the loop, so apps from an earlier call do not carry over.
				StartActivity.gAvailableApps = new ArrayList<AppSummary>();
				
				for (AppSummary app: apps) {
					logger.info("App >" + app.toString() + "<");			
					// only show ACs not already linked
					if (!appLicensed(app)) {
						StartActivity.gAvailableApps.add(app);
					}
				}
				
				return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				e.printStackTrace();
				return Response.error(new ParseError(e));
			}
		}else {
			logger.warn("no matching apps");
		}
		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	}
	
	/**
	 * Stores the categories from the response. For each selected category it builds tag strings:
	 * category code, underscore, group for each selected group, or just the code when no groups
	 * are selected. For example, a selected code 3 with no groups adds 3. The set is saved to
	 * tags.ser and published, and the tags are rebuilt. The result is noofcats, and a null body or
	 * category list gives a VolleyError.
	 */
	private Response<JSONObject> handleSelections(String json,
			NetworkResponse response) {
		Logger logger = new Logger(mClass, "handleSels");
		Set<String> tagSet = new HashSet<String>();
		
		if (Restapi.showDiags)
			logger.info("Json >" + json + "<");
		try {
			Gson gson = new Gson();
			Selections sels = gson.fromJson(json,
					new TypeToken<Selections>() {
					}.getType());

			if (sels != null) {
				StartActivity.gT2Categories = sels.tags;
				if (StartActivity.gT2Categories != null) {
					String jsonstr = "{ \"noofcats\" : " + StartActivity.gT2Categories.size() + " } ";

					for (T2Category cat : StartActivity.gT2Categories) {
						if (cat.getCategoryGroups() != null) {
							cat.setCategoryGroups(StrUtils.convertUTF8ToString(cat.getCategoryGroups()));

						}
						
						if (cat.getSelected() == 1) {
							cat.setSelectedGroups(StrUtils.deDupStrings(cat.getSelectedGroups()));
							
							if (Restapi.showDiags)
								logger.info(cat.toString());
							
							// Only logs here. The tag set below is built the same way whether
							// private messages are on or off.
							if (StartActivity.gUsePrivateMsgs && cat.getCategoryCode() == 2) {
								if (cat.getSelectedGroups() == null)
									logger.info("disable - set empty for PRIVATEGRPS");
								else 
									logger.info("disable - Save PRIVATEGRPS >" + cat.getSelectedGroups() + "<");
							}
							
							if (cat.getSelectedGroups() != null) {
								String [] tagGrps = cat.getSelectedGroups().split(",");
								if (tagGrps != null && tagGrps.length > 0) {
									for (String tg: tagGrps) {
										String str = tg.trim();
										str = StrUtils.stripChar(str, ' ');
										String strInternal = StrUtils.convertUTF8ToString(str);
										
										tagSet.add(cat.getCategoryCode() + "_" + strInternal);
									}
								}
							
							} else {
								tagSet.add(""+ cat.getCategoryCode());
							}
						}
					}
					

					// Built from a HashSet, so duplicates are gone and the order of the list is
					// not fixed.
					List<String> dbtags = new ArrayList<String>(tagSet);
					
					Persist.saveSelected(StartActivity.gAppCode, "tags.ser",dbtags, "handleSelection");
					StartActivity.gT2SelectedTags = dbtags;
					
					if (Restapi.showDiags)
						logger.info("SELECTED TAGS >" + dbtags + "<");
					
					initTags(false);
					return Response.success(new JSONObject(
							jsonstr), HttpHeaderParser
							.parseCacheHeaders(response));
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}
		logger.error("no categories");
		return Response.error(new VolleyError());
	}

	// Reads selections and converts to tags
	private void initTags(boolean selected) {
		Logger logger = new Logger(mClass, "initTags");
		StartActivity.gAllTags = new ArrayList<Tag>();
		StartActivity.gFilteredTags = new ArrayList<Tag>();
		
		int ref = 0;
		if (StartActivity.gT2Categories != null) {
			for (int i = 0; i < StartActivity.gT2Categories.size(); i++) {
				T2Category dbc = StartActivity.gT2Categories.get(i);

				// locked when the category filter matches the locked profile
				boolean locked = dbc.getCategoryFilter() != null && StartActivity.gLockedProfile != null
						&& dbc.getCategoryFilter().equals(StartActivity.gLockedProfile);

				Tag dbt = new Tag(dbc.getCategoryName(), dbc.getCategoryCode(),
						true, locked, dbc.getCategoryFilter(), 
						dbc.getCategoryConfirmCode(), dbc.getCategoryId(), ref);

				// A category tag is chosen when the category is selected and either has no groups
				// or is the code 2 category with private messages on. In that case its groups get
				// no tags of their own.
				dbt.setChosen((dbc.getSelected() == 1) && (!dbc.hasGroups() || (StartActivity.gUsePrivateMsgs && dbc.getCategoryCode() == 2)));
				
				// Get option name for reference
				dbt.setGroups(dbc.getCategoryGroups());
				dbt.setCatName(dbc.getCategoryName());

				StartActivity.gAllTags.add(dbt);
				filterTag(dbt, ref, "initTags1");
				ref++;
				
				
				if (dbc.getCategoryGroups() != null && dbc.getCategoryGroups().length() > 0)  {
					
					if (StartActivity.gUsePrivateMsgs && dbc.getCategoryCode() == 2) {
						if (Restapi.showDiags)
							logger.info("Family cat - ignore groups");
					} else {
						for (String opt: dbc.getCategoryGroups().split(",")) {
							String opt_en = opt.trim();
							opt_en = StrUtils.stripChar(opt_en, ' ');
							opt_en = StrUtils.stripAccents(opt_en);
							
							boolean optSelected = false;
							if  (dbc.getSelectedGroups() != null) {
								// An option counts as selected when its cleaned name appears in
								// the comma list of selected groups with spaces stripped.
								if (Arrays.asList(StrUtils.stripChar(dbc.getSelectedGroups(), ' ').split(",")).contains(opt_en)) {
									optSelected = true;
								}
							}
	
							// The displayed name is the trimmed option text, not the stripped form
							// used for matching.
							Tag dgt = new Tag(opt.trim(), dbc.getCategoryCode(),
									false, locked, dbc.getCategoryFilter(), 
									null,
									dbc.getCategoryId(),
									ref);
							dgt.setChosen(optSelected);
							dgt.setCatName(dbc.getCategoryName());
							
							StartActivity.gAllTags.add(dgt);
							filterTag(dgt, ref, "initTag-grp");
							ref++;
						}
					}
				}
			}
		}
	}
	
	/**
	 * A body that contains siteName is parsed as the site, saved to site.ser and turned into an
	 * AppSummary made current. The listener gets the body itself as a JSONObject. Any other body
	 * gives success with an empty object.
	 */
	private Response<JSONObject> handlePM(String json, NetworkResponse response) {
		Logger logger = new Logger(mClass, "handlePM");
				 
		if (Restapi.showDiags)
			logger.info("Json >" + json + "<");
		try {
			Gson gson = new Gson();

			if (json != null && json.contains("siteName")) {

				StartActivity.gT5Site = gson.fromJson(json, new TypeToken<Type5Site>(){}.getType());

				Persist.saveSite(StartActivity.gAppCode, "site.ser", StartActivity.gT5Site);

				// store the site information for ease of use later 
				AppSummary app = new AppSummary();
				app.setPrefix(StartActivity.gT5Site.getAppPrefix());
				app.setAppCode(StartActivity.gT5Site.getAppCode());
				app.setAppName(StartActivity.gT5Site.getSiteName());
				StartActivity.setApp(app, "NR.handPM");
				
				return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		
			} else {
				logger.warn("Empty response");
				return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
			}
			

		} catch (Exception e) {
			logger.error("Exc >" + e.getMessage() + "<");
			return Response.error(new ParseError(e));
		}		
	}

	
	/**
	 * Returns 0 for text that does not parse, including null. For example, 12abc logs the error
	 * and gives 0.
	 */
	private int getIntFrom(String str) {
		Logger logger = new Logger(mClass, "getIntFrom");
		int id = 0;
		try {
			id = Integer.parseInt(str);
		} catch (Exception ex) {
			logger.error("Parse Exc: " + ex.getMessage() + " >"
					+ str + "<");
		}
		return id;
	}
	
	/**
	 * The long version behaves the same way: text that does not parse, including null, gives 0.
	 */
	private long getLongFrom(String str) {
		Logger logger = new Logger(mClass, "getLongFrom");
		long id = 0;
		try {
			id = Long.parseLong(str);
		} catch (Exception ex) {
			logger.error("Parse Exc: "	+ ex.getMessage() + " >" + str + "<");
		}
		return id;
	}

	
	// Adds the HTTP status code to the JSON object, or builds one holding only the code
	private String encodeResultToJson(String json, int stat) {
		String res = null;
		if (json != null) {
			// Inserts the code before the last closing brace and drops any text after it. For
			// example, {"a":1} with 200 gives {"a":1,  "httpcode" : 200}, {} gives {  "httpcode" :
			// 200}, and a body with no brace gives { "httpcode" : 200}.
			int pos = json.lastIndexOf('}');
			if (pos != -1) {
				json = json.substring(0, pos);
				json += (json.trim().endsWith("{") ? "" : ",") + "  \"httpcode\" : " + stat + "}";
				res = json;
			}
		}
		
		if (res == null) {
			res = "{ \"httpcode\" : " + stat + "}"; 
		}
				
		return res;
	}
	
	/**
	 * 
	 * Converts the response body according to the request code
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Logger logger = new Logger(mClass, "parseNetResp");
		
		if (requestCode != UrlConstants.PUT_DIAG && Restapi.showDiags)
			logger.info("Status  " + response.statusCode	+ " url >" + url + "< ReqCode " + requestCode);

		// The status is recorded before dispatch, so it is set even when parsing fails later.
		StartActivity.gHttpCode = response.statusCode;

		try {
			// document download, PDF or HTML
			if (requestCode == UrlConstants.GET_DOC)
				return handlePDF(response);
			
			// Document downloads are handled above because they are binary. Other bodies are
			// decoded with the Content-Type charset, or with Volley's default when the header
			// gives none.
			String charset = HttpHeaderParser.parseCharset(response.headers);
			String json = new String(response.data, charset);

			switch (requestCode) {		
			case UrlConstants.GET_ANSWER:
				// The whole body is the student id. A body that is not numeric sets it to 0.
				StartActivity.gStudentId = getIntFrom(json);
				return Response.success(null, null);
			case UrlConstants.PUT_SAVE_PASSWORD: 
			case UrlConstants.GET_PASSWORD:
			case UrlConstants.PUT_SETACCESSPASSWORD: {
				return handleDocsList(json, response);
			}	
			case UrlConstants.PUT_OCPM_REG: 
			case UrlConstants.GET_OCPM_CHECKREG: {
				return handlePM(json, response);
			}
				
			case UrlConstants.GET_ISREGISTERED:
				StartActivity.gDocQuestion = json;
				return Response.success(null, null);

			case UrlConstants.GET_REGISTER: {
				// Expects exactly four slash-separated parts. For example, a/15/300/b sets student
				// 15 and household 300. Any other count leaves both globals unchanged.
				String []res = json.split("/");
				if (res.length == 4) {
					StartActivity.gStudentId = getIntFrom(res[1]);
					StartActivity.gHouseholdId = getLongFrom(res[2]);
				}
				return Response.success(null, null);
			}	
			case UrlConstants.GET_MSGS: 
				return handleMsgsList(json, response);
				
			case UrlConstants.GET_CATCONFIRM: 
			case UrlConstants.PUT_SEND_NOTIFICATION: 
			case UrlConstants.PUT_CLEAR_DATA: 	
			case UrlConstants.GET_RESETACCESSLOGIN: 
			case UrlConstants.PUT_TAGS: 
			case UrlConstants.PUT_CLEAR_TAGS:
			case UrlConstants.PUT_DIAG: 
				return Response.success(null, null);
						
			case UrlConstants.GET_MODEL: {
				
				// A null header map makes this throw, and the outer catch turns that into a
				// ParseError.
				String mName = mHeaderParams.get("model");
				if (json.length() > 0) {
					return handleModel(json, response, mName);
				} else {
					logger.error("[" + StartActivity.gAppCode + "] Empty model");
					return Response.error(new VolleyError());
				}
			}
				
			case UrlConstants.GET_CAL: {
				return handleGCal(json, response);
			
			}
				
			case UrlConstants.GET_HASACCESSLOGIN:
			case UrlConstants.PUT_SETEMAIL: {
				// If the combined text is not valid JSON, the JSONObject constructor throws and
				// the outer catch returns a ParseError.
				json = encodeResultToJson(json,
						response.statusCode);
				return Response.success(new JSONObject(json),
						null);
			}
			
			case UrlConstants.GET_LICENSE: {
				return handleLicense(json, response);
			}	
			
			case UrlConstants.GET_APPS: {
				return handleApps(json, response);
				
			}	
			
			case UrlConstants.GET_SELECTIONS: {
				// handle Selections
				
				return handleSelections(json, response);				
			}	

			default: {
				logger.error("[" + StartActivity.gAppCode + "] Unexpected ReqCode " + requestCode);	
				return Response.error(new VolleyError());
			}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * 
	 * Passes the parsed response to the listener
	 */
	@Override
	protected void deliverResponse(JSONObject response) {
		Logger logger = new Logger(mClass, "deliverResponse");
		try {
			if (response != null ) {
				if (listener !=null) listener.onResponse(response);
				else {
					if (Restapi.showDiags)
					logger.info("Null listener");
				}
			} else {
				if (listener !=null) listener.onResponse(response);
				else {
					if (Restapi.showDiags)
					logger.info("Null listener");
				}
			}
		} catch (Exception e) {
			logger.logExc("deliverResp", e, 6);
		
		}
	}

	@Override
	public Response.ErrorListener getErrorListener() {
		 
		return super.getErrorListener();
	}


	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		Logger logger = new Logger(mClass, "parseNetworkError");
		if (volleyError != null && volleyError.networkResponse != null) {
			StartActivity.gHttpCode = volleyError.networkResponse.statusCode;
			if (Restapi.showDiags)
				logger.info("[" + StartActivity.gAppCode + "] >" + volleyError.getMessage() + "< " + volleyError.toString());
			if (Restapi.showDiags)
				logger.info("[" + StartActivity.gAppCode + "] Status Code " + StartActivity.gHttpCode + " ");
		}
		return super.parseNetworkError(volleyError);
	}

	// Called if timeout etc
	@Override
	public void deliverError(VolleyError ve) {
		Logger logger = new Logger(mClass, "deliverError");
		logger.info("[" + StartActivity.gAppCode + "] VOLLEYERROR " + ve);
		try {
			super.deliverError(ve);
		} catch (Exception e) {
			//Do nothing
		}
	}
}
