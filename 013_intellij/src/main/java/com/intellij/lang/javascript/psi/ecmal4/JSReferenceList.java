package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;

/** A list of references to types, as after "extends" or "implements". */
public interface JSReferenceList extends JSElement {
  JSExpression[] getExpressions();

  JSReferenceListMember[] getMembers();
}
