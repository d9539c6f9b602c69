// Stand-in for the agent: a rate-limited log on standard error.
package valvadex.agent;

import java.util.HashMap;
import java.util.Map;

public class Logger {
	private static final Map<String, Long> last = new HashMap<String, Long>();

	/** True at most once in sec seconds for an id. */
	public static synchronized boolean checkOk(String id, int sec) {
		long now = System.currentTimeMillis();
		Long prev = last.get(id);
		if (prev != null && now - prev < sec * 1000L) {
			return false;
		}
		last.put(id, now);
		return true;
	}

	public static void println(String id, Throwable t) {
		System.err.println(id + " " + t);
	}
}
