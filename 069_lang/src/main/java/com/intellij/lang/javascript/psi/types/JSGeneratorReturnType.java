/*
 * Defers building a generator function's result type: it keeps the returned and yielded types,
 * either of which may be null, and an async flag, and builds Generator or AsyncGenerator only when
 * substituted or shown. substituteCompletely is the one place that builds it; substituteImpl and
 * buildTypeTextImpl delegate to it without using the context. Serialization writes the return
 * type, the yield type and the flag in that order, and the deserializing constructor reads them in
 * the same order, so the two must change together. Equality, hashing, visiting and hierarchy
 * copying all use the stored parts.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The return type of a generator function: Generator (AsyncGenerator for an async one) of the yielded type and the
 * returned type when substituted; a type not found is any.
 */
public class JSGeneratorReturnType extends JSTypeBaseImpl implements JSEvaluableType, JSTypeWithIncompleteSubstitution {
  /**
   * Null when the returned type is not known; substitution turns it into any.
   */
  private final @Nullable JSType myReturnType;
  /**
   * Null when the yielded type is not known; substitution turns it into any.
   */
  private final @Nullable JSType myYieldType;
  /**
   * Chooses AsyncGenerator over Generator as the name of the built type; it also takes part in
   * hashing and equivalence.
   */
  private final boolean myAsync;

  public JSGeneratorReturnType(@NotNull JSTypeSource source, @Nullable JSType returnType, @Nullable JSType yieldType, boolean async) {
    super(source);
    myReturnType = returnType;
    myYieldType = yieldType;
    myAsync = async;
  }

  /** Deserializing constructor: reads back what serialize writes, in the same order. */
  JSGeneratorReturnType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    // Java evaluates arguments left to right, so the return type, the yield type and the flag are
    // read in the order serialize wrote them.
    this(source,
         JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream),
         JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream),
         JSTypeSerializer.readBoolean(inputStream));
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myReturnType, outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myYieldType, outputStream);
    JSTypeSerializer.writeBoolean(myAsync, outputStream);
  }

  public boolean isAsync() {
    return myAsync;
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    JSTypeSource source = getSource();
    // The name is resolved as an explicitly declared type against the source's element.
    JSType generator = JSNamedTypeFactory.createExplicitlyDeclaredType(myAsync ? "AsyncGenerator" : "Generator", source.getSourceElement());
    // Type arguments go in the order yield, return, next: a generator that yields string and
    // returns number, with async false, becomes Generator<string, number, any>; the third argument
    // is always any.
    return new JSGenericTypeImpl(source, generator, Arrays.asList(orAny(myYieldType), orAny(myReturnType), JSAnyType.get(source)));
  }

  private @NotNull JSType orAny(@Nullable JSType type) {
    // A known part is substituted; a null part becomes any, with this type's source.
    return type != null ? type.substitute() : JSAnyType.get(getSource());
  }

  @Override
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    return substituteCompletely();
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    substituteCompletely().buildTypeText(format, builder);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Null parts are skipped, so a visitor sees only the known parts, return type first.
    if (myReturnType != null) myReturnType.accept(visitor);
    if (myYieldType != null) myYieldType.accept(visitor);
  }

  @Override
  protected int hashCodeImpl() {
    // A null part hashes as 0, and the async flag is hashed too, in step with equivalence, which
    // compares the flag and both parts.
    return Objects.hash(myReturnType == null ? 0 : myReturnType.resolvedHashCode(), myYieldType == null ? 0 : myYieldType.resolvedHashCode(), myAsync);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    JSGeneratorReturnType other = (JSGeneratorReturnType)type;
    return myAsync == other.myAsync &&
           equivalent(myReturnType, other.myReturnType, context, allowResolve) &&
           equivalent(myYieldType, other.myYieldType, context, allowResolve);
  }

  private static boolean equivalent(@Nullable JSType a, @Nullable JSType b, ProcessingContext context, boolean allowResolve) {
    // Two null parts are equivalent, and a null a against a non-null b is not; with a non-null a,
    // isEquivalentTo decides, also when b is null.
    return a == null ? b == null : a.isEquivalentTo(b, context, allowResolve);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSGeneratorReturnType(newSource, myReturnType, myYieldType, myAsync);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    JSType returnType = JSTypeUtils.transformTypeHierarchySafe(myReturnType, transformation);
    JSType yieldType = JSTypeUtils.transformTypeHierarchySafe(myYieldType, transformation);
    // When neither part changed, this instance is returned instead of a copy.
    if (returnType == myReturnType && yieldType == myYieldType) return this;
    return new JSGeneratorReturnType(getSource(), returnType, yieldType, myAsync);
  }
}
