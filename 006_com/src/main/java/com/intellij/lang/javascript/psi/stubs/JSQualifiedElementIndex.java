/*
 * Registers a stub index from integer keys to qualified named declarations; getKey hands the
 * platform this class's single shared key object.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.stubs.IntStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of declarations by the hash of their qualified name. */
public class JSQualifiedElementIndex extends IntStubIndexExtension<JSQualifiedNamedElement> {
  /**
   * Callers query the index through this same key, so its name string identifies the index.
   */
  public static final StubIndexKey<Integer, JSQualifiedNamedElement> KEY = StubIndexKey.createIndexKey("js.qualified.element.index");

  @Override
  @NotNull
  public StubIndexKey<Integer, JSQualifiedNamedElement> getKey() {
    return KEY;
  }
}
