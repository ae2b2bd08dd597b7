package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;

/** The element of a package statement; resolve processors ask whether to walk its imports and content. */
public abstract class JSPackageStatementImpl implements JSPackageStatement {
}
