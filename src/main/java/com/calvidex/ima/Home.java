/*
 * Wires each home button to open its tab screen, or, for a user with no id yet, to open a Facebook
 * session and then Keyword. The button's action number is put in ImaSingleton before the session
 * opens, because the shared callback starts Keyword without knowing which button was pressed.
 */
package com.calvidex.ima;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.calvidex.ima.user.Keyword;

/**
 * The home menu. Every tab screen also shows it as its first tab, so onCreate only sets up the
 * buttons. A user who has not registered yet signs in with Facebook and registers first.
 */
public class Home extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Curation, my page and search pass 0, so after registering they lead to no tab of their
		// own.
		setMenu(R.id.btn_curation, com.calvidex.ima.curation.SubTab.class, 0);
		setMenu(R.id.btn_networking, com.calvidex.ima.networking.SubTab.class, 1);
		setMenu(R.id.btn_group, com.calvidex.ima.group.SubTab.class, 2);
		setMenu(R.id.btn_ima, com.calvidex.ima.user.SubTab.class, 0);
		setMenu(R.id.btn_search, com.calvidex.ima.search.SubTab.class, 0);
	}

	private void setMenu(int id, final Class<?> tab, final int action) {
		Button btn = (Button) findViewById(id);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty user_id means not registered; ImaSingleton.init fills it from the saved
				// preferences at launch.
				if (ImaSingleton.getInstance().user_id.equals("")) {
					// Keyword opens the networking tab for action 1 and the group tab for 2.
					ImaSingleton.getInstance().action = action;
					Session.openActiveSession(Home.this, true, callback);
				} else {
					startActivity(new Intent(Home.this, tab));
				}
			}
		});
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			// Only an open session is kept and leads on to Keyword; in any other state the user
			// stays on this menu.
			if (session.isOpened()) {
				ImaSingleton.getInstance().session = session;
				startActivity(new Intent(Home.this, Keyword.class));
			}
		}
	};
}
