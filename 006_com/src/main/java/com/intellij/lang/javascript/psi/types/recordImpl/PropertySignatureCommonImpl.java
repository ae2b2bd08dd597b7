/*
 * Supplies default behaviour for record-type property signatures, built around name, type,
 * optionality and const flag. Copying transforms only the property type and returns the same
 * signature when the transform leaves that type unchanged. Equality uses name, optionality and
 * type, and the const flag plays no part in either equality or the hash. Presentation writes
 * TypeScript-style member text. The two static helpers hold the comparison and text rules, so
 * other signature kinds can reuse them.
 */
package com.intellij.lang.javascript.psi.types.recordImpl;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the property signatures share: copying, text, visiting and comparing by name, type and optionality.
 */
public interface PropertySignatureCommonImpl extends JSRecordType.PropertySignature {
  /** The string literal type of the property name. */
  @Override
  default @Nullable JSType getKeyType() {
    // Built anew on each call from the member name, with an empty type source.
    return new com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl(getMemberName(), false, com.intellij.lang.javascript.psi.types.JSTypeSource.EMPTY_TS);
  }

  @Override
  default @NotNull JSRecordType.PropertySignature copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
    JSType initial = getJSType();
    JSType result = JSTypeUtils.transformTypeHierarchySafe(initial, transform);
    // The identity check means an unchanged type keeps this very signature, with no new object.
    if (initial == result) {
      return this;
    }
    // The copy is always a PropertySignatureImpl carrying over name, optionality, const flag and
    // member source, whatever the concrete class of this.
    return new JSRecordTypeImpl.PropertySignatureImpl(getMemberName(), result, isOptional(), isConst(), getMemberSource());
  }

  @Override
  default void appendMemberPresentation(@NotNull JSType.TypeTextFormat format,
                                        @NotNull JSTypeTextBuilder builder,
                                        @NotNull String typeSeparator,
                                        char quote) {
    // The member name itself is the printed name.
    appendPresentation(this, format, builder, typeSeparator, quote, getMemberName());
  }

  @Override
  default void acceptChildren(@NotNull JSRecursiveTypeVisitor typeVisitor) {
    // A signature without a type has no children to visit.
    JSType type = getJSType();
    if (type != null) {
      type.accept(typeVisitor);
    }
  }

  @Override
  default boolean isEquivalentTo(@Nullable JSRecordType.TypeMember other, @Nullable ProcessingContext context, boolean allowResolve) {
    return arePropertySignaturesEqual(this, other, context, allowResolve);
  }

  @Override
  default boolean isEquivalentTo(@Nullable JSRecordType.TypeMember other, boolean allowResolve) {
    // Same comparison as above, without a processing context.
    return arePropertySignaturesEqual(this, other, null, allowResolve);
  }

  @Override
  default int resolvedHashCode() {
    JSType type = getJSType();
    // A null type counts as 0 in the hash, and the const flag is left out, as it is in equality.
    return Objects.hash(getClass(), getMemberName(), type == null ? 0 : type.resolvedHashCode(), isOptional());
  }

  /**
   * Equal when the other is a property signature with the same name, optionality and an equivalent type.
   */
  static boolean arePropertySignaturesEqual(@NotNull JSRecordType.PropertySignature first,
                                            @Nullable JSRecordType.TypeMember otherRaw,
                                            @Nullable ProcessingContext processingContext,
                                            boolean allowResolve) {
    // This identity short-cut also makes a signature equal to itself when its type is null.
    if (otherRaw == first) return true;
    if (!(otherRaw instanceof JSRecordType.PropertySignature other)) return false;
    // Names compare with equals, so the exact text matters; an optional and a required property
    // never match.
    if (!first.getMemberName().equals(other.getMemberName()) || first.isOptional() != other.isOptional()) return false;
    JSType type = first.getJSType();
    // With a null type, the other must also lack a type. Otherwise the types are compared by
    // isEquivalentTo, which receives the context and resolve flag unchanged.
    return type != null ? type.isEquivalentTo(other.getJSType(), processingContext, allowResolve) : other.getJSType() == null;
  }

  /**
   * Writes "readonly name?: type": the name in quotes when it is no identifier, "?" for an optional property.
   */
  static void appendPresentation(@NotNull JSRecordType.PropertySignature signature,
                                 @NotNull JSType.TypeTextFormat format,
                                 @NotNull JSTypeTextBuilder builder,
                                 @NotNull String typeSeparator,
                                 char quote,
                                 @NotNull String name) {
    if (signature.isConst()) {
      builder.append("readonly ");
    }
    // Java-identifier names and names starting with "[" are written bare; others are quoted, e.g.
    // "a-b" with quote '"' is written with double quotes around it.
    builder.append(isIdentifier(name) || name.startsWith("[") ? name : quote + name + quote);
    if (signature.isOptional()) {
      builder.append("?");
    }
    JSType type = signature.getJSType();
    // Without a type the separator is omitted too, leaving e.g. "x?".
    if (type != null) {
      builder.append(typeSeparator);
      builder.append(type, format);
    }
  }

  private static boolean isIdentifier(@NotNull String name) {
    // Java identifier character rules decide: an empty name, or one starting with a digit such as
    // "1x", is not an identifier and gets quoted.
    if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) return false;
    for (int i = 1; i < name.length(); i++) {
      if (!Character.isJavaIdentifierPart(name.charAt(i))) return false;
    }
    return true;
  }
}
