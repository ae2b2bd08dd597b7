// Stand-in for the host: a parser of indentation-based markup; each line opens a block, and blocks nest by indent.
package com.intellij.indentation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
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
    PsiBuilder.Marker documentMarker = builder.mark();
    // The open blocks, innermost last: the indent of each, its marker and the type of its first token.
    List<Object[]> blocks = new ArrayList<>();
    int indent = 0;
    if (builder.getTokenType() == myIndentTokenType) {
      indent = indentLength(builder);
      builder.advanceLexer();
    }
    openBlock(builder, blocks, indent);
    while (!builder.eof()) {
      IElementType type = builder.getTokenType();
      if (type == myEolTokenType) {
        builder.advanceLexer();
        indent = 0;
        if (builder.getTokenType() == myIndentTokenType) {
          indent = indentLength(builder);
          builder.advanceLexer();
        }
        if (builder.eof() || builder.getTokenType() == myEolTokenType) continue;
        // A line closes every open block not less indented than itself, and opens its own.
        while (!blocks.isEmpty() && (Integer)blocks.get(blocks.size() - 1)[0] >= indent) closeLast(builder, blocks);
        openBlock(builder, blocks, indent);
      }
      else if (isCustomTagDelimiter(type)) {
        // What follows the delimiter on the line is a block inside the line's block.
        advanceLexer(builder);
        int lineIndent = blocks.isEmpty() ? indent : (Integer)blocks.get(blocks.size() - 1)[0];
        if (!builder.eof() && builder.getTokenType() != myEolTokenType) openBlock(builder, blocks, lineIndent);
      }
      else {
        advanceLexer(builder);
      }
    }
    while (!blocks.isEmpty()) closeLast(builder, blocks);
    documentMarker.done(myDocumentType);
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }

  private static int indentLength(PsiBuilder builder) {
    String text = builder.getTokenText();
    return text == null ? 0 : text.length();
  }

  private static void openBlock(PsiBuilder builder, List<Object[]> blocks, int indent) {
    if (!builder.eof()) blocks.add(new Object[]{indent, builder.mark(), builder.getTokenType()});
  }

  private void closeLast(PsiBuilder builder, List<Object[]> blocks) {
    Object[] block = blocks.remove(blocks.size() - 1);
    closeBlock(builder, (PsiBuilder.Marker)block[1], (IElementType)block[2]);
  }

  protected boolean isCustomTagDelimiter(IElementType type) {
    return false;
  }

  protected void closeBlock(@NotNull PsiBuilder builder, @NotNull PsiBuilder.Marker marker, @Nullable IElementType startTokenType) {
    marker.done(myBlockElementType);
  }

  protected void advanceLexer(@NotNull PsiBuilder builder) {
    builder.advanceLexer();
  }
}
