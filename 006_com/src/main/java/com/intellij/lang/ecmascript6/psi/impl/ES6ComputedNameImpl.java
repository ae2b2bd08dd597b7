/*
 * Implements the computed property name element. Its two name queries are answered from the stub
 * when the element was built over one, and otherwise from the bracketed expression in the syntax
 * tree. Only a quoted string gives a property name, and only a reference expression child gives a
 * reference name.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ComputedNameStub;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A computed property name; over a stub it answers from the stub. */
public class ES6ComputedNameImpl extends JSStubElementImpl<ES6ComputedNameStub> implements ES6ComputedName {
  public ES6ComputedNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  public ES6ComputedNameImpl(@NotNull ES6ComputedNameStub stub) {
    super(stub, (IStubElementType)stub.getStubType());
  }

  @Override
  @Nullable
  public String getExpressionAsPropertyName() {
    ES6ComputedNameStub stub = getStub();
    if (stub != null) return stub.getExpressionAsPropertyName();
    // A quoted string gives its content as the name; other expressions give none.
    JSExpression expression = findChildByClass(JSExpression.class);
    String text = expression != null ? expression.getText() : null;
    // Fewer than two characters cannot hold both quotes, so the charAt calls below stay in range.
    if (text == null || text.length() < 2) return null;
    char quote = text.charAt(0);
    // For 'a' the quotes match and the result is a, while for 'a" they differ and the result is
    // null; an empty literal of two quotes gives the empty string.
    return (quote == '\'' || quote == '"') && text.charAt(text.length() - 1) == quote ? text.substring(1, text.length() - 1) : null;
  }

  @Override
  @Nullable
  public String getExpressionAsReferenceName() {
    ES6ComputedNameStub stub = getStub();
    if (stub != null) return stub.getExpressionAsReferenceName();
    JSReferenceExpression reference = findChildByClass(JSReferenceExpression.class);
    return reference != null ? reference.getText() : null;
  }
}
