// Stand-in for the host: a parser of indentation-based markup, whose blocks nest by indent.
package com.intellij.indentation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class IndentationParser implements PsiParser {
  private final IElementType myEolTokenType;
  private final IElementType myIndentTokenType;
  private final IElementType myBlockElementType;
  private final IElementType myDocumentType;

  public IndentationParser(@NotNull IElementType documentType, @NotNull IElementType blockElementType,
                           @NotNull IElementType eolTokenType, @NotNull IElementType indentTokenType,
                           @Nullable List<IElementType> containerTypes) {
    myDocumentType = documentType;
    myBlockElementType = blockElementType;
    myEolTokenType = eolTokenType;
    myIndentTokenType = indentTokenType;
  }

  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker rootMarker = builder.mark();
    while (!builder.eof()) advanceLexer(builder);
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }

  protected void closeBlock(@NotNull PsiBuilder builder, @NotNull PsiBuilder.Marker marker, @Nullable IElementType startTokenType) {
    marker.done(myBlockElementType);
  }

  protected void advanceLexer(@NotNull PsiBuilder builder) {
    builder.advanceLexer();
  }
}
