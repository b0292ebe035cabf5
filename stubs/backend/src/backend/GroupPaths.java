/*
 * The backend stand-in's group paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class GroupPaths {

	/** The user's groups, each with their admin flag, dated by when they joined. */
	static List<JSONObject> myGroups(Store data, String user_id) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject member : data.group_members) {
			if (member.getString("user_id").equals(user_id)) {
				JSONObject group = data.find(data.groups, "id", member.getString("group_info_id"));
				rows.add(new JSONObject(group.toString()).put("is_admin", member.getInt("is_admin"))
						.put("date", member.getString("date")));
			}
		}
		return rows;
	}

	static void add(Map<String, BackendServer.Path> paths) {
		paths.put("group/get_group_list", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				return Store.pageBefore(myGroups(data, form.get("user_id")), "date", form);
			}
		});
		paths.put("search/search_my_group", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject group : myGroups(data, form.get("user_id"))) {
					if (Store.matches(group.getString("name"), form.get("search"))) {
						rows.add(group);
					}
				}
				return Store.page(rows, form);
			}
		});
	}
}
