package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of TypeScript function stubs: the function stub data, keeping the return type only where
 * {@link #needSerializeType} says the written text can stand for it.
 */
public abstract class TypeScriptFunctionStubBaseImpl<T extends JSFunction> extends JSFunctionStubBaseImpl<T> {
  protected TypeScriptFunctionStubBaseImpl(T function, StubElement parent, @NotNull IElementType elementType) {
    super(function, parent, elementType);
  }

  protected TypeScriptFunctionStubBaseImpl(StubInputStream dataStream, StubElement parentStub, @NotNull IElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  @Nullable
  protected StringRef getReturnTypeTextToSerialize(T function, @Nullable JSType type) {
    return needSerializeType(function, type) ? super.getReturnTypeTextToSerialize(function, type) : null;
  }

  /**
   * Whether the return type of a TypeScript function goes into its stub: only a return type written in the source, and not a type
   * guard ({@code x is T}): its text names a parameter of the function and reads back as no type.
   */
  public static boolean needSerializeType(@NotNull JSFunction function, @Nullable JSType type) {
    PsiElement returnType = function.getReturnTypeElement();
    return returnType != null && !(returnType instanceof TypeScriptTypePredicate) && !(type instanceof TypeScriptTypePredicateTypeImpl);
  }
}
