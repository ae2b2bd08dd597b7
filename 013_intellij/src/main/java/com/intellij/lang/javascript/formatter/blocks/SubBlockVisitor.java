package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.types.JSClassElementType;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the child blocks of a JavaScript block: one block for each child node that is not white space, with the
 * indent {@link #getIndent} gives it and the alignment of the shared alignment factory. Dialects override
 * getIndent for their own nodes.
 */
public class SubBlockVisitor {
  private final CodeStyleSettings mySettings;
  private final Language myDialect;
  @Nullable private final ASTNodeBasedAlignmentFactory myAlignmentFactory;
  private final List<Block> myBlocks = new ArrayList<>();

  public SubBlockVisitor(@Nullable JSBlock block, @NotNull CodeStyleSettings settings, @NotNull Language dialect) {
    this(block, settings, dialect, null);
  }

  /** The block is the one whose children are made; it is not needed for that here. */
  public SubBlockVisitor(@Nullable JSBlock block,
                         @NotNull CodeStyleSettings settings,
                         @NotNull Language dialect,
                         @Nullable ASTNodeBasedAlignmentFactory alignmentFactory) {
    mySettings = settings;
    myDialect = dialect;
    myAlignmentFactory = alignmentFactory;
  }

  public void visit(@NotNull ASTNode node) {
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == TokenType.WHITE_SPACE || child.getPsi() instanceof PsiWhiteSpace || child.getTextLength() == 0) {
        continue;
      }
      final Alignment alignment = myAlignmentFactory != null ? myAlignmentFactory.getAlignment(child) : null;
      myBlocks.add(new JSBlock(child, alignment, getIndent(node, child, null), null, mySettings, myDialect));
    }
  }

  @NotNull
  public List<Block> getBlocks() {
    return myBlocks;
  }

  /**
   * Braces stay at the parent's indent; the rest of a block statement, object literal or class body gets a normal
   * indent, and case clauses of a switch get one when INDENT_CASE_FROM_SWITCH is on. Anything else takes the shared
   * smart indent, or none.
   */
  @Nullable
  protected Indent getIndent(ASTNode node, ASTNode child, @Nullable Indent sharedSmartIndent) {
    final IElementType type = node.getElementType();
    final IElementType childType = child.getElementType();
    if (childType == JSTokenTypes.LBRACE || childType == JSTokenTypes.RBRACE) {
      return Indent.getNoneIndent();
    }
    if (type == JSElementTypes.SWITCH_STATEMENT && JSElementTypes.JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(childType)) {
      return mySettings.getCommonSettings(myDialect).INDENT_CASE_FROM_SWITCH ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }
    if (type == JSElementTypes.BLOCK_STATEMENT || type == JSElementTypes.OBJECT_LITERAL_EXPRESSION || type instanceof JSClassElementType) {
      return Indent.getNormalIndent();
    }
    return sharedSmartIndent != null ? sharedSmartIndent : Indent.getNoneIndent();
  }
}
