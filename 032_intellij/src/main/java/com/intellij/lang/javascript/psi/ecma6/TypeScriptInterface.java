package com.intellij.lang.javascript.psi.ecma6;

/** An interface declaration. */
public interface TypeScriptInterface extends TypeScriptInterfaceClass {
  TypeScriptObjectType getBody();

  boolean hasCallSignature();
}
