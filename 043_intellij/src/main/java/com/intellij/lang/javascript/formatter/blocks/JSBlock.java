/*
 * Represents one AST node as a formatting block and answers the formatter's questions about it:
 * child blocks, spacing between children, indent and alignment for a newly typed child, and
 * whether the node is incomplete. Child blocks are built lazily by SubBlockVisitor and cached, and
 * can also be replaced from outside through setSubBlocks. Spacing is delegated to
 * JSSpacingProcessor for each pair of JSBlock children. Every decision takes the dialect into
 * account, so the matching common and custom settings are read.
 */
package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.formatter.JSSpacingProcessor;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.types.JSClassElementType;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBlock implements ASTBlock {

  @NotNull protected final ASTNode myNode;
  @NotNull  protected final CodeStyleSettings mySettings;
  @Nullable private final Alignment myAlignment;
  @Nullable  private final Indent myIndent;
  @Nullable private final Wrap myWrap;
  /**
   * Null until getSubBlocks first builds the list or setSubBlocks assigns one.
   */
  private List<Block> mySubBlocks = null;

  private final Language myDialect;
  /**
   * Only stored and handed back through its getter and setter; nothing in this class reads it.
   */
  private Alignment myNextLevelAlignment;


  public JSBlock(@NotNull ASTNode node,
                 @Nullable Alignment alignment,
                 @Nullable Indent indent,
                 @Nullable Wrap wrap, @NotNull final CodeStyleSettings settings) {
    // Defaults the dialect to plain JavaScript.
    this(node, alignment, indent, wrap, settings, JavascriptLanguage.INSTANCE);
  }
  public JSBlock(@NotNull ASTNode node,
                 @Nullable Alignment alignment,
                 @Nullable Indent indent,
                 @Nullable Wrap wrap, @NotNull final CodeStyleSettings settings, final Language dialect) {


    this.myAlignment = alignment;
    this.myIndent = indent;
    this.myNode = node;
    this.myWrap = wrap;
    this.mySettings = settings;

    myDialect = dialect;
  }

  @NotNull
  public ASTNode getNode() {
    ASTNode myNode1 = myNode;
    if (myNode1 == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/formatter/blocks/JSBlock.getNode must not return null");
    }
    return myNode1;
  }

  @NotNull
  public TextRange getTextRange() {
    TextRange textRange = myNode.getTextRange();
    if (textRange == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/formatter/blocks/JSBlock.getTextRange must not return null");
    }
    return textRange;
  }

  @NotNull
  public List<Block> getSubBlocks() {
    // The visitor walks the node once, on first request, and the result is cached. Later calls,
    // and any list set through setSubBlocks, reuse the cached list without rebuilding it.
    if (mySubBlocks == null) {
      final SubBlockVisitor visitor = new SubBlockVisitor(this, getSettings(), myDialect);
      visitor.visit(myNode);
      mySubBlocks = visitor.getBlocks();
    }
    List<Block> mySubBlocks1 = mySubBlocks;
    if (mySubBlocks1 == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/formatter/blocks/JSBlock.getSubBlocks must not return null");
    }
    return mySubBlocks1;
  }

  @Nullable
  public Wrap getWrap() {
    return myWrap;
  }

  @Nullable
  public Indent getIndent() {
    return myIndent;
  }

  @Nullable
  public Alignment getAlignment() {
    return myAlignment;
  }

  @Nullable
  public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
    // Spacing is computed only when both children wrap AST nodes; for any other block pair this
    // block puts no spacing constraint on them.
    if (child1 instanceof JSBlock && child2 instanceof JSBlock) {
      return new JSSpacingProcessor(getNode(), ((JSBlock)child1).getNode(), ((JSBlock)child2).getNode(), mySettings, myDialect).getResult();
    }
    else {
      return null;
    }
  }

  @NotNull
  public ChildAttributes getChildAttributes(final int newChildIndex) {
    Indent indent = null;
    IElementType blockElementType = myNode.getElementType();
    final List<Block> subBlocks = getSubBlocks();

    JSBlock prevJSBlock = null;

    // A previous sibling exists only for indexes from 1 up to the child count; index 0 or an index
    // past the end leaves prevJSBlock null.
    if (newChildIndex > 0 && newChildIndex <= subBlocks.size()) {
      final Block prevBlock = subBlocks.get(newChildIndex - 1);

      if (prevBlock instanceof JSBlock) {
        prevJSBlock = (JSBlock)prevBlock;
      }
    }

    if (blockElementType == JSTokenTypes.DOC_COMMENT) {
      // Lines added inside a doc comment are indented by one space.
      ChildAttributes attributes = new ChildAttributes(Indent.getSpaceIndent(1), null);
      if (attributes == null) {
        throw new IllegalStateException(
          "@NotNull method com/intellij/lang/javascript/formatter/blocks/JSBlock.getChildAttributes must not return null");
      }
      return attributes;
    }
    else if (blockElementType == JSElementTypes.PACKAGE_STATEMENT) {
      // Reads the JS settings from the project's current code style, not from mySettings. Only the
      // value 1 gives package members a normal indent.
      final JSCodeStyleSettings customSettings =
        (JSCodeStyleSettings)CodeStyleSettingsManager.getSettings(myNode.getPsi().getProject()).getCustomSettings(JSCodeStyleSettings.class);

      if (customSettings.INDENT_PACKAGE_CHILDREN == 1) {
        indent = Indent.getNormalIndent();
      }
      else {
        indent = Indent.getNoneIndent();
      }
    }
    else if (blockElementType == JSElementTypes.BLOCK_STATEMENT ||
             blockElementType instanceof JSClassElementType ||
             blockElementType == JSElementTypes.OBJECT_LITERAL_EXPRESSION ||
             blockElementType == JSElementTypes.OBJECT_TYPE ||
             blockElementType == JSElementTypes.TYPESCRIPT_ENUM ||
             blockElementType == JSElementTypes.TYPESCRIPT_MODULE ||
             blockElementType == JSElementTypes.TYPESCRIPT_CLASS
      ) {
      indent = Indent.getNormalIndent();
    } else if (blockElementType == JSElementTypes.SWITCH_STATEMENT) {
      indent = calculateIndentInSwitch(prevJSBlock);
    } else if (blockElementType instanceof JSFileElementType ||
               blockElementType == JSElementTypes.EMBEDDED_CONTENT ||
               myNode.getPsi() instanceof JSFile) {
      indent = Indent.getNoneIndent();
    } else if (blockElementType == JSStubElementTypes.VAR_STATEMENT) {
      indent = Indent.getContinuationIndent();
    } else if (JSElementTypes.JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS.contains(blockElementType) || JSElementTypes.FUNCTION_EXPRESSIONS.contains(blockElementType) || blockElementType == JSElementTypes.ATTRIBUTE_LIST) {
      indent = Indent.getNoneIndent();
    }

    Alignment alignment = null;
    // Takes the first non-null alignment among children before the insertion point. For example,
    // with newChildIndex 3, where child 0 has no alignment and child 1 has A, the new child gets
    // A.
    for (int i = 0; (i < newChildIndex && i != subBlocks.size()); i++) {
      final Alignment alignment1 = subBlocks.get(i).getAlignment();
      if (alignment1 != null) {
        alignment = alignment1;
        break;
      }
    }

    if (blockElementType == JSElementTypes.FOR_STATEMENT || blockElementType == JSElementTypes.FOR_IN_STATEMENT) {
      // Once a closing parenthesis comes before the insertion point, the new child belongs to the
      // loop body, so it must not inherit alignment from the loop header.
      for (int i = 0; i < newChildIndex && i < subBlocks.size(); i++) {
        Block block = subBlocks.get(i);
        if (block instanceof JSBlock && ((JSBlock) block).getNode().getElementType() == JSTokenTypes.RPAR) {
          alignment = null;
          break;
        }
      }
    }

    ChildAttributes attributes = new ChildAttributes(indent, alignment);
    if (attributes == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/formatter/blocks/JSBlock.getChildAttributes must not return null");
    }
    return attributes;
  }

  public boolean isIncomplete() {
    return isIncomplete(myNode);
  }

  public void setSubBlocks(List<Block> subBlocks) {
    mySubBlocks = subBlocks;
  }

  public List<Block> getSubBlocksAsIs() {
    return mySubBlocks;
  }

  private static boolean isIncomplete(final ASTNode node) {
    // Looks at the last child that is not whitespace. If it is an error element the node is
    // incomplete; otherwise the check repeats inside that child. Reaching a node with no children
    // means the node is complete.
    node.getPsi().getFirstChild();
    ASTNode lastChild = node.getLastChildNode();
    while (lastChild != null && lastChild.getPsi() instanceof PsiWhiteSpace) {
      lastChild = lastChild.getTreePrev();
    }
    if (lastChild == null) return false;

    if (lastChild.getPsi() instanceof PsiErrorElement) {
      return true;
    }
    return isIncomplete(lastChild);
  }

  @NotNull
  public CodeStyleSettings getSettings() {
    CodeStyleSettings mySettings1 = mySettings;
    if (mySettings1 == null) {
      throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/formatter/blocks/JSBlock.getSettings must not return null");
    }
    return mySettings1;
  }

  public boolean isLeaf() {
    // Doc comments are never leaves, so their inner tokens get blocks of their own.
    if (myNode.getElementType() == JSTokenTypes.DOC_COMMENT) return false;
    return myNode.getFirstChildNode() == null;
  }

  public Alignment getNextLevelAlignment() {
    return myNextLevelAlignment;
  }

  public void setNextLevelAlignment(Alignment nextLevelAlignment) {
    myNextLevelAlignment = nextLevelAlignment;
  }

  private Indent calculateIndentInSwitch(final JSBlock prevBlock) {
    // With INDENT_CASE_FROM_SWITCH on, case labels get a normal indent, and statements after a
    // label get the doubled space indent. With it off, labels stay unindented, and statements get
    // a normal indent.
    final CommonCodeStyleSettings jsSettings = mySettings.getCommonSettings(myDialect);
    final boolean indentCase = jsSettings.INDENT_CASE_FROM_SWITCH;

    final Indent defaultIndent = indentCase ? Indent.getNormalIndent() : Indent.getNoneIndent();
    final Indent indentFromCase = indentCase ? getIndentWithNormal(Indent.Type.NORMAL) : Indent.getNormalIndent();

    ASTNode prevNode = prevBlock == null ? null : prevBlock.getNode();
    // Steps back over at most one whitespace node to reach the real previous sibling.
    if (prevNode != null && prevNode.getPsi() instanceof PsiWhiteSpace) {
      prevNode = prevNode.getTreePrev();
    }

    if (prevNode == null) {
      return defaultIndent;
    }

    // A new line right after a case that ends in break or return starts a new case label. Any
    // other case clause continues its statements.
    if (JSElementTypes.JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(prevNode.getElementType())) {
      final ASTNode caseChild = prevNode.getLastChildNode();
      if (caseChild != null) {
        if (caseChild.getElementType() == JSElementTypes.BREAK_STATEMENT || caseChild.getElementType() == JSElementTypes.RETURN_STATEMENT) {
          return defaultIndent;
        }
      }
    } else if (prevNode.getElementType() == JSTokenTypes.LBRACE) {
      return defaultIndent;
    }

    return indentFromCase;
  }

  @NotNull
  private Indent getIndentWithNormal(final Indent.Type indentType) {
    final CommonCodeStyleSettings jsSettings = mySettings.getCommonSettings(myDialect);
    final CommonCodeStyleSettings.IndentOptions indentOptions = jsSettings.getIndentOptions();

    assert indentOptions != null;
    final int extraIndent = indentType == Indent.Type.CONTINUATION ? indentOptions.CONTINUATION_INDENT_SIZE : indentOptions.INDENT_SIZE;
    // Adds INDENT_SIZE, or CONTINUATION_INDENT_SIZE for continuation, on top of one INDENT_SIZE.
    // With INDENT_SIZE 4, NORMAL gives 8 spaces; with a continuation size of 8, CONTINUATION gives
    // 12.
    final Indent spaceIndent = Indent.getSpaceIndent(indentOptions.INDENT_SIZE + extraIndent);
    if (spaceIndent == null) {
      throw new IllegalStateException(
        "@NotNull method com/intellij/lang/javascript/formatter/blocks/JSBlock.getIndentWithNormal must not return null");
    }
    return spaceIndent;
  }


}
