/*
 * Builds the callee side of a JavaScript call hierarchy. A function node's children are the
 * functions and classes invoked anywhere in its body, each listed once with a usage count. They
 * are followed by functions that override or implement it. Both groups are filtered by scope
 * relative to the class of the root function. The body is scanned by a recursive walk over PSI
 * children that collects resolved call targets.
 */
package com.intellij.lang.javascript.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.search.JSFunctionsSearch;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.HashMap;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class JSCalleeMethodsTreeStructure extends HierarchyTreeStructure {
  /**
   * Scope type chosen in the browser, checked against every candidate child through isInScope.
   */
  private final String myScopeType;

  public JSCalleeMethodsTreeStructure(final Project project, final JSFunction method, final String scopeType) {
    super(project, new JSCallHierarchyNodeDescriptor(project, null, method, true, false));
    myScopeType = scopeType;
  }

  @NotNull
  protected final Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    final PsiElement psiElement = ((JSCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    // A node whose enclosing element is not a function gets no children, so a class reached
    // through a new expression always shows as a leaf.
    if (!(psiElement instanceof JSFunction)) {
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    final JSFunction method = (JSFunction)psiElement;
    final ArrayList<JSSourceElement> methods = new ArrayList<JSSourceElement>();

    final JSSourceElement[] body = method.getBody();
    if (body != null) {
      visitor(body, methods);
    }

    // Scope is always measured from the class of the root's target function, not from the node
    // being expanded.
    final JSFunction baseMethod = (JSFunction)((JSCallHierarchyNodeDescriptor)getBaseDescriptor()).getTargetElement();
    final JSClass baseClass = JSResolveUtil.getClassOfContext(baseMethod);
    final HashMap<JSSourceElement, JSCallHierarchyNodeDescriptor> methodToDescriptorMap = new HashMap<JSSourceElement, JSCallHierarchyNodeDescriptor>();
    final ArrayList<JSCallHierarchyNodeDescriptor> result = new ArrayList<JSCallHierarchyNodeDescriptor>();

    for (final JSSourceElement element : methods) {
      if (!isInScope(baseClass, element, myScopeType)) {
        continue;
      }

      // Keyed on the resolved element: if the body calls the same function three times, one node
      // is created and incrementUsageCount is called for the second and third calls.
      JSCallHierarchyNodeDescriptor d = methodToDescriptorMap.get(element);
      if (d == null) {
        d = new JSCallHierarchyNodeDescriptor(myProject, descriptor, element, false, false);
        methodToDescriptorMap.put(element, d);
        result.add(d);
      }
      else {
        d.incrementUsageCount();
      }
    }

    final JSClass jsClass = JSResolveUtil.getClassOfContext(method);
    if (jsClass != null) {

      // If the method's class is an interface, implementing functions are searched; otherwise
      // overriding functions are searched.
      JSFunction[] overridingOrImplementingMethods = jsClass.isInterface()?
                 JSFunctionsSearch.searchImplementingFunctions( method,true).toArray(JSFunction.EMPTY_ARRAY):
                 JSFunctionsSearch.searchOverridingFunctions( method,true).toArray(JSFunction.EMPTY_ARRAY)
      ;

      for( JSFunction f: overridingOrImplementingMethods ) {
        if (isInScope(baseClass, f, myScopeType)) {
          final JSCallHierarchyNodeDescriptor node = new JSCallHierarchyNodeDescriptor(myProject, descriptor, f, false, false);
          // An overriding function is added only if no equal descriptor is already present, and
          // such repeats do not raise any usage count.
          if (!result.contains(node)) {
            result.add(node);
          }
        }
      }
    }

    return ArrayUtil.toObjectArray(result);
  }

  private static void visitor(final JSSourceElement[] sourceElements, final ArrayList<JSSourceElement> functionArrayList) {
    for(final JSSourceElement sourceElement: sourceElements) {
      visitor(sourceElement, functionArrayList);
    }
  }

  /**
   * Traversal is depth-first, and a child's subtree is scanned before the child itself is checked.
   * For f(g()), g is therefore collected before f. The element passed in is never checked itself;
   * only its descendants are.
   */
  private static void visitor(final PsiElement sourceElement, final ArrayList<JSSourceElement> jsFunctionArrayList) {
    final PsiElement[] children = sourceElement.getChildren();

    for(PsiElement element: children) {
      visitor(element, jsFunctionArrayList);

      if (element instanceof JSCallExpression) {
        JSSourceElement f = JSHierarchyUtils.getJSFunctionOrClass((JSCallExpression)element);
        if (f != null) {
          jsFunctionArrayList.add(f);
        }
      }
    }
  }

}
