/*
 * Holds the indexed summary of a JavaScript variable: seven boolean flags, plus an optional
 * serialized type text and an optional initializer text. It can be built from a PSI variable, from
 * plain values, or read back from a stub stream. serialize writes the parent's data, then the type
 * text, then the initializer text, and the stream constructor reads them back in that same order.
 * Two presence flags decide whether each string is written at all, so the writer and the reader
 * stay aligned only while those flags match what was actually stored.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSVariableStubBaseImpl<T extends JSVariable> extends JSQualifiedObjectStubBase<T> implements JSVariableStubBase<T> {

  private static final BooleanStructureElement IS_CONST_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_BLOCK_SCOPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement TYPE_EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_TEXT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement KEEPS_INITIALIZER_STUB_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();

  /**
   * Combines the parent's flag layout with the seven flags declared above; getFlagsStructure
   * returns it for this class.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    JSQualifiedObjectStubBase.FLAGS_STRUCTURE, IS_CONST_FLAG, HAS_BLOCK_SCOPE_FLAG, TYPE_EXPLICITLY_DECLARED_FLAG, HAS_INITIALIZER_FLAG,
    HAS_INITIALIZER_TEXT_FLAG, KEEPS_INITIALIZER_STUB_FLAG, HAS_TYPE_FLAG
  );

  private final StringRef myInitializerText;
  private final StringRef myTypeString;

  public JSVariableStubBaseImpl(T psi, StubElement parent, @NotNull final IElementType elementType) {
    super(psi, parent, elementType);
    final JSType type = psi.getType();
    // The type text goes through the overridable hook below, so subclasses can change what is
    // stored; it is computed first because HAS_TYPE_FLAG is set from its result at the end.
    myTypeString = getTypeTextToSerialize(psi, type);

    // A variable with no type at all gets false here.
    writeFlag(TYPE_EXPLICITLY_DECLARED_FLAG, type != null && type.getSource().isExplicitlyDeclared());

    myInitializerText = StringRef.fromString(psi.getLiteralOrReferenceInitializerText());
    writeFlag(IS_CONST_FLAG, psi.isConst());
    writeFlag(HAS_BLOCK_SCOPE_FLAG, psi.hasBlockScope());
    writeFlag(HAS_INITIALIZER_FLAG, psi.hasInitializer());
    writeFlag(KEEPS_INITIALIZER_STUB_FLAG, JSStubIndexingUtils.keepsInitializerStub(psi));
    // Unlike HAS_INITIALIZER_FLAG, which comes straight from the PSI, this flag only records
    // whether a StringRef was kept, and serialize uses it to decide whether to write the text.
    writeFlag(HAS_INITIALIZER_TEXT_FLAG, myInitializerText != null);
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  /**
   * Returns the type in SERIALIZED text format, or null when there is no type; it is called from
   * the PSI constructor, so an override runs before the subclass's own constructor body.
   */
  @Nullable
  protected StringRef getTypeTextToSerialize(T psi, @Nullable JSType type) {
    //noinspection ConstantConditions
    return StringRef.fromString(type != null ? type.getTypeText(JSType.TypeTextFormat.SERIALIZED) : null);
  }

  public JSVariableStubBaseImpl(StubInputStream dataStream, StubElement parentStub, @NotNull final IElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    // Reads in the order serialize writes: type text first, then initializer text, each only when
    // its presence flag is set.
    myTypeString = readFlag(HAS_TYPE_FLAG) ? dataStream.readName() : null;
    myInitializerText = readFlag(HAS_INITIALIZER_TEXT_FLAG) ? dataStream.readName() : null;
  }

  public JSVariableStubBaseImpl(String name, 
                                boolean isConst, 
                                String typeString, 
                                String initializerText, 
                                String qName, 
                                StubElement parentStub, 
                                @NotNull final JSContext jsContext, 
                                @NotNull final JSAttributeList.AccessType accessType, 
                                @NotNull IElementType elementType) {
    super(name, qName, parentStub, jsContext, accessType, elementType);
    myTypeString = StringRef.fromString(typeString);
    myInitializerText = StringRef.fromString(initializerText);
    
    // Built from plain values, so block scope and explicit type are fixed to false, having an
    // initializer is taken to mean having initializer text, and KEEPS_INITIALIZER_STUB_FLAG is not
    // set here.
    writeFlag(IS_CONST_FLAG, isConst);
    writeFlag(HAS_BLOCK_SCOPE_FLAG, false);
    writeFlag(HAS_INITIALIZER_FLAG, myInitializerText != null);
    writeFlag(TYPE_EXPLICITLY_DECLARED_FLAG, false);
    writeFlag(HAS_INITIALIZER_TEXT_FLAG, myInitializerText != null);
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);

    // Absent strings are skipped entirely; the stream constructor checks the same flags to know
    // what follows the parent's data.
    if (readFlag(HAS_TYPE_FLAG)) {
      writeString(myTypeString, dataStream);
    }
    if (readFlag(HAS_INITIALIZER_TEXT_FLAG)) {
      writeString(myInitializerText, dataStream);
    }
  }
  
  @Override
  public String getTypeString() {
    return StringRef.toString(myTypeString);
  }

  @Override
  public boolean isTypeExplicitlyDeclared() {
    return readFlag(TYPE_EXPLICITLY_DECLARED_FLAG);
  }

  @Override
  public boolean isConst() {
    return readFlag(IS_CONST_FLAG);
  }

  @Override
  public boolean hasInitializer() {
    return readFlag(HAS_INITIALIZER_FLAG);
  }

  @Override
  public boolean keepsInitializerStub() {
    return readFlag(KEEPS_INITIALIZER_STUB_FLAG);
  }

  @Override
  public String getLiteralOrReferenceInitializerText() {
    return StringRef.toString(myInitializerText);
  }

  @Override
  public boolean hasBlockScope() {
    return readFlag(HAS_BLOCK_SCOPE_FLAG);
  }

  @Override
  public boolean isHasBlockScope() {
    // Alias of hasBlockScope.
    return hasBlockScope();
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
