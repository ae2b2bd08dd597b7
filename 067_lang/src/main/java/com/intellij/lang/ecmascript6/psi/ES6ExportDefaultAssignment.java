package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;

import org.jetbrains.annotations.Nullable;

/**
 * An `export default` statement that also carries type information and an attribute list, so
 * callers can treat it as any of these roles.
 */
public interface ES6ExportDefaultAssignment extends JSExportAssignment, JSTypeInfoOwner, JSStatement, JSAttributeListOwner {
  /**
   * @return the `JSNamedElement` this `export default` assignment refers to, or `null` if there is none.
   */
  @Nullable
  JSNamedElement getNamedElement();
}
