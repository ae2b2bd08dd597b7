// Stand-in for the host: the dialog that lists the packages of a package management service and installs them (none is shown here).
package com.intellij.webcore.packaging;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManagePackagesDialog extends DialogWrapper {
  public ManagePackagesDialog(@NotNull Project project, @NotNull PackageManagementService service,
                              @Nullable PackageManagementService.Listener listener) {
    super(project);
  }
}
