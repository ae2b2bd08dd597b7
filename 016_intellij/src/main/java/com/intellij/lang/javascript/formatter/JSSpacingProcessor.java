package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The spacing between two neighbouring children of a JavaScript node, from the dialect's code-style settings:
 * nothing before a semicolon, the comma spaces of the settings around a comma; null (spacing left as it is)
 * elsewhere.
 */
public class JSSpacingProcessor {
  private final ASTNode myChild1;
  private final ASTNode myChild2;
  private final CommonCodeStyleSettings mySettings;

  public JSSpacingProcessor(@NotNull ASTNode parent, @NotNull ASTNode child1, @NotNull ASTNode child2,
                            @NotNull CodeStyleSettings settings, @NotNull Language dialect) {
    myChild1 = child1;
    myChild2 = child2;
    mySettings = settings.getCommonSettings(dialect);
  }

  @Nullable
  public Spacing getResult() {
    return calcSpacing();
  }

  @Nullable
  public Spacing calcSpacing() {
    final IElementType type1 = myChild1.getElementType();
    final IElementType type2 = myChild2.getElementType();
    if (type2 == JSTokenTypes.SEMICOLON) {
      return spaces(false);
    }
    if (type2 == JSTokenTypes.COMMA) {
      return spaces(mySettings.SPACE_BEFORE_COMMA);
    }
    if (type1 == JSTokenTypes.COMMA) {
      return spaces(mySettings.SPACE_AFTER_COMMA);
    }
    return null;
  }

  private Spacing spaces(boolean oneSpace) {
    final int spaces = oneSpace ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
  }
}
