// Stand-in for the host: the view of a function's callers and callees.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class CallHierarchyBrowserBase extends HierarchyBrowserBaseEx {
  public static final String CALLEE_TYPE = "Callees of {0}";
  public static final String CALLER_TYPE = "Callers of {0}";

  protected CallHierarchyBrowserBase(@NotNull Project project, @NotNull PsiElement method) {
    super(project, method);
  }

  /** Shows the hierarchy of the selected node's function; no view is open here, so it does nothing. */
  public static class BaseOnThisMethodAction extends AnAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
  }
}
