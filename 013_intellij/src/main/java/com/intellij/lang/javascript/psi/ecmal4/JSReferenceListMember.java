package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;

/** One entry of an extends or implements list. */
public interface JSReferenceListMember extends JSElement {
  JSExpression getExpression();

  String getReferenceText();
}
