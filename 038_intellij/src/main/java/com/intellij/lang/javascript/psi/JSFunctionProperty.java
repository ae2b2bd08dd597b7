package com.intellij.lang.javascript.psi;

/** A method written in an object literal: { f() {} }. */
public interface JSFunctionProperty extends JSFunction, JSProperty {
}
