// Stand-in for the host: the combo box of named search scopes; here it holds the name chosen last.
package com.intellij.ide.util.scopeChooser;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;

public class ScopeChooserCombo extends JPanel {
  private String mySelectedScopeName;

  /** Fills the list with the project's scopes and selects the named one. */
  public void init(Project project, boolean suggestSearchInLibs, boolean prevSearchWholeFiles, @Nullable String preselect) {
    mySelectedScopeName = preselect;
  }

  public @Nullable String getSelectedScopeName() {
    return mySelectedScopeName;
  }
}
