/*
 * Represents a TypeScript type alias as a stub-backed, class-like owner of type parameters, giving
 * both its declared type node and the parsed JSType of that node.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeAlias extends JSClass<TypeScriptTypeAliasStub>, TypeScriptTypeParameterListOwner {
  @Nullable
  JSTypeDeclaration getTypeDeclaration();

  @Nullable
  JSType getParsedTypeDeclaration();
}
