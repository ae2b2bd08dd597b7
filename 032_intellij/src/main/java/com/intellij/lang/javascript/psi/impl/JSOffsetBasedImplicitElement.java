package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implicit element read from the index, remembered by its file and the offset it was found at.
 */
public class JSOffsetBasedImplicitElement extends JSImplicitElementImpl {
  private final int myOffset;
  private final @NotNull PsiFile myFile;

  public JSOffsetBasedImplicitElement(@NotNull JSImplicitElementImpl.Builder builder, int offset, @NotNull PsiFile file) {
    super(builder);
    myOffset = offset;
    myFile = file;
  }

  /** The leaf of the file at the stored offset. */
  public @Nullable PsiElement getElementAtOffset() {
    return myFile.findElementAt(myOffset);
  }
}
