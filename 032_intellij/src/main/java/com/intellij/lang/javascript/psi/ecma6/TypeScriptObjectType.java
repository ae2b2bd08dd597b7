package com.intellij.lang.javascript.psi.ecma6;

/** An object type literal, also the body of an interface. */
public interface TypeScriptObjectType extends TypeScriptType {
  TypeScriptTypeMember[] getTypeMembers();
}
