// Stand-in for the agent: records an SQL step on a trace.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxSql {
	public static void sql(TraceContext ctx, String dbc, String sql, String param, int elapsed, Throwable error) {
		ctx.steps.add(dbc + " | " + sql + " | " + param + " | " + elapsed + " ms");
	}
}
