/*
 * Holds one suite node of a Jasmine test tree; the base constructor links it to its parent suite,
 * and the nested elements are collected in the order addChild receives them.
 */
package com.intellij.javascript.testFramework.jasmine;

import com.intellij.lang.javascript.psi.JSCallExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A {@code describe(name, ...)} suite with the suites and specs declared inside it, in file order. */
public class JasmineSuiteStructure extends AbstractJasmineElement {
  private final List<AbstractJasmineElement> myChildren = new ArrayList<>();

  public JasmineSuiteStructure(@NotNull String name, @NotNull JSCallExpression call, @Nullable JasmineSuiteStructure parent) {
    super(name, call, parent);
  }

  @Override
  public @NotNull List<AbstractJasmineElement> getChildren() {
    // The live list is returned, not a copy, so later addChild calls show up in it.
    return myChildren;
  }

  void addChild(@NotNull AbstractJasmineElement child) {
    myChildren.add(child);
  }
}
