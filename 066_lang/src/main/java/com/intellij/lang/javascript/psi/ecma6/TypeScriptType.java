package com.intellij.lang.javascript.psi.ecma6;

/**
 * Adds no members; usable anywhere a JSTypeDeclaration is expected.
 */
public interface TypeScriptType extends JSTypeDeclaration {
}
