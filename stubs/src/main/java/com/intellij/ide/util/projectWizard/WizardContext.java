// Stand-in for the host: what the new-project/module wizard knows so far.
package com.intellij.ide.util.projectWizard;

/**
 * Name, directory and SDK start null until set; the no-argument constructor marks a new project
 * being created.
 */
public class WizardContext {
  private String myProjectName;
  private String myProjectFileDirectory;
  private com.intellij.openapi.projectRoots.Sdk myProjectJdk;
  private final boolean myCreatingNewProject;

  public WizardContext() {
    this(true);
  }

  public WizardContext(boolean creatingNewProject) {
    myCreatingNewProject = creatingNewProject;
  }

  public @org.jetbrains.annotations.Nullable String getProjectName() {
    return myProjectName;
  }

  public void setProjectName(String projectName) {
    myProjectName = projectName;
  }

  public String getProjectFileDirectory() {
    return myProjectFileDirectory;
  }

  public void setProjectFileDirectory(String projectFileDirectory) {
    myProjectFileDirectory = projectFileDirectory;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.openapi.projectRoots.Sdk getProjectJdk() {
    return myProjectJdk;
  }

  public void setProjectJdk(@org.jetbrains.annotations.Nullable com.intellij.openapi.projectRoots.Sdk projectJdk) {
    myProjectJdk = projectJdk;
  }

  public boolean isCreatingNewProject() {
    return myCreatingNewProject;
  }
}
