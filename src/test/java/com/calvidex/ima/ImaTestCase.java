package com.calvidex.ima;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.facebook.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Failure;

/**
 * Runs the app in Robolectric against the backend stand-in, which starts once and forgets its
 * data before each test. Conscrypt is left out: the stand-in serves https with the JDK's own TLS.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ImaTestCase {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@Before
	public void resetBackend() {
		BackendServer.reset();
		// ImaSingleton lasts for the whole JVM, so the user from an earlier test is cleared here.
		ImaSingleton.getInstance().user_id = "";
		ImaSingleton.getInstance().my_info = null;
	}

	/** Posts a form (name, value, ...) to a backend path such as "user/register" and answers its JSON. */
	protected static JSONObject post(String path, String... form) throws Exception {
		// Every path goes to the same host with .php added; for example "user/register" becomes
		// api/user/register.php.
		HttpPost http_post = new HttpPost("https://app.example/api/" + path + ".php");
		List<NameValuePair> name_value = new ArrayList<NameValuePair>();
		// form holds names and values in turn; an odd length throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < form.length; i += 2) {
			name_value.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		http_post.setEntity(new UrlEncodedFormEntity(name_value, "UTF-8"));
		HttpResponse response = HttpUtils.getNewHttpClient().execute(http_post);
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		StringBuilder build = new StringBuilder();
		for (String line; (line = reader.readLine()) != null;) {
			// Lines are joined without separators, which valid JSON never needs between its lines.
			build.append(line);
		}
		return new JSONObject(build.toString());
	}

	/** Registers another user with the stand-in and answers their user object. */
	protected static JSONObject registerUser(String facebook_id, String name, String tag1) throws Exception {
		return post("user/register", "facebook_id", facebook_id, "name", name, "tag1", tag1, "locale", "ko_KR")
				.getJSONObject("ret");
	}

	/** Registers the Facebook stand-in's user as Keyword does, and signs them in with an open session. */
	protected static JSONObject signIn() throws Exception {
		JSONObject me = post("user/register", "facebook_id", "100001", "name", "Minji Kim", "tag1", "design",
				"locale", "ko_KR", "img_url", "", "email", "minji@mail.example").getJSONObject("ret");
		// my_info is set before setUserId so that the saved preferences hold this user as well.
		ImaSingleton.getInstance().my_info = me;
		ImaSingleton.getInstance().setUserId(RuntimeEnvironment.getApplication(), me.getString("id"));
		// The session is opened with no activity and an empty callback, only so screens that use
		// ImaSingleton.session find one.
		ImaSingleton.getInstance().session = Session.openActiveSession(null, true, (session, state, e) -> { });
		return me;
	}

	/** Runs the main thread's queue while background tasks work, until the condition holds. */
	protected static void await(BooleanSupplier condition) {
		// Fails the assertion after 15 seconds of wall time. The condition is checked after each
		// idle, so one that already holds returns after a single idle.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The short sleep gives background threads time to run between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity that the app started, or null. */
	protected static Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each call answers the next
		// started activity in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity of the intent as Android would, up to resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) throws Exception {
		// The class comes from the intent's component, so if the caller expects a different type,
		// it fails with ClassCastException at the caller.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup runs the activity through create, start, post-create, resume, post-resume and
		// visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the AsyncTasks started so far have posted their results: the serial executor runs this one last. */
	protected static void settle() {
		boolean[] done = { false };
		// Tasks started later, for example from the results of those being waited for, are not
		// covered.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) { return null; }
			protected void onPostExecute(Void none) { done[0] = true; }
		}.execute();
		await(() -> done[0]);
	}

	/** Fails the path once at the list's end, then scrolls there again until the list holds the rows. */
	protected static void pageAfterFailure(ListActivity screen, String path, int rows) {
		// Cleared so that the toast awaited below comes from this failure, not from an older one
		// with the same text.
		ShadowToast.reset();
		Failure.once(path);
		ListView list = screen.getListView();
		toListEnd(list);
		await(() -> "Data error.".equals(ShadowToast.getTextOfLatestToast()));
		// Going to the end again asks for the same page once more, and the restored handler now
		// serves it.
		toListEnd(list);
		await(() -> list.getCount() == rows);
	}

	/** Selects the list's last row and lays the list out at once, as a frame would, so its scroll listener runs. */
	protected static void toListEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 800);
	}
}
