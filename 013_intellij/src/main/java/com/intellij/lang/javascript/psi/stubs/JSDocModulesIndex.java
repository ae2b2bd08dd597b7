package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of doc comments by the module name they declare. */
public class JSDocModulesIndex extends StringStubIndexExtension<JSDocComment> {
  public static final StubIndexKey<String, JSDocComment> KEY = StubIndexKey.createIndexKey("js.doc.modules.index");

  @Override
  @NotNull
  public StubIndexKey<String, JSDocComment> getKey() {
    return KEY;
  }
}
