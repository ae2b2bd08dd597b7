package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.psi.impl.FakePsiElement;

/** A package seen as an element, as a resolve hands it back for a qualified name's package part. */
public abstract class JSPackageWrapper extends FakePsiElement {
}
