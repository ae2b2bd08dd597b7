/*
 * Extends the qualified-object stub for variables with a type text and a literal-or-reference
 * initializer text, plus boolean facts stored as flags. The flags are appended to the parent's
 * flag structure, and getFlagsStructure exposes the combined structure. A stub comes from PSI,
 * from a stub stream, or from explicit values. HAS_TYPE_FLAG and HAS_INITIALIZER_TEXT_FLAG decide
 * whether each string is present in the stream, so serialize and the stream constructor must test
 * the same flags in the same order.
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
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class JSVariableStubBaseImpl<T extends JSVariable> extends JSQualifiedObjectStubBase<T> implements JSVariableStubBase<T> {
  /**
   * Each element is one boolean slot in FLAGS_STRUCTURE, read and written through readFlag and
   * writeFlag.
   */
  private static final BooleanStructureElement IS_CONST_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_BLOCK_SCOPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement TYPE_EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_TEXT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();

  /**
   * Combines the parent's structure with these six elements; getFlagsStructure returns it, so flag
   * reads and writes on this stub resolve against it.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE, IS_CONST_FLAG, HAS_BLOCK_SCOPE_FLAG, TYPE_EXPLICITLY_DECLARED_FLAG, HAS_INITIALIZER_FLAG, HAS_INITIALIZER_TEXT_FLAG, HAS_TYPE_FLAG);

  private final StringRef myTypeString;
  private final StringRef myInitializerText;

  public JSVariableStubBaseImpl(T variable, StubElement parent, @NotNull final JSStubElementType<?, T> elementType) {
    super(variable, parent, elementType);
    JSType type = variable.getType();
    // Stores the type in its SERIALIZED text form; with no type the field is null.
    myTypeString = StringRef.fromString(type != null ? type.getTypeText(JSType.TypeTextFormat.SERIALIZED) : null);
    // True only when there is a type and its source reports that it was declared explicitly.
    writeFlag(TYPE_EXPLICITLY_DECLARED_FLAG, type != null && type.getSource().isExplicitlyDeclared());
    myInitializerText = StringRef.fromString(variable.getLiteralOrReferenceInitializerText());
    
    writeFlag(IS_CONST_FLAG, variable.isConst());
    writeFlag(HAS_BLOCK_SCOPE_FLAG, variable.hasBlockScope());
    // Taken from the PSI, so a variable can have an initializer while the initializer text is
    // absent.
    writeFlag(HAS_INITIALIZER_FLAG, variable.hasInitializer());
    // Presence flags let the stream omit strings that are absent.
    writeFlag(HAS_INITIALIZER_TEXT_FLAG, myInitializerText != null);
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  public JSVariableStubBaseImpl(final StubInputStream dataStream, final StubElement parentStub,
                                 @NotNull final IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);

    // Reads after the base fields, type before initializer, mirroring serialize.
    myTypeString = readFlag(HAS_TYPE_FLAG) ? dataStream.readName() : null;
    myInitializerText = readFlag(HAS_INITIALIZER_TEXT_FLAG) ? dataStream.readName() : null;
  }

  /**
   * Builds a stub from given values: block scope and explicit type are always false here, and
   * hasInitializer just follows whether initial text was given.
   */
  public JSVariableStubBaseImpl(String name, final boolean isConst, String type, String initial, String qName,
                                 final StubElement parentStub, @NotNull final JSContext jsContext, @NotNull final JSAttributeList.AccessType accessType,
                                 @NotNull final IStubElementType elementType) {
    super(name, qName, parentStub, jsContext, accessType, elementType);

    myTypeString = StringRef.fromString(type);
    myInitializerText = StringRef.fromString(initial);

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

    // Writes each string only when its presence flag is set, so absent values take no space in the
    // stream.
    if (readFlag(HAS_TYPE_FLAG)) writeString(myTypeString, dataStream);
    if (readFlag(HAS_INITIALIZER_TEXT_FLAG)) writeString(myInitializerText, dataStream);
  }

  @Override
  public String getTypeString() {
    // Null when the stub carries no type text.
    return myTypeString != null ? myTypeString.getString() : null;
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
  public String getLiteralOrReferenceInitializerText() {
    return myInitializerText != null ? myInitializerText.getString() : null;
  }

  @Override
  public boolean hasBlockScope() {
    return readFlag(HAS_BLOCK_SCOPE_FLAG);
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
