package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;

/** The reference list of an ECMAScript 6 or TypeScript class. */
public interface ES6ReferenceList extends JSReferenceList {
}
