// Stand-in for the host: a way of deploying to an application server.
package com.intellij.javaee.deployment;

public class DeploymentMethod {
}
