package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import org.jetbrains.annotations.NotNull;

/**
 * A metadata attribute of a declaration, '[Name(key="value", ...)]'.
 */
public interface JSAttribute extends JSElement {
  String getName();

  JSAttributeNameValuePair @NotNull [] getValues();
}
