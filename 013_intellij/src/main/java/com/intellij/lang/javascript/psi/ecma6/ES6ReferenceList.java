package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;

/** The reference list of an ECMAScript 6 or TypeScript class. */
public interface ES6ReferenceList extends JSReferenceList {
  /** Why the expression after extends gives no usable constructor. */
  enum Errors {
    NO_ERROR, NO_CONSTRUCTOR, CIRCLE, NO_COUNT_TYPE_ARGUMENTS, MANY_CONSTRUCTORS_WITH_DIFF_TYPES, IS_NO_CLASS
  }
}
