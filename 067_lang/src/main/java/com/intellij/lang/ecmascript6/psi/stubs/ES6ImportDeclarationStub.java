/*
 * Stub form of an import declaration that also stores its ImportKind.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;

import org.jetbrains.annotations.NotNull;

public interface ES6ImportDeclarationStub extends ES6ImportExportDeclarationStub<ES6ImportDeclaration> {
  @NotNull ES6ImportDeclaration.ImportKind getImportKind();
}
