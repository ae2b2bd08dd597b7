package com.intellij.javascript.testFramework;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

/** A suite or test of a test file's structure: its name, the PSI that declares it and the suites and tests inside it. */
public abstract class AbstractTestStructureElement<T extends AbstractTestStructureElement<?>> {
  public abstract @NotNull String getName();

  /** The PSI that declares this suite or test; null when it has none. */
  public abstract PsiElement getEnclosingPsiElement();

  /** The suites and tests declared inside this one, in file order; none by default. */
  public @NotNull List<T> getChildren() {
    return Collections.emptyList();
  }
}
