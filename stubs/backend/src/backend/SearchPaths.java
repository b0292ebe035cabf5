/*
 * The backend stand-in's search paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class SearchPaths {

	/** The user objects among the users whose name or keywords hold the search text. */
	static List<JSONObject> usersMatching(Store data, List<JSONObject> users, String search) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject user : users) {
			JSONObject row = data.userObject(user);
			if (Store.matches(row.getString("name") + " " + row.getString("tag_all"), search)) {
				rows.add(row);
			}
		}
		return rows;
	}

	static void add(Map<String, BackendServer.Path> paths) {
		// My accepted friends, in the order the users registered.
		paths.put("search/search_my_friend", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> friends = new ArrayList<JSONObject>();
				for (JSONObject user : data.users) {
					if (data.areFriends(form.get("user_id"), user.getString("id"))) {
						friends.add(user);
					}
				}
				return Store.page(usersMatching(data, friends, form.get("search")), form);
			}
		});
	}
}
