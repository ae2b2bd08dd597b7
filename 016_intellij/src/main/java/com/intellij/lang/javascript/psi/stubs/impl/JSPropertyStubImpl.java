/*
 * Stub for a JavaScript object property that keeps, besides the qualified-name data of its base
 * class, implicit-element indexing data, an optional initializer reference and an optional
 * serialized type. Three flags travel with the stub: two record whether each optional string is
 * present in the stream, and one records whether the type was explicitly declared. serialize
 * writes the base data, indexing data, initializer reference and type in that order. The stream
 * constructor reads them back in the same order, skipping each string whose flag is off. index
 * adds the indexing data entries to those of the base class.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPropertyStubImpl extends JSQualifiedObjectStubBase<JSProperty> implements JSPropertyStub {
  private static final BooleanStructureElement TYPE_EXPLICITLY_DECLARED = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_REFERENCE_FLAG = new BooleanStructureElement();
  /**
   * Appends three flags to the base layout; getFlagsStructure returns this, so they belong to this
   * stub.
   */
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE,
                                                                           TYPE_EXPLICITLY_DECLARED,
                                                                           HAS_TYPE_FLAG,
                                                                           HAS_INITIALIZER_REFERENCE_FLAG);

  @Nullable private final JSElementIndexingData myIndexingData;
  @Nullable private final StringRef myInitializerReference;

  @Nullable private final StringRef myTypeString;

  public JSPropertyStubImpl(final JSProperty psi, final StubElement parentStub, final JSPropertyElementType type) {
    super(psi, parentStub, type);
    myIndexingData = psi.getIndexingData();
    myInitializerReference = StringRef.fromString(psi.getInitializerReference());
    JSType typeFromSource = psi.getType();
    // The type is stored as text in the SERIALIZED format, or as null when the property has no
    // type.
    myTypeString = StringRef.fromString(
      typeFromSource != null ? typeFromSource.getTypeText(JSType.TypeTextFormat.SERIALIZED) : null
    );

    writeFlag(HAS_TYPE_FLAG, typeFromSource != null);
    // True only when a type exists and its source says it was written explicitly; a property with
    // no type reads as not explicitly declared.
    writeFlag(TYPE_EXPLICITLY_DECLARED, typeFromSource != null && typeFromSource.getSource().isExplicitlyDeclared());
    // The flag follows the stored reference, so serialize and the stream constructor agree on
    // whether a string is present.
    writeFlag(HAS_INITIALIZER_REFERENCE_FLAG, myInitializerReference != null);
  }

  public JSPropertyStubImpl(final StubInputStream stream, final StubElement parentStub, final JSPropertyElementType type)
    throws IOException {
    super(stream, parentStub, type);
    myIndexingData = JSElementIndexingDataImpl.deserialize(stream, this);
    // Reads must follow serialize's order: indexing data first, then the reference, then the type,
    // each only if its flag is set.
    myInitializerReference = readFlag(HAS_INITIALIZER_REFERENCE_FLAG) ? stream.readName() : null;
    myTypeString = readFlag(HAS_TYPE_FLAG) ? stream.readName() : null;
  }

  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    JSElementIndexingDataImpl.serialize(myIndexingData, dataStream);
    if (readFlag(HAS_INITIALIZER_REFERENCE_FLAG)) {
      writeString(myInitializerReference, dataStream);
    }
    if (readFlag(HAS_TYPE_FLAG)) {
      writeString(myTypeString, dataStream);
    }
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  public JSProperty createPsi() {
    return new JSPropertyImpl(this);
  }

  @Nullable
  public JSElementIndexingData getIndexingData() {
    return myIndexingData;
  }

  public void index(final IndexSink sink) {
    // Base entries come first, then those from the indexing data, which may be null.
    super.index(sink);
    JSElementIndexingDataImpl.index(myIndexingData, this, sink);
  }

  @Nullable
  public String getInitializerReference() {
    return StringRef.toString(myInitializerReference);
  }

  @Nullable
  public String getTypeString() {
    return StringRef.toString(myTypeString);
  }

  @Override
  public boolean isTypeExplicitlyDeclared() {
    return readFlag(TYPE_EXPLICITLY_DECLARED);
  }
}
