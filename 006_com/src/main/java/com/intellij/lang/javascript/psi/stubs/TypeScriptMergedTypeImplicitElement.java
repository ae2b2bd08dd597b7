package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSRecordType;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/** An implicit member of a merged type, standing for a member declared in the source. */
public interface TypeScriptMergedTypeImplicitElement extends JSImplicitElement {
  /** The declared member this element stands for, or null. */
  @Nullable
  PsiElement getExplicitElement();

  boolean isOptional();

  boolean hasSingleDocumentation();

  @Nullable
  JSType getJSType();

  /** Where the member comes from. */
  @NotNull
  JSRecordType.MemberSourceKind getSourceKind();
}
