// Stand-in for the host: the Spring Boot plug-in's run state of a Boot application.
package com.intellij.spring.boot.run;

import com.intellij.execution.CommonJavaRunConfigurationParameters;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.NotNull;

public class SpringBootCommandLineState extends JavaCommandLineState {
  public SpringBootCommandLineState(@NotNull CommonJavaRunConfigurationParameters configuration, @NotNull ExecutionEnvironment environment) {
    super(environment);
  }
}
