/*
 * The backend stand-in's Memo paths (see BackendServer).
 */
package backend;

import java.util.Map;

class MemoPaths {

	static void add(Map<String, BackendServer.Path> paths) {
	}
}
