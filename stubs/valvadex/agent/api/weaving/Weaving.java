// Stand-in for the agent: marks a class whose members the agent weaves into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
