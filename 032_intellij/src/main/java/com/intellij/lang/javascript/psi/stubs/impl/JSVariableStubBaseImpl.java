/*
 * Extends the qualified stub with variable data: const, block scope, whether the type was
 * explicitly declared, whether there is an initializer, plus the serialized type text and the
 * literal or reference initializer text. Values come from a PSI variable, from explicit arguments,
 * or from a stub stream. The two strings are kept as fields and go into the stream only when
 * HAS_TYPE_FLAG and HAS_INITIALIZER_TEXT_FLAG mark them present. Because of that, the flag writes,
 * serialize and the stream constructor have to stay in step.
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
import org.jetbrains.annotations.Nullable;

public abstract class JSVariableStubBaseImpl<T extends JSVariable> extends JSQualifiedObjectStubBase<T> implements JSVariableStubBase<T> {

  private static final BooleanStructureElement IS_CONST_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_BLOCK_SCOPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement TYPE_EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_TEXT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  /**
   * Six variable flags appended after the qualified-object structure; getFlagsStructure returns
   * this so they can be read and written.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    JSQualifiedObjectStubBase.FLAGS_STRUCTURE,
    IS_CONST_FLAG,
    HAS_BLOCK_SCOPE_FLAG,
    TYPE_EXPLICITLY_DECLARED_FLAG,
    HAS_INITIALIZER_FLAG,
    HAS_INITIALIZER_TEXT_FLAG,
    HAS_TYPE_FLAG
  );
  /**
   * Serialized type text, null when no type was recorded; HAS_TYPE_FLAG tracks whether it is
   * present.
   */
  private final StringRef myTypeString;
  private final StringRef myInitializerText;

  public JSVariableStubBaseImpl(final T variable, final StubElement parent, @NotNull final JSStubElementType<?, T> elementType) {
    super(variable, parent, elementType);
    final JSType type = variable.getType();
    myTypeString = getTypeTextToSerialize(variable, type);
    // True only when a type exists and its source marks it as explicit; an inferred type still
    // fills myTypeString but leaves this false.
    writeFlag(TYPE_EXPLICITLY_DECLARED_FLAG, type != null && type.getSource().isExplicitlyDeclared());
    myInitializerText = StringRef.fromString(variable.getLiteralOrReferenceInitializerText());
    writeFlag(IS_CONST_FLAG, variable.isConst());
    writeFlag(HAS_BLOCK_SCOPE_FLAG, variable.hasBlockScope());
    writeFlag(HAS_INITIALIZER_FLAG, variable.hasInitializer());
    // Both presence flags record whether the matching reference is non-null, and serialize writes
    // a string only when its flag is set.
    writeFlag(HAS_INITIALIZER_TEXT_FLAG, myInitializerText != null);
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  @Nullable
  protected StringRef getTypeTextToSerialize(T variable, @Nullable final JSType type){
    return StringRef.fromString(type != null ? type.getTypeText(JSType.TypeTextFormat.SERIALIZED) : null);
  }



  public JSVariableStubBaseImpl(final StubInputStream dataStream, final StubElement parentStub, @NotNull final IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    // Type text is read before initializer text, the same order serialize writes them, and each is
    // read only when its flag says it was written.
    myTypeString = readFlag(HAS_TYPE_FLAG) ? dataStream.readName() : null;
    myInitializerText = readFlag(HAS_INITIALIZER_TEXT_FLAG) ? dataStream.readName() : null;
    
  }

  public JSVariableStubBaseImpl(final String name, final boolean isConst, final String type, final String initial, final String qName, final StubElement parentStub, @NotNull final JSContext jsContext, @NotNull final JSAttributeList.AccessType accessType, @NotNull final IStubElementType elementType) {
    super(name, qName, parentStub, jsContext, accessType, elementType);
    myTypeString = StringRef.fromString(type);
    myInitializerText = StringRef.fromString(initial);
    writeFlag(IS_CONST_FLAG, isConst);
    writeFlag(HAS_BLOCK_SCOPE_FLAG, false);
    // Here the initializer flag comes from whether initializer text was passed, whereas the PSI
    // constructor asks the variable itself.
    writeFlag(HAS_INITIALIZER_FLAG, myInitializerText != null);
    writeFlag(TYPE_EXPLICITLY_DECLARED_FLAG, false);
    writeFlag(HAS_INITIALIZER_TEXT_FLAG, myInitializerText != null);
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    if (readFlag(HAS_TYPE_FLAG)) {
      writeString(myTypeString, dataStream);
    }
    if (readFlag(HAS_INITIALIZER_TEXT_FLAG)) {
      writeString(myInitializerText, dataStream);
    }
  }

  @Override
  public String getTypeString() {
    // Null when the stub holds no type text.
    return myTypeString != null ? myTypeString.getString() : null;
  }

  @Override
  public boolean isTypeExplicitlyDeclared() {
    return readFlag(TYPE_EXPLICITLY_DECLARED_FLAG).booleanValue();
  }

  @Override
  public boolean isConst() {
    return readFlag(IS_CONST_FLAG).booleanValue();
  }

  @Override
  public boolean hasInitializer() {
    return readFlag(HAS_INITIALIZER_FLAG).booleanValue();
  }

  @Override
  public String getLiteralOrReferenceInitializerText() {
    // Null when the stub holds no initializer text.
    return myInitializerText != null ? myInitializerText.getString() : null;
  }

  @Override
  public boolean hasBlockScope() {
    return readFlag(HAS_BLOCK_SCOPE_FLAG).booleanValue();
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
