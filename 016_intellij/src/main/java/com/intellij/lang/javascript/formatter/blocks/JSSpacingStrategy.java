/*
 * Works out formatter spacing between two neighbouring blocks. It first asks the chained-blocks
 * parent strategy. When that gives no answer, it passes the two blocks' AST nodes to a
 * JSSpacingProcessor built from the root node, the code style settings and the dialect. Blocks of
 * any other kind get null.
 */
package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.formatter.JSSpacingProcessor;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlTagBlock;
import com.intellij.webcore.formatter.chainedMethods.ChainedBlocksSpacingStrategy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSpacingStrategy extends ChainedBlocksSpacingStrategy {

  private final ASTNode myRootNode;
  private final CodeStyleSettings mySettings;
  private final Language myDialect;

  public JSSpacingStrategy(@NotNull final ASTNode rootNode,
                           @NotNull final CodeStyleSettings settings,
                           Language dialect) {
    super(settings.getCommonSettings(dialect));
    myRootNode = rootNode;
    mySettings = settings;
    myDialect = dialect;
  }

  @Override
  @Nullable
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // A non-null answer from the parent strategy wins, so the JavaScript rules run only for pairs
    // it leaves open.
    Spacing spacing = super.getSpacing(child1, child2);
    if(spacing != null) return spacing;

    // Both blocks must pass the type check before the ASTBlock casts. A null child1 fails it, so
    // this path returns null.
    if (canComputeSpacing(child1) && canComputeSpacing(child2)) {
      return new JSSpacingProcessor(
        myRootNode,
        ((ASTBlock)child1).getNode(),
        ((ASTBlock)child2).getNode(),
        mySettings, myDialect
      ).calcSpacing();
    }

    return null;
  }

  private static boolean canComputeSpacing(final Block block) {
    return block instanceof JSBlock || block instanceof XmlTagBlock;
  }
}
