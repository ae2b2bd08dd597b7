package com.intellij.lang.javascript.psi;

/** A parameter written as a destructuring pattern ({@code function f({a, b}) {}}). */
public interface JSDestructuringParameter extends JSDestructuringElement, JSParameterListElement {
}
