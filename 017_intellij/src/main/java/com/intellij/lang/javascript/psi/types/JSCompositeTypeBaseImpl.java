/*
 * Models a JavaScript type made of an ordered, immutable list of member types, which subclasses
 * join with their own separator and rebuild through their own createType and
 * substituteCompositeImpl. Construction replaces null members with undefined types, and
 * serialization writes the member list after the base data, with reading done in the same order.
 * Type text joins the member texts with the separator, puts parentheses around function members
 * and composite members of another class, and in CODE format drops members that print the same.
 * Transformations rebuild the type only when some member changed by identity, and substitution is
 * cached under a local type key.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSCompositeTypeBaseImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  protected static final JSType.LocalTypeKey COMPOSITE_SUBSTITUTE_RESULT =
    JSType.createLocalTypeKey("js.composite.type.substitute.result");
  @NotNull
  private final List<JSType> myTypes;

  @Contract("null -> true")
  public static boolean isEmptyType(@Nullable JSType type) {
    // A null type counts as empty, like the never type.
    return type == null || type instanceof TypeScriptNeverJSTypeImpl;
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public static boolean isNullOrUndefinedType(@Nullable JSType type) {
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  @NotNull
  public static List<JSType> flattenTypes(@NotNull Stream<? extends JSType> stream, @NotNull Class<? extends JSUnionOrIntersectionType> toFlatClass) {
    return flattenTypesStream(StreamEx.of(stream), toFlatClass).toList();
  }

  @NotNull
  public static StreamEx<JSType> flattenTypesStream(@NotNull StreamEx<? extends JSType> stream, @NotNull Class<? extends JSUnionOrIntersectionType> toFlatClass) {
    ProgressManager.checkCanceled();
    // Unwraps nested members of the given class at any depth, so with X an instance of
    // toFlatClass, [A, X(B, X(C))] becomes [A, B, C], while members of other classes stay whole.
    return stream.flatMap(el -> toFlatClass.isInstance(el)
      ? flattenTypesStream(StreamEx.of(((JSUnionOrIntersectionType)el).getTypes()), toFlatClass)
      : StreamEx.of(el));
  }

  @Nullable
  protected static JSType getTypeOfType(@Nullable JSType type, boolean allowResolve) {
    // Without resolution the type is returned as given.
    if (!allowResolve) {
      return type;
    }
    // Widened types are widened, and any other evaluable type is substituted.
    if (type instanceof JSTypeImpl && type instanceof JSTypeWithWidening && ((JSTypeWithWidening)type).isWidened()) return ((JSTypeWithWidening)type).widen(true);
    return type instanceof JSEvaluableType ? type.substitute() : type;
  }

  @NotNull
  private static JSType asNotNull(@Nullable JSType el, @NotNull JSTypeSource source) {
    // A null member is stored as an undefined type with the composite's source, so the member list
    // never holds null.
    return el == null ? new JSUndefinedType(source) : el;
  }

  public JSCompositeTypeBaseImpl(JSTypeSource source, JSType... types) {
    this(source, StreamEx.of(types));
  }

  public JSCompositeTypeBaseImpl(@NotNull JSTypeSource source, Collection<? extends JSType> types) {
    this(source, StreamEx.of(types));
  }

  public JSCompositeTypeBaseImpl(@NotNull JSTypeSource source, StreamEx<? extends JSType> types) {
    super(source);
    // The list is immutable, so getTypes can hand it out directly.
    myTypes = types
      .map(el -> asNotNull(el, source))
      .toImmutableList();
  }

  protected JSCompositeTypeBaseImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source);
    // Reads the members after the base data, matching the order serialize writes them in.
    myTypes = JSTypeSerializer.TYPES_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPES_SERIALIZER.write(myTypes, outputStream);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    String delimiter = getTypeSeparatorForTypeText(format);
    return getPresentableTypes(myTypes, format)
      .stream()
      .filter(el -> el != null)
      .map(currentType -> {
        String presentation = getNestedTypePresentation(format, currentType);
        // Members of a different composite class and function types get parentheses, so their own
        // separators can't be read as this type's separators; a member of the same class is
        // printed bare.
        return shouldWrapNestedType(currentType) ? "(" + presentation + ")" : presentation;
      })
      .collect(Collectors.joining(delimiter));
  }

  @NotNull
  protected String getTypeSeparatorForTypeText(@NotNull TypeTextFormat format) {
    // PRESENTABLE text, and CODE text for TypeScript, pads the separator with spaces, so "|"
    // becomes " | ".
    return (format == TypeTextFormat.PRESENTABLE || isTypeScript() && format == TypeTextFormat.CODE) ? " " + getTypeSeparator() + " " : getTypeSeparator();
  }

  /** The member types as the type text in this format lists them. */
  public List<JSType> getPresentableTypes(TypeTextFormat format) {
    return getPresentableTypes(myTypes, format);
  }

  private List<JSType> getPresentableTypes(List<JSType> types, TypeTextFormat format) {
    // Only CODE format drops duplicates; any other format gets the member list itself.
    if (format != TypeTextFormat.CODE) return types;
    List<JSType> newTypes = ContainerUtil.newArrayList();
    ProcessingContext ctx = new ProcessingContext();

    for (JSType type : types) {
      // Keeps the first member of each group of presentably equivalent members, comparing each new
      // member with every kept one through a shared context.
      if (newTypes.stream().anyMatch(t -> areTypesPresentablyEquivalent(t, type, ctx))) continue;
      newTypes.add(type);
    }

    return newTypes;
  }

  protected boolean areTypesPresentablyEquivalent(JSType t, JSType type, ProcessingContext ctx) {
    if (t.isEquivalentTo(type, ctx)) return true;
    // Two literals that both allow widening match when their primitive types are equivalent, so in
    // CODE text only the first of two such literals is printed.
    if (t instanceof JSPrimitiveLiteralType && type instanceof JSPrimitiveLiteralType && ((JSPrimitiveLiteralType)t).allowWidening() && ((JSPrimitiveLiteralType)type).allowWidening()) {
      return ((JSPrimitiveLiteralType)t).asPrimitiveType().isEquivalentTo(((JSPrimitiveLiteralType)type).asPrimitiveType(), ctx);
    }
    return false;
  }

  private boolean shouldWrapNestedType(@NotNull JSType currentType) {
    return (currentType instanceof JSUnionOrIntersectionType && getClass() != currentType.getClass()) || currentType instanceof JSFunctionTypeImpl;
  }

  protected String getNestedTypePresentation(final TypeTextFormat format, final JSType t) {
    return t.getTypeText(format);
  }

  /** Appends the text of the member at the given index. */
  protected void buildNestedTypePresentation(@NotNull JSType t,
                                             int index,
                                             @NotNull TypeTextFormat format,
                                             @NotNull com.intellij.lang.javascript.psi.JSTypeTextBuilder result) {
    result.append(getNestedTypePresentation(format, t));
  }

  /** Whether the members are kept as they are, not flattened or optimized, when this type is rebuilt. */
  protected boolean preserveInnerTypes() {
    return false;
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // Compares members pairwise in order, so the same members in another order, or lists of
    // different length, are not equivalent.
    Iterator<JSType> iterator = ((JSCompositeTypeBaseImpl)type).getTypes().iterator();
    for (JSType jsType : getTypes()) {
      if (!iterator.hasNext() || !jsType.isEquivalentTo(iterator.next(), processingContext, allowResolve)) return false;
    }
    // The other type having extra members also makes them unequal.
    return !iterator.hasNext();
  }

  @NotNull
  public final List<JSType> getTypes() {
    return myTypes;
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSCompositeBaseType(this);
  }

  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    // Only the direct members are visited; the visitor gets this type itself through accept.
    for (JSType type : myTypes) {
      type.accept(visitor);
    }
  }

  @Override
  @NotNull
  protected abstract String getTypeSeparator();

  @Override
  protected final @NotNull JSType copyTypeHierarchy(final @NotNull Function<JSType, JSType> childTransform) {
    final List<JSType> newTypes = ContainerUtil.newArrayList();
    List<JSType> oldTypes = getTypes();
    for (final JSType jsType : oldTypes) {
      newTypes.add(JSTypeUtils.transformTypeHierarchySafe(jsType, childTransform));
    }
    // The check is by identity, so an unchanged hierarchy returns this and allocates nothing.
    boolean sameTypes = ContainerUtil.equalsIdentity(newTypes, oldTypes);

    if (sameTypes) {
      //noinspection ConstantConditions
      return this;
    }
    //noinspection ConstantConditions
    return createType(newTypes, getSource(), false);
  }

  protected abstract @NotNull JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, boolean sourceOnly);

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the members as they are and only swaps the source, with sourceOnly set to true.
    return createType(getTypes(), source, true);
  }

  @Nullable
  protected JSType getSimpleCompositeTypeResult() {
    final List<JSType> types = getTypes();
    // One member stands for the whole type, no members means any type, and null tells the caller
    // it must build the result itself.
    if (types.size() == 1) {
      return ContainerUtil.getFirstItem(types);
    }
    else if (types.isEmpty()) {
      return JSAnyType.get(getSource().getSourceElement(), getSource().isStrict());
    }
    return null;
  }

  @Override
  public final @NotNull JSType substitute() {
    // Stores and looks up the result under COMPOSITE_SUBSTITUTE_RESULT through getLocalCachedType.
    return getLocalCachedType(this::substituteCompositeImpl, COMPOSITE_SUBSTITUTE_RESULT);
  }

  protected abstract @NotNull JSType substituteCompositeImpl();

  @Override
  protected int resolvedHashCodeImpl() {
    // The class is part of the hash, so composites of different classes with the same members hash
    // apart.
    return Objects.hash(getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCode(getTypes()));
  }
  
  protected @NotNull Collection<JSRecordType> getNestedTypesAsRecordType() {
    return ContainerUtil.map(getTypes(), type -> type.asRecordType());
  }

  public final @NotNull JSType transformTypes(@NotNull NullableFunction<? super JSType, JSType> converter) {
    List<JSType> originalTypes = getTypes();

    // A converter that returns null drops that member.
    List<JSType> result = StreamEx.of(originalTypes)
      .map(el -> converter.fun(el))
      .nonNull()
      .toList();

    // For example, with [A, B, C] where B maps to null, [A, C] goes to createType; if A alone is
    // left it is returned bare; if every member is dropped the result is never.
    if (ContainerUtil.equalsIdentity(result, originalTypes)) return this;
    if (result.isEmpty()) return new TypeScriptNeverJSTypeImpl(getSource());
    if (result.size() == 1) return result.get(0);
    return createType(result, getSource(), false);
  }
}
