/*
 * Call hierarchy window for JavaScript functions. It builds a callee tree and a caller tree that
 * share one popup menu and one base-on-this action bound to the CallHierarchy shortcut. When a
 * view is shown, it creates the matching tree structure using the current scope. Node ordering
 * comes from JSHierarchyUtils. Navigation reads the enclosing and target elements from
 * JSCallHierarchyNodeDescriptor.
 */
package com.intellij.lang.javascript.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;

import java.util.Comparator;
import java.util.Map;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSCallHierarchyBrowser extends CallHierarchyBrowserBase {
  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.hierarchy.call.JSCallHierarchyBrowser");

  public JSCallHierarchyBrowser(final Project project, final JSFunction method) {
    super(project, method);
  }

  /**
   * Each tree is stored under CALLEE_TYPE or CALLER_TYPE, the same keys that
   * createHierarchyTreeStructure later dispatches on.
   */
  protected void createTrees(@NotNull Map<String, JTree> type2TreeMap) {
    ActionGroup group = (ActionGroup)ActionManager.getInstance().getAction(
      "JSCallHierarchyPopupMenu");
    JTree tree = createTree(false);
    PopupHandler.installPopupHandler(tree, group, "CallHierarchyViewPopup", ActionManager.getInstance());
    // One action instance serves both trees, but its shortcut is registered on each tree
    // separately so it works in whichever view is shown.
    BaseOnThisMethodAction baseOnThisMethodAction = new BaseOnThisMethodAction();
    baseOnThisMethodAction
      .registerCustomShortcutSet(ActionManager.getInstance().getAction("CallHierarchy").getShortcutSet(), tree);
    type2TreeMap.put(CALLEE_TYPE, tree);

    tree = createTree(false);
    PopupHandler.installPopupHandler(tree, group, "CallHierarchyViewPopup", ActionManager.getInstance());
    baseOnThisMethodAction
      .registerCustomShortcutSet(ActionManager.getInstance().getAction("CallHierarchy").getShortcutSet(), tree);
    type2TreeMap.put(CALLER_TYPE, tree);
  }

  /**
   * Only functions qualify, which is what lets createHierarchyTreeStructure cast the element to
   * JSFunction.
   */
  protected boolean isApplicableElement(@NotNull PsiElement element) {
    return element instanceof JSFunction;
  }

  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String type,
                                                                @NotNull PsiElement psiElement) {
    if (CALLER_TYPE.equals(type)) {
      return new JSCallerMethodsTreeStructure(myProject, (JSFunction)psiElement, getCurrentScopeType());
    }
    else if (CALLEE_TYPE.equals(type)) {
      return new JSCalleeMethodsTreeStructure(myProject, (JSFunction)psiElement, getCurrentScopeType());
    }

    // Any other type string is reported as an error and yields no structure.
    LOG.error("unexpected type: " + type);
    return null;
  }

  protected Comparator<NodeDescriptor> getComparator() {
    return JSHierarchyUtils.getComparator(myProject);
  }

  /**
   * The enclosing element of a node is used as the hierarchy element, while
   * getOpenFileElementFromDescriptor returns the target element for opening in an editor.
   * Descriptors of any other class give null in both methods.
   */
  protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    if (descriptor instanceof JSCallHierarchyNodeDescriptor) {
      JSCallHierarchyNodeDescriptor desc = (JSCallHierarchyNodeDescriptor)descriptor;
      return desc.getEnclosingElement();
    }
    return null;
  }

  @Nullable
  protected PsiElement getOpenFileElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    if (descriptor instanceof JSCallHierarchyNodeDescriptor) {
      JSCallHierarchyNodeDescriptor desc = (JSCallHierarchyNodeDescriptor)descriptor;
      return desc.getTargetElement();
    }
    return null;
  }
}
