package com.calvidex.ima.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The "My info" tab host (Home's btn_ima): my profile and its edits. */
public class MyInfoTest extends ImaTestCase {

	/**
	 * Opens user.SubTab from Home's btn_ima, as the app does, and starts the screen of its tab
	 * (Robolectric's TabHost keeps each tab's intent without starting it).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> openTab(String tag) throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.btn_ima).performClick();
		SubTab tabs = launch(nextStarted());
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tag);
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Starts the screen that a tap on the button of the tab's activity opens. */
	private static <T extends Activity> T tap(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		return launch(nextStarted());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	@Test
	public void editsShowOnMyProfile() throws Exception {
		JSONObject me = signIn();
		ActivityController<MyProfile> tab = openTab("tab_2");
		MyProfile profile = tab.get();
		assertEquals("Minji Kim", text(profile, R.id.txt_name));
		assertEquals("design", text(profile, R.id.txt_keyword));
		tab.pause().stop();

		final ChangeBasic basic = tap(profile, R.id.btn_basic);
		assertEquals("Minji Kim", text(basic, R.id.edit_name));
		type(basic, R.id.edit_name, " Minji Park ");
		type(basic, R.id.edit_keyword1, "");
		type(basic, R.id.edit_keyword3, "ux");
		type(basic, R.id.edit_phone, "0101234567");
		basic.findViewById(R.id.btn_save).performClick();
		await(() -> basic.isFinishing());

		final ChangeSchool school = tap(profile, R.id.btn_school);
		type(school, R.id.edit_coll, "Hanguk University");
		type(school, R.id.edit_major, "Design");
		school.findViewById(R.id.btn_save).performClick();
		await(() -> school.isFinishing());

		final ChangeWork work = tap(profile, R.id.btn_work);
		type(work, R.id.edit_work_name, "Calvidex");
		type(work, R.id.edit_work_position, "Designer");
		type(work, R.id.edit_work_email, "minji@calvidex.example");
		work.findViewById(R.id.btn_save).performClick();
		await(() -> work.isFinishing());

		tab.restart().resume();
		assertEquals("Minji Park", text(profile, R.id.txt_name));
		assertEquals("ux", text(profile, R.id.txt_keyword));
		assertEquals("Calvidex Designer", text(profile, R.id.txt_work));

		// The server kept every field, and ChangeBasic opens again on the number alone.
		JSONObject saved = post("user/get_user_info", "user_id", me.getString("id"), "friend_id", me.getString("id"))
				.getJSONObject("ret");
		assertEquals("KR 0101234567", saved.getString("phone"));
		assertEquals("Hanguk University", saved.getString("edu_coll"));
		assertEquals("minji@calvidex.example", saved.getString("work_email"));
		assertEquals("0101234567", text(tap(profile, R.id.btn_basic), R.id.edit_phone));
	}

	@Test
	public void basicNeedsName() throws Exception {
		signIn();
		MyProfile profile = MyInfoTest.<MyProfile>openTab("tab_2").get();
		ChangeBasic basic = tap(profile, R.id.btn_basic);
		type(basic, R.id.edit_name, "  ");
		basic.findViewById(R.id.btn_save).performClick();
		assertEquals("이름은 필수항목입니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(basic.isFinishing());
		assertEquals("Minji Kim", ImaSingleton.getInstance().my_info.getString("name"));
	}
}
