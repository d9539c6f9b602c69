package io.lettuce.core.cluster;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

/**
 * Woven into the Lettuce cluster command to carry the sending thread's trace context.
 */
@Weaving
class ClusterCommand<K, V, T> {
	TraceContext _ctx_;
}
