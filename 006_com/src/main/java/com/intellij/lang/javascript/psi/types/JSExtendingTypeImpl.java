/*
 * Represents a type paired with a parent type that it extends, keeping both as final fields. Type
 * text and direct assignability go to the first type only, while serialization, hashing,
 * equivalence, hierarchy copying and visitor traversal cover both types. The stream constructor
 * reads the two types in the same order that serialize writes them, so the two methods must change
 * together.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtendingTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  @NotNull
  private final JSType myType;
  @NotNull
  private final JSType myParentType;

  public JSExtendingTypeImpl(@NotNull final JSType type, @NotNull final JSType parentType, @NotNull final JSTypeSource source) {
    super(source);
    myType = type;
    myParentType = parentType;
  }

  protected JSExtendingTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source);
    // The own type is read first and the parent second, mirroring serialize; swapping either side
    // would exchange the two types on a round trip.
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
    myParentType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    // Base data is written first, then the own type, then the parent type, in the order the stream
    // constructor reads them back.
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myParentType, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final JSType.TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    // Only the own type is rendered, so two values that differ only in their parent type print the
    // same text.
    myType.buildTypeText(format, builder);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Both resolved hashes are combined, which keeps the hash consistent with equivalence, since
    // equivalence compares both parts.
    return Objects.hash(myType.resolvedHashCode(), myParentType.resolvedHashCode());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                 @NotNull final ProcessingContext processingContext) {
    // The parent type plays no part here; the answer comes from the own type alone.
    return myType.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                             @Nullable final ProcessingContext processingContext,
                                             final boolean allowResolve) {
    // Precondition: type must be a JSExtendingTypeImpl, or this cast throws ClassCastException.
    final JSExtendingTypeImpl other = (JSExtendingTypeImpl)type;
    return myType.isEquivalentTo(other.myType, processingContext, allowResolve) &&
           myParentType.isEquivalentTo(other.myParentType, processingContext, allowResolve);
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @NotNull
  public JSType getParentType() {
    return myParentType;
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    final JSType type = JSTypeUtils.transformTypeHierarchySafe(getType(), childTransform);
    final JSType parentType = JSTypeUtils.transformTypeHierarchySafe(getParentType(), childTransform);
    // Reference comparison: when the transform returns both children unchanged, this instance is
    // reused instead of allocating a copy.
    return (type != getType() || parentType != getParentType()) ? new JSExtendingTypeImpl(type, parentType, getSource()) : this;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return new JSExtendingTypeImpl(getType(), getParentType(), source);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
    myParentType.accept(visitor);
  }
}
