/*
 * PSI element for the alias in an ES6 export specifier. Its behaviour comes from the shared
 * import/export alias base, and it only supplies the export-alias element type when it is built
 * from a stub.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub;

public class ES6ExportSpecifierAliasImpl extends ES6ImportExportSpecifierAliasBase<ES6ExportSpecifierAliasStub> implements ES6ExportSpecifierAlias {
  public ES6ExportSpecifierAliasImpl(ASTNode node) {
    super(node);
  }

  public ES6ExportSpecifierAliasImpl(ES6ExportSpecifierAliasStub stub) {
    super(stub, ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
  }
}
