// Stand-in for the host: starts run profiles for an executor.
package com.intellij.execution.runners;

public interface ProgramRunner<Settings extends com.intellij.execution.configurations.RunnerSettings> {
}
