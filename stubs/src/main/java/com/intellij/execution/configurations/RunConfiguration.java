// Stand-in for the host: a run configuration.
package com.intellij.execution.configurations;

public interface RunConfiguration {
}
