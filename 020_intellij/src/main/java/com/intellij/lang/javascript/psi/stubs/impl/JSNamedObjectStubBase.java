/*
 * Base stub for named JavaScript elements that keeps the name and a flag saying whether the
 * element is indexed as a symbol. It has three constructors: from a PSI element, where the element
 * type decides the flag; from a plain name, where the flag is always set; and from a stub stream.
 * serialize writes the base data and then the name, and the stream constructor reads them back in
 * the same order. index adds the name to JSSymbolIndex2 only when all its conditions hold.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

abstract class JSNamedObjectStubBase<T extends JSNamedElement> extends JSStubBase<T> implements JSStubElement<T> {
  protected static final BooleanStructureElement IS_SYMBOL_FLAG = new BooleanStructureElement();
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_SYMBOL_FLAG);

  protected final StringRef myName;

  protected JSNamedObjectStubBase(final T psiElement, final StubElement parent, @NotNull final JSStubElementType<?,T> elementType) {
    super(psiElement, parent, elementType);
    // The element type decides, for this PSI element, whether it counts as a symbol.
    writeFlag(IS_SYMBOL_FLAG, elementType.shouldIndexSymbol(psiElement));
    myName = StringRef.fromString(psiElement.getName());
  }

  protected JSNamedObjectStubBase(final String name, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(parent, elementType);
    myName = StringRef.fromString(name);
    // Stubs built from a plain name are always marked as symbols.
    writeFlag(IS_SYMBOL_FLAG, true);
  }

  protected JSNamedObjectStubBase(final StubInputStream dataStream, final StubElement parentStub, final IStubElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
    // Read after the base data to mirror the order that serialize writes.
    myName = dataStream.readName();
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myName, dataStream);
  }

  public String getName() {
    return StringRef.toString(myName);
  }

  public void index(final IndexSink sink) {
    final String name = getName();

    final IStubElementType type = getStubType();
    // All three must hold: a non-null name, a JavaScript stub type and a set symbol flag;
    // otherwise nothing is indexed.
    if (name != null && type instanceof JSStubElementType && readFlag(IS_SYMBOL_FLAG)) {
      sink.occurrence(JSSymbolIndex2.KEY, name);
    }
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    // Subclasses with more flags return a larger structure here, as JSParameterStubImpl does.
    return FLAGS_STRUCTURE;
  }
}
