/*
 * Holds the parameter-capture switch and length cap read by the Redis tracers, loading them from
 * Configure when the class initializes and again whenever the "weaving@lettuce-5.1" observer runs.
 */
package valvadex.lettuce5_1;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static boolean trace_redis_param_enabled = false;
	public static int trace_redis_param_length = 80;

	static {
		config();
		ConfObserver.add("weaving@lettuce-5.1", new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_redis_param_enabled = conf.getBoolean("trace_redis_param_enabled", false);
		trace_redis_param_length = conf.getInt("trace_redis_param_length", 80);
	}
}
