/*
 * Wraps a type argument together with the name of the type parameter it is meant to fill, for
 * example a string argument named T. Printing, transformation, equivalence, hashing and visiting
 * all pass through to the wrapped type. The name rides along unchanged on every copy. Only
 * equivalence and hashing also take the name into account, so the same type given under two
 * different names is two distinct values.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type argument given by the name of the type parameter it fills ("Name = Type"): the type, and the name.
 */
public final class JSNamedTypeSubstitutorType extends JSTypeBaseImpl {
  private final @NotNull JSType myRealType;
  private final @NotNull String myGenericName;

  public JSNamedTypeSubstitutorType(@NotNull JSTypeSource source, @NotNull JSType realType, @NotNull String genericName) {
    super(source);
    myRealType = realType;
    myGenericName = genericName;
  }

  public @NotNull JSType getRealType() {
    return myRealType;
  }

  public @NotNull String getGenericName() {
    return myGenericName;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Only the real type is printed, so an argument for T of type string prints as plain "string",
    // without the name.
    myRealType.buildTypeText(format, builder);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    JSType type = JSTypeUtils.transformTypeHierarchySafe(myRealType, transformation);
    // When the transformed child is the same instance or null, this wrapper is returned as it is,
    // so an untouched hierarchy allocates nothing; otherwise a new wrapper keeps this source and
    // name.
    return type == myRealType || type == null ? this : new JSNamedTypeSubstitutorType(getSource(), type, myGenericName);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSNamedTypeSubstitutorType(newSource, myRealType, myGenericName);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    JSNamedTypeSubstitutorType other = (JSNamedTypeSubstitutorType)type;
    // Names must match exactly, by case-sensitive String.equals, and the real types must be
    // equivalent; the source plays no part.
    return myGenericName.equals(other.myGenericName) && myRealType.isEquivalentTo(other.myRealType, processingContext, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash mixes the name with the real type's resolved hash, so it stays consistent with the
    // equivalence check above, which also uses both.
    return Objects.hash(myGenericName, myRealType.resolvedHashCode());
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visitors reach only the real type, because the name is not a type.
    myRealType.accept(visitor);
  }
}
