/*
 * Checks, against live Redis servers, which steps the woven Lettuce code records on a thread's
 * trace context. Each test puts its own ctx on the test thread, runs commands, and compares the
 * recorded steps, with the elapsed time cut off, to expected lines of label, command and rendered
 * value. Settings are set through system properties and take effect only once ConfObserver.run()
 * is called. untrace resets the thread and the settings after each test.
 */
package valvadex.example;

import static org.junit.Assert.assertEquals;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.SlotHash;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/**
 * Runs Lettuce under the agent against the Redis servers that .ci/run starts.
 */
public class TraceTest {
	static final String LABEL = "127.0.0.1:6390 | ";
	/**
	 * Shared by all tests; it records steps only while a test has set ctx on the calling thread.
	 */
	static final RedisCommands<String, String> redis = RedisClient.create("redis://127.0.0.1:6390").connect().sync();
	final TraceContext ctx = new TraceContext();

	@After
	public void untrace() {
		// The properties are cleared before the observers run so that they fall back to their
		// defaults; otherwise one test's settings would leak into the next.
		TraceContextManager.local.remove();
		System.clearProperty("trace_redis_param_enabled");
		System.clearProperty("trace_redis_param_length");
		ConfObserver.run();
	}

	static void params(String length) {
		System.setProperty("trace_redis_param_enabled", "true");
		System.setProperty("trace_redis_param_length", length);
		ConfObserver.run();
	}

	/** The steps recorded on ctx, without their times. */
	List<String> steps() {
		List<String> out = new ArrayList<String>();
		for (String step : ctx.steps) {
			// Drops the trailing elapsed time, which differs on each run, so "... | null | 3 ms"
			// becomes "... | null".
			out.add(step.replaceAll(" \\| \\d+ ms$", ""));
		}
		return out;
	}

	@Test
	public void recordsEachCommandOnATracedThread() {
		// Sent before ctx is set, so it must not show up among the three expected steps.
		redis.set("k1", "v1");
		TraceContextManager.local.set(ctx);
		redis.set("k1", "v1");
		redis.get("k1");
		redis.del("k1", "k2");
		assertEquals(Arrays.asList(LABEL + "SET k1  | null", LABEL + "GET k1 | null", LABEL + "DEL k1 DEL k2 | null"), steps());
	}

	@Test
	public void labelsClusterStepsWithTheNodeOfTheSlot() {
		StatefulRedisClusterConnection<String, String> cluster = RedisClusterClient.create("redis://127.0.0.1:7001").connect();
		TraceContextManager.local.set(ctx);
		List<String> expected = new ArrayList<String>();
		for (String key : new String[] { "a", "b", "c" }) {
			cluster.sync().set(key, "v");
			RedisClusterNode node = cluster.getPartitions().getPartitionBySlot(SlotHash.getSlot(key));
			// The label is the host and port of the node that owns the key's slot, followed by
			// that node's flags.
			expected.add(node.getUri().getHost() + ":" + node.getUri().getPort() + " " + node.getFlags() + " | SET " + key + "  | null");
		}
		assertEquals(expected, steps());
	}

	@Test
	public void rendersValuesAsTheSettingsSay() {
		TraceContextManager.local.set(ctx);
		redis.set("k", "abcdefgh");
		params("4");
		redis.set("k", "abcdefgh");
		redis.set("k", "\"abcdefgh\"");
		// Only the enabled setting is cleared, so the length stays 4 while values go back to null.
		System.clearProperty("trace_redis_param_enabled");
		ConfObserver.run();
		redis.set("k", "abcdefgh");
		// The first SET ran before params, so its value is null; with a length of 4, the 8
		// characters of abcdefgh are cut to abcd.
		assertEquals(Arrays.asList(LABEL + "SET k  | null", LABEL + "SET k  |  abcd", LABEL + "SET k  |  ab", LABEL + "SET k  | null"), steps());
	}

	@Test
	public void recordsCommandsWithoutKeysAndLoneQuotes() {
		TraceContextManager.local.set(ctx);
		redis.select(0);
		params("80");
		redis.set("k", "\"");
		assertEquals(Arrays.asList(LABEL + "SELECT | null", LABEL + "SET k  |  \""), steps());
	}
}
