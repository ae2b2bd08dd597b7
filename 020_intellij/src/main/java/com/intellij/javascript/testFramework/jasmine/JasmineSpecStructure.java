/*
 * A leaf of the Jasmine structure: it keeps its name, declaring call and enclosing suite, and has
 * no children of its own.
 */
package com.intellij.javascript.testFramework.jasmine;

import com.intellij.lang.javascript.psi.JSCallExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An {@code it(name, ...)} or {@code test(name, ...)} spec. */
public class JasmineSpecStructure extends AbstractJasmineElement {
  public JasmineSpecStructure(@NotNull String name, @NotNull JSCallExpression call, @Nullable JasmineSuiteStructure parent) {
    super(name, call, parent);
  }
}
