package com.intellij.javascript.testFramework;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a test element sits in a test file: the names of the suites enclosing it, outermost first,
 * and the test's own name, null when the element is a suite.
 */
public class JsTestElementPath {
  private final List<String> mySuiteNames;
  private final String myTestName;
  private final PsiElement myTestElement;

  public JsTestElementPath(@NotNull List<String> suiteNames, @Nullable String testName, @NotNull PsiElement testElement) {
    mySuiteNames = List.copyOf(suiteNames);
    myTestName = testName;
    myTestElement = testElement;
  }

  @NotNull
  public List<String> getSuiteNames() {
    return mySuiteNames;
  }

  @Nullable
  public String getTestName() {
    return myTestName;
  }

  @NotNull
  public PsiElement getTestElement() {
    return myTestElement;
  }
}
