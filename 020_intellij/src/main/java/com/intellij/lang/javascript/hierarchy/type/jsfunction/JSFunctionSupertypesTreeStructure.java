/*
 * Builds a hierarchy tree rooted at one JavaScript function and expands each node into the nearest
 * types that its function extends. The root descriptor has no parent and passes true as its last
 * flag, while every child descriptor records the node it was expanded from and passes false.
 * buildChildren is invoked by the base tree structure for each node being expanded.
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

public class JSFunctionSupertypesTreeStructure extends HierarchyTreeStructure {

  public JSFunctionSupertypesTreeStructure(Project project, JSNamedElement jsFunction) {
    super(project, new JSFunctionHierarchyNodeDescriptor(project, null, jsFunction, true));
  }


  protected Object[] buildChildren(HierarchyNodeDescriptor descriptor) {
    final JSNamedElement jsFunction = ((JSFunctionHierarchyNodeDescriptor) descriptor).getJSFunction();
    final String qName = JSHierarchyUtils.getQName(jsFunction);
    // A function with no qualified name cannot be looked up, so its node gets an empty list and
    // shows no children.
    final Collection<JSNamedElement> supertypes =
      qName != null ? JSTypeEvaluateManager.findNearestExtendedJSTypes(jsFunction, qName) : new ArrayList<>();

    // The array is sized to the collection and filled in its iteration order, so the display order
    // follows findNearestExtendedJSTypes.
    final HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[supertypes.size()];
    int i = 0;
    for (JSNamedElement function : supertypes) {
      descriptors[i++] = new JSFunctionHierarchyNodeDescriptor(myProject, descriptor, function, false);
    }

    return descriptors;
  }
}
