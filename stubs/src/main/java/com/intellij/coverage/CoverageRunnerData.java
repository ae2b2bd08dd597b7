// Stand-in for the host: the runner settings of a "Run with Coverage" launch.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunnerSettings;

public class CoverageRunnerData implements RunnerSettings {
}
