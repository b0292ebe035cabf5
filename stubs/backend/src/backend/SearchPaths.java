/*
 * The backend stand-in's Search paths (see BackendServer).
 */
package backend;

import java.util.Map;

class SearchPaths {

	static void add(Map<String, BackendServer.Path> paths) {
	}
}
