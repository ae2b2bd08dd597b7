package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implicit element made while evaluating code, not kept in indexes: it carries its type and,
 * where given, its kind.
 */
public class JSLocalImplicitElementImpl extends JSImplicitElementImpl {
  @Nullable protected final JSType myType;
  @Nullable private final Type myKind;

  public JSLocalImplicitElementImpl(@NotNull String name, @Nullable JSType type, @Nullable PsiElement provider, @Nullable Type kind) {
    super(name, provider);
    myType = type;
    myKind = kind;
  }

  @Nullable
  public JSType getJSType() {
    return myType;
  }

  /** The kind given at creation, or null. */
  @Nullable
  public Type getExplicitKind() {
    return myKind;
  }

  @NotNull
  @Override
  public Type getType() {
    return myKind != null ? myKind : super.getType();
  }
}
