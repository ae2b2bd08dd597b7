/*
 * PSI for a break statement, which finds the statement it leaves by walking up the tree through
 * the shared static findTarget. An unlabeled break stops at the nearest enclosing loop or switch.
 * A labeled one stops only at an enclosing labeled statement with the same label text. The walk
 * ends at the first function or file it meets, so findTarget never returns a statement outside the
 * break's own function.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSStatementWithLabelReference;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of JSBreakStatement in the JavaScript tree: break, or break label. */
public class JSBreakStatementImpl extends JSElementImpl implements JSBreakStatement {
  public JSBreakStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSStatement getStatementToBreak() {
    // Loops and switches are the statements an unlabeled break may leave. The result is null when
    // neither encloses the break within its function.
    return findTarget(this, JSLoopStatement.class, JSSwitchStatement.class);
  }

  /**
   * The enclosing statement labeled with the label the statement names, else the nearest enclosing statement of the kinds
   * given; sought up to the statement's function or file.
   */
  static JSStatement findTarget(@NotNull JSStatementWithLabelReference statement, @NotNull Class<?>... kinds) {
    // A null label means an unlabeled break, which switches the match rule used in the loop below.
    PsiElement label = statement.getLabelIdentifier();
    for (PsiElement parent = statement.getParent(); parent != null && !(parent instanceof JSFunction) && !(parent instanceof PsiFile);
         parent = parent.getParent()) {
      // Only labeled statements have a label to compare. For any other parent, `named` is null and
      // the labeled test fails.
      PsiElement named = parent instanceof JSLabeledStatement ? ((JSLabeledStatement)parent).getLabelIdentifier() : null;
      // Labels are compared by text. In `outer: for (...) { while (...) { break outer; } }` the
      // while is skipped and the labeled statement is returned, whereas a plain break would return
      // the while.
      if (label == null ? PsiTreeUtil.instanceOf(parent, kinds) : named != null && named.getText().equals(label.getText())) {
        return (JSStatement)parent;
      }
    }
    // Null when the walk reaches a function, the file or the tree root without a match, such as a
    // label that names no enclosing statement.
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get visitJSBreakStatement; any other visitor goes to the superclass.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSBreakStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
