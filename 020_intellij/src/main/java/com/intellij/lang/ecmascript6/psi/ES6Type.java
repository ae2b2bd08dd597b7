package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/** A type annotation written in an ECMAScript 6 file; a type may nest inside another one. */
public interface ES6Type extends JSElement {
}
