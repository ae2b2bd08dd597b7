package com.intellij.lang.javascript.psi;

/** A function declared by a statement or as a class member (not a function expression). */
public interface JSFunctionDeclaration extends JSFunction {
}
