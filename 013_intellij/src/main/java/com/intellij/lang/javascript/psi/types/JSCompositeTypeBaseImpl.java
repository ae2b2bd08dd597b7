/*
 * Base for composite types built from a fixed, ordered, unmodifiable list of member types, such as
 * unions or intersections. Subclasses supply the separator, the construction of new instances and
 * the substitution logic. Type text joins the member texts with the separator, drops duplicates in
 * CODE format, and puts parentheses around nested composites of another kind and around function
 * types. Equivalence compares members pairwise and in order. Substitution results are cached per
 * instance under a shared key.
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

import java.text.CharacterIterator;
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

/**
 * <p>Express a composite logical operator for types.</p>
 */
public abstract class JSCompositeTypeBaseImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {

  /**
   * The key under which each instance caches the result of substituteCompositeImpl.
   */
  protected final static Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> COMPOSITE_SUBSTITUTE_RESULT =
    Key.create("js.composite.type.substitute.result");

  @Contract("null -> true")
  public static boolean isEmptyType(@Nullable JSType type) {
    // A missing type and the never type both count as empty.
    return type == null || type instanceof TypeScriptNeverJSTypeImpl;
  }

  public static boolean isNullOrUndefinedType(@Nullable JSType type) {
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  @NotNull
  public static List<JSType> flattenTypes(@NotNull Stream<JSType> stream, @NotNull Class<? extends JSUnionOrIntersectionType> toFlatClass) {
    // Flattens one level only. Members of a matching composite are spliced in, but composites
    // nested deeper stay as they are. For example, [A, U(B, U(C))] flattened on U gives [A, B,
    // U(C)].
    return stream
      .flatMap(el -> toFlatClass.isInstance(el) ? ((JSCompositeTypeBaseImpl)el).getTypes().stream() : Stream.of(el))
      .collect(Collectors.toList());
  }

  @NotNull private final List<JSType> myTypes;


  /**
   * The members are copied into a new list, so later changes to the caller's array do not reach
   * this type.
   */
  public JSCompositeTypeBaseImpl(final JSTypeSource source, final JSType... _types) {
    super(source);
    final ArrayList<JSType> list = new ArrayList<>(_types.length);
    Collections.addAll(list, _types);

    myTypes = Collections.unmodifiableList(list);
  }

  public JSCompositeTypeBaseImpl(@NotNull final JSTypeSource source, final Collection<JSType> _types) {
    super(source);
    // The same defensive copy applies to a caller's collection.
    final ArrayList<JSType> list = new ArrayList<>(_types);

    myTypes = Collections.unmodifiableList(list);
  }

  protected JSCompositeTypeBaseImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myTypes = JSTypeSerializer.TYPES_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPES_SERIALIZER.write(myTypes, outputStream);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // With separator "|", PRESENTABLE text gives "A | B", and so does TypeScript CODE text. Every
    // other case gives "A|B".
    final String delimiter = format != TypeTextFormat.PRESENTABLE && (!isTypeScript() || format != TypeTextFormat.CODE) ?
                             getTypeSeparator() :
                             " " + getTypeSeparator() + " ";
    return getPresentableTypes(myTypes, format).stream()
      .filter(el -> el != null)
      .map(currentType -> {
        final String presentation = getNestedTypePresentation(format, currentType);
        return shouldWrapNestedType(currentType) ? "(" + presentation + ")" : presentation;
      }).collect(Collectors.joining(delimiter));
  }

  private static List<JSType> getPresentableTypes(List<JSType> types, TypeTextFormat format) {
    // Only CODE text drops duplicates. The first occurrence is kept and the order is preserved,
    // with each type checked against all the types already kept.
    if (format != TypeTextFormat.CODE) return types;
    List<JSType> newTypes = ContainerUtil.newArrayList();
    ProcessingContext ctx = new ProcessingContext();
    for (final JSType type : types) {
      if (newTypes.stream().anyMatch(t-> areTypesPresentablyEquivalent(t, type, ctx))) continue;
      newTypes.add(type);
    }
    return newTypes;
  }

  private static boolean areTypesPresentablyEquivalent(JSType t, JSType type, ProcessingContext ctx) {
    if (t.isEquivalentTo(type, ctx)) return true;
    if (t instanceof JSPrimitiveLiteralType && type instanceof JSPrimitiveLiteralType) {
      // Two widenable literals match when their primitive types match. For example, widenable true
      // and widenable false both print as "boolean" in CODE text, so without this check the text
      // would read "boolean|boolean".
      if (((JSPrimitiveLiteralType)t).canBeWidened() && ((JSPrimitiveLiteralType)type).canBeWidened()) {
        return (((JSPrimitiveLiteralType)t).asPrimitiveType().isEquivalentTo(((JSPrimitiveLiteralType)type).asPrimitiveType(), ctx));
      }
    }
    return false;
  }

  private boolean shouldWrapNestedType(@NotNull JSType currentType) {
    // A nested composite of the same class is not wrapped, so A|(B|C) prints as A|B|C. An
    // intersection inside a union, or any function type, is wrapped in parentheses.
    return currentType instanceof JSUnionOrIntersectionType && getClass() != currentType.getClass() || currentType instanceof JSFunctionTypeImpl;
  }

  protected String getNestedTypePresentation(TypeTextFormat format, JSType t) {
    return t.getTypeText(format);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, final ProcessingContext processingContext, boolean allowResolve) {
    // Requires exactly the same class and the same order of members, so A|B is not equivalent to
    // B|A here.
    if (type instanceof JSCompositeTypeBaseImpl && type.getClass() == this.getClass()) {
      final Iterator<JSType> iterator = ((JSCompositeTypeBaseImpl)type).getTypes().iterator();
      for (final JSType jsType : getTypes()) {
        if (!iterator.hasNext()) return false;
        if (!jsType.isEquivalentTo(iterator.next(), processingContext, allowResolve)) return false;
      }
      // If the other type still has members left over, it is longer, so the two are not
      // equivalent.
      return !iterator.hasNext();
    }
    return false;
  }

  @NotNull
  public List<JSType> getTypes() {
    final List<JSType> myTypes = this.myTypes;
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

  @NotNull protected abstract String getTypeSeparator();

  @NotNull
  @Override
  protected final JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    List<JSType> newTypes = ContainerUtil.newArrayList();
    List<JSType> oldTypes = getTypes();
    for (JSType jsType : oldTypes) {
      newTypes.add(JSTypeUtils.transformTypeHierarchySafe(jsType, childTransform));
    }
    // If every transformed child is the identical object, this instance is returned unchanged and
    // no new type is created.
    return ContainerUtil.equalsIdentity(newTypes, oldTypes) ? this : createType(newTypes, getSource());
  }

  @NotNull
  protected abstract JSType createType(@NotNull List<JSType> newTypes, @NotNull JSTypeSource source);

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return createType(getTypes(), source);
  }

  @Nullable
  protected JSType getSimpleCompositeTypeResult() {
    final List<JSType> types = getTypes();

    // With one member, that member stands for the whole composite. With no members, the result is
    // the any type with the source's element and strictness. With two or more, null tells the
    // caller that a real computation is needed.
    if (types.size() == 1) {
      return ContainerUtil.getFirstItem(types);
    }
    else if (types.isEmpty()) {
      return JSAnyType.get(getSource().getSourceElement(), getSource().isStrict());
    } else {
      return null;
    }
  }

  @Override
  @NotNull
  public final JSType substitute() {
    // The substitution runs once per instance, and later calls return the value cached under
    // COMPOSITE_SUBSTITUTE_RESULT.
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
    // Maps each member to its record type and keeps the members' order.
    return ContainerUtil.map(getTypes(), type -> type.asRecordType());
  }
}
