// Stand-in for the agent: a trace, holding the steps recorded on it, one line each.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceContext {
	public String sql;
	public final List<String> steps = new CopyOnWriteArrayList<String>();
}
