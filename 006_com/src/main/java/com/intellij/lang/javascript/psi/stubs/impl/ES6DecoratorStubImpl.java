/*
 * Stub for a decorator that stores the decorator name and, when present, its indexing data. The
 * stub is built either from the PSI or from a stub stream. Whether indexing data exists is kept as
 * a flag bit, so serialize and the stream constructor write and read the data only when that bit
 * is set. The wire order is the base stub data, then the name, then the optional indexing data.
 * index delegates entirely to JSElementIndexingDataStructureImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.typescript.psi.impl.ES6DecoratorImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6DecoratorStubImpl extends JSStubBase<ES6Decorator> implements ES6DecoratorStub {

  @Nullable private final JSElementIndexingDataStructure myIndexingData;
  @Nullable private final String myDecoratorName;

  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;

  /**
   * Extends the named-object flag layout with the indexing-data bit, and getFlagsStructure returns
   * this layout for the stub's flags.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSNamedObjectStubBase.FLAGS_STRUCTURE, HAS_INDEXING_DATA_FLAG);

  public ES6DecoratorStubImpl(ES6Decorator clazz, StubElement parent) {
    super(clazz, parent, JSStubElementTypes.ES6_DECORATOR);
    JSElementIndexingData indexingData = clazz.getIndexingData();
    // Null or empty indexing data is stored as null, so no bytes are written for it.
    myIndexingData = indexingData == null || indexingData.isEmpty() ? null : indexingData.toStructure();
    myDecoratorName = clazz.getDecoratorName();
    // The flag comes from the same null check as the field, so the bit is set exactly when
    // myIndexingData holds data.
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  public ES6DecoratorStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.ES6_DECORATOR);
    // Reads must match the order serialize writes: the name first, then the indexing data only if
    // its flag is set.
    myDecoratorName = dataStream.readNameString();
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
  }

  @Override
  public ES6Decorator createPsi() {
    return new ES6DecoratorImpl(this);
  }

  @Nullable
  @Override
  public JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);

    dataStream.writeName(myDecoratorName);

    // Tests the flag instead of the field; both constructors keep the two in agreement.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) {
      JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
    }
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  public void index(final IndexSink sink) {
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  @Nullable
  @Override
  public String getDecoratorName() {
    return myDecoratorName;
  }
}
