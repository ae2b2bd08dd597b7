/*
 * Represents a named type declared in a local scope, identified by its qualified name and a flag
 * for whether it inherits from function. The scope element is found lazily from the type's source
 * and cached. Equivalence needs an equal name, scope and flag. Serialization writes the name and
 * flag after the parent's data, and the stream constructor reads them back in that order.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLocalNamedType extends JSNamedType {
  private @NotNull final JSQualifiedName myName;
  private final boolean myInheritsFunction;
  private final @NotNull NullableLazyValue<PsiElement> myLocalScope;

  protected JSLocalNamedType(@NotNull JSQualifiedName name, @NotNull JSTypeSource source, @NotNull JSTypeContext context, boolean inheritsFunction) {
    super(source, context);
    // Computed from this type's source on the first getLocalScope call, then cached; it may be
    // null.
    myLocalScope = NullableLazyValue.createValue(() -> JSTypeUtils.getLocalScopeFromSource(this));
    myName = name;
    myInheritsFunction = inheritsFunction;
  }

  protected JSLocalNamedType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myLocalScope = NullableLazyValue.createValue(() -> JSTypeUtils.getLocalScopeFromSource(this));
    // Reads in the order serialize writes: the parent's data, then the name string, then the
    // boolean. Changing one side alone breaks round-trips.
    myName = JSQualifiedNameImpl.fromQualifiedName(JSTypeSerializer.readString(inputStream));
    myInheritsFunction = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder stream) {
    super.serialize(stream);
    JSTypeSerializer.writeString(myName.getQualifiedName(), stream);
    JSTypeSerializer.writeBoolean(myInheritsFunction, stream);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType rawType, ProcessingContext context, boolean allowResolve) {
    // Objects.equals lets two types whose scopes are both null match; comparing forces both lazy
    // scopes to be computed.
    return myName.equals(((JSLocalNamedType)rawType).myName) &&
           Objects.equals(getLocalScope(), ((JSLocalNamedType)rawType).getLocalScope()) &&
           myInheritsFunction == ((JSLocalNamedType) rawType).myInheritsFunction;
  }

  @Override
  @NotNull
  public JSQualifiedName getQualifiedName() {
    return myName;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    return myName.getQualifiedName();
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the name and flag; the copy finds its own local scope lazily from the new source.
    return new JSLocalNamedType(myName, source, getTypeContext(), myInheritsFunction);
  }

  @Override
  @NotNull
  public JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    return new JSLocalNamedType(myName, getSource(), typeContext, myInheritsFunction);
  }

  @Override
  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Adds the class to the parent's hash; name and scope are not hashed here.
    return Objects.hash(super.resolvedHashCodeImpl(), getClass());
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public @Nullable PsiElement getLocalScope() {
    return myLocalScope.getValue();
  }
}
