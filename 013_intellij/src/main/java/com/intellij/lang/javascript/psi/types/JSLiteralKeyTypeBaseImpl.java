/*
 * Represents a string literal type that is always strict and also records the type that the key
 * belongs to. Subclasses supply the parser prefix and the createInstance factory. Every copying
 * method goes through that factory, so copies keep the concrete subclass. Assignability treats the
 * key as a plain strict string literal. Serialized text, type id and equivalence also take the
 * referenced type into account.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for strict string literal key types that keep a reference to the type the key belongs to.
 */
public abstract class JSLiteralKeyTypeBaseImpl extends JSStringLiteralTypeImpl implements JSType.CompositeStructure, JSLiteralKeyType {
  @NotNull
  @Override
  public JSType getReferencedType() {
    return myReferencedType;
  }

  @NotNull
  private final JSType myReferencedType;

  public JSLiteralKeyTypeBaseImpl(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
    // Passing true makes every key type strict, including copies made through createInstance.
    super(literal, true, source);
    myReferencedType = referencedType;
  }

  @Override
  public JSPrimitiveLiteralType<String> asSimpleLiteralType() {
    // The result drops the referenced type and keeps the literal, strictness and source.
    return new JSStringLiteralTypeImpl(getLiteral(), isStrict(), getSource());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @Nullable ProcessingContext context) {
    // The referenced type plays no part here: a key type accepts what the equal plain literal
    // accepts.
    return ((JSStringLiteralTypeImpl)asSimpleLiteralType()).isDirectlyAssignableTypeImpl(type, context);
  }

  @NotNull
  protected abstract JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source);

  @NotNull
  @Override
  public abstract String getTypeParserPrefix();

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) {
      // For example, prefix P, referenced type text T and value a give P(T)("a").
      return getTypeParserPrefix()  + "(" + myReferencedType.getTypeText(format) + ")(\"" + myUnquotedValue + "\")";
    }

    return super.getTypeText(format);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> copyCondition) {
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(myReferencedType, copyCondition);
    // Reference equality means the transform changed nothing, so no new instance is built.
    if (newType == myReferencedType) {
      return this;
    }
    return createInstance(myUnquotedValue, newType, getSource());
  }

  @NotNull
  @Override
  protected JSStringLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return createInstance(getLiteral(), myReferencedType, source);
  }

  @NotNull
  @Override
  public JSLiteralType copyWithStrictness(boolean b) {
    // The copy is built through createInstance, whose constructor always passes strict=true to the
    // superclass.
    return createInstance(getLiteral(), myReferencedType, getSource());
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean allowsResolve) {
    // This requires the exact same runtime class, so different subclasses with equal literal and
    // referenced type never match. It also requires equal unquoted values and equivalent
    // referenced types, which are compared without a processing context.
    return getClass().equals(type.getClass()) &&
           myUnquotedValue.equals(((JSLiteralKeyTypeBaseImpl)type).myUnquotedValue) &&
           myReferencedType.isEquivalentTo(((JSLiteralKeyTypeBaseImpl)type).myReferencedType, null, allowsResolve);
  }

  @NotNull
  @Override
  public String getTypeId() {
    // The id joins the named-type id string, "Literal#", the literal, the prefix and the
    // referenced type's id, so keys of different owners get distinct ids.
    return getTypeIdStringForNamedType() + "Literal#" + getLiteral() + getTypeParserPrefix() + getReferencedType().getTypeId();
  }
}
