/*
 * Drives NetworkController and NetworkRequest against a local HTTP server. The tests check how
 * each request code picks its URL and how each reply is parsed into a JSON result for the
 * listener, into StartActivity's static fields, into Data values and into files saved by Persist.
 * The server's reply body, status and Content-Disposition header are set through fields before
 * each call, and every path it receives is recorded. Because StartActivity's fields are static,
 * setUp resets the app code, base URLs and app map before every test, and call() starts a request
 * and pumps the main looper until the listener fires.
 */
package com.dratavel.lib.restapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.dratavel.edu.AppSummary;
import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {
	private Context app;
	private HttpServer server;
	private String base;
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile; the
	 * handler sends whatever these hold when a request arrives.
	 */
	private volatile String body = "";
	private volatile int status = 200;
	private volatile String disposition;
	/**
	 * Request paths in arrival order, appended from the server thread, so the list is
	 * synchronized.
	 */
	private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

	/** What the listener got: done, success, response. */
	private static class Result {
		/**
		 * Set by the listener and polled by call() until done turns true; response stays null when
		 * a request code yields no JSON.
		 */
		volatile boolean done, success;
		volatile JSONObject response;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Utils.setContext(app);
		Data.open(app, "test");
		// Port 0 lets the system pick a free loopback port, and base is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			paths.add(ex.getRequestURI().getPath());
			byte[] out = body.getBytes(UTF_8);
			if (disposition != null)
				ex.getResponseHeaders().add("Content-Disposition", disposition);
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Pointing gModelApiBase at the server sends requests there; the other lines reset static
		// state that an earlier test may have changed.
		StartActivity.gModelApiBase = base;
		StartActivity.gAppCode = "ac1";
		StartActivity.gApp = null;
		StartActivity.gApps.clear();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port before the next test binds a new server.
		server.stop(0);
	}

	private Result call(int code, String reply, String... headers) throws Exception {
		body = reply;
		HashMap<String, String> hdrs = new HashMap<String, String>();
		// Headers come as name, value pairs; a trailing name without a value is dropped because
		// the loop needs i + 1 in range.
		for (int i = 0; i + 1 < headers.length; i += 2)
			hdrs.put(headers[i], headers[i + 1]);
		final Result r = new Result();
		NetworkController.getInstance().connect(app, code, Request.Method.GET, hdrs, null,
				(requestCode, success, response, error, pd) -> {
					r.success = success;
					r.response = response;
					r.done = true;
				});
		// Volley delivers results through the main looper, which Robolectric holds until idled.
		// The loop idles it and sleeps briefly, giving up after 30 seconds so the assertion below
		// fails.
		long end = System.currentTimeMillis() + 30000;
		while (!r.done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("listener called", r.done);
		return r;
	}

	private static AppSummary app(String code, String prefix, String webServer) {
		AppSummary a = new AppSummary();
		a.setAppCode(code);
		a.setPrefix(prefix);
		a.setWebServer(webServer);
		return a;
	}

	@Test
	public void urlChoiceAndOffline() throws Exception {
		// With gModelApiBase set, messages go to base plus /rest/docs/msgsV7. With it empty, the
		// other codes go to the app's web server plus /api7/rest/docs/..., and a web server with
		// or without a trailing slash gives the same single-slash path.
		assertTrue(call(UrlConstants.GET_MSGS, "{}").success);
		StartActivity.gModelApiBase = "";
		StartActivity.gApp = app("ac1", "p", base + "/");
		call(UrlConstants.GET_SELECTIONS, "{\"tags\": []}");
		StartActivity.gApp = app("ac1", "p", base);
		call(UrlConstants.GET_DOC, "x");
		assertEquals(Arrays.asList("/rest/docs/msgsV7", "/api7/rest/docs/selectionsV7", "/api7/rest/docs/getdocV7"), paths);

		StartActivity.gModelApiBase = base;
		// An empty JSON array as a GET_APPS reply is reported as failure.
		assertFalse(call(UrlConstants.GET_APPS, "[]").success);
		StartActivity.gModelApiBase = null;
		StartActivity.gApp = null;
		// With neither base nor app set, the stored flavour picks a fixed API base. No request
		// reaches the local server, so paths still holds three entries.
		Data.writeString("flavour", "b_dublin_livedin");
		call(UrlConstants.GET_CATS, "{}");
		assertEquals("https://api-secondary.example/api7", StartActivity.gApiBase);
		assertEquals(3, paths.size());

		// With no active network the controller shows a toast, and the listener is never called.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final boolean[] called = { false };
		NetworkController.getInstance().connect(app, UrlConstants.GET_MSGS, Request.Method.GET, new HashMap<>(), null,
				(requestCode, success, response, error, pd) -> called[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Network not available, please try again later", ShadowToast.getTextOfLatestToast());
		assertFalse(called[0]);
	}

	@Test
	public void documentsGoToPdfOrHtml() throws Exception {
		// Each reply pairs a file name with matching content; the result names the file under pdf
		// or html and keeps the raw bytes in the matching StartActivity field.
		disposition = "report.pdf";
		Result r = call(UrlConstants.GET_DOC, "%PDF-1.4 body");
		assertEquals("report.pdf", r.response.getString("pdf"));
		assertArrayEquals("%PDF-1.4 body".getBytes(UTF_8), StartActivity.gDocPdfData);
		disposition = "page.html";
		r = call(UrlConstants.GET_DOC, "<html>hi</html>");
		assertEquals("page.html", r.response.getString("html"));
		assertArrayEquals("<html>hi</html>".getBytes(UTF_8), StartActivity.gDocHtmlData);
	}

	@Test
	public void docsListMergesFamilyAndYearTags() throws Exception {
		StartActivity.gApp = app("ac1", "bdd", null);
		// The test starts with saved tag 1 and stored year tags 7,8 for prefix bdd. The reply's
		// household 42 and year tags 9,10 yield saved tags 1, 2, bdd_7, bdd_8 and bdd_2_fd_42,
		// while YEARTAGS is replaced by 9,10 and FID takes 42.
		Persist.saveSelected("ac1", "tags.ser", Arrays.asList("1"), "test");
		StartActivity.setDataForAC("ac1", "7,8", "YEARTAGS", "test");
		Result r = call(UrlConstants.GET_PASSWORD, "{\"email\": \"ana@example.com\", \"docs\": [{\"name\": \"d1\"}],"
				+ " \"householdId\": 42, \"studentId\": 5, \"yearTags\": [\"9\", \"10\"]}");
		assertEquals(1, r.response.getInt("noofdocs"));
		assertEquals("ana@example.com", StartActivity.gDocsEmail);
		assertEquals(5, StartActivity.gStudentId);
		assertEquals("42", StartActivity.getDataForAC("ac1", "FID"));
		assertEquals(Arrays.asList("1", "2", "bdd_7", "bdd_8", "bdd_2_fd_42"), Persist.loadSelected("ac1", "tags.ser"));
		assertEquals("9,10", StartActivity.getDataForAC("ac1", "YEARTAGS"));
		// Repeating the same household adds nothing, so the saved list stays at five.
		call(UrlConstants.GET_PASSWORD, "{\"householdId\": 42}");
		assertEquals(5, Persist.loadSelected("ac1", "tags.ser").size());
	}

	@Test
	public void messagesKeepCurrentNotificationsAndSetState() throws Exception {
		StartActivity.gApp = app("ac1", "p", "http://old.example");
		// Dates use the reply's dd-MM-yyyy form. The reply holds a past message, one ending today
		// and one ending in 2999. All three count in noofmsgs, but only the last is kept in the
		// notifications file, which is named from app code ac1.
		String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		Result r = call(UrlConstants.GET_MSGS, "{\"msgs\": [{\"id\": \"1\", \"endDate\": \"01-01-2000\"},"
				+ " {\"id\": \"2\", \"endDate\": \"" + today + "\"}, {\"id\": \"2\", \"endDate\": \"31-12-2999\"}],"
				+ " \"phoneId\": \"ph9\", \"apiServer\": \"http://new.example\", \"sendEnabled\": \"true\","
				+ " \"appCodesWithNewMsgs\": [{\"appCode\": \"ac1\"}, {\"appCode\": \"ac2\"}], \"licenseEnabled\": true}");
		assertEquals(3, r.response.getInt("noofmsgs"));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "ac1_notifications.ser")))) {
			List<?> kept = (List<?>) in.readObject();
			assertEquals(1, kept.size());
			assertEquals("31-12-2999", ((Notification) kept.get(0)).getEndDate());
		}
		// The same reply sets the handset id, the send flag from the string true and the app's web
		// server from apiServer. It also picks ac2, not the current ac1, as the other app with new
		// messages.
		assertEquals("ph9", StartActivity.gHandsetId);
		assertEquals("ph9", StartActivity.getDataForAC("ac1", "PHONEID"));
		assertTrue(StartActivity.gSendEnabled.contains("ac1"));
		assertEquals("http://new.example", StartActivity.gApp.getWebServer());
		assertEquals("ac2", StartActivity.gOtherAppsWithNewMsgs.getAppCode());
		assertTrue(StartActivity.gLicenseEnabled);

		// A later reply with sendEnabled false and no app list undoes both the send flag and the
		// other-app choice.
		call(UrlConstants.GET_MSGS, "{\"sendEnabled\": \"false\"}");
		assertFalse(StartActivity.gSendEnabled.contains("ac1"));
		assertNull(StartActivity.gOtherAppsWithNewMsgs);
	}

	@Test
	public void siteReplyIsSavedAndSetAsTheApp() throws Exception {
		// The site reply comes back with its fields, replaces gApp with the reply's app and adds
		// it to gApps. It is saved under the current app code ac1, not the reply's ac5.
		Result r = call(UrlConstants.GET_OCPM_CHECKREG, "{\"siteName\": \"Demo\", \"appCode\": \"ac5\", \"appPrefix\": \"dm\", \"siteId\": 3}");
		assertEquals("Demo", r.response.getString("siteName"));
		assertEquals(3, StartActivity.gT5Site.getSiteId());
		assertEquals("dm", StartActivity.gApp.getPrefix());
		assertTrue(StartActivity.gApps.containsKey("ac5"));
		assertTrue(new File(app.getFilesDir(), "ac1_site.ser").exists());
		// A plain-text registration reply yields an empty JSON object.
		assertEquals(0, call(UrlConstants.PUT_OCPM_REG, "registered").response.length());
	}

	@Test
	public void modelAndCalendarGoToTheirSlots() throws Exception {
		// The trailing pair sends a model header: json/defaults.json maps to slot 0 of gModelJson,
		// while an unknown name or an empty body fails.
		Result r = call(UrlConstants.GET_MODEL, "{\"m\": 1}", "model", "json/defaults.json");
		assertEquals(0, r.response.getInt("modelIdx"));
		assertEquals("{\"m\": 1}", StartActivity.gModelJson[0]);
		assertFalse(call(UrlConstants.GET_MODEL, "{}", "model", "unknown.json").success);
		assertFalse(call(UrlConstants.GET_MODEL, "", "model", "json/defaults.json").success);

		// Calendar replies take the form count|description|json: 3 becomes noofevents, the text
		// goes to gCalDesc and the JSON to slot 1. A reply missing the JSON part fails.
		r = call(UrlConstants.GET_CAL, "3|Term dates|{\"events\": []}");
		assertEquals(3, r.response.getInt("noofevents"));
		assertEquals("Term dates", StartActivity.gCalDesc);
		assertEquals("{\"events\": []}", StartActivity.gModelJson[1]);
		assertFalse(call(UrlConstants.GET_CAL, "3|Term dates|").success);
	}

	@Test
	public void licenceSetsTheAppAndAppsLeaveOutLinkedOnes() {
		// parseNetworkResponse is called directly, so no server or queue is involved.
		NetworkRequest lic = new NetworkRequest(app, "u", 0, new HashMap<>(), null, UrlConstants.GET_LICENSE, null, null);
		assertTrue(lic.parseNetworkResponse(new NetworkResponse("{\"appCode\": \"a1\", \"prefix\": \"x\"}".getBytes(UTF_8))).isSuccess());
		assertEquals("a1", StartActivity.gApp.getAppCode());
		assertTrue(StartActivity.gApps.containsKey("a1"));

		NetworkRequest apps = new NetworkRequest(app, "u", 0, new HashMap<>(), null, UrlConstants.GET_APPS, null, null);
		// a1 is already in gApps from the licence reply, so only a2 is offered as available.
		apps.parseNetworkResponse(new NetworkResponse("[{\"appCode\": \"a1\"}, {\"appCode\": \"a2\"}]".getBytes(UTF_8)));
		assertEquals(1, StartActivity.gAvailableApps.size());
		assertEquals("a2", StartActivity.gAvailableApps.get(0).getAppCode());
	}

	@Test
	public void selectionsBuildSelectedAndFilteredTags() throws Exception {
		// A selected tag is the category code alone, or code_group for a grouped category. The
		// repeated Year2 collapses in the set comparison, and the same tags are saved to tags.ser.
		StartActivity.gLockedProfile = "staff";
		Result r = call(UrlConstants.GET_SELECTIONS, "{\"tags\": ["
				+ "{\"categoryName\": \"News\", \"categoryCode\": 1, \"selected\": 1},"
				+ "{\"categoryName\": \"Years\", \"categoryCode\": 3, \"categoryGroups\": \"Year 1,Year 2\", \"selected\": 1, \"selectedGroups\": \"Year2,Year2\"},"
				+ "{\"categoryName\": \"Staff\", \"categoryCode\": 5, \"categoryFilter\": \"staff\", \"selected\": 0}]}");
		assertEquals(3, r.response.getInt("noofcats"));
		assertEquals(new HashSet<>(Arrays.asList("1", "3_Year2")), new HashSet<>(StartActivity.gT2SelectedTags));
		assertEquals(new HashSet<>(StartActivity.gT2SelectedTags), new HashSet<>(Persist.loadSelected("ac1", "tags.ser")));
		assertEquals(5, StartActivity.gAllTags.size());
		assertEquals(4, StartActivity.gFilteredTags.size());
		// A reply with no tags array fails.
		assertFalse(call(UrlConstants.GET_SELECTIONS, "{}").success);
	}

	@Test
	public void smallRepliesAndHttpErrors() throws Exception {
		// Each small reply fills one field. GET_ANSWER's number becomes the student id with no
		// JSON result, the question text is kept whole, and x/12/345/y gives student 12 and
		// household 345 from its second and third fields.
		assertNull(call(UrlConstants.GET_ANSWER, "123").response);
		assertEquals(123, StartActivity.gStudentId);
		call(UrlConstants.GET_ISREGISTERED, "What is your pet's name?");
		assertEquals("What is your pet's name?", StartActivity.gDocQuestion);
		call(UrlConstants.GET_REGISTER, "x/12/345/y");
		assertEquals(12, StartActivity.gStudentId);
		assertEquals(345, StartActivity.gHouseholdId);
		// JSON replies to this code and empty PUT_SETEMAIL replies carry the HTTP status as
		// httpcode, while an empty PUT_TAGS reply succeeds with no JSON.
		JSONObject j = call(UrlConstants.GET_HASACCESSLOGIN, "{\"a\": 1}").response;
		assertEquals(1, j.getInt("a"));
		assertEquals(200, j.getInt("httpcode"));
		assertEquals(200, call(UrlConstants.PUT_SETEMAIL, "").response.getInt("httpcode"));
		Result r = call(UrlConstants.PUT_TAGS, "");
		assertTrue(r.success);
		assertNull(r.response);
		// An empty object is not accepted as a GET_CATS reply.
		assertFalse(call(UrlConstants.GET_CATS, "{}").success);

		// A 500 status fails the request and is recorded in gHttpCode.
		status = 500;
		assertFalse(call(UrlConstants.GET_MSGS, "oops").success);
		assertEquals(500, StartActivity.gHttpCode);
		// every request went through one queue, with its four dispatcher threads
		assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
	}
}
