package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import org.jetbrains.annotations.Nullable;

/** A generic signature ({@code .<Type>}) after a reference: names the type argument. */
public interface JSGenericSignature extends JSElement {
  @Nullable
  JSReferenceExpression getTypeReference();
}
