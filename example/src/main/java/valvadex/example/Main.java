package valvadex.example;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.sync.RedisClusterCommands;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * The traced application: [-cluster] redis-uri key=value... runs SET, GET and DEL for each pair on
 * a traced thread and prints the trace's steps.
 */
public class Main {
	public static void main(String[] args) {
		boolean cluster = args[0].equals("-cluster");
		int i = cluster ? 1 : 0;
		AbstractRedisClient client;
		RedisClusterCommands<String, String> redis;
		if (cluster) {
			RedisClusterClient c = RedisClusterClient.create(args[i++]);
			redis = c.connect().sync();
			client = c;
		} else {
			RedisClient c = RedisClient.create(args[i++]);
			redis = c.connect().sync();
			client = c;
		}
		TraceContext ctx = new TraceContext();
		TraceContextManager.local.set(ctx);
		for (; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			redis.set(pair[0], pair[1]);
			redis.get(pair[0]);
			redis.del(pair[0]);
		}
		for (String step : ctx.steps) {
			System.out.println(step);
		}
		client.shutdown();
	}
}
