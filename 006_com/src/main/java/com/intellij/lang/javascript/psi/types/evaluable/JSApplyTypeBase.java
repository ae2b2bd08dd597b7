/*
 * Wraps a single base type and routes serialization, child visiting, copying and equivalence to
 * that one child. Subclasses supply create(), so that the copy methods rebuild the concrete
 * subclass rather than this abstract base. The stream constructor reads the base type back with
 * the same serializer that serialize() writes it with.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

abstract class JSApplyTypeBase extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSType.CompositeStructure {
  /**
   * The only child of this type, and it is never replaced in place: changed copies come from
   * create().
   */
  @NotNull protected final JSType myType;

  public JSApplyTypeBase(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(source);
    myType = baseType;
  }

  protected JSApplyTypeBase(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // The base type is written after whatever the superclass writes, so a reader must consume the
    // superclass part first.
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @NotNull
  public JSType getBaseType() {
    return myType;
  }

  @NotNull
  protected abstract JSApplyTypeBase create(@NotNull JSType type, @NotNull JSTypeSource source);

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return create(myType, source);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newBaseType = childTransform.fun(myType);
    // The identity check lets a transform that leaves the child untouched, such as an identity
    // function, return this same object without allocating.
    return newBaseType == myType ? this : create(newBaseType, getSource());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash is built from the same two parts that equivalence compares, so equivalent types
    // hash alike.
    return Objects.hash(getSourceElement(), myType.resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                ProcessingContext context,
                                                boolean allowResolve) {
    // Equivalence compares the source elements and the base types, as the hash does. The cast holds
    // because this is called only when both types have the same class.
    return Objects.equals(getSourceElement(), type.getSourceElement()) &&
           myType.isEquivalentTo(((JSApplyTypeBase)type).myType, context, allowResolve);
  }
}
