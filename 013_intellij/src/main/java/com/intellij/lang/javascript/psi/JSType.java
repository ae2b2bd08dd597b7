package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JavaScript or TypeScript type as the type evaluation sees it.
 */
public interface JSType {
  /** No type is known: what {@code JSResolveUtil.getExpressionJSType(expression, file)} answers where the engine knows none. */
  JSType NO_TYPE = new com.intellij.lang.javascript.psi.types.JSAnyType(JSTypeSource.SourceLanguage.JS, false) {};
  /** Any value fits ({@code *}, {@code any}); an own object, so that it is ready whichever type class loads first. */
  JSType ANY = new com.intellij.lang.javascript.psi.types.JSAnyType(JSTypeSource.SourceLanguage.JS, true) {};

  /**
   * The forms a type's text is given in: plain, as code, for the user, resolved, and for indexes.
   */
  enum TypeTextFormat {
    SIMPLE, CODE, PRESENTABLE, RESOLVED, SERIALIZED
  }

  /**
   * Marks a type made of other types (arrays, mapped types, ...).
   */
  interface CompositeStructure {
  }

  @NotNull
  JSTypeSource getSource();

  /** The same type with another source; a type that cannot be copied answers itself. */
  default @NotNull JSType withNewSource(@NotNull JSTypeSource source) {
    return this;
  }

  default boolean isSourceStrict() {
    return getSource().isStrict();
  }

  default boolean isTypeScript() {
    return getSource().isTypeScript();
  }

  default boolean isJavaScript() {
    return getSource().isJavaScript();
  }

  default boolean isEcma() {
    return getSource().isEcma();
  }

  @NotNull
  String getTypeText();

  @NotNull
  String getTypeText(@NotNull TypeTextFormat format);

  @NotNull
  String getResolvedTypeText();

  /**
   * Writes the text of this type in the given format into the builder.
   */
  default void buildTypeText(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    if (builder.startProcessType(this)) builder.append(getTypeText(format));
  }

  /**
   * The element this type was made from, or null.
   */
  default @Nullable PsiElement getSourceElement() {
    return getSource().getSourceElement();
  }

  /**
   * A text that tells this type apart from others, for recursion guards and caches.
   */
  default @NotNull String getTypeId() {
    return getResolvedTypeText();
  }

  /**
   * Writes what the stored text form of this type holds beyond its class; nothing by default.
   */
  default void serialize(@NotNull StringBuilder outputStream) {
  }

  /**
   * The text of a value of this type, as code puts in for a missing value.
   */
  default @NotNull String getDefaultValue() {
    return "undefined";
  }

  /**
   * The function types this type can be called as.
   */
  default @NotNull Stream<JSType> getFunctionTypes(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    return Stream.empty();
  }

  boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext processingContext);

  boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext);

  boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve);

  /**
   * The type this one stands for once its aliases, generics and evaluable parts are worked out.
   */
  @NotNull
  JSType substitute();

  /** Substitutes this type with the generic arguments and values of the given context. */
  @NotNull
  default JSType substitute(@NotNull JSTypeSubstitutionContext context) {
    return substitute();
  }

  @NotNull
  JSType copyWithStrict(boolean strict);

  @NotNull
  JSRecordType asRecordType();

  @Nullable
  JSClass resolveClass();

  @NotNull
  JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> transformation);

  @NotNull
  JSType transformTypeHierarchy(@NotNull JSRecursiveTypeTransformer transformation);

  void accept(@NotNull JSRecursiveTypeVisitor visitor);

  int resolvedHashCode();

  @NotNull
  JSType getLocalCachedType(@NotNull Supplier<? extends JSType> factory, @NotNull LocalTypeKey cacheKey);

  <T> void setResolvedFlag(@NotNull Key<T> key, @Nullable T value);

  /**
   * Hands each type this one is made of to the visitor.
   */
  void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor);

  /**
   * A value stored on the resolved form of this type, or null when none is stored.
   */
  <T> @Nullable T getResolvedFlag(@NotNull Key<T> key);

  /**
   * Identifies the resolved form of this type: equal ids mean the same resolved type.
   */
  @NotNull
  JSResolvedTypeId getResolvedTypeId();

  /**
   * A key for a type cached beside a resolved type.
   */
  final class LocalTypeKey extends Key<JSType> {
    private LocalTypeKey(@NotNull String name) {
      super(name);
    }
  }

  static @NotNull LocalTypeKey createLocalTypeKey(@NotNull String name) {
    return new LocalTypeKey(name);
  }
}
