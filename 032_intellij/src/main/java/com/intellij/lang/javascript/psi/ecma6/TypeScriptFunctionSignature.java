package com.intellij.lang.javascript.psi.ecma6;

/** A method signature declared in an object type or interface body. */
public interface TypeScriptFunctionSignature extends TypeScriptFunction, TypeScriptTypeMember {
}
