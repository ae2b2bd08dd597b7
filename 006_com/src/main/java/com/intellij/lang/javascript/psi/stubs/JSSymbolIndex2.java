/*
 * Registers a string-keyed stub index of JavaScript elements, exposing one shared key through
 * getKey.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/** The stub index of JavaScript symbols by name. */
public class JSSymbolIndex2 extends StringStubIndexExtension<JSElement> {
  /**
   * Lookups against this index use this same key object.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.symbol.index2");

  @Override
  @NotNull
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
