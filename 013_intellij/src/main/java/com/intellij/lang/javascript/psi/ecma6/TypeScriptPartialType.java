package com.intellij.lang.javascript.psi.ecma6;

/** A type marked with the partial keyword: partial T. */
public interface TypeScriptPartialType extends TypeScriptType {
}
