/*
 * Provides a stub index keyed by strings whose values are JavaScript elements, found through the
 * shared KEY. Its version is the inherited version plus the JS file element type's version, so a
 * change in either one changes this index's version.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

public class JSSymbolQualifiedNamesIndex extends StringStubIndexExtension<JSElement> {
  public static final StubIndexKey<String, JSElement> KEY =
          StubIndexKey.createIndexKey("js.symbol.qualified.names.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }

  @Override
  public int getVersion() {
    return super.getVersion() + JSFileElementType.getVersion();
  }

}
