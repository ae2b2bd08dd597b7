/*
 * Represents an array type by wrapping a single component type, defaulting to an "any" type when
 * none is given. The component is serialized after the base data, visited as the only child, and
 * drives text output, equivalence, hashing and assignability. An equivalent generic form is built
 * lazily and cached per instance; assignability checks fall back to it when a plain array-to-array
 * comparison does not apply. Copies are made through the source or hierarchy transforms, reusing
 * this instance when the component is unchanged.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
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
  private static final JSType.LocalTypeKey GENERIC_ARRAY_KEY = JSType.createLocalTypeKey("js.array.generic.type");

  @NotNull private final JSType myType;

  public JSArrayTypeImpl(@Nullable final JSType type, @NotNull final JSTypeSource source) {
    super(source);
    // A null component becomes an "any" type in the source's scope, so myType is never null
    // afterwards.
    myType = type != null ? type : JSAnyType.get(source.getScope(), false);
  }

  protected JSArrayTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
    // Reads the component written by serialize, so both must consume and produce the same order:
    // base data first, then the component.
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(typeSource, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
  }

  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @Override
  @NotNull
  public JSGenericTypeImpl asGenericType() {
    // Built on first request and cached under GENERIC_ARRAY_KEY, so later calls reuse the same
    // generic type instead of rebuilding it.
    return (JSGenericTypeImpl)getLocalCachedType(() -> JSArrayType.GenericArrayBuilder.getGenericType(this, myType), GENERIC_ARRAY_KEY);
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // In code text for ECMA sources, only the bare name is produced and the component is dropped.
    if (format == TypeTextFormat.CODE && isEcma()) {
      return "Array";
    }
    // When the helper asks for wrapping, the result is "(T)[]" rather than "T[]", keeping the
    // suffix bound to the whole component.
    final boolean wrapInBrackets = JSTypeUtils.isNeedWrapTypeForSerialization(myType);

    StringBuilder builder = new StringBuilder();
    if (wrapInBrackets)
      builder.append("(");

    builder.append(myType.getTypeText(format));

    if (wrapInBrackets)
      builder.append(")");

    builder.append("[]");
    return builder.toString();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), myType.resolvedHashCode());
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    if (!isEcma()) return null;
    final PsiElement clazz = JSResolveUtil.findType("Array", getScope(), true);
    if (clazz instanceof JSClass) return (JSClass)clazz;

    return null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (elementType instanceof JSArrayTypeImpl) {
      // Two arrays compare by their components only: a string array accepts a string array, with
      // the component check deciding.
      return myType.isDirectlyAssignableType(((JSArrayTypeImpl)elementType).getType(), processingContext);
    }

    if (elementType instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl gen = (JSGenericTypeImpl)elementType;
      // A generic like Array<number> with exactly one argument is treated as an array of that
      // argument; other generics are compared against this array's generic form.
      if (isGenericArray(gen)) {
        return myType.isDirectlyAssignableType(gen.getArguments().get(0), processingContext);
      }
      else {
        return asGenericType().isDirectlyAssignableType(elementType, processingContext);
      }
    }
    // Any primitive array type is accepted without checking a component.
    if (elementType instanceof JSPrimitiveArrayType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @NotNull ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict result from the base check is final; otherwise the generic form decides and its
    // answer is turned into a strict result.
    if (result.isStrict()) return result;

    return JSTypeCastUtil.toStrictAssignable(asGenericType().isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  @Nullable
  public JSQualifiedName getQualifiedName() {
    return JSQualifiedNameImpl.create("Array", null);
  }

  public static boolean isGenericArray(final JSGenericTypeImpl gen) {
    // Both conditions are needed: Array<A, B> has two arguments and is not treated as an array of
    // A.
    return gen.getType() instanceof JSPrimitiveArrayType &&
           gen.getArguments().size() == 1;
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                             @Nullable final ProcessingContext processingContext,
                                             boolean allowResolve) {
    // The cast relies on the caller having already matched classes, so only the components are
    // compared.
    return myType.isEquivalentTo(((JSArrayTypeImpl)type).getType(), processingContext, allowResolve);
  }

  @Override
  @NotNull
  public JSType getType() {
    return myType;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldComponentType = getType();
    JSType newComponentType = JSTypeUtils.transformTypeHierarchySafe(oldComponentType, childTransform);
    // The identity check returns this when the transform left the component untouched, avoiding a
    // new instance.
    return oldComponentType == newComponentType ? this : new JSArrayTypeImpl(newComponentType, getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSArrayTypeImpl(getType(), source);
  }

  @Override
  @NotNull
  public String getDefaultValue() {
    return "[]";
  }
}
