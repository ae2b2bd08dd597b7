/*
 * Stub for a definition expression. It stores the name and qualified name, the type string and
 * whether that type was declared, the initializer reference text, and the declaration, access,
 * context and deprecation data, along with indexing data.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.psi.stubs.NamedStub;

import org.jetbrains.annotations.Nullable;

public interface JSDefinitionExpressionStub extends JSQualifiedStub<JSDefinitionExpression>, NamedStub<JSDefinitionExpression>, JSImplicitElementProviderStub<JSDefinitionExpression> {
  @Nullable String getTypeString();

  boolean isTypeExplicitlyDeclared();
  @Nullable String getInitializerReference();

  boolean isDeclaration();

  @Nullable
  JSContext getJSContext();

  @Nullable
  JSAttributeList.AccessType getAccessType();

  boolean isDeprecated();
}
