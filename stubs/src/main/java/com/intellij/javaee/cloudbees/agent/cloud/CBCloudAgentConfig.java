// Stand-in for the host: the settings the CloudBees agent connects with.
package com.intellij.javaee.cloudbees.agent.cloud;

public interface CBCloudAgentConfig {
}
