package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The default binding of an export declaration ({@code export name from "module"}).
 */
public interface ES6ExportedDefaultBinding extends JSElement {
}
