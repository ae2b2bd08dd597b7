/*
 * Adds a gulpfile chosen by the user to the project's list. The chooser accepts a single file and
 * shows only files that GulpService.isBuildfile accepts. A cancelled dialog adds nothing.
 */
package com.intellij.lang.javascript.buildTools.gulp.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the user choose a gulpfile and adds it to the project's gulpfiles through the {@link GulpfileManager}.
 */
public class AddGulpfileAction extends AnAction implements DumbAware {
  public AddGulpfileAction() {
    // The label comes from the service's common build file name, so it follows whatever name
    // GulpService reports.
    super("Add " + GulpService.getInstance().getBuildfileCommonName(), null, AllIcons.General.Add);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The action is both hidden and disabled outside a project, since a gulpfile can only be added
    // to one.
    e.getPresentation().setEnabledAndVisible(e.getProject() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // This is checked again because the event may carry no project even after update ran.
    if (project == null) {
      return;
    }
    // Only files the gulp service takes for gulpfiles can be chosen.
    FileChooserDescriptor descriptor =
      FileChooserDescriptorFactory.createSingleFileDescriptor().withFileFilter(file -> GulpService.getInstance().isBuildfile(file));
    // This returns null when the user cancels, and nothing is added then.
    VirtualFile gulpfile = FileChooser.chooseFile(descriptor, project, null);
    if (gulpfile != null) {
      GulpfileManager.getInstance(project).addBuildfile(gulpfile);
    }
  }
}
