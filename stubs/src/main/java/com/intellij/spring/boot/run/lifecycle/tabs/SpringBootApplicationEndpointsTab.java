// Stand-in for the host: the Spring Boot plug-in's Endpoints tab of a run console.
package com.intellij.spring.boot.run.lifecycle.tabs;

import com.intellij.diagnostic.logging.AdditionalTabComponent;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;

public class SpringBootApplicationEndpointsTab extends AdditionalTabComponent {
  public SpringBootApplicationEndpointsTab(@NotNull RunConfiguration configuration, @NotNull ProcessHandler processHandler) {
  }
}
