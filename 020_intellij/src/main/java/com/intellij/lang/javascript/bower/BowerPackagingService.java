package com.intellij.lang.javascript.bower;

import com.intellij.openapi.project.Project;
import com.intellij.webcore.packaging.PackageManagementService;
import org.jetbrains.annotations.NotNull;

/** The project's service of Bower packages, which the packages dialog lists and installs. */
public class BowerPackagingService extends PackageManagementService {
  public static @NotNull BowerPackagingService getInstance(@NotNull Project project) {
    return project.getService(BowerPackagingService.class);
  }
}
