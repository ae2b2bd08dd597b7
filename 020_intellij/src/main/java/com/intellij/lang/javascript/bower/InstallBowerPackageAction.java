/*
 * Opens the package-management dialog for the project in the action's context, backed by that
 * project's Bower packaging service.
 */
package com.intellij.lang.javascript.bower;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.webcore.packaging.ManagePackagesDialog;

public class InstallBowerPackageAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getData(CommonDataKeys.PROJECT);
    // Without a project there is nothing to manage, so the action does nothing.
    if (project == null) {
      return;
    }
    final ManagePackagesDialog dialog = new ManagePackagesDialog(project, BowerPackagingService.getInstance(project), null);
    dialog.show();
  }
}
