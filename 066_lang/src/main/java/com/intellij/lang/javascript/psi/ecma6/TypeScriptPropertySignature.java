/*
 * Models a property signature that is a member of a TypeScript type and is backed by a stub with a
 * qualified name. It reports whether the property is optional or deprecated, gives its declared
 * type node and gives its computed JSType.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptPropertySignature extends TypeScriptTypeMember, StubBasedPsiElement<TypeScriptPropertySignatureStub>,
                                                    JSQualifiedNamedElement, JSPsiElementBase {
  boolean isOptional();

  @Nullable JSTypeDeclaration getType();

  boolean isDeprecated();

  /**
   * This can be null, so callers must handle a property that has no computed type.
   */
  @Nullable
  JSType getJSType();

  @Nullable
  JSTypeDeclaration getTypeDeclaration();
}
