/*
 * Models a string literal type that also carries a referenced type, so the literal acts as a key
 * tied to that type. Assignability is decided by a plain string literal copy of the same text.
 * Copying, equivalence and hashing also take the referenced type into account. Subclasses supply
 * the parser prefix and the createInstance factory that every copy goes through.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public abstract class JSLiteralKeyTypeBaseImpl extends JSStringLiteralTypeImpl
  implements JSType.CompositeStructure, JSLiteralKeyType {

  @NotNull
  private final JSType myReferencedType;
  @NotNull
  private final JSPrimitiveLiteralType<String> mySimpleLiteralType;

  public JSLiteralKeyTypeBaseImpl(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
    super(literal, false, source);
    myReferencedType = referencedType;
    // A separate plain literal with the same text and source, non-widening, so assignability
    // checks never see the referenced type.
    mySimpleLiteralType = new JSStringLiteralTypeImpl(literal, false, source);
  }

  @Override
  @NotNull
  public final JSPrimitiveLiteralType<String> asSimpleLiteralType() {
    return mySimpleLiteralType;
  }

  @Override
  @NotNull
  public final JSType getReferencedType() {
    return myReferencedType;
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext context) {
    // A key type for literal "a" accepts exactly what a plain "a" literal accepts, whatever its
    // referenced type is.
    return ((JSStringLiteralTypeImpl)asSimpleLiteralType()).isDirectlyAssignableTypeImpl(type, context);
  }

  @NotNull
  protected abstract JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal,
                                                             @NotNull JSType referencedType,
                                                             @NotNull JSTypeSource source);
  @Override
  @NotNull
  public abstract String getTypeParserPrefix();

  @Override
  @NotNull
  protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
    // The transform is applied to the referenced type; the literal text is kept as is.
    JSType referencedType = myReferencedType.transformTypeHierarchy(transform);
    // Returns this when the transform leaves the referenced type as the same object, so unchanged
    // hierarchies allocate nothing.
    return referencedType == myReferencedType ? this : createInstance(getLiteral(), referencedType, getSource());
  }

  @Override
  @NotNull
  protected final JSStringLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return createInstance(getLiteral(), myReferencedType, source);
  }

  @Override
  @NotNull
  public final JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    return myAllowWidening == allowWidening ? this : createInstance(getLiteral(), myReferencedType, getSource());
  }

  @Override
  public final boolean isEquivalentToWithSameClass(@NotNull JSType rawType,
                                                   ProcessingContext context,
                                                   boolean allowResolve) {
    // Needs rawType to be a JSLiteralKeyTypeBaseImpl, or the cast throws; both the text and the
    // referenced types must match.
    return myUnquotedValue.equals(((JSLiteralKeyTypeBaseImpl)rawType).myUnquotedValue)
           && myReferencedType.isEquivalentTo(((JSLiteralKeyTypeBaseImpl)rawType).myReferencedType, context, allowResolve);
  }

  @Override
  protected final int resolvedHashCodeImpl() {
    // The prefix and the referenced type's hash make keys with the same text but a different
    // subclass or referenced type hash apart.
    return Objects.hash(super.resolvedHashCodeImpl(), getTypeParserPrefix(), getReferencedType().resolvedHashCode());
  }
}
