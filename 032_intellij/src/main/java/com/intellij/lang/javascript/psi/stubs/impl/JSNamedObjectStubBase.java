/*
 * Base stub for named JavaScript elements, storing the name as a StringRef and one flag that says
 * whether the element is a symbol to index. When built from PSI, the element type decides the
 * flag; when built from a bare name, the flag is always true; when read from a stream, the name
 * follows the base stub data. serialize writes the base data and then the name, in that same
 * order. index adds the name to JSSymbolIndex2 only when the name is non-null, the stub type is a
 * JSStubElementType and the flag is set.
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
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class JSNamedObjectStubBase<T extends JSNamedElement> extends JSStubBase<T> implements JSStubElement<T>, com.intellij.psi.stubs.NamedStub<T> {
  protected static final BooleanStructureElement IS_SYMBOL_FLAG = new BooleanStructureElement();
  /**
   * Subclasses can use this single-flag layout, and it is what getFlagsStructure returns here.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_SYMBOL_FLAG);

  protected final StringRef myName;

  protected JSNamedObjectStubBase(T psiElement, StubElement parent, @NotNull IElementType elementType) {
    super(psiElement, parent, elementType);

    // Whether the element goes into the symbol index is decided by its element type when the stub
    // is built from PSI; a plain element type indexes every symbol, as JSStubElementType does by default.
    writeFlag(IS_SYMBOL_FLAG, !(elementType instanceof JSStubElementType<?, ?> stubType) || stubType.shouldIndexSymbol(psiElement));
    myName = StringRef.fromString(psiElement.getName());
  }

  protected JSNamedObjectStubBase(String name, StubElement parent, @NotNull IElementType elementType) {
    super(parent, elementType);
    myName = StringRef.fromString(name);
    // Stubs built only from a name have no PSI to consult, so they are always marked as symbols.
    writeFlag(IS_SYMBOL_FLAG, Boolean.TRUE);
  }

  protected JSNamedObjectStubBase(StubInputStream dataStream, StubElement parentStub, IElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    // The name is read after the base data, matching the order in which serialize writes it.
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

  public void index(IndexSink sink) {
    final String name = getName();
    final IStubElementType type = getStubType();

    // A null name or a stub type outside JSStubElementType adds nothing to the index, even when
    // the symbol flag is set.
    if (name != null && (type instanceof JSStubElementType)) {
      if (readFlag(IS_SYMBOL_FLAG)) {
        sink.occurrence(JSSymbolIndex2.KEY, name);
      }
    }
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
