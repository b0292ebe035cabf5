package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/** Ways through the curation screens shared by this area's tests. */
abstract class CurationCase extends ImaTestCase {

	/** Opens the curation tabs from Home's btn_curation and shows the tab with the tag. */
	static <T extends Activity> T openTab(String tag) throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.btn_curation).performClick();
		SubTab tabs = launch(nextStarted());
		// Robolectric's TabHost keeps each tab's intent without starting it: start it as the tab would.
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tag);
		return launch(((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent());
	}

	/** Waits until the screen's list is loaded. */
	static void loaded(final Activity screen) {
		await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	static int rows(ListActivity screen) {
		return screen.getListAdapter().getCount();
	}

	static void tap(ListActivity screen, int position) {
		screen.getListView().performItemClick(null, position, position);
	}

	/** Types the topic into edit_name and presses btn_save. */
	static void save(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.edit_name)).setText(name);
		screen.findViewById(R.id.btn_save).performClick();
	}

	/** Presses the latest alert dialog's button. */
	static void press(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
	}

	static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The posts made to a Facebook feed in the stand-in. */
	static JSONArray feed(String id) throws Exception {
		final Response[] answer = new Response[1];
		Request.newGraphPathRequest(Session.getActiveSession(), id + "/feed", r -> answer[0] = r).executeAsync();
		await(() -> answer[0] != null);
		return answer[0].getError() != null ? new JSONArray() : answer[0].getGraphObject().getInnerJSONObject().getJSONArray("data");
	}

	static void assertStarted(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}
}
