/*
 * Registers a string-keyed stub index of qualified named elements, found by name through KEY.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of file-local classes and interfaces by name. */
public class TypeScriptLocalClassIndex extends StringStubIndexExtension<JSQualifiedNamedElement> {
  /**
   * getKey returns this same key object, so registration and lookups use one id.
   */
  public static final StubIndexKey<String, JSQualifiedNamedElement> KEY = StubIndexKey.createIndexKey("ts.local.class.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSQualifiedNamedElement> getKey() {
    return KEY;
  }
}
