/*
 * Indexes calls shaped like dojo.declare("name", "base", ...). The first argument's namespace gets
 * an implicit variable for the declared name. When the second argument is a quoted literal, the
 * visitor also records it as the base type of that namespace's qualified name.
 */
package com.intellij.lang.javascript.frameworks.dojo;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NonNls;

public class DojoFrameworkIndexingHandler extends FrameworkIndexingHandler {
  @NonNls static final String DOJO_NAME = "dojo";

  @Override
  public void processCallExpression(JSCallExpression callExpression, JSSymbolVisitor visitor) {
    // The method expression is cast without a check, so this handler expects every call it
    // receives to have a reference expression as its callee.
    final JSReferenceExpression referenceExpression = (JSReferenceExpression)callExpression.getMethodExpression();
    final JSExpression qualifier = referenceExpression.getQualifier();

    // The qualifier text must be exactly "dojo", so a call through another qualifier, such as an
    // alias variable, is not matched.
    if ("declare".equals(referenceExpression.getReferencedName()) && qualifier != null &&
        DOJO_NAME.equals(qualifier.getText())) {
      final JSExpression[] jsExpressions = callExpression.getArguments();
      if (jsExpressions.length > 1 && (jsExpressions[0] instanceof JSLiteralExpression)) {
        final JSNamespace ns = visitor.findNsForExpr(jsExpressions[0]);
        visitor.processImplicitVariable(ns.getParent(), ns.getName(), jsExpressions[0]);

        // For dojo.declare("my.Widget", "dijit._Widget", {...}), the base type of my.Widget's
        // qualified name becomes dijit._Widget. A non-literal second argument, such as a
        // reference, leaves the base type unset.
        if (jsExpressions[1] instanceof JSLiteralExpression) {
          final String text = jsExpressions[1].getText();
          if (StringUtil.isQuotedString(text)) {
            visitor.setBaseType(ns.getQualifiedName(), StringUtil.stripQuotesAroundValue(text));
          }
        }
      }
    }
  }
}
