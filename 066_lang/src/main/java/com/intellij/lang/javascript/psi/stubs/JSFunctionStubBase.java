/*
 * Stub data shared by function stubs. It covers the return type string and whether it was
 * declared, accessor and constructor kinds, override, use of arguments and this, calls without
 * new, and anonymous calls.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSFunction;

public interface JSFunctionStubBase<T extends JSFunction> extends JSStubElement<T>, JSQualifiedStub<T> {

  String getReturnTypeString();

  boolean isReturnTypeExplicitlyDeclared();

  boolean isGetProperty();

  boolean isSetProperty();

  boolean isConstructor();

  boolean isOverride();

  boolean isReferencesArguments();

  boolean isReferencesThis();

  boolean constructorCanBeInvokedWithoutNew();

  boolean isAnonymousFunCall();
}
