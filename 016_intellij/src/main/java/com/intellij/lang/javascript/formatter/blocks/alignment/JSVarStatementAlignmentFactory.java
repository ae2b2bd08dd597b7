/*
 * Hands out Alignment objects so that the "=" signs and the declared identifiers line up in
 * JavaScript var statements and in runs of assignment statements. The factory keeps one pair of
 * alignments as shared state. Each getAlignment call either reuses that pair or, when the child
 * starts a statement that should not join the current group, replaces it through resetAlignments
 * first. Results therefore depend on the order in which children are visited. When
 * ALIGN_VAR_STATEMENTS is DO_NOT_ALIGN, every call returns null.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSVarStatementAlignmentFactory implements ASTNodeBasedAlignmentFactory {

  private final JSCodeStyleSettings myJSCodeStyleSettings;

  /**
   * These two are shared across calls until a new group starts; they are replaced, never changed
   * in place.
   */
  private Alignment myEqualsSignAlignment;
  private Alignment myIdentifierAlignment;


  public JSVarStatementAlignmentFactory(JSCodeStyleSettings jsCodeStyleSettings) {
    myJSCodeStyleSettings = jsCodeStyleSettings;
    resetAlignments();
  }

  @Override
  public Alignment getAlignment(@NotNull final ASTNode child) {
    final IElementType childType = child.getElementType();
    if (myJSCodeStyleSettings.ALIGN_VAR_STATEMENTS != JSCodeStyleSettings.DO_NOT_ALIGN) {
      final ASTNode parent = child.getTreeParent();
      if (parent != null) {
        final IElementType parentType = parent.getElementType();
        // An "=" directly inside a variable node takes the current equals alignment with no
        // restart check of its own. It relies on the check made for the children of the enclosing
        // var statement.
        if (JSElementTypes.BODY_VARIABLES.contains(parentType) && child.getElementType() == JSTokenTypes.EQ) {
          return myEqualsSignAlignment;
        }
        else if (parentType == JSStubElementTypes.VAR_STATEMENT) {
          if (shouldRestartAlignment(parent, child)) {
            resetAlignments();
          }
          // The modifier keyword, semicolons, commas and the statement's first child get no
          // alignment; the other children share myIdentifierAlignment.
          if (!JSTokenTypes.VAR_MODIFIERS.contains(childType) &&
              childType != JSTokenTypes.SEMICOLON &&
              childType != JSTokenTypes.COMMA &&
              parent.getFirstChildNode() != child) {
            return myIdentifierAlignment;
          }
        }
        else if (parentType == JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
          final ASTNode statement = parent.getTreeParent();
          // A group resets whenever the parent of the assignment is not an expression statement
          // that starts with it. For example, the inner assignment in a = b = 1 has an assignment
          // as its parent, so it starts a fresh group.
          if (!isAssignmentExpression(statement) || shouldRestartAlignment(statement, child)) {
            resetAlignments();
          }
          if (childType == JSTokenTypes.EQ) {
            return myEqualsSignAlignment;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns false for any child that is not the statement's first child other than comments and
   * whitespace, so only a statement's start can reset. At that start it returns true, unless
   * ALIGN_MULTIPLE_ASSIGNMENTS is set and the statement directly follows a var or assignment
   * statement across at most one line break. So in "a = 1;\nb = 2;" b joins a's group, while
   * "\n\n" (two breaks) starts a new group. A statement made only of comments and whitespace gives
   * -1 and always restarts.
   */
  private boolean shouldRestartAlignment(@NotNull final ASTNode statement,
                                         @NotNull final ASTNode child) {
    final int statementStart = getStatementStartSkipComments(statement);
    if (statementStart == -1) return true;
    if (statementStart != child.getTextRange().getStartOffset()) return false;

    if (myJSCodeStyleSettings.ALIGN_VAR_STATEMENTS == JSCodeStyleSettings.VarStatementAlignment.ALIGN_MULTIPLE_ASSIGNMENTS) {
      final ASTNode prev = statement.getTreePrev();
      // Only whitespace directly before the statement can continue a group; a comment sitting
      // right there makes it restart.
      if (prev instanceof PsiWhiteSpace) {
        final ASTNode beforeStatement = prev.getTreePrev();
        if (beforeStatement != null) {
          final IElementType typeBefore = beforeStatement.getElementType();
          if ((isAssignmentExpression(beforeStatement) || typeBefore == JSStubElementTypes.VAR_STATEMENT) &&
              StringUtil.getLineBreakCount(prev.getChars()) <= 1) {
            return false;
          }
        }
      }
    }
    return true;
  }

  private static boolean isAssignmentExpression(@NotNull final ASTNode node) {
    if (node.getElementType() == JSElementTypes.EXPRESSION_STATEMENT) {
      final ASTNode child = node.getFirstChildNode();
      return child != null && child.getElementType() == JSStubElementTypes.ASSIGNMENT_EXPRESSION;
    }
    return false;
  }

  private void resetAlignments() {
    // The true flag allows a backward shift, so an earlier "=" can be moved right to match a later
    // one further right.
    myEqualsSignAlignment = Alignment.createAlignment(true);
    myIdentifierAlignment = Alignment.createAlignment();
  }

  private static int getStatementStartSkipComments(@NotNull final ASTNode statement) {
    // Returns the offset of the first real child. It gives -1 when there are no children or all of
    // them are comments or whitespace.
    for (ASTNode child = statement.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      final PsiElement psiElement = child.getPsi();
      if (!(psiElement instanceof PsiComment) && !(psiElement instanceof PsiWhiteSpace)) {
        return child.getTextRange().getStartOffset();
      }
    }
    return -1;
  }
}
