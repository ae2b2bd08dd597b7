package com.intellij.lang.javascript.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;


/**
 * A node of the call hierarchy: the element it was made for (a function, a class, or a call inside one), how many
 * calls it stands for (whether opening it goes to the call rather than to the function is the host's navigation).
 */
public class JSCallHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  private int myUsageCount = 1;

  public JSCallHierarchyNodeDescriptor(@NotNull Project project, @Nullable HierarchyNodeDescriptor parentDescriptor,
                                       @NotNull PsiElement element, boolean isBase, boolean navigateToReference) {
    super(project, parentDescriptor, element, isBase);
  }

  /** The function or class the node shows: the element itself, or the function or class holding it. */
  public @Nullable PsiElement getEnclosingElement() {
    PsiElement element = getPsiElement();
    if (element instanceof JSFunction || element instanceof JSClass) return element;
    return PsiTreeUtil.getParentOfType(element, JSFunction.class, JSClass.class);
  }

  /** The element the node was made for. */
  public @Nullable PsiElement getTargetElement() {
    return getPsiElement();
  }

  /** One more call to the same target, shown by this node. */
  public void incrementUsageCount() {
    myUsageCount++;
  }
}
