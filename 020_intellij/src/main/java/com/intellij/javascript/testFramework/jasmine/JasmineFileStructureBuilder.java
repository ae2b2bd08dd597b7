/*
 * Builds the suite-and-spec tree of a file by walking its PSI from the top. Each unqualified call
 * to describe, it or test whose first argument is a quoted string becomes an element, parented to
 * the nearest suite found above it. The file structure gets top-level elements, and each suite
 * gets its own, in sibling order. Only suites' bodies are searched for nested elements.
 * TestFileStructureManager reaches the one shared instance through getInstance and the inherited
 * cached fetch.
 */
package com.intellij.javascript.testFramework.jasmine;

import com.intellij.javascript.testFramework.AbstractTestFileStructureBuilder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/** Finds the {@code describe(...)} suites and {@code it(...)} / {@code test(...)} specs of a file, by their string names. */
public class JasmineFileStructureBuilder extends AbstractTestFileStructureBuilder<JasmineFileStructure> {
  private static final JasmineFileStructureBuilder INSTANCE = new JasmineFileStructureBuilder();
  private static final String SUITE_NAME = "describe";
  /**
   * Both names make a spec; any other callee besides describe is passed over.
   */
  private static final Set<String> SPEC_NAMES = Set.of("it", "test");

  public static @NotNull JasmineFileStructureBuilder getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull JasmineFileStructure buildTestFileStructure(@NotNull JSFile jsFile) {
    JasmineFileStructure structure = new JasmineFileStructure(jsFile);
    collect(jsFile, null, structure);
    return structure;
  }

  /** Walks {@code element}'s subtree; a suite or spec found is added to {@code suite}, or to the file at the top. */
  private static void collect(@NotNull PsiElement element, @Nullable JasmineSuiteStructure suite, @NotNull JasmineFileStructure structure) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Non-calls and unrecognized calls are descended into with the same suite, so a describe
      // inside a wrapper function or callback still attaches to the suite around it.
      AbstractJasmineElement found = child instanceof JSCallExpression ? toElement((JSCallExpression)child, suite) : null;
      if (found == null) {
        collect(child, suite, structure);
        continue;
      }
      if (suite == null) structure.addElement(found);
      else suite.addChild(found);
      // a suite's body declares its own suites and specs; a spec's body declares none
      if (found instanceof JasmineSuiteStructure) collect(child, (JasmineSuiteStructure)found, structure);
    }
  }

  private static @Nullable AbstractJasmineElement toElement(@NotNull JSCallExpression call, @Nullable JasmineSuiteStructure suite) {
    // A qualified callee such as describe.skip is rejected here, because its reference has a
    // qualifier.
    if (!(call.getMethodExpression() instanceof JSReferenceExpression ref) || ref.getQualifier() != null) return null;
    String callee = ref.getReferenceName();
    boolean isSuite = SUITE_NAME.equals(callee);
    if (!isSuite && !SPEC_NAMES.contains(callee)) return null;
    JSExpression[] arguments = call.getArguments();
    // A name given as a variable or other non-string expression yields no element; collect still
    // walks that call's subtree.
    if (arguments.length == 0 || !(arguments[0] instanceof JSLiteralExpression literal) || !literal.isQuotedLiteral()) return null;
    String name = literal.getStringValue();
    if (name == null) return null;
    return isSuite ? new JasmineSuiteStructure(name, call, suite) : new JasmineSpecStructure(name, call, suite);
  }
}
