// Stand-in for the host: creates proxies to the agent that runs inside the server's admin client.
package com.intellij.javaee.oss.agent;

public interface AgentProxyFactory {
}
