// Stand-in for the host: message-bus topics of the deployment support.
package com.jetbrains.plugins.webDeployment;

import com.intellij.util.messages.Topic;

public final class WebDeploymentTopics {
  public static final Topic<DeploymentConfigChangeListener> DEPLOYMENT_CONFIG =
    Topic.create("deployment config", DeploymentConfigChangeListener.class);
}
