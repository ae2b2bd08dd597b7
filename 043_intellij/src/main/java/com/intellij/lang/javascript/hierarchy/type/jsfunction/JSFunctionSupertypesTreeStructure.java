/*
 * Builds the supertypes view, where each node's children are the nearest types its function
 * extends, as found by the type evaluator from the function's qualified name. Children are built
 * lazily on expansion, each wrapped in a descriptor whose parent is the expanded node.
 */
package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class JSFunctionSupertypesTreeStructure extends HierarchyTreeStructure {
    public JSFunctionSupertypesTreeStructure(Project project, JSNamedElement jsNamedElement) {
        // The root descriptor has a null parent and the flag set to true; children are created
        // with false.
        super(project, new JSFunctionHierarchyNodeDescriptor(project, null, jsNamedElement, true));
    }

    @Override
    @NotNull
    protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor hierarchyNodeDescriptor) {
        JSNamedElement jsFunction = ((JSFunctionHierarchyNodeDescriptor) hierarchyNodeDescriptor).getJSFunction();
        String qName = JSHierarchyUtils.getQName(jsFunction);
        // A null qualified name gives an empty list, so the node becomes a leaf.
        Collection<JSNamedElement> supertypes = qName != null ? JSTypeEvaluateManager.findNearestExtendedJSTypes(jsFunction, qName) : new ArrayList<>();
        // The array is sized from the collection and filled in its iteration order.
        HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[supertypes.size()];
        int i = 0;
        Iterator<JSNamedElement> it = supertypes.iterator();
        while (it.hasNext()) {
            descriptors[i] = new JSFunctionHierarchyNodeDescriptor(this.myProject, hierarchyNodeDescriptor, it.next(), false);
            i++;
        }
        return descriptors;
    }
}
