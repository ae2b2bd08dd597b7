// Stand-in for the host: whether runs of one configuration may go side by side.
package com.intellij.execution.configurations;

public enum RunConfigurationSingletonPolicy {
  SINGLE_INSTANCE, SINGLE_INSTANCE_ONLY
}
