/*
 * Times each command dispatched on a Redis connection and, when the calling thread has a trace
 * context, records it through TxSql. The record carries the server's host:port, a statement built
 * from the command type and its key arguments, and optionally the value arguments as parameters.
 * The public weaveRedisURI and weaveClusterNode fields let other classes read the target, and the
 * cluster writer reads weaveClusterNode.
 */
package io.lettuce.core;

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
public class StatefulRedisConnectionImpl<K, V> {
	public RedisURI weaveRedisURI;
	public RedisClusterNode weaveClusterNode;

	public <T> RedisCommand<K, V, T> dispatch(RedisCommand<K, V, T> command) {
		// Milliseconds from nanoTime, so a 12 ms dispatch gives elapsed 12.
		long stime = System.nanoTime() / 1000000;
		TraceContext ctx = TraceContextManager.getLocalContext();

		try {
			return (RedisCommand<K, V, T>) OriginMethod.call();
		} finally {
			// Runs in finally, so a dispatch that throws is still recorded; without a thread
			// context nothing is recorded.
			if (ctx != null) {
				long etime = System.nanoTime() / 1000000;
				int elapsed = (int) (etime - stime);
				StringBuilder dbStr = new StringBuilder();
				if (weaveRedisURI != null) {
					dbStr.append(weaveRedisURI.getHost()).append(":").append(weaveRedisURI.getPort());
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
