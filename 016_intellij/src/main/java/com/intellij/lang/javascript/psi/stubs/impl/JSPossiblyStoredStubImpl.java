/*
 * Base stub for elements that may carry indexing data for implicit elements. The PSI constructors
 * take the data from the element. The stream constructors deserialize it right after the base
 * class data, and serialize writes it at that same point, so both sides must keep this order. The
 * data may be null and is passed to JSElementIndexingDataImpl as is, for both serialization and
 * indexing. The two constructor pairs differ only in the element type class they accept.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public abstract class JSPossiblyStoredStubImpl<T extends JSImplicitElementProvider> extends JSStubBase<T> implements
                                                                                                         JSImplicitElementProviderStub<T> {
  /** The flag of stubs that keep their indexing data only when there is some: set when the data follows in the stream. */
  public static final com.intellij.lang.javascript.index.flags.BooleanStructureElement HAS_INDEXING_DATA_FLAG =
    new com.intellij.lang.javascript.index.flags.BooleanStructureElement();

  /**
   * Holds whatever the element's getIndexingData or deserialization returned, including null.
   */
  @Nullable private final JSElementIndexingData myIndexingData;

  public JSPossiblyStoredStubImpl(final T psi, final StubElement parent, final IStubElementType<?, T> elementType) {
    super(psi, parent, elementType);
    myIndexingData = psi.getIndexingData();
  }

  public JSPossiblyStoredStubImpl(final StubInputStream dataStream, final StubElement parentStub, final IStubElementType<?, T> elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
    myIndexingData = JSElementIndexingDataImpl.deserialize(dataStream, this);
  }

  public JSPossiblyStoredStubImpl(final T psi, final StubElement parent, final com.intellij.psi.tree.IElementType elementType) {
    super(psi, parent, elementType);
    myIndexingData = psi.getIndexingData();
  }

  public JSPossiblyStoredStubImpl(final StubInputStream dataStream, final StubElement parentStub, final com.intellij.psi.tree.IElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
    myIndexingData = JSElementIndexingDataImpl.deserialize(dataStream, this);
  }

  /**
   * super.index is not called, so entries come solely from the indexing data.
   */
  public void index(IndexSink sink) {
    JSElementIndexingDataImpl.index(myIndexingData, this, sink);
  }

  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Written after the base data so the stream constructors find it where they read it.
    JSElementIndexingDataImpl.serialize(myIndexingData, dataStream);
  }

  @Nullable
  public JSElementIndexingData getIndexingData() {
    return myIndexingData;
  }
}
