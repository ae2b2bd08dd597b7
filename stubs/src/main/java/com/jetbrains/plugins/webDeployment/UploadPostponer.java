// Stand-in for the host: lets upload wait until related changes (such as compilers' output) are written.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

public interface UploadPostponer {
  ExtensionPointName<UploadPostponer> EP_NAME = ExtensionPointName.create("com.jetbrains.plugins.webDeployment.uploadPostponer");

  String getPresentableName();

  void waitForRelatedChanges(ProgressIndicator indicator, Project project);
}
