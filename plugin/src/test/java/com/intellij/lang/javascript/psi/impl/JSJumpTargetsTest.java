/*
 * Parses one snippet containing a labeled for, a do-while, a switch and an inner function. For
 * each break and continue, it records the class of the statement that getStatementToBreak or
 * getStatementToContinue returns. The expected list fixes the rules: an unlabeled break stops at
 * the nearest switch or loop, and an unlabeled continue at the nearest loop. A labeled jump goes
 * to the labeled statement. A break inside f finds nothing.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSStatementWithLabelReference;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The statement that a break leaves and a continue goes on with, from which the control flow joins their jumps. */
class JSJumpTargetsTest {
  @Test
  void aJumpGoesToTheStatementItsLabelNamesElseToTheNearestLoopOrForABreakSwitchButNotOutOfItsFunction() {
    JSFileTypesForTests.register();
    PsiFile file = PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject()).createFileFromText(
      "a.js", FileTypeRegistry.getInstance().getFileTypeByFileName("a.js"),
      "l: for (;;) { do { switch (b) { case 1: break; } continue; break l; } while (a); function f() { break; } continue l; }");
    // Jumps are found in document order: the break in the switch, the continue, break l, the break
    // inside f, then continue l.
    List<String> targets = PsiTreeUtil.findChildrenOfType(file, JSStatementWithLabelReference.class).stream().map(jump -> {
      JSStatement target = jump instanceof JSBreakStatement ? ((JSBreakStatement)jump).getStatementToBreak()
                                                            : ((JSContinueStatement)jump).getStatementToContinue();
      // A jump without a target prints null, as the break inside f does.
      return jump.getText() + " " + (target == null ? null : target.getClass().getSimpleName());
    }).toList();
    assertEquals(List.of("break; JSSwitchStatementImpl", "continue; JSDoWhileStatementImpl", "break l; JSLabeledStatementImpl",
                         "break; null", "continue l; JSLabeledStatementImpl"), targets);
  }
}
