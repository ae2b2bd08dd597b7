package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/** A decorator: '@expr' written before a declaration. */
public interface ES7Decorator extends JSElement {
}
