// Stand-in for the host: deployment data handed to an application-server agent.
package com.intellij.javaee.oss.agent;

public class DeploymentDataImpl {
}
