/*
 * Tags each cluster node connection with its node. The original method runs first. The node is
 * then looked up in partitions by the key's node id, or by host and port when the id is null. When
 * the future completes, the node is stored on the connection, which is passed on unchanged.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.ConnectionFuture;
import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.ClusterNodeConnectionFactory.ConnectionKey;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

/**
 * Woven into the Lettuce cluster connection provider to give each node connection its node.
 */
@Weaving
class PooledClusterConnectionProvider<K, V> {
	private Partitions partitions;

	protected ConnectionFuture<StatefulRedisConnection<K, V>> getConnectionAsync(ConnectionKey key) {
		ConnectionFuture<StatefulRedisConnection<K, V>> future = (ConnectionFuture<StatefulRedisConnection<K, V>>) OriginMethod.call();
		RedisClusterNode node = key.nodeId != null ? partitions.getPartitionByNodeId(key.nodeId)
				: partitions.getPartition(key.host, key.port);

		// The caller gets this derived future, so it sees the connection only after the connection
		// is tagged.
		return future.thenApply(connection -> {
			((StatefulRedisConnectionImpl<K, V>) connection).weaveClusterNode = node;
			return connection;
		});
	}
}
