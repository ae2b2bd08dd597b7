package com.intellij.javascript.testFramework.interfaces.mochaTdd;

import com.intellij.javascript.testFramework.AbstractTestFileStructureBuilder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** Finds the {@code suite('name', ...)} and {@code test('name', ...)} calls of a Mocha TDD file, by their string names. */
public class MochaTddFileStructureBuilder extends AbstractTestFileStructureBuilder<MochaTddFileStructure> {
  private static final MochaTddFileStructureBuilder INSTANCE = new MochaTddFileStructureBuilder();

  public static @NotNull MochaTddFileStructureBuilder getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull MochaTddFileStructure buildTestFileStructure(@NotNull JSFile jsFile) {
    MochaTddFileStructure structure = new MochaTddFileStructure(jsFile);
    collect(jsFile, structure.getRoot());
    return structure;
  }

  /** Walks {@code element}'s subtree; a suite or test found is added to {@code suite}; a test's body declares none. */
  private static void collect(@NotNull PsiElement element, @NotNull MochaTddFileStructure.Element suite) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSCallExpression call && call.getMethodExpression() instanceof JSReferenceExpression ref && ref.getQualifier() == null) {
        String callee = ref.getReferenceName();
        JSExpression[] arguments = call.getArguments();
        String name = arguments.length > 0 && arguments[0] instanceof JSLiteralExpression literal && literal.isQuotedLiteral()
                      ? literal.getStringValue() : null;
        if (name != null && "suite".equals(callee)) {
          collect(child, suite.addChild(name, call, true));
          continue;
        }
        if (name != null && "test".equals(callee)) {
          suite.addChild(name, call, false);
          continue;
        }
      }
      collect(child, suite);
    }
  }
}
