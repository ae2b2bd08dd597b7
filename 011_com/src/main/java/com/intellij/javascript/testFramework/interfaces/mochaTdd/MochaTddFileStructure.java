package com.intellij.javascript.testFramework.interfaces.mochaTdd;

import com.intellij.javascript.testFramework.AbstractTestFileStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** The suites and tests of a Mocha TDD file ({@code suite(...)} and {@code test(...)}), each suite holding its own, in file order. */
public class MochaTddFileStructure extends AbstractTestFileStructure {
  private final Element myRoot = new Element(null, null, true);

  public MochaTddFileStructure(@NotNull JSFile jsFile) {
    super(jsFile);
  }

  /** The file itself, as the suite that holds the top-level suites and tests. */
  @NotNull Element getRoot() {
    return myRoot;
  }

  @Override
  public boolean isEmpty() {
    return myRoot.myChildren.isEmpty();
  }

  /**
   * The call declaring the test {@code testName} inside the suites named by {@code suiteNames} (outermost first), or the call
   * of the last suite when {@code testName} is null; null when the file has none.
   */
  public @Nullable PsiElement findPsiElement(@NotNull List<String> suiteNames, @Nullable String testName) {
    Element current = myRoot;
    for (String suiteName : suiteNames) {
      current = current.findChild(suiteName, true);
      if (current == null) return null;
    }
    if (testName != null) current = current.findChild(testName, false);
    return current == null ? null : current.myCall;
  }

  /** A suite or a test. */
  static final class Element {
    private final String myName;
    private final JSCallExpression myCall;
    private final boolean mySuite;
    private final List<Element> myChildren = new ArrayList<>();

    Element(@Nullable String name, @Nullable JSCallExpression call, boolean suite) {
      myName = name;
      myCall = call;
      mySuite = suite;
    }

    @NotNull Element addChild(@NotNull String name, @NotNull JSCallExpression call, boolean suite) {
      Element child = new Element(name, call, suite);
      myChildren.add(child);
      return child;
    }

    private @Nullable Element findChild(@NotNull String name, boolean suite) {
      for (Element child : myChildren) {
        if (child.mySuite == suite && name.equals(child.myName)) return child;
      }
      return null;
    }
  }
}
