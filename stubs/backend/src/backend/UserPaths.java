/*
 * The backend stand-in's user paths (see BackendServer).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class UserPaths {

	/** Sets the keys' fields of user_id from the form and answers the whole user object (err 2: no such user). */
	static BackendServer.Path change(final String... keys) {
		return new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject user = data.user(form.get("user_id"));
				if (user == null) {
					return Store.answer(2);
				}
				data.update(user, form, keys);
				return Store.answer(0).put("ret", data.userObject(user));
			}
		};
	}

	/** The pending request that requester made of user, or null. */
	static JSONObject request(Store data, String requester, String user) {
		for (JSONObject row : data.friends) {
			if (row.optInt("status") == 0 && row.optString("user_id").equals(requester) && row.optString("friend_id").equals(user)) {
				return row;
			}
		}
		return null;
	}

	static void add(Map<String, BackendServer.Path> paths) {
		// Creates the user, or finds them again by facebook_id, and stores every field sent.
		paths.put("user/register", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject user = form.get("facebook_id").length() > 0 ? data.find(data.users, "facebook_id", form.get("facebook_id")) : null;
				if (user == null) {
					user = new JSONObject().put("id", "" + data.nextId());
					for (String key : Store.USER_KEYS) {
						user.put(key, "");
					}
					data.users.add(user);
				}
				data.update(user, form, Store.USER_KEYS);
				return Store.answer(0).put("ret", data.userObject(user));
			}
		});
		paths.put("user/change_basic", change("name", "tag1", "tag2", "tag3", "homepage", "phone"));
		paths.put("user/change_school", change("edu_midd", "edu_high", "edu_coll", "edu_major"));
		paths.put("user/change_work", change("work_name", "work_email", "work_position", "work_phone", "addr"));
		// The user object of friend_id, with is_friend 1 only once a request was accepted (err 2: no such user).
		paths.put("user/get_user_info", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject friend = data.user(form.get("friend_id"));
				if (friend == null) {
					return Store.answer(2);
				}
				return Store.answer(0).put("ret", data.userObject(friend)
						.put("is_friend", data.areFriends(form.get("user_id"), form.get("friend_id")) ? 1 : 0));
			}
		});
		// err 33: oneself; 22: already asked or already friends; 2: no such user.
		paths.put("networking/request_friend", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				String user_id = form.get("user_id"), friend_id = form.get("friend_id");
				if (user_id.equals(friend_id)) {
					return Store.answer(33);
				}
				if (data.user(friend_id) == null) {
					return Store.answer(2);
				}
				if (request(data, user_id, friend_id) != null || data.areFriends(user_id, friend_id)) {
					return Store.answer(22);
				}
				data.friends.add(new JSONObject().put("id", "" + data.nextId()).put("user_id", user_id)
						.put("friend_id", friend_id).put("status", 0).put("date", data.now()));
				return Store.answer(0);
			}
		});
		// The requests made of user_id, newest first: each the requester's user object (so id is
		// the requester's id, which respond_friend takes as request_id) with the request's date.
		paths.put("networking/get_request_friend", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject row : data.friends) {
					if (row.getInt("status") == 0 && row.getString("friend_id").equals(form.get("user_id"))) {
						rows.add(data.userObject(data.user(row.getString("user_id"))).put("date", row.getString("date")));
					}
				}
				return Store.pageBefore(rows, "date", form);
			}
		});
		// type 0 accepts the request of request_id (the requester's id), any other type drops it;
		// err 2: no such request.
		paths.put("networking/respond_friend", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				JSONObject row = request(data, form.get("request_id"), form.get("user_id"));
				if (row == null) {
					return Store.answer(2);
				}
				if (form.get("type").equals("0")) {
					row.put("status", 1);
				} else {
					data.friends.remove(row);
				}
				return Store.answer(0);
			}
		});
		// Other users' curations that list user_id as an app user, newest addition first, each with
		// the curator's user object (user_id, user_name) and the curation's name.
		paths.put("item/get_curation_me", new BackendServer.Path() {
			public JSONObject answer(Store data, Map<String, String> form) throws Exception {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject member : data.curation_members) {
					JSONObject curation = data.find(data.curations, "id", member.getString("curation_id"));
					if (member.getInt("type") == 0 && member.getString("friend_id").equals(form.get("user_id"))
							&& !curation.getString("user_id").equals(form.get("user_id"))) {
						JSONObject curator = data.userObject(data.user(curation.getString("user_id")));
						rows.add(curator.put("user_id", curator.getString("id")).put("user_name", curator.getString("name"))
								.put("curation_name", curation.getString("name")).put("date", member.getString("date")));
					}
				}
				return Store.pageBefore(rows, "date", form);
			}
		});
	}
}
