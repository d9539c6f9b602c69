package io.lettuce.core;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.protocol.CommandHandler;
import io.lettuce.core.protocol.Endpoint;

import java.util.function.Supplier;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

/**
 * Woven into the Lettuce client to give each standalone connection the URI it connects to.
 */
@Weaving
public class RedisClient {
	private <K, V, S> ConnectionFuture<S> connectStatefulAsync(StatefulRedisConnectionImpl<K, V> connection,
			RedisCodec<K, V> codec, Endpoint endpoint, RedisURI redisURI, Supplier<CommandHandler> commandHandlerSupplier) {
		connection.weaveRedisURI = redisURI;
		return (ConnectionFuture<S>) OriginMethod.call();
	}
}
