/*
 * Stub for a definition expression. On top of the qualified-object base it adds an optional
 * serialized type string, optional indexing data and an optional initializer reference, plus flags
 * for "is a declaration" and "type is explicitly declared". Each optional value has a presence
 * flag that the PSI constructor sets. serialize writes only the values whose flag is set, and the
 * stream constructor reads them back in the same order: type string, indexing data, initializer
 * reference. index runs the base indexing and then hands the indexing data to the shared helper.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration"})
public class JSDefinitionExpressionStubImpl extends JSQualifiedObjectStubBase<JSDefinitionExpression> implements JSDefinitionExpressionStub {

  private static final BooleanStructureElement TYPE_EXPLICITLY_DECLARED = new BooleanStructureElement();
  private static final BooleanStructureElement IS_DECLARATION = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_REFERENCE_FLAG = new BooleanStructureElement();

  // Appends the five flags to the base structure, and getFlagsStructure returns the result.
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE,
                                                                           TYPE_EXPLICITLY_DECLARED,
                                                                           IS_DECLARATION,
                                                                           HAS_TYPE_FLAG,
                                                                           HAS_INDEXING_DATA_FLAG,
                                                                           HAS_INITIALIZER_REFERENCE_FLAG);
  @Nullable
  private final StringRef myTypeString;
  @Nullable private final JSElementIndexingData myIndexingData;
  @Nullable private final StringRef myInitializerReference;

  public JSDefinitionExpressionStubImpl(final JSDefinitionExpression clazz, final StubElement parent) {
    super(clazz, parent, JSStubElementTypes.DEFINITION_EXPRESSION);
    final JSType type = clazz.getJSType();
    // The type is stored in its SERIALIZED text form. A missing type leaves the field null, so
    // HAS_TYPE_FLAG is false.
    myTypeString = type != null ? StringRef.fromString(type.getTypeText(JSType.TypeTextFormat.SERIALIZED)) : null;
    // False whenever there is no type at all, whatever the type's source would have been.
    writeFlag(TYPE_EXPLICITLY_DECLARED, type != null && type.getSource().isExplicitlyDeclared());
    final JSElementIndexingData indexingData = clazz.getIndexingData();
    // Empty indexing data counts as absent, so its flag is false and nothing is written for it.
    myIndexingData = (indexingData == null || indexingData.isEmpty()) ? null : indexingData;
    myInitializerReference = StringRef.fromString(clazz.getInitializerReference());
    writeFlag(IS_DECLARATION, clazz.isDeclaration());
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
    // Tests the resulting ref rather than the element's string, so the flag matches exactly what
    // serialize will write.
    writeFlag(HAS_INITIALIZER_REFERENCE_FLAG, myInitializerReference != null);
  }

  public JSDefinitionExpressionStubImpl(final StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.DEFINITION_EXPRESSION);
    // Must follow serialize's order: type string, then indexing data, then initializer reference.
    // Each is read only when its flag shows it was written, and is otherwise left null.
    myTypeString = readFlag(HAS_TYPE_FLAG) ? dataStream.readName() : null;
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataImpl.deserialize(dataStream, this) : null;
    myInitializerReference = readFlag(HAS_INITIALIZER_REFERENCE_FLAG) ? dataStream.readName() : null;
  }

  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    if (readFlag(HAS_TYPE_FLAG)) writeString(myTypeString, dataStream);
    // Each optional block is guarded by the same flag the stream constructor checks, so skipped
    // values leave no bytes behind.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataImpl.serialize(myIndexingData, dataStream);
    if (readFlag(HAS_INITIALIZER_REFERENCE_FLAG)) writeString(myInitializerReference, dataStream);
  }

  public void index(IndexSink sink) {
    super.index(sink);
    // The helper receives the indexing data even when it is null.
    JSElementIndexingDataImpl.index(myIndexingData, this, sink);
  }

  public JSDefinitionExpression createPsi() {
    return new JSDefinitionExpressionImpl(this);
  }

  // Returns null when no type was stored, that is when HAS_TYPE_FLAG is false.
  @Nullable
  public String getTypeString() {
    return myTypeString != null ? myTypeString.getString() : null;
  }

  public boolean isTypeExplicitlyDeclared() {
    return readFlag(TYPE_EXPLICITLY_DECLARED);
  }

  @Nullable
  public JSElementIndexingData getIndexingData() {
    return myIndexingData;
  }

  // Returns null when no initializer reference was stored.
  @Nullable
  public String getInitializerReference() {
    return myInitializerReference != null ? myInitializerReference.getString() : null;
  }

  @Override public boolean isDeclaration() {
    return readFlag(IS_DECLARATION);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
