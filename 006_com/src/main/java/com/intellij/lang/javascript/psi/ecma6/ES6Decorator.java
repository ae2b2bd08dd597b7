package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;

/** A decorator: '@expr' written before a class or member. */
public interface ES6Decorator extends JSElement {
  ES6Decorator[] EMPTY_ARRAY = new ES6Decorator[0];

  JSExpression getExpression();
}
