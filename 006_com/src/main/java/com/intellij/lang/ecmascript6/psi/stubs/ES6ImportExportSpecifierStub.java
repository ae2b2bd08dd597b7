package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.NotNull;

/** The stub of an import or export specifier: the name it refers to, and whether it is the default one. */
public interface ES6ImportExportSpecifierStub<T extends ES6ImportExportSpecifier> extends JSStubElement<T> {
  @NotNull
  String getReferencedName();

  boolean isDefault();
}
