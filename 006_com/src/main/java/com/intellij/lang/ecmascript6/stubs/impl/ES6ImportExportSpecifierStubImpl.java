/*
 * Shared stub base for ES6 import and export specifiers, holding the referenced name and whether
 * the specifier is a default one. The name is stored as a stream string written after the base
 * data, while the default marker lives only in the flag word. The class is abstract and generic
 * over the specifier type, so concrete subclasses supply the element type. Specifiers add no index
 * keys.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportExportSpecifierStub;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ES6ImportExportSpecifierStubImpl<T extends ES6ImportExportSpecifier> extends JSStubBase<T>
  implements ES6ImportExportSpecifierStub<T> {
  private static final BooleanStructureElement IS_DEFAULT = new BooleanStructureElement();
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_DEFAULT);

  @Nullable private final String myReferencedName;

  /**
   * The element type is passed through so one base serves both import and export specifiers.
   */
  public ES6ImportExportSpecifierStubImpl(T psi, StubElement parent, IElementType elementType) {
    super(psi, parent, elementType);

    myReferencedName = psi.getReferenceName();
    // The default marker goes into the flags instead of the stream, so serialize does not write it
    // separately.
    writeFlag(IS_DEFAULT, psi.isDefault());
  }

  /**
   * Reads exactly one name, matching serialize; the default marker comes back with the flags.
   */
  public ES6ImportExportSpecifierStubImpl(StubInputStream dataStream, StubElement parentStub, final IElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    myReferencedName = dataStream.readNameString();
  }

  /**
   * A missing name is turned into an empty string so callers never see null.
   */
  @Override
  @NotNull
  public String getReferencedName() {
    return StringUtil.notNullize(myReferencedName);
  }

  @Override
  public void index(IndexSink sink) {

  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    dataStream.writeName(myReferencedName);
  }

  /**
   * Reads the marker written by the PSI constructor, restored with the flags.
   */
  @Override
  public boolean isDefault() {
    return readFlag(IS_DEFAULT);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
