/*
 * Offers a notification action whose label reads "npm install" or "npm update" depending on the
 * flag. When run, it expires the notification and runs the node dependency install for the stored
 * package.json. The flag only changes the label; the action does the same thing either way.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.lang.javascript.modules.InstallNodeLocalDependenciesAction;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class PackageJsonGetDependenciesAction extends DumbAwareAction {
  private final VirtualFile myPackageJson;
  private final Notification myNotification;

  public PackageJsonGetDependenciesAction(@NotNull VirtualFile packageJson, boolean install, @NotNull Notification notification) {
    super("Run \"" + (install ? "npm install" : "npm update") + "\"");
    myPackageJson = packageJson;
    myNotification = notification;
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(true);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    // Expire before the project check, so the notification goes away even when the event carries
    // no project and nothing runs.
    myNotification.expire();

    Project project = e.getProject();
    if (project != null) {
      InstallNodeLocalDependenciesAction.runAndShowConsole(project, myPackageJson);
    }
  }
}
