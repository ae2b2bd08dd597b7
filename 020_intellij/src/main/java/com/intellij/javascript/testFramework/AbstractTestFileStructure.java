package com.intellij.javascript.testFramework;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/** The suites and tests one test framework finds in a JavaScript file. */
public abstract class AbstractTestFileStructure {
  private final JSFile myJsFile;

  protected AbstractTestFileStructure(@NotNull JSFile jsFile) {
    myJsFile = jsFile;
  }

  public @NotNull JSFile getJsFile() {
    return myJsFile;
  }

  /** True when the file holds no suite or test of this framework. */
  public abstract boolean isEmpty();

  /** The suites and tests at the top of the file, in file order; none by default. */
  public @NotNull List<? extends AbstractTestStructureElement<?>> getChildren() {
    return Collections.emptyList();
  }

  /** Where the suite or test whose call {@code element} names sits (the anchor of its run marker); null when it names none. */
  public @Nullable JsTestElementPath findTestElementPath(@NotNull PsiElement element) {
    return null;
  }
}
