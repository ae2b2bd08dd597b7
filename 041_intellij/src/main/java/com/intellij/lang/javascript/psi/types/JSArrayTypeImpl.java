/*
 * Models an array type `T[]` around one element type, which falls back to the any type for the
 * source's language when null is given. The element type drives serialization, type text, hashing,
 * equivalence and assignability. Several assignability checks delegate to the generic form
 * `Array<T>`, obtained through a local cached-type lookup and built by GenericArrayBuilder with a
 * primitive array base and the element type as its only argument. GenericArrayBuilder also turns
 * such a generic back into an array type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrayTypeImpl extends JSTypeBaseImpl implements JSArrayType, JSType.CompositeStructure {
  private final @NotNull JSType myType;

  private static final JSType.@NotNull LocalTypeKey GENERIC_ARRAY_KEY = JSType.createLocalTypeKey("js.array.generic.type");

  public JSArrayTypeImpl(@Nullable JSType type, @NotNull JSTypeSource typeSource) {
    super(typeSource);
    // Substituting the any type here means myType is never null for the rest of the object's life.
    myType = type != null ? type : JSAnyType.getWithLanguage(typeSource.getLanguage(), false);
  }

  protected JSArrayTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
    // The base constructor consumes its part of the stream first, so the element type must be read
    // here in the same order serialize writes it.
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(typeSource, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // Written after the base data, matching the read order of the stream constructor.
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
  }

  @Override
  public void acceptChildren(final @NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @Override
  public @NotNull JSGenericTypeImpl asGenericType() {
    // The supplier builds `Array<T>` from the element type, and GENERIC_ARRAY_KEY is the key for
    // this local cached entry.
    return (JSGenericTypeImpl)getLocalCachedType(
            () -> GenericArrayBuilder.getGenericType(this, myType),
            GENERIC_ARRAY_KEY);
  }

  @Override
  protected void buildTypeTextImpl(final @NotNull TypeTextFormat format, final @NotNull JSTypeTextBuilder builder) {
    // In code format for ECMA sources the element type is dropped and only the bare class name is
    // written.
    if (format == TypeTextFormat.CODE && isEcma()) {
      builder.append("Array");
      return;
    }
    // When the helper reports that the element text needs grouping, the parentheses keep `[]`
    // applying to the whole element, so element text X becomes `(X)[]`.
    final boolean wrapInBraces = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
    if (wrapInBraces) builder.append("(");
    myType.buildTypeText(format, builder);
    if (wrapInBraces) builder.append(")");
    builder.append("[]");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixing in the class keeps this hash apart from other type classes whose only content is the
    // same element type.
    return Objects.hash(getClass(), myType.resolvedHashCode());
  }

  @Override
  public @Nullable JSClass resolveClass() {
    // Only ECMA sources resolve to a class; every other source yields null.
    if (!isEcma()) return null;
    final PsiElement c = JSResolveUtil.findType("Array", getScope(), true);
    if (c instanceof JSClass) {
      return (JSClass)c;
    }
    return null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext processingContext) {
    // Arrays compare element-wise: `T[]` accepts `U[]` exactly when T accepts U.
    if (type instanceof JSArrayTypeImpl) {
      return myType.isDirectlyAssignableType(((JSArrayTypeImpl)type).getType(), processingContext);
    }
    if (type instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      // `Array<U>` is compared by its single argument, while any other generic is checked against
      // this array's own generic form.
      if (isGenericArray(genericType)) {
        return myType.isDirectlyAssignableType(genericType.getArguments().get(0), processingContext);
      } else {
        return asGenericType().isDirectlyAssignableType(type, processingContext);
      }
    }
    // Any primitive array type is accepted, whatever its contents.
    if (type instanceof JSPrimitiveArrayType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(type, processingContext);
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType type, @NotNull ProcessingContext processingContext) {
    final JSTypeCastUtil.AssignableResult superResult = super.isDirectlyAssignableTypeCommon(type, processingContext);
    // A strict result from the base check is kept as is; only a non-strict one falls back to the
    // generic form, whose boolean answer is then wrapped as strict.
    if (superResult.isStrict()) {
      return superResult;
    }

    return JSTypeCastUtil.toStrictAssignable(asGenericType().isDirectlyAssignableType(type, processingContext));
  }

  @Override
  public @Nullable JSQualifiedName getQualifiedName() {
    return JSQualifiedNameImpl.create("Array", null);
  }

  @Override
  public boolean hasQualifiedName() {
    return true;
  }

  /**
   * Matches only a primitive array base with exactly one argument, so `Array<string>` qualifies
   * but a two-argument generic on the same base does not.
   */
  public static boolean isGenericArray(JSGenericTypeImpl generic) {
    return generic.getType() instanceof JSPrimitiveArrayType && generic.getArguments().size() == 1;
  }

  /** Turns an array type into the generic form `Array<T>` and back. */
  public static final class GenericArrayBuilder {
    public static @NotNull JSGenericTypeImpl getGenericType(@NotNull JSArrayType array, @NotNull JSType elementType) {
      // A primitive array is reused as its own base; any other array gets a fresh primitive array
      // base with the same source.
      JSType base = array instanceof JSPrimitiveArrayType ? array : new JSPrimitiveArrayType(array.getSource(), JSTypeContext.INSTANCE);
      return new JSGenericTypeImpl(array.getSource(), base, elementType);
    }

    public static @NotNull JSType asArrayIfGenericType(@NotNull JSType type) {
      // This reverses getGenericType: `Array<T>` becomes `T[]` with the generic's source, and
      // every other type is returned unchanged.
      if (type instanceof JSGenericTypeImpl && isGenericArray((JSGenericTypeImpl)type)) {
        return new JSArrayTypeImpl(((JSGenericTypeImpl)type).getArguments().get(0), type.getSource());
      }
      return type;
    }
  }

  @Override
  public boolean isEquivalentToWithSameClass(final @NotNull JSType type, final @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // The cast requires callers to pass a JSArrayTypeImpl and fails on any other class.
    final JSArrayTypeImpl arrayType = (JSArrayTypeImpl)type;
    return myType.isEquivalentTo(arrayType.getType(), processingContext, allowResolve);
  }

  @Override
  public @NotNull JSType getType() {
    return myType;
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType oldComponentType = getType();
    final JSType newComponentType = JSTypeUtils.transformTypeHierarchySafe(oldComponentType, childTransform);
    // The identity check returns this instance when the transform leaves the element type
    // untouched, so unchanged hierarchies allocate nothing.
    return oldComponentType == newComponentType ? this : new JSArrayTypeImpl(newComponentType, getSource());
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSArrayTypeImpl(getType(), source);
  }

  @Override
  public @NotNull String getDefaultValue() {
    return "[]";
  }
}
