/*
 * The settings framework asks this page for its title and its component; the component is a
 * read-only list filled from the library manager of the project passed to the constructor.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JList;

/**
 * The JavaScript libraries settings page: lists the names of the project's JavaScript libraries.
 */
public class JSScriptingContextConfigurable implements Configurable {
  private final Project myProject;

  public JSScriptingContextConfigurable(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public String getDisplayName() {
    return "JavaScript Libraries";
  }

  @Override
  public @Nullable JComponent createComponent() {
    // The names are read only when the component is made, so a library added later shows up only
    // when the page builds its component again; the names keep the order getAllLibraries gives.
    return new JList<>(JSLibraryManager.getInstance(myProject).getAllLibraries().stream()
                         .map(ScriptingLibraryModel::getName).toArray(String[]::new));
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
