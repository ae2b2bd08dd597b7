package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The tool window of one build tool in one project (its title, icon and help topic), which shows the tool's task tree and
 * becomes available once a buildfile of the tool is known.
 */
public class JsbtToolWindowManager {
  private final Project myProject;
  private final String myTitle;
  private final Icon myIcon;
  private final String myHelpId;
  private final JsbtService myService;
  private volatile boolean myAvailable;

  public JsbtToolWindowManager(@NotNull Project project, @NotNull String title, @NotNull Icon icon, @NotNull String helpId, @NotNull JsbtService service) {
    myProject = project;
    myTitle = title;
    myIcon = icon;
    myHelpId = helpId;
    myService = service;
  }

  /** Makes the tool window available in the project. */
  public void setAvailable() {
    myAvailable = true;
  }
}
