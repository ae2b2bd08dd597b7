package com.intellij.lang.javascript.psi;

/** An element that may carry type arguments, as in new Foo<T>() or foo<T>(). */
public interface JSTypeArgumentsOwner extends JSElement {
}
