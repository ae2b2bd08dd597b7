package com.intellij.javascript.testFramework.qunit;

import com.intellij.javascript.testFramework.AbstractTestFileStructureBuilder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the {@code module('name')} calls of a QUnit file and the {@code test('name', ...)} calls of each module (both also
 * as {@code QUnit.module} and {@code QUnit.test}). A test belongs to the module whose callback holds it, else to the last
 * module called before it.
 */
public class QUnitFileStructureBuilder extends AbstractTestFileStructureBuilder<QUnitFileStructure> {
  private static final QUnitFileStructureBuilder INSTANCE = new QUnitFileStructureBuilder();

  public static @NotNull QUnitFileStructureBuilder getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull QUnitFileStructure buildTestFileStructure(@NotNull JSFile jsFile) {
    QUnitFileStructure structure = new QUnitFileStructure(jsFile);
    collect(jsFile, new QUnitFileStructure.Module[]{null}, structure);
    return structure;
  }

  /** {@code current[0]} is the module that takes the next test found; null before the first module. */
  private static void collect(@NotNull PsiElement element, QUnitFileStructure.Module @NotNull [] current, @NotNull QUnitFileStructure structure) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSCallExpression call) {
        String callee = calleeName(call);
        String name = callee == null ? null : firstStringArgument(call);
        if (name != null && callee.equals("module")) {
          QUnitFileStructure.Module module = structure.addModule(name, call);
          QUnitFileStructure.Module outer = current[0];
          current[0] = module;
          collect(child, current, structure);
          // a module with a callback holds its own tests only; a flat module takes the tests that follow it
          JSExpression[] moduleArguments = call.getArguments();
          if (moduleArguments.length > 1 && !(moduleArguments[moduleArguments.length - 1] instanceof JSObjectLiteralExpression)) current[0] = outer;
          continue;
        }
        if (name != null && callee.equals("test")) {
          if (current[0] == null) current[0] = structure.addModule(null, null);
          current[0].addTest(name, call);
          continue;
        }
      }
      collect(child, current, structure);
    }
  }

  /** "module" or "test" for a call of that name, plain or qualified by QUnit; null otherwise. */
  private static @Nullable String calleeName(@NotNull JSCallExpression call) {
    if (!(call.getMethodExpression() instanceof JSReferenceExpression ref)) return null;
    JSExpression qualifier = ref.getQualifier();
    if (qualifier != null && !(qualifier instanceof JSReferenceExpression q && q.getQualifier() == null && "QUnit".equals(q.getReferenceName()))) {
      return null;
    }
    String name = ref.getReferenceName();
    return "module".equals(name) || "test".equals(name) ? name : null;
  }

  private static @Nullable String firstStringArgument(@NotNull JSCallExpression call) {
    JSExpression[] arguments = call.getArguments();
    if (arguments.length == 0 || !(arguments[0] instanceof JSLiteralExpression literal) || !literal.isQuotedLiteral()) return null;
    return literal.getStringValue();
  }
}
