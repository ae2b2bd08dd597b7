package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of function stubs: the qualified-object data, the written return type and the kind
 * flags of the function. Subclasses add their own flags on top of {@link #FLAGS_STRUCTURE}.
 */
public abstract class JSFunctionStubBaseImpl<T extends JSFunction> extends JSQualifiedObjectStubBase<T> implements JSFunctionStubBase<T> {
  private static final BooleanStructureElement RETURN_TYPE_DECLARED_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement GET_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement SET_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement CONSTRUCTOR_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement OVERRIDE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement REFERENCES_ARGUMENTS_FLAG = new BooleanStructureElement();

  public static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    JSQualifiedObjectStubBase.FLAGS_STRUCTURE,
    RETURN_TYPE_DECLARED_FLAG, GET_FLAG, SET_FLAG, CONSTRUCTOR_FLAG, OVERRIDE_FLAG, REFERENCES_ARGUMENTS_FLAG
  );

  private final StringRef myReturnType;

  protected JSFunctionStubBaseImpl(T function, StubElement parent, @NotNull IElementType elementType) {
    super(function, parent, elementType);
    PsiElement returnType = function.getReturnTypeElement();
    myReturnType = getReturnTypeTextToSerialize(function, returnType != null ? function.getReturnType() : null);
    writeFlag(RETURN_TYPE_DECLARED_FLAG, returnType != null);
    writeFlag(GET_FLAG, function.isGetProperty());
    writeFlag(SET_FLAG, function.isSetProperty());
    writeFlag(CONSTRUCTOR_FLAG, function.isConstructor());
    writeFlag(OVERRIDE_FLAG, function.isOverride());
    writeFlag(REFERENCES_ARGUMENTS_FLAG, function.isReferencesArguments());
  }

  protected JSFunctionStubBaseImpl(StubInputStream dataStream, StubElement parentStub, @NotNull IElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
    // Read after the parent's data, in the order serialize writes it.
    myReturnType = dataStream.readName();
  }

  /** The return type text the stub keeps: the text of the written return type (declared as {@code type}); subclasses may keep none. */
  @Nullable
  protected StringRef getReturnTypeTextToSerialize(T function, @Nullable JSType type) {
    PsiElement returnType = function.getReturnTypeElement();
    return StringRef.fromString(returnType != null ? returnType.getText() : null);
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myReturnType, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  /** Whether the qualified name of a function with this package and name goes into the index; it does unless a subclass says otherwise. */
  protected boolean doIndexQualifiedName(String packageName, String name) {
    return true;
  }

  @Override
  protected boolean doIndexQualifiedName() {
    JSQualifiedName namespace = getNamespace();
    return doIndexQualifiedName(namespace != null ? namespace.getQualifiedName() : null, getName());
  }

  @Override
  public String getReturnTypeString() {
    return StringRef.toString(myReturnType);
  }

  @Override
  public boolean isReturnTypeExplicitlyDeclared() {
    return readFlag(RETURN_TYPE_DECLARED_FLAG);
  }

  @Override
  public boolean isGetProperty() {
    return readFlag(GET_FLAG);
  }

  @Override
  public boolean isSetProperty() {
    return readFlag(SET_FLAG);
  }

  @Override
  public boolean isConstructor() {
    return readFlag(CONSTRUCTOR_FLAG);
  }

  @Override
  public boolean isOverride() {
    return readFlag(OVERRIDE_FLAG);
  }

  @Override
  public boolean isReferencesArguments() {
    return readFlag(REFERENCES_ARGUMENTS_FLAG);
  }

  /** The function PSI tells nothing of its use of this; a stub built from it keeps none. */
  @Override
  public boolean isReferencesThis() {
    return false;
  }

  /** Follows isReferencesThis: no stub built here records that a constructor runs without new. */
  @Override
  public boolean constructorCanBeInvokedWithoutNew() {
    return false;
  }

  /** Whether the function is called right where it is written, (function() {...})(); the function PSI tells nothing of it. */
  @Override
  public boolean isAnonymousFunCall() {
    return false;
  }
}
