/*
 * PSI for a typeof type query. Both the reference text and the expression come from the first
 * JSReferenceExpression child, and the JSType comes from the shared TypeScript type parser.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import org.jetbrains.annotations.NotNull;

/** The node of TypeScriptTypeofType in the JavaScript tree. */
public class TypeScriptTypeofTypeImpl extends JSElementImpl implements TypeScriptTypeofType {
  public TypeScriptTypeofTypeImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSType getJSType() {
    return TypeScriptTypeParser.buildTypeFromTypeScript(this);
  }
  @Override
  public String getReferenceText() {
    JSReferenceExpression ref = findChildByClass(JSReferenceExpression.class);
    // Null when there is no reference child, as with `typeof` and nothing after it. Otherwise
    // returns its full text, so `typeof a.b` gives "a.b".
    return ref != null ? ref.getText() : null;
  }

  @Override
  public JSExpression getExpression() {
    // The same child as getReferenceText uses, returned as an expression; it is null in the same
    // cases.
    return findChildByClass(JSReferenceExpression.class);
  }
}
