/*
 * Base for the AspectJ stubs: it stores one byte of deprecation flags, and pack builds that byte
 * from two booleans.
 */
package com.intellij.lang.aspectj.psi.stub.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;

/**
 * A stub that keeps the deprecation markers of its declaration packed in one byte.
 */
public abstract class StubBaseWithFlags<T extends PsiElement> extends StubBase<T> {
  private static final byte DEPRECATED_BY_COMMENT = 0x01;
  private static final byte DEPRECATED_BY_ANNOTATION = 0x02;

  /**
   * Kept exactly as it was passed in.
   */
  private final byte myFlags;

  protected StubBaseWithFlags(StubElement parent, @NotNull IStubElementType elementType, byte flags) {
    super(parent, elementType);
    myFlags = flags;
  }

  public byte getFlags() {
    return myFlags;
  }

  /**
   * Each true sets its own bit: comment only gives 0x01, annotation only gives 0x02, both give
   * 0x03, neither gives 0.
   */
  public static byte pack(boolean isDeprecatedByComment, boolean hasDeprecatedAnnotation) {
    return (byte)((isDeprecatedByComment ? DEPRECATED_BY_COMMENT : 0) | (hasDeprecatedAnnotation ? DEPRECATED_BY_ANNOTATION : 0));
  }
}
