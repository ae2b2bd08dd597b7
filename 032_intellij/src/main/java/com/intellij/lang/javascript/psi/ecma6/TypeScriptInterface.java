/*
 * Gives an interface's object-type body and whether it declares a call signature.
 */
package com.intellij.lang.javascript.psi.ecma6;

/** An interface declaration. */
public interface TypeScriptInterface extends TypeScriptInterfaceClass<com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub> {
  TypeScriptObjectType getBody();

  boolean hasCallSignature();
}
