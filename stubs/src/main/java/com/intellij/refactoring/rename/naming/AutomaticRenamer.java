// Stand-in for the host: renames that follow a rename (elements offered in a dialog with their new names; none shown here).
package com.intellij.refactoring.rename.naming;

import com.intellij.psi.PsiNamedElement;

import java.util.ArrayList;
import java.util.List;

public abstract class AutomaticRenamer {
  protected final List<PsiNamedElement> myElements = new ArrayList<>();

  /** Suggests the new name for the elements that bear the old one (no rename dialog here). */
  protected void suggestAllNames(String oldClassName, String newClassName) {
  }

  public boolean isSelectedByDefault() {
    return false;
  }

  public abstract String getDialogTitle();

  public abstract String getDialogDescription();

  public abstract String entityName();
}
