package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/** The braced list of an import, "{a, b as c}". */
public interface ES6NamedImports extends JSElement {
}
