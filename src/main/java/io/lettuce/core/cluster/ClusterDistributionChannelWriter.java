/*
 * Records writes of cluster-routed Redis commands against the trace context of the code that
 * issued them. doWrite and getCommandToSend store that context in the ClusterCommand's _ctx_
 * field. writeCommand reads it back from the command rather than from the current thread, times
 * the original write and reports it through TxSql. The server label comes from the woven
 * connection's cluster node, and the statement and parameter text come from CommandArgs as in
 * single-connection dispatch.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
class ClusterDistributionChannelWriter {
	private <K, V, T> RedisCommand<K, V, T> doWrite(RedisCommand<K, V, T> command) {
		// Carry the caller's trace context on the command so writeCommand can record it
		if (command instanceof ClusterCommand) {
			((ClusterCommand<K, V, T>) command)._ctx_ = TraceContextManager.getLocalContext();
		}

		return (RedisCommand<K, V, T>) OriginMethod.call();
	}

	private <K, V, T> ClusterCommand<K, V, T> getCommandToSend(RedisCommand<K, V, T> command) {
		ClusterCommand<K, V, T> out = (ClusterCommand<K, V, T>) OriginMethod.call();
		// A new wrapper returned by the original gets the current context, while the same object
		// returned keeps whatever _ctx_ it already had.
		if (out != command) {
			out._ctx_ = TraceContextManager.getLocalContext();
		}

		return out;
	}

	private static <K, V> void writeCommand(RedisCommand<K, V, ?> command, boolean asking,
			StatefulRedisConnection<K, V> connection, Throwable throwable) {

		TraceContext ctx = null;
		long stime = System.nanoTime() / 1000000;

		// Commands that aren't a ClusterCommand carry no context, so they are written but not
		// recorded.
		if (command instanceof ClusterCommand) {
			ctx = ((ClusterCommand<K, V, ?>) command)._ctx_;
		}

		try {
			OriginMethod.call();
		} catch (Exception e) {
			// A failed write fails the command instead of propagating, and the finally block still
			// records it before the return takes effect.
			command.completeExceptionally(e);
			return;
		} finally {
			if (ctx != null) {
				long etime = System.nanoTime() / 1000000;
				int elapsed = (int) (etime - stime);
				StringBuilder dbStr = new StringBuilder();
				// The server label is the node's host:port and flags. It stays empty unless the
				// connection is the woven impl with weaveClusterNode set.
				if (connection instanceof StatefulRedisConnectionImpl) {
					RedisClusterNode weaveClusterNode = ((StatefulRedisConnectionImpl) connection).weaveClusterNode;

					if (weaveClusterNode != null) {
						// Host h and port 7000 give "h:7000 " followed by the string form of the
						// flags.
						dbStr.append(weaveClusterNode.getUri().getHost()).append(":").append(weaveClusterNode.getUri().getPort()).append(" ").append(weaveClusterNode.getFlags());
					}
				}

				if (command != null) {
					String param = null;
					String sql = command.getType().name();

					if (command.getArgs() != null) {
						try {
							CommandArgs<K, V> args = command.getArgs();
							sql = args.argsToSqlString(args.getWeaveSingularArguments(), " ", sql);

							if (WeaveConf.trace_redis_param_enabled) {
								param = args.argsToParamString(args.getWeaveSingularArguments(), " ");
							}
						} catch (Throwable t) {
							if (Logger.checkOk("lettuce-5.1", 10)) {
								if (argsErrCnt > 0) {
									argsErrCnt--;
								}
								Logger.println("lettuce-5.1 args", t);
							}
						}
					}

					TxSql.sql(ctx, dbStr.toString(), sql, param, elapsed, null);
				}
				ctx.sql = null;
			}
		}
	}

	static int argsErrCnt = 30;

}
