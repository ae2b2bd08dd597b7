package com.intellij.lang.javascript.psi.ecma6;

/** A 'typeof expr' type query. */
public interface TypeScriptTypeofType extends TypeScriptType {
  String getReferenceText();
}
