package com.intellij.javascript.testFramework.jasmine;

import com.intellij.javascript.testFramework.AbstractTestFileStructure;
import com.intellij.javascript.testFramework.JsTestElementPath;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The suites and specs of a Jasmine-style test file: the top-level ones, each suite holding its own, in file order. */
public class JasmineFileStructure extends AbstractTestFileStructure {
  private final List<AbstractJasmineElement> myElements = new ArrayList<>();

  public JasmineFileStructure(@NotNull JSFile jsFile) {
    super(jsFile);
  }

  void addElement(@NotNull AbstractJasmineElement element) {
    myElements.add(element);
  }

  /** The suites and specs declared at the top of the file (outside any suite). */
  public @NotNull List<AbstractJasmineElement> getElements() {
    return myElements;
  }

  @Override
  public @NotNull List<AbstractJasmineElement> getChildren() {
    return myElements;
  }

  @Override
  public boolean isEmpty() {
    return myElements.isEmpty();
  }

  /**
   * The element named by the path: each name picks a suite or spec among the previous one's children, starting at the top
   * of the file; a non-null {@code testName} then picks a spec inside the last suite. Null when no element has the path.
   */
  public @Nullable AbstractJasmineElement findJasmineElement(@NotNull List<String> names, @Nullable String testName) {
    List<AbstractJasmineElement> candidates = myElements;
    AbstractJasmineElement found = null;
    List<String> path = new ArrayList<>(names);
    if (testName != null) path.add(testName);
    for (int i = 0; i < path.size(); i++) {
      boolean last = i == path.size() - 1;
      found = null;
      for (AbstractJasmineElement candidate : candidates) {
        if (candidate.getName().equals(path.get(i)) && (last || candidate instanceof JasmineSuiteStructure) &&
            !(last && testName != null && !(candidate instanceof JasmineSpecStructure))) {
          found = candidate;
          break;
        }
      }
      if (found == null) return null;
      candidates = found instanceof JasmineSuiteStructure ? ((JasmineSuiteStructure)found).getChildren() : Collections.emptyList();
    }
    return found;
  }

  /** The call declaring the element {@link #findJasmineElement} finds, else null. */
  public @Nullable PsiElement findPsiElement(@NotNull List<String> names, @Nullable String testName) {
    AbstractJasmineElement element = findJasmineElement(names, testName);
    return element == null ? null : element.getEnclosingCallExpression();
  }

  /** The suite or spec whose callee ({@code describe}, {@code it}, {@code test}) is {@code element} or holds it as its name. */
  @Override
  public @Nullable JsTestElementPath findTestElementPath(@NotNull PsiElement element) {
    List<AbstractJasmineElement> pending = new ArrayList<>(myElements);
    while (!pending.isEmpty()) {
      AbstractJasmineElement candidate = pending.remove(pending.size() - 1);
      PsiElement callee = candidate.getEnclosingCallExpression().getMethodExpression();
      if (callee != null && (callee == element || callee == element.getParent())) {
        return findTestElementPath(candidate.getEnclosingCallExpression().getTextRange());
      }
      if (candidate instanceof JasmineSuiteStructure suite) pending.addAll(suite.getChildren());
    }
    return null;
  }

  /** Where the innermost suite or spec whose call contains {@code textRange} sits; null when the range is in none. */
  public @Nullable JsTestElementPath findTestElementPath(@NotNull TextRange textRange) {
    AbstractJasmineElement innermost = null;
    List<AbstractJasmineElement> candidates = myElements;
    while (true) {
      AbstractJasmineElement containing = null;
      for (AbstractJasmineElement candidate : candidates) {
        if (candidate.getEnclosingCallExpression().getTextRange().contains(textRange)) {
          containing = candidate;
          break;
        }
      }
      if (containing == null) break;
      innermost = containing;
      if (!(containing instanceof JasmineSuiteStructure)) break;
      candidates = ((JasmineSuiteStructure)containing).getChildren();
    }
    if (innermost == null) return null;
    List<String> suiteNames = new ArrayList<>();
    for (JasmineSuiteStructure suite = innermost instanceof JasmineSuiteStructure ? (JasmineSuiteStructure)innermost : innermost.getParent();
         suite != null; suite = suite.getParent()) {
      suiteNames.add(suite.getName());
    }
    Collections.reverse(suiteNames);
    String testName = innermost instanceof JasmineSpecStructure ? innermost.getName() : null;
    return new JsTestElementPath(suiteNames, testName, innermost.getEnclosingCallExpression());
  }
}
