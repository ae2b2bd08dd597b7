// Stand-in for the host: the Spring Boot plug-in's tracker of running Boot applications (manages none here).
package com.intellij.spring.boot.run.lifecycle;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class SpringBootApplicationLifecycleManager {
  public static @NotNull SpringBootApplicationLifecycleManager getInstance(@NotNull Project project) {
    return project.getService(SpringBootApplicationLifecycleManager.class);
  }

  public boolean isLifecycleManagementEnabled(@NotNull ProcessHandler handler) {
    return false;
  }
}
