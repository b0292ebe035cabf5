/*
 * The backend stand-in's user paths (see BackendServer).
 */
package backend;

import java.util.Map;

import org.json.JSONObject;

class UserPaths {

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
	}
}
