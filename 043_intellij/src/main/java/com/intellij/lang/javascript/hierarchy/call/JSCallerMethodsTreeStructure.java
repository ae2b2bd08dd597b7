package com.intellij.lang.javascript.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Children of a function node are the functions and classes whose code refers to it: one node per caller, made for
 * its first reference (opening the node goes to that call), counting the further references.
 */
public final class JSCallerMethodsTreeStructure extends HierarchyTreeStructure {
  private final String myScopeType;

  public JSCallerMethodsTreeStructure(final Project project, final JSFunction method, final String scopeType) {
    super(project, new JSCallHierarchyNodeDescriptor(project, null, method, true, false));
    myScopeType = scopeType;
  }

  @Override
  protected Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    final PsiElement function = ((JSCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    if (!(function instanceof JSFunction)) {
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    // As for the callees, the scope is checked against the class of the root function.
    final PsiElement baseMethod = ((JSCallHierarchyNodeDescriptor)getBaseDescriptor()).getTargetElement();
    final JSClass baseClass = JSResolveUtil.getClassOfContext(baseMethod);
    final Map<PsiElement, JSCallHierarchyNodeDescriptor> callerToDescriptor = new LinkedHashMap<>();
    for (PsiReference reference : ReferencesSearch.search(function).findAll()) {
      final PsiElement element = reference.getElement();
      final PsiElement caller = PsiTreeUtil.getParentOfType(element, JSFunction.class, JSClass.class);
      if (caller == null || !isInScope(baseClass, caller, myScopeType)) {
        continue;
      }
      final JSCallHierarchyNodeDescriptor d = callerToDescriptor.get(caller);
      if (d == null) {
        callerToDescriptor.put(caller, new JSCallHierarchyNodeDescriptor(myProject, descriptor, element, false, true));
      }
      else {
        d.incrementUsageCount();
      }
    }
    return ArrayUtil.toObjectArray(callerToDescriptor.values());
  }
}
