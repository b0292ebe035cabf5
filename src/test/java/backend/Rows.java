/*
 * Sets the content of every stored memo with the given title to JSON null, holding the
 * BackendServer.class lock while it walks the memos.
 */
package backend;

import org.json.JSONObject;

/** For tests: rows as the real server may keep them. */
public class Rows {

	/** Gives the memos of the title no content (JSON null). */
	public static void memoWithoutContent(String title) throws Exception {
		synchronized (BackendServer.class) {
			for (JSONObject memo : BackendServer.data.memos) {
				if (memo.getString("title").equals(title)) {
					memo.put("content", JSONObject.NULL);
				}
			}
		}
	}
}
