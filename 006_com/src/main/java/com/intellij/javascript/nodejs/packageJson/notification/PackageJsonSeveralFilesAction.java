/*
 * A notification button that closes its notification and then runs the install of the listed
 * package.json files' dependencies in a console.
 */
package com.intellij.javascript.nodejs.packageJson.notification;

import com.intellij.lang.javascript.modules.InstallNodeLocalDependenciesAction;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Installs the dependencies of every package.json one notification lists, and closes the notification. */
public class PackageJsonSeveralFilesAction extends DumbAwareAction {
  private final Project myProject;
  private final List<VirtualFile> myPackageJsonFiles;
  private final Notification myNotification;

  public PackageJsonSeveralFilesAction(@NotNull Project project, @NotNull Collection<? extends VirtualFile> packageJsonFiles,
                                       @NotNull Notification notification) {
    super("Run \"npm install\"");
    myProject = project;
    // The caller's collection is copied, so later changes to it do not alter which files get
    // installed.
    myPackageJsonFiles = new ArrayList<>(packageJsonFiles);
    myNotification = notification;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Expiring first closes the notification even if starting the install throws.
    myNotification.expire();
    InstallNodeLocalDependenciesAction.runAndShowConsole(myProject, myPackageJsonFiles);
  }
}
