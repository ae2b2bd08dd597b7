/*
 * Defers building an async function's result type: it stores the body's return type and produces
 * the Promise only when substituted or shown. substituteCompletely is the one place the wrapping
 * happens; substituteImpl and buildTypeTextImpl both delegate to it, so the substitution context
 * goes unused. Equality, hashing, visiting and hierarchy copying work on the stored type, not the
 * wrapped one.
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

import org.jetbrains.annotations.NotNull;

/**
 * The return type of a non-generator async function: the type its body returns, wrapped in a Promise when substituted
 * (a returned promise gives its awaited type, so the result is never a promise of a promise).
 */
public class JSAsyncReturnType extends JSTypeBaseImpl implements JSEvaluableType, JSTypeWithIncompleteSubstitution {
  /**
   * The type the body returns, before substitution and before any Promise wrapping.
   */
  private final @NotNull JSType myType;

  public JSAsyncReturnType(@NotNull JSTypeSource source, @NotNull JSType type) {
    super(source);
    myType = type;
  }

  /** Deserializing constructor: reads the returned type written by serialize. */
  JSAsyncReturnType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    // Reads the single type that serialize writes.
    this(source, JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream));
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
  }

  public @NotNull JSType getType() {
    return myType;
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    JSType returned = myType.substitute();
    // A body returning Promise<number> gives number here, so the result is Promise<number>; a body
    // returning string gives null, so the result is Promise<string>.
    JSType awaited = JSTypeUtils.getPromiseComponentTypeOrNull(returned);
    return JSTypeUtils.wrapInPromiseType(awaited != null ? awaited : returned, getSource());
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
    myType.accept(visitor);
  }

  @Override
  protected int hashCodeImpl() {
    // Uses the stored type's resolved hash, matching isEquivalentToWithSameClass, which compares
    // the stored types.
    return myType.resolvedHashCode();
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // Only the stored types are compared, so a body returning number and one returning
    // Promise<number> are not equivalent, though both substitute to Promise<number>.
    return myType.isEquivalentTo(((JSAsyncReturnType)type).myType, context, allowResolve);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSAsyncReturnType(newSource, myType);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    JSType transformed = JSTypeUtils.transformTypeHierarchySafe(myType, transformation);
    // When the transformation leaves the stored type unchanged, this instance is returned instead
    // of a copy.
    return transformed == myType ? this : new JSAsyncReturnType(getSource(), transformed);
  }
}
