/*
 * Replaces a path's handler with one that first puts the real handler back and then throws, so
 * exactly one call fails.
 */
package backend;

/** For tests: makes the stand-in fail a path's next call, as a broken server would (HTTP 500, no body). */
public class Failure {

	public static void once(final String name) {
		final BackendServer.Path real = BackendServer.paths.get(name);
		BackendServer.paths.put(name, (data, form) -> {
			BackendServer.paths.put(name, real);
			throw new Exception("failing " + name + " once for a test");
		});
	}
}
