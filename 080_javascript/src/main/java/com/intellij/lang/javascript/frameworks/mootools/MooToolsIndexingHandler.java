/*
 * Indexes members created by MooTools-style alias calls. A qualified call such as Foo.alias("a",
 * "b") with exactly two literal arguments adds the name Foo.b through the visitor. The name is
 * built from the qualifier's source text and the unquoted second argument; the first argument is
 * not used. Any other call shape is ignored.
 */
package com.intellij.lang.javascript.frameworks.mootools;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;

public class MooToolsIndexingHandler extends FrameworkIndexingHandler{
  public void processCallExpression(final JSCallExpression callExpression, final JSSymbolVisitor visitor) {

    final JSReferenceExpression callee = (JSReferenceExpression)callExpression.getMethodExpression();
    JSExpression qualifier = callee.getQualifier_2();

    if ("alias".equals(callee.getReferencedName()) && qualifier != null) {
      JSExpression[] jsExpressions = callExpression.getArguments();

      if (jsExpressions.length == 2 && jsExpressions[0] instanceof JSLiteralExpression && jsExpressions[1] instanceof JSLiteralExpression) {
        visitor.doAddNSFromQName(
          callExpression,
          qualifier.getText() + "." + StringUtil.stripQuotesAroundValue(jsExpressions[1].getText())
        );
      }
    }

  }
}
