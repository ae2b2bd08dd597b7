package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;

/** The stub index of the parts (default bindings and named specifiers) of ES6 imports, keyed by the imported name. */
public class ES6ImportDeclarationPartIndex extends StringStubIndexExtension<ES6ImportExportDeclarationPart> {
  public static final StubIndexKey<String, ES6ImportExportDeclarationPart> KEY = StubIndexKey.createIndexKey("es6.import.declaration.part.index");

  @Override
  @NotNull
  public StubIndexKey<String, ES6ImportExportDeclarationPart> getKey() {
    return KEY;
  }
}
