/*
 * The backend stand-in's search paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
		// Every user, the most curated first (listed as an app user in the most curations), then in
		// the order they registered.
		paths.put("search/search_all_user", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				final Map<String, Integer> listed = new HashMap<String, Integer>();
				for (JSONObject member : data.curation_members) {
					listed.merge(member.getString("friend_id"), 1, Integer::sum);
				}
				List<JSONObject> rows = usersMatching(data, data.users, form.get("search"));
				Collections.sort(rows, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return listed.getOrDefault(b.optString("id"), 0) - listed.getOrDefault(a.optString("id"), 0);
					}
				});
				return Store.page(rows, form);
			}
		});
		// The members of group_info_id, in the order they joined.
		paths.put("search/search_group_member", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> members = new ArrayList<JSONObject>();
				for (JSONObject member : data.group_members) {
					if (member.getString("group_info_id").equals(form.get("group_info_id"))) {
						members.add(data.user(member.getString("user_id")));
					}
				}
				return Store.page(usersMatching(data, members, form.get("search")), form);
			}
		});
		// Every curation whose name holds the search text, newest first.
		paths.put("search/search_all_curation", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return Store.page(CurationPaths.feed(data, form.get("search")), form);
			}
		});
	}
}
