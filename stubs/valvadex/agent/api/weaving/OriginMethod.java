// Stand-in for the agent: the weaver turns each call() into a call of the replaced original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Object call() {
		throw new IllegalStateException("not woven");
	}
}
