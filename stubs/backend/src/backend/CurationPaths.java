/*
 * The backend stand-in's Curation paths (see BackendServer).
 */
package backend;

import java.util.Map;

class CurationPaths {

	static void add(Map<String, BackendServer.Path> paths) {
	}
}
