/*
 * Adds a namespace entry during JavaScript indexing for MooTools-style alias calls. The call must
 * have a qualifier, be named "alias", and take exactly two literal arguments. The name recorded is
 * the qualifier's source text joined by a dot to the second argument with its quotes stripped.
 */
package com.intellij.lang.javascript.frameworks.mootools;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;

public class MooToolsIndexingHandler extends FrameworkIndexingHandler {
  public void processCallExpression(JSCallExpression callExpression, JSSymbolVisitor visitor) {
    JSReferenceExpression callee = (JSReferenceExpression) callExpression.getMethodExpression();
    JSExpression qualifier = callee.getQualifier();

    if ("alias".equals(callee.getReferencedName()) && qualifier != null) {
      JSExpression[] jsExpressions = callExpression.getArguments();
      if (jsExpressions.length == 2 && jsExpressions[0] instanceof JSLiteralExpression && jsExpressions[1] instanceof JSLiteralExpression) {
        // Only the second literal is used; for Foo.alias('a', 'b') the recorded name is "Foo.b",
        // and the first argument's value is ignored.
        visitor.doAddNSFromQName(callExpression, qualifier.getText() + "." +StringUtil.stripQuotesAroundValue(jsExpressions[1].getText()));
      }
    }
  }
}
