package com.intellij.javascript.testFramework.jasmine;

import com.intellij.javascript.testFramework.AbstractTestStructureElement;
import com.intellij.javascript.testFramework.util.JSTestNamePattern;
import com.intellij.lang.javascript.psi.JSCallExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A suite ({@code describe(...)}) or spec ({@code it(...)}, {@code test(...)}) of a Jasmine-style test file. */
public abstract class AbstractJasmineElement extends AbstractTestStructureElement<AbstractJasmineElement> {
  private final String myName;
  private final JSCallExpression myCall;
  private final JasmineSuiteStructure myParent;

  protected AbstractJasmineElement(@NotNull String name, @NotNull JSCallExpression call, @Nullable JasmineSuiteStructure parent) {
    myName = name;
    myCall = call;
    myParent = parent;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  /** The call that declares this element. */
  public @NotNull JSCallExpression getEnclosingCallExpression() {
    return myCall;
  }

  @Override
  public @NotNull JSCallExpression getEnclosingPsiElement() {
    return myCall;
  }

  /** The enclosing suite, null at the top of the file. */
  public @Nullable JasmineSuiteStructure getParent() {
    return myParent;
  }

  /** Matches this element's own name literally. */
  public @NotNull JSTestNamePattern getNamePattern() {
    return JSTestNamePattern.literalPattern(myName);
  }
}
