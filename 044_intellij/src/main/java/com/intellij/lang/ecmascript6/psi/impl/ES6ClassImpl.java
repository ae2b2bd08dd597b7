/*
 * PSI element for an ECMAScript 6 class, built either from a parsed AST node or from a stub of
 * element type CLASS. It is never an interface, and it gets its deprecation from the stub when one
 * exists, otherwise from the documentation comments.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;

public class ES6ClassImpl extends JSClassBase<ES6ClassStub> implements ES6Class {
  public ES6ClassImpl(ASTNode node) {
    super(node);
  }

  public ES6ClassImpl(ES6ClassStub stub) {
    super(stub, ES6ElementTypes.CLASS);
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  @Override
  public boolean isDeprecated() {
    ES6ClassStub stub = getStub();
    // When a stub is present, the flag is read from it without computing anything from the
    // documentation.
    if (stub != null) return stub.isDeprecated();

    return JSDocumentationUtils.calculateDeprecated(this);
  }

  @Override
  public JSExpression replace(JSExpression expression) {
    return JSChangeUtil.replaceExpression(this, expression);
  }
}
