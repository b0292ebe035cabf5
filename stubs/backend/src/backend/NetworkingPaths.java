/*
 * The backend stand-in's Networking paths (see BackendServer).
 */
package backend;

import java.util.Map;

class NetworkingPaths {

	static void add(Map<String, BackendServer.Path> paths) {
	}
}
