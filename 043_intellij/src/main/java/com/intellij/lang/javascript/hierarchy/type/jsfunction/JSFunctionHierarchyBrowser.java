/*
 * Drives a three-view hierarchy window for JavaScript named elements other than classes and
 * namespace declarations, treating functions the way a type hierarchy treats types. The base
 * browser asks createTrees for one tree per view key, then calls createHierarchyTreeStructure with
 * that key to get the matching tree structure. It maps selected nodes back to elements through
 * getElementFromDescriptor. All three trees share one popup menu group and one re-root action
 * bound to the TypeHierarchy shortcut, and nodes are ordered by the project comparator from
 * JSHierarchyUtils.
 */
package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;

import java.util.Comparator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

public class JSFunctionHierarchyBrowser extends TypeHierarchyBrowserBase {
    /**
     * Used only by createHierarchyTreeStructure to report a view key it does not handle.
     */
    private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.hierarchy.type.jsfunction.JSFunctionHierarchyBrowser");

    public JSFunctionHierarchyBrowser(Project project, JSNamedElement jsNamedElement) {
        super(project, jsNamedElement);
    }

    @Override
    protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor hierarchyNodeDescriptor) {
        // Descriptors of any other class yield null, so no element is tied to such nodes.
        return hierarchyNodeDescriptor instanceof JSFunctionHierarchyNodeDescriptor ? ((JSFunctionHierarchyNodeDescriptor) hierarchyNodeDescriptor).getJSFunction() : null;
    }

    protected boolean isInterface(PsiElement psiElement) {
        // Returns false for every element, so no node is ever presented as an interface.
        return false;
    }

    protected boolean canBeDeleted(PsiElement psiElement) {
        // Returns false for every element.
        return false;
    }

    /**
     * Gives the function's bare name rather than a dotted path; a non-function yields the literal
     * "unexpected" and a function whose name is null yields "unnamed".
     */
    protected String getQualifiedName(PsiElement psiElement) {
        if (!(psiElement instanceof JSFunction)) {
            return "unexpected";
        }
        String name = ((JSFunction) psiElement).getName();
        return name == null ? "unnamed" : name;
    }

    protected void createTrees(@NotNull Map<String, JTree> trees) {
        // The popup group is looked up by id once and shared by all three trees.
        ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction("JSHierarchyPopupMenu");
        // A single action instance is registered on each tree, so re-rooting behaves the same and
        // uses the same shortcut in every view.
        BaseOnThisTypeAction baseOnThisTypeAction = new BaseOnThisFunctionAction();
        JTree typeTree = createTree(true);
        PopupHandler.installPopupHandler(typeTree, group, "TypeHierarchyViewPopup", ActionManager.getInstance());
        // Borrows the shortcut set of the TypeHierarchy action, scoped to this tree only.
        baseOnThisTypeAction.registerCustomShortcutSet(ActionManager.getInstance().getAction("TypeHierarchy").getShortcutSet(), typeTree);
        // The key must be one that createHierarchyTreeStructure handles, otherwise building that
        // view would fall into its error branch.
        trees.put(TYPE_HIERARCHY_TYPE, typeTree);
        JTree supertypesTree = createTree(true);
        PopupHandler.installPopupHandler(supertypesTree, group, "TypeHierarchyViewPopup", ActionManager.getInstance());
        baseOnThisTypeAction.registerCustomShortcutSet(ActionManager.getInstance().getAction("TypeHierarchy").getShortcutSet(), supertypesTree);
        trees.put(SUPERTYPES_HIERARCHY_TYPE, supertypesTree);
        JTree subtypesTree = createTree(true);
        PopupHandler.installPopupHandler(subtypesTree, group, "TypeHierarchyViewPopup", ActionManager.getInstance());
        baseOnThisTypeAction.registerCustomShortcutSet(ActionManager.getInstance().getAction("TypeHierarchy").getShortcutSet(), subtypesTree);
        trees.put(SUBTYPES_HIERARCHY_TYPE, subtypesTree);
    }

    @Override
    protected JPanel createLegendPanel() {
        // Null means no legend panel is shown.
        return null;
    }

    protected boolean isApplicableElement(@NotNull PsiElement psiElement) {
        // For example a JSClass is rejected even though it is also a JSNamedElement.
        return (psiElement instanceof JSNamedElement) && !(psiElement instanceof JSClass) && !(psiElement instanceof JSNamespaceDeclaration);
    }

    protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String type, @NotNull PsiElement psiElement) {
        if (TYPE_HIERARCHY_TYPE.equals(type)) {
            // The cast relies on isApplicableElement having admitted only JSNamedElement
            // instances.
            return new JSFunctionHierarchyTreeStructure(this.myProject, (JSNamedElement) psiElement);
        }
        if (SUPERTYPES_HIERARCHY_TYPE.equals(type)) {
            return new JSFunctionSupertypesTreeStructure(this.myProject, (JSNamedElement) psiElement);
        }
        if (SUBTYPES_HIERARCHY_TYPE.equals(type)) {
            return new JSFunctionSubtypesHierarchyTreeStructure(this.myProject, (JSNamedElement) psiElement);
        }
        // Any other key is logged as an error and null is returned instead of a structure.
        LOG.error("unexpected type: " + type);
        return null;
    }

    protected Comparator<NodeDescriptor> getComparator() {
        return JSHierarchyUtils.getComparator(this.myProject);
    }

    /**
     * Overrides only the menu label shown for re-rooting the view on the selected node.
     */
    protected static class BaseOnThisFunctionAction extends TypeHierarchyBrowserBase.BaseOnThisTypeAction {
        @Override
        protected String getNonDefaultText(@NotNull HierarchyBrowserBaseEx browser, @NotNull PsiElement psiElement) {
            return "Base on this function";
        }
    }
}
