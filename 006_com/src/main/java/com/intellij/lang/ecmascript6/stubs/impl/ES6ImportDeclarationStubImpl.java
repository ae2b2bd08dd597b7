/*
 * Records an ES6 import declaration as a stub whose only payload is its import kind. The kind is
 * packed into the base flag word through an enum flag element, so no extra stream data is written
 * and serialize is not overridden. The stream constructor therefore reads nothing beyond what
 * super restores, and getImportKind decodes the kind from the flags. Nothing is indexed.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportDeclarationStub;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6ImportDeclarationStubImpl extends JSStubBase<ES6ImportDeclaration> implements ES6ImportDeclarationStub {
  /**
   * The enum flag reserves enough bits for every ImportKind constant; adding constants changes the
   * stored flag layout.
   */
  private static final EnumStructureElement<ES6ImportDeclaration.ImportKind> IMPORT_KIND_FLAG = new EnumStructureElement<>(ES6ImportDeclaration.ImportKind.class);
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IMPORT_KIND_FLAG);

  public ES6ImportDeclarationStubImpl(ES6ImportDeclaration psi, StubElement parent) {
    super(psi, parent, ES6ElementTypes.IMPORT_DECLARATION);
    // The kind lives only in the flags, so it is written here rather than kept in a field.
    writeFlag(IMPORT_KIND_FLAG, psi.getImportKind());
  }

  /**
   * Needs no reads of its own because the import kind arrives with the flags.
   */
  public ES6ImportDeclarationStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, ES6ElementTypes.IMPORT_DECLARATION);
  }

  @Override
  public ES6ImportDeclaration createPsi() {
    return new ES6ImportDeclarationImpl(this);
  }

  @Override
  public void index(IndexSink sink) {
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  /**
   * Declared not-null; the value comes from whatever kind the PSI constructor wrote into the
   * flags.
   */
  @NotNull
  @Override
  public ES6ImportDeclaration.ImportKind getImportKind() {
    final ES6ImportDeclaration.ImportKind kind = readFlag(IMPORT_KIND_FLAG);
    return kind;
  }
}
