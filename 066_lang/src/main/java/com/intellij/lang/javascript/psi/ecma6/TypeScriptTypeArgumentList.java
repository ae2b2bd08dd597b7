/*
 * Stub-backed list of the type arguments given to a generic reference, returned as type
 * declaration nodes.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.psi.StubBasedPsiElement;

public interface TypeScriptTypeArgumentList extends StubBasedPsiElement<TypeScriptTypeArgumentListStub>, JSElement {
  JSTypeDeclaration[] getTypeArguments();
}
