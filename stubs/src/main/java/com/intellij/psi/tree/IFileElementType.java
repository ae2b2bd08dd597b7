// Stand-in for the host: the element type of a whole file.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IFileElementType extends IElementType {
  public IFileElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  public IFileElementType(@Nullable Language language) {
    super("FILE", language);
  }

  /** Parses the text of the lazily parsed node, for its element. */
  public @Nullable com.intellij.lang.ASTNode parseContents(@NotNull com.intellij.lang.ASTNode chameleon) {
    return doParseContents(chameleon, chameleon.getPsi());
  }

  /** Parses the text of a lazily parsed node; the stand-in parses nothing. */
  protected @Nullable com.intellij.lang.ASTNode doParseContents(@NotNull com.intellij.lang.ASTNode chameleon, @NotNull com.intellij.psi.PsiElement psi) {
    return null;
  }
}
