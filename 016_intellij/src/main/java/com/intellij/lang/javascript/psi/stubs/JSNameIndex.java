/*
 * Maps names to named declarations in a string-keyed stub index. getKey returns the shared KEY, so
 * lookups and this extension address the same index.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of named declarations by name. */
public class JSNameIndex extends StringStubIndexExtension<JSQualifiedNamedElement> {
  public static final StubIndexKey<String, JSQualifiedNamedElement> KEY = StubIndexKey.createIndexKey("js.name.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSQualifiedNamedElement> getKey() {
    return KEY;
  }
}
