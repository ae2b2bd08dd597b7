/*
 * Keeps a JavaScript element's name in a stub, together with one flag that decides whether the
 * name goes into the symbol index. Each constructor fills the name from a different source: the
 * PSI element, a plain string, or a stub stream. serialize appends the name after the base class
 * data, and the stream constructor reads it back from that same position, so the two must stay in
 * step. index reads the flag and the name to report a symbol occurrence.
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

  protected final StringRef myName;
  /**
   * The only flag of this class; index reports the name to JSSymbolIndex2 only when it is set.
   */
  protected static final BooleanStructureElement IS_SYMBOL_FLAG = new BooleanStructureElement();

  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_SYMBOL_FLAG);

  protected JSNamedObjectStubBase(final T psiElement,
                                  final StubElement parent,
                                  @NotNull final JSStubElementType<?, T> elementType) {
    super(psiElement, parent, elementType);
    JSStubElementType<?, T> type = elementType;
    // The element type decides for each element whether it counts as a symbol; index later reads
    // this flag instead of asking the type again.
    writeFlag(IS_SYMBOL_FLAG, type.shouldIndexSymbol(psiElement));
    myName = StringRef.fromString(psiElement.getName());
  }

  protected JSNamedObjectStubBase(final String name, final StubElement stubElement, @NotNull final IStubElementType type) {
    super(stubElement, type);
    myName = StringRef.fromString(name);
    // Stubs built from a bare name are always marked as symbols.
    writeFlag(IS_SYMBOL_FLAG, true);
  }

  protected JSNamedObjectStubBase(final StubInputStream dataStream, final StubElement parentStub, final IStubElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
    myName = dataStream.readName();
  }

  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myName, dataStream);
  }

  public String getName() {
    return StringRef.toString(myName);
  }

  protected boolean doIndexName() {
    return false;
  }

  public void index(final IndexSink sink) {
    String name = getName();
    IStubElementType type = getStubType();
    // A null name, or a stub type that is not a JSStubElementType, reports nothing, whatever the
    // flag holds.
    if (name != null && type instanceof JSStubElementType) {
      if (readFlag(IS_SYMBOL_FLAG)) {
        sink.occurrence(JSSymbolIndex2.KEY, name);
      }
    }
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
