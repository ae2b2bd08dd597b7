/*
 * Indexes components declared with React.createClass. When the callee text is exactly
 * React.createClass, the enclosing variable becomes a class with an implicit props member and
 * ReactCompositeComponent as its base type. If the call is inside an assignment to an export
 * reference, the root namespace is also exported with that type. ReactXmlExtension reads these
 * marks to find component tags.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.util.PsiTreeUtil;

public class ReactFrameworkIndexingHandler extends FrameworkIndexingHandler {
  /**
   * ReactXmlExtension compares index entries against this base and exported type name.
   */
  public static final String COMPONENT = "ReactCompositeComponent";

  @Override
  public void processCallExpression(JSCallExpression callExpression, JSSymbolVisitor visitor) {
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) return;

    JSReferenceExpression referenceExpression = (JSReferenceExpression)methodExpression;
    String name = referenceExpression.getReferencedName();
    // The full-text check means a call through any other receiver, such as R.createClass, is
    // ignored.
    if ("createClass".equals(name) && "React.createClass".equals(methodExpression.getText())) {
      addClassFromVariable(callExpression, visitor);
      addExportedNamespace(callExpression, visitor);
    }
  }

  /**
   * Make react components exported
   */
  private static void addExportedNamespace(JSCallExpression expression, JSSymbolVisitor visitor) {
    // The nearest enclosing assignment counts only when its left side is a reference that
    // isExportReference accepts.
    JSAssignmentExpression assign = (JSAssignmentExpression)PsiTreeUtil.getParentOfType(expression, JSAssignmentExpression.class);
    if (assign != null) {
      JSExpression left = assign.getLOperand();
      JSExpression ref = (left instanceof JSDefinitionExpression) ? ((JSDefinitionExpression)left).getExpression() : null;
      if (ref instanceof JSReferenceExpression && visitor.isExportReference((JSReferenceExpression)ref)) {
        JSTypeSource source = new JSTypeSource(expression.getContainingFile(), expression, JSTypeSource.SourceLanguage.JS, false);
        visitor.addExportedNamespace(visitor.getNamespace().getRootNs(), JSNamedType
          .createType(COMPONENT, source, JSNamedType.StaticOrInstance.INSTANCE));
      }
    }
  }

  /**
   * Needs an enclosing variable, as in var Foo = React.createClass(...); without one nothing is
   * added. The type Foo.props is set before the lookup, and the assertion expects the root to
   * already hold a child namespace named Foo.
   */
  private static void addClassFromVariable(final JSCallExpression callExpression, final JSSymbolVisitor visitor) {
    final JSVariable variable = (JSVariable)PsiTreeUtil.getParentOfType(callExpression, JSVariable.class);
    if (variable != null) {
      final String name = variable.getName();
      visitor.setCurrentItemType(name + ".props", true);
      final JSNamespace ns = visitor.getNamespace().getRootNs().findChildNamespace(name);
      assert ns != null;
      visitor.processImplicitVariable(ns, "props", callExpression);
      visitor.setBaseType(name, "ReactCompositeComponent");
      visitor.addClassFromQName(callExpression, ns.getQualifiedName());
    }
  }
}
