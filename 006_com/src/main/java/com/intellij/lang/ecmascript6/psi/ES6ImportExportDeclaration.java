package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSSourceElement;

/** An import or export declaration. */
public interface ES6ImportExportDeclaration extends JSSourceElement {
}
