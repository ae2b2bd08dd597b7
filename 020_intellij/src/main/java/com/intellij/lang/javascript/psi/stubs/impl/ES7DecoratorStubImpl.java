/*
 * Stub for a decorator that adds optional indexing data to the named-object data of its base
 * class. One flag in the flags structure records whether that data exists. The PSI constructor
 * sets the flag, serialize writes the data only when the flag is set, and the stream constructor
 * reads the data back only when the flag is set. Writer and reader therefore agree through that
 * single flag. index runs the base indexing first and then passes the data, which may be null, to
 * the shared indexing helper.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.ES7Decorator;
import com.intellij.lang.javascript.psi.stubs.ES7DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.typescript.psi.impl.ES7DecoratorImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration"})
public class ES7DecoratorStubImpl extends JSNamedObjectStubBase<ES7Decorator> implements ES7DecoratorStub {

  @Nullable private final JSElementIndexingData myIndexingData;

  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;

  // Appends the indexing-data flag to the base class's flags structure, and getFlagsStructure
  // returns the result.
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSNamedObjectStubBase.FLAGS_STRUCTURE,
                                                                             HAS_INDEXING_DATA_FLAG);

  public ES7DecoratorStubImpl(ES7Decorator clazz, StubElement parent) {
    super(clazz, parent, JSStubElementTypes.ES7_DECORATOR);
    final JSElementIndexingData indexingData = clazz.getIndexingData();
    // Empty indexing data is stored as null, so the flag is false and no indexing data is written
    // to the stream.
    myIndexingData = indexingData == null || indexingData.isEmpty() ? null : indexingData;
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  public ES7DecoratorStubImpl(final StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.ES7_DECORATOR);
    // Runs after the base constructor has consumed its part of the stream, because the flag
    // decides whether indexing data follows it.
    myIndexingData = (readFlag(HAS_INDEXING_DATA_FLAG)) ? JSElementIndexingDataImpl.deserialize(dataStream, this) : null;
  }

  @Override
  public ES7Decorator createPsi() {
    return new ES7DecoratorImpl(this);
  }

  @Override
  @Nullable
  public JSElementIndexingData getIndexingData() {
    return myIndexingData;
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Writes the indexing data after the base fields, in the same position the stream constructor
    // reads it from.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataImpl.serialize(myIndexingData, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public void index(IndexSink sink) {
    super.index(sink);
    JSElementIndexingDataImpl.index(myIndexingData, this, sink);
  }
}
