// Stand-in for the host: the Spring Boot plug-in's helper that creates a run configuration for an Initializr project.
package com.intellij.spring.boot.initializr;

import com.intellij.openapi.module.Module;

public class SpringInitializrRunConfigUtil {
  public SpringInitializrRunConfigUtil(Module module) {
  }

  public void createRunConfig() {
  }
}
