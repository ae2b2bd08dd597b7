/*
 * Holds one wrapped base type and supplies the shared plumbing for a family of derived types. The
 * base is either given directly or read from a serialized stream. It is written back after the
 * superclass data, visited as the only child, and kept when the type is copied. Subclasses
 * implement create, which copyWithNewSource and copyTypeHierarchy use to rebuild the same concrete
 * class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

import static com.intellij.lang.javascript.psi.types.JSTypeSerializer.TYPE_SERIALIZER;

public abstract class JSApplyTypeBase extends JSSimpleTypeBaseImpl implements JSCodeBasedType, JSType.CompositeStructure {
  @NotNull protected final JSType myType;

  public JSApplyTypeBase(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(source);

    myType = baseType;
  }

  protected JSApplyTypeBase(@NotNull JSTypeSource source, @NotNull CharacterIterator iterator) {
    super(source);

    // The iterator must sit where serialize wrote the base type, which is directly after whatever
    // super.serialize emitted.
    myType = TYPE_SERIALIZER.read(source, iterator);
  }

  @Override
  public void serialize(@NotNull StringBuilder stream) {
    super.serialize(stream);
    // This write order must mirror the reading constructor, or deserialization reads the wrong
    // data.
    TYPE_SERIALIZER.write(myType, stream);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @NotNull
  public JSType getBaseType() {
    return myType;
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // The text ignores the base type entirely and always prints as the any type for this scope.
    return JSAnyType.get(getScope(), false).getTypeText(format);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return hashCode(); // TODO: optimize
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(final @NotNull JSType type, final @NotNull ProcessingContext context) {
    // TODO: attempt to evaluate this type and if successfully at least to compare it with given type
    return true;
  }

  @NotNull
  protected abstract JSApplyTypeBase create(@NotNull JSType baseType, @NotNull JSTypeSource source);

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource newSource) {
    return create(myType, newSource);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> copier) {
    JSType newType = copier.fun(myType);
    // The identity check returns this unchanged when the copier keeps the same base, so no new
    // instance is created.
    return newType == myType ? this : create(newType, getSource());
  }
}
