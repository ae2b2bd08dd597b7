// Stand-in for the host: the settings of the runner (debugger, coverage, ...) a configuration runs with.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
