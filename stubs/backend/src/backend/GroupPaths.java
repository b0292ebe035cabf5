/*
 * The backend stand-in's Group paths (see BackendServer).
 */
package backend;

import java.util.Map;

class GroupPaths {

	static void add(Map<String, BackendServer.Path> paths) {
	}
}
