/*
 * The backend stand-in's group paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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

	/** The user's membership of the group, or null. */
	static JSONObject member(Store data, String group_info_id, String user_id) throws Exception {
		for (JSONObject member : data.group_members) {
			if (member.getString("group_info_id").equals(group_info_id) && member.getString("user_id").equals(user_id)) {
				return member;
			}
		}
		return null;
	}

	/** Makes the user a member of the group, dated now. */
	static JSONObject addMember(Store data, String group_info_id, String user_id, int is_admin) throws Exception {
		JSONObject member = new JSONObject().put("id", "" + data.nextId()).put("group_info_id", group_info_id)
				.put("user_id", user_id).put("is_admin", is_admin).put("date", data.now());
		data.group_members.add(member);
		return member;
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
		// Registers the user's Facebook groups and memberships a batch at a time; err 31 asks for the
		// next batch. The last one (is_end 1) answers the Facebook group keys new to the user since the
		// last finished sync (feed), the user, and the first page of their groups.
		paths.put("group/sync_facebook_group", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				String user_id = form.get("user_id");
				for (int i = 1; form.containsKey("fb_group_key" + i); i++) {
					JSONObject group = data.find(data.groups, "fb_group_key", form.get("fb_group_key" + i));
					if (group == null) {
						group = new JSONObject().put("id", "" + data.nextId()).put("passwd", "").put("user_id", "")
								.put("is_closed", 0).put("type", 1).put("fb_group_key", form.get("fb_group_key" + i))
								.put("date", data.now());
						data.groups.add(group);
					}
					group.put("name", form.get("name" + i));
					JSONObject member = member(data, group.getString("id"), user_id);
					if (member == null) {
						member = addMember(data, group.getString("id"), user_id, 0).put("fb_new", 1);
					}
					member.put("is_admin", "1".equals(form.get("is_admin" + i)) ? 1 : 0);
				}
				if (!"1".equals(form.get("is_end"))) {
					return Store.answer(31);
				}
				JSONArray feed = new JSONArray();
				for (JSONObject member : data.group_members) {
					if (member.getString("user_id").equals(user_id) && member.remove("fb_new") != null) {
						feed.put(data.find(data.groups, "id", member.getString("group_info_id")).getString("fb_group_key"));
					}
				}
				return Store.pageBefore(myGroups(data, user_id), "date", form).put("feed", feed)
						.put("user", data.userObject(data.user(user_id)));
			}
		});
	}
}
