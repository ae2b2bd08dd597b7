/*
 * Declares a string-keyed stub index from Closure Library module names to the literals declaring
 * them; both indexing and lookups go through KEY.
 */
package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The module-name string literals of Closure Library module declarations, by module name. */
public class JSGclModulesIndex extends StringStubIndexExtension<JSLiteralExpression> {
  /**
   * The ID must be unique among stub indexes, and getKey must return this same instance.
   */
  public static final StubIndexKey<String, JSLiteralExpression> KEY = StubIndexKey.createIndexKey("js.gcl.modules.index");

  @Override
  public @NotNull StubIndexKey<String, JSLiteralExpression> getKey() {
    return KEY;
  }
}
