/*
 * Base for types built from an ordered, unmodifiable list of member types. Subclasses supply the
 * separator, the factory that builds new instances, and the substitution logic. Text joins the
 * member texts with the separator, spaced in presentable form or in TypeScript code form; in code
 * form it first drops any member presentably equivalent to an earlier one. Equivalence needs the
 * same concrete class and pairwise equivalent members in the same order. Hierarchy transforms
 * rebuild through createType only when some member changes identity, and substitute caches its
 * result under a shared key.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSCompositeTypeBaseImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  @Contract("null -> true")
  public static boolean isEmptyType(@Nullable JSType type) {
    // Both null and the never type count as empty.
    return type == null || type instanceof TypeScriptNeverJSTypeImpl;
  }

  public static boolean isNullOrUndefinedType(@Nullable JSType jsType) {
    // Only bare undefined or null types match; a composite that contains them does not.
    return jsType instanceof JSUndefinedType || jsType instanceof JSNullType;
  }

  @NotNull
  public static List<JSType> flattenTypes(@NotNull Stream<JSType> stream, @NotNull Class<? extends JSUnionOrIntersectionType> toFlatClass) {
    // Flattens one level only. With U an instance of toFlatClass, [A, U(B, C), D] becomes [A, B,
    // C, D], while composites nested inside U stay whole. The cast assumes instances of
    // toFlatClass extend this class.
    List<JSType> types =
      stream.flatMap(el -> toFlatClass.isInstance(el) ? ((JSCompositeTypeBaseImpl)el).getTypes().stream() : Stream.of(el))
        .collect(Collectors.toList());
    return types;
  }

  /**
   * Cache key used by substitute so that substituteCompositeImpl runs once per instance.
   */
  protected static final Key<ParameterizedCachedValue<JSType, Supplier<JSType>>>
    COMPOSITE_SUBSTITUTE_RESULT = Key.create("js.composite.type.substitute.result");

  @NotNull
  private final List<JSType> myTypes;

  public JSCompositeTypeBaseImpl(JSTypeSource source, JSType... types) {
    super(source);
    // The arguments are copied into a fresh list before it is wrapped, so later changes to the
    // caller's array do not reach myTypes; null entries are kept.
    final ArrayList<JSType> list = new ArrayList<>(types.length);
    Collections.addAll(list, types);
    myTypes = Collections.unmodifiableList(list);
  }

  public JSCompositeTypeBaseImpl(@NotNull JSTypeSource source, final Collection<JSType> types) {
    super(source);
    final ArrayList<JSType> list = new ArrayList<>(types);
    myTypes = Collections.unmodifiableList(list);
  }

  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // With a separator "|", presentable form or TypeScript code gives "A | B"; other formats give
    // "A|B".
    String separator = format == TypeTextFormat.PRESENTABLE || isTypeScript() && format == TypeTextFormat.CODE
                       ? " " + getTypeSeparator() + " "
                       : getTypeSeparator();

    List<JSType> types = getPresentableTypes(myTypes, format);

    return types.stream()
      .filter(el -> el != null).map(currentType -> {
        String presentation = getNestedTypePresentation(format, currentType);
        return shouldWrapNestedType(currentType) ? "(" + presentation + ")" : presentation;
      }).collect(Collectors.joining(separator));
  }

  private static List<JSType> getPresentableTypes(List<JSType> types, TypeTextFormat format) {
    if (format != TypeTextFormat.CODE) {
      return types;
    }

    // Keeps the first of each group of presentably equivalent members. This is quadratic in the
    // member count, and one context is shared across all comparisons.
    List<JSType> newTypes = ContainerUtil.newArrayList();
    ProcessingContext ctx = new ProcessingContext();

    for (JSType type : types) {
      if (newTypes.stream().anyMatch(t -> areTypesPresentablyEquivalent(t, type, ctx))) {
        continue;
      }
      newTypes.add(type);
    }
    return newTypes;
  }

  private static boolean areTypesPresentablyEquivalent(JSType t, JSType type, ProcessingContext ctx) {
    if (t.isEquivalentTo(type, ctx)) {
      return true;
    }

    // Literal types that can both be widened count as equal when their widened primitive types are
    // equivalent, so literals of the same primitive kind appear once in code text.
    if (t instanceof JSPrimitiveLiteralType && type instanceof JSPrimitiveLiteralType
        && ((JSPrimitiveLiteralType)t).canBeWidened()
        && ((JSPrimitiveLiteralType)type).canBeWidened()) {
      return ((JSPrimitiveLiteralType)t).asPrimitiveType().isEquivalentTo(((JSPrimitiveLiteralType)type).asPrimitiveType(), ctx);
    }
    return false;
  }

  private boolean shouldWrapNestedType(@NotNull JSType currentType) {
    // && binds tighter than ||, so this wraps a union or intersection of a different class than
    // this one, or any function type. A nested composite of the same class is not wrapped.
    return currentType instanceof JSUnionOrIntersectionType && this.getClass() != currentType.getClass()
           || currentType instanceof JSFunctionTypeImpl;
  }

  /**
   * @return representation of the nested type
   */
  protected String getNestedTypePresentation(TypeTextFormat format, JSType t) {
    return t.getTypeText(format);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // The classes must match exactly and order matters, so A|B against B|A returns false here.
    if (type instanceof JSCompositeTypeBaseImpl && type.getClass() == this.getClass()) {
      Iterator<JSType> iterator = ((JSCompositeTypeBaseImpl)type).getTypes().iterator();
      for (JSType myType : getTypes()) {
        if (!iterator.hasNext() || !myType.isEquivalentTo(iterator.next(), processingContext, allowResolve)) {
          return false;
        }
      }
      // Extra members left in the other type mean the lengths differ.
      return !iterator.hasNext();
    }
    return false;
  }

  @NotNull
  public List<JSType> getTypes() {
    return myTypes;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSCompositeBaseType(this);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    for (JSType type : myTypes) {
      type.accept(visitor);
    }
  }

  @NotNull
  protected abstract String getTypeSeparator();

  @NotNull
  @Override
  protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final List<JSType> newTypes = ContainerUtil.newArrayList();
    final List<JSType> oldTypes = getTypes();

    for (JSType jsType : oldTypes) {
      newTypes.add(JSTypeUtils.transformTypeHierarchySafe(jsType, childTransform));
    }

    // Identity comparison: if every transform returned its input object, this instance is reused.
    return ContainerUtil.equalsIdentity(newTypes, oldTypes) ? this : createType(newTypes, getSource());
  }

  @NotNull
  protected abstract JSType createType(@NotNull List<JSType> newTypes, @NotNull JSTypeSource source);

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return createType(getTypes(), source);
  }

  @Nullable
  protected JSType getSimpleCompositeTypeResult() {
    List<JSType> types = getTypes();
    if (types.size() == 1) return ContainerUtil.getFirstItem(types);
    // One member is returned as it is, and an empty list gives any, built from the source element
    // and strictness. Null signals that the caller must do real substitution.
    if (types.isEmpty()) return JSAnyType.get(getSource().getSourceElement(), getSource().isStrict());
    return null;
  }

  @NotNull
  public final JSType substitute() {
    return getLocalCachedType(this::substituteCompositeImpl, COMPOSITE_SUBSTITUTE_RESULT);
  }

  @NotNull
  protected abstract JSType substituteCompositeImpl();

  @Override
  protected int resolvedHashCodeImpl() {
    // The class is part of the hash, so a union and an intersection with the same members hash
    // differently.
    return Objects.hash(getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCode(getTypes()));
  }

  @NotNull
  protected Collection<JSRecordType> getNestedTypesAsRecordType() {
    // One record type per member, in member order.
    return ContainerUtil.map(getTypes(), (type -> type.asRecordType()));
  }
}
