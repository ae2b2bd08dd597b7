/*
 * Models a tuple type: an ordered element list from the composite base, optional per-element
 * labels, a strict flag, a readonly flag and the index where optional elements begin. Length
 * queries, index lookups and prefix removal treat a trailing spread element as repeating
 * indefinitely. Strict tuples are compared element by element when checking assignability, while
 * other paths fall back to an array of the common element type, which also backs the record view
 * and substitution. `serialize` writes the base data, then strict, readonly, first-optional and
 * names, and the stream constructor reads them back in that same order.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTupleTypeImpl extends JSCompositeTypeBaseImpl implements JSTupleType {
  /**
   * Only strict tuples take the element-by-element path in `isDirectlyAssignableTypeImpl`, and
   * `allowWidening` reports the negation of this flag.
   */
  private final boolean myStrict;
  private final boolean myReadonly;
  /**
   * Index of the first optional element, or -1 when no element is optional, as the no-optional
   * constructor passes.
   */
  private final int myFirstOptional;
  /**
   * Either empty or one label per element, as the constructor asserts; it is stored without
   * copying.
   */
  private final List<String> myNames;

  /**
   * Always builds a non-readonly tuple with no names.
   */
  @Deprecated
  public JSTupleTypeImpl(JSTypeSource typeSource, Collection<? extends JSType> types, final boolean strict, int firstOptional) {
    this(typeSource, ContainerUtil.newArrayList(types), Collections.emptyList(), strict, firstOptional, false);
  }

  public JSTupleTypeImpl(JSTypeSource typeSource, Collection<? extends JSType> types, final boolean strict, int firstOptional, boolean isReadonly) {
    this(typeSource, ContainerUtil.newArrayList(types), Collections.emptyList(), strict, firstOptional, isReadonly);
  }

  /** A tuple with no optional elements. */
  public JSTupleTypeImpl(JSTypeSource typeSource, Collection<? extends JSType> types, final boolean strict) {
    this(typeSource, types, strict, -1);
  }

  /**
   * The size check on names runs only when assertions are enabled.
   */
  @ApiStatus.Internal
  public JSTupleTypeImpl(JSTypeSource typeSource,
                         List<? extends JSType> types,
                         List<String> names,
                         final boolean strict,
                         int firstOptional, boolean isReadonly) {
    super(typeSource, types);
    assert names.isEmpty() || types.size() == names.size();
    myNames = names;
    myStrict = strict;
    myFirstOptional = firstOptional;
    myReadonly = isReadonly;
  }

  /**
   * Reads fields in exactly the order `serialize` writes them, so changing one side requires the
   * same change on the other.
   */
  JSTupleTypeImpl(final @NotNull JSTypeSource source, final @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myStrict = JSTypeSerializer.readBoolean(inputStream);
    myReadonly = JSTypeSerializer.readBoolean(inputStream);
    myFirstOptional = JSTypeSerializer.readInt(inputStream);
    myNames = JSTypeSerializer.STRING_LIST.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myStrict, outputStream);
    JSTypeSerializer.writeBoolean(myReadonly, outputStream);
    JSTypeSerializer.writeInt(myFirstOptional, outputStream);
    JSTypeSerializer.STRING_LIST.write(myNames, outputStream);
  }

  @Override
  protected @NotNull String getTypeSeparator() {
    return ",";
  }

  @Override
  public int getOptionalStart() {
    return myFirstOptional;
  }

  /**
   * An explicit first-optional index wins, otherwise a trailing spread is not counted: `[a, b,
   * ...c]` with no optional index gives 2, and `[a, b, c]` with optional index 1 gives 1.
   */
  public int getMinLength() {
    final List<JSType> types = getTypes();
    final JSType lastItem = ContainerUtil.getLastItem(types);
    return myFirstOptional != -1
           ? myFirstOptional
           : lastItem instanceof JSSpreadType
             ? types.size() - 1
             : types.size();
  }

  @Override
  public int getMaxLength() {
    final List<JSType> types = getTypes();
    final JSType lastItem = ContainerUtil.getLastItem(types);
    // A trailing spread makes the length unbounded, reported as `Integer.MAX_VALUE`; an empty
    // tuple gives 0.
    final int maxLength = lastItem instanceof JSSpreadType ? Integer.MAX_VALUE : types.size();
    return maxLength;
  }

  @Override
  public boolean isReadonly() {
    return myReadonly;
  }

  @Override
  public @NotNull List<String> getNames() {
    return myNames;
  }

  @Override
  public boolean allowWidening() {
    return !myStrict;
  }

  @Override
  protected void buildTypeTextImpl(final @NotNull TypeTextFormat format, final @NotNull JSTypeTextBuilder result) {
    // The `readonly` prefix is written only for TypeScript.
    if (isTypeScript() && isReadonly()) {
      result.append("readonly ");
    }
    result.append("[");
    super.buildTypeTextImpl(format, result);
    result.append("]");
  }

  @Override
  protected void buildNestedTypePresentation(@NotNull JSType t,
                                             int index,
                                             @NotNull TypeTextFormat format,
                                             @NotNull JSTypeTextBuilder result) {
    // Labels are optional per index: a short names list or a null entry prints the element without
    // a label.
    String name = myNames.size() > index ? myNames.get(index) : null;
    if (name != null) {
      result.append(name).append(": ");
    }

    // In `PRESENTABLE` format a null element type is shown as `*`.
    if (format == TypeTextFormat.PRESENTABLE && t instanceof JSNullType) {
      result.append("*");
    }
    else {
      super.buildNestedTypePresentation(t, index, format, result);
    }
  }

  @Override
  protected @NotNull String getTypeSeparatorForTypeText(final @NotNull TypeTextFormat format) {
    return ", ";
  }

  @Override
  protected @NotNull JSType createType(@NotNull List<JSType> transformedTypes,
                                       @NotNull JSTypeSource newSource,
                                       boolean sourceOnly) {
    // The rebuilt tuple keeps names, strictness, optional index and readonly flag; only the
    // element types change.
    return JSCompositeTypeFactory.createTupleType(newSource, transformedTypes, myNames, myStrict, myFirstOptional, myReadonly);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // A readonly source cannot go into a mutable target. The shared prefix is compared pairwise
    // with spreads unwrapped to their component type, and then the length difference decides the
    // result.
    if (myStrict && elementType instanceof JSTupleType) {
      if (!myReadonly && ((JSTupleType)elementType).isReadonly()) return false;
      final List<JSType> elementTypes = ((JSTupleType)elementType).getTypes();
      final List<JSType> currentTypes = getTypes();
      final int min = Math.min(elementTypes.size(), currentTypes.size());
      for (int i = 0; i < min; i++) {
        JSType nestedCurrent = currentTypes.get(i);
        if (nestedCurrent instanceof JSSpreadType) nestedCurrent = ((JSSpreadType)nestedCurrent).getComponentType();
        JSType nestedElement = elementTypes.get(i);
        if (nestedElement instanceof JSSpreadType) nestedElement = ((JSSpreadType)nestedElement).getComponentType();
        if (!nestedCurrent.isDirectlyAssignableType(nestedElement, processingContext)) {
          return false;
        }
      }

      // With equal lengths, TypeScript rejects a source ending in a spread when the target ends in
      // a fixed element, e.g. `[a, ...b[]]` into `[a, b]`.
      if (currentTypes.size() == elementTypes.size()) {
        JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
        JSType lastOther = ContainerUtil.getLastItem(elementTypes);
        if (isTypeScript() && lastOther instanceof JSSpreadType && lastCurrent != null && !(lastCurrent instanceof JSSpreadType)) {
          return false;
        }
      }

      // A longer source into a target without a trailing spread is rejected in TypeScript but
      // accepted otherwise.
      if (currentTypes.size() < elementTypes.size()) {
        JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
        if (!(lastCurrent instanceof JSSpreadType)) {
          return !isTypeScript();
        }
        else if (currentTypes.size() - elementTypes.size() + 1 == 0 && ContainerUtil.getLastItem(elementTypes) instanceof JSSpreadType) {
          return true;
        }
        // Each extra source element must be assignable to the component of the target's trailing
        // spread.
        return !isTypeScript() ||
               checkWithSpreads(processingContext, elementTypes, min, ((JSSpreadType)lastCurrent).getComponentType(), false);
      }
      else if (elementTypes.size() < currentTypes.size()) {
        JSType lastItem = ContainerUtil.getLastItem(elementTypes);
        // A shorter source without a spread fits only if every missing target element is optional,
        // e.g. target `[a, b?]` with optional index 1 and source `[a]` gives min 1 >= 1, or if the
        // target is one longer and ends in a spread.
        if (!(lastItem instanceof JSSpreadType)) {
          return myFirstOptional != -1 && min >= myFirstOptional ||
                 (elementTypes.size() - currentTypes.size() + 1 == 0 && ContainerUtil.getLastItem(currentTypes) instanceof JSSpreadType);
        }
        JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
        // In TypeScript, a shorter source ending in a spread cannot fill a target that also ends
        // in a spread.
        if (isTypeScript() && lastCurrent instanceof JSSpreadType) {
          return false;
        }
        else {
          JSType componentType = ((JSSpreadType)lastItem).getComponentType();
          // Each extra target element must accept the component of the source's trailing spread.
          return checkWithSpreads(processingContext, currentTypes, min, componentType, true);
        }
      }

      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Checks list elements from index `min` on against `componentType`. With `forward` the list
   * element is the receiving side, otherwise `componentType` receives each element; spreads in the
   * list are unwrapped first.
   */
  private static boolean checkWithSpreads(final @NotNull ProcessingContext processingContext, final @NotNull List<JSType> currentTypes, final int min, final @NotNull JSType componentType, boolean forward) {
    for (int i = min; i < currentTypes.size(); i++) {
      JSType type = currentTypes.get(i);
      if (type instanceof JSSpreadType) type = ((JSSpreadType)type).getComponentType();
      if (!(forward ? type : componentType).isDirectlyAssignableType(forward ? componentType : type, processingContext)) {
        return false;
      }
    }
    return true;
  }

  /**
   * For `[a, ...b]`, index 0 gives `a`, while indexes 1 and 5 both give `b`'s component. For `[a,
   * c]`, index 5 gives null, and an empty tuple always gives null.
   */
  @Override
  public @Nullable JSType getTypeByIndex(final int index) {
    if (index < 0) return null;
    final List<JSType> types = getTypes();
    final int lastIndex = types.size() - 1;
    if (index <= lastIndex) {
      final JSType type = types.get(index);
      if (index == lastIndex && type instanceof JSSpreadType) {
        return ((JSSpreadType)type).getComponentType();
      }
      return type;
    }
    else if (lastIndex >= 0) {
      final JSType type = types.get(lastIndex);
      if (type instanceof JSSpreadType) {
        return ((JSSpreadType)type).getComponentType();
      }
    }

    return null;
  }

  /**
   * True for every in-range index, and for any index past the end only when the last element is a
   * spread.
   */
  @Override
  public boolean hasTypeByIndex(final int index) {
    if (index < 0) return false;
    final List<JSType> types = getTypes();
    final int lastIndex = types.size() - 1;
    if (index <= lastIndex) {
      return true;
    }
    else if (lastIndex >= 0) {
      final JSType type = types.get(lastIndex);
      return type instanceof JSSpreadType;
    }
    return false;
  }

  @Override
  public @Nullable JSType excludePrefix(final int length) {
    // Removing a non-positive prefix returns this tuple unchanged.
    if (length <= 0) return this;
    final List<JSType> types = getTypes();
    final int lastIndex = types.size() - 1;
    // The optional index shifts down by the removed length and is clamped at 0: `[a, b, c]` with
    // optional index 2 gives `[c]` with index 0 for length 2. Names are not passed on.
    if (length <= lastIndex) {
      final List<JSType> newTypes = types.subList(length, types.size());
      return JSCompositeTypeFactory.createTupleType(getSource(), newTypes, myStrict,
                                                    myFirstOptional != -1 && myFirstOptional - length < newTypes.size()
                                                           ? Math.max(myFirstOptional - length, 0)
                                                           : -1,
                                                    myReadonly);
    }
    else if (lastIndex >= 0) {
      // This also covers a length equal to the size: `[a, ...b]` with length 2 gives the tuple
      // `[...b]`, while `[a, c]` gives null.
      final JSType type = types.get(lastIndex);
      if (type instanceof JSSpreadType) {
        return JSCompositeTypeFactory
          .createTupleType(getSource(), ContainerUtil.createMaybeSingletonList(type), myStrict, -1, myReadonly);
      }
    }

    return null;
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(final @NotNull JSType type,
                                                                                    final @NotNull ProcessingContext context) {
    // A strict base result is returned as is; otherwise the array form of this tuple is asked, and
    // its answer is converted to a strict result.
    JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(type, context);
    if (assignableResult.isStrict()) return assignableResult;
    JSTypeCastUtil.AssignableResult result = JSTypeCastUtil.toStrictAssignable(toArrayType(true).isDirectlyAssignableType(type, context));
    return result;
  }

  @Override
  public final @NotNull JSType toArrayType(boolean evaluateClasses) {
    return toArrayImpl(evaluateClasses);
  }

  private @NotNull JSType toArrayImpl(boolean evaluateClasses) {
    final JSTypeSource source = getSource();
    final List<JSType> types = getTypes();
    // Spread elements contribute their component type to the common-type computation.
    Collection<JSTypeUtils.TypeProvider> providers =
      ContainerUtil.map(types, element -> (JSTypeUtils.TypeProvider)(() -> element instanceof JSSpreadType ? ((JSSpreadType)element)
        .getComponentType() : element));
    JSType commonType = JSTypeUtils.getCommonType(providers, source.getSourceElement(), evaluateClasses);
    // A null common type always becomes `any`, and a never type becomes `any` outside TypeScript.
    if (commonType instanceof JSNullType || (!isTypeScript() && commonType instanceof TypeScriptNeverJSTypeImpl)) {
      commonType = JSAnyType.get(source.getSourceElement(), false);
    }
    return myReadonly
           ? new JSReadonlyArrayTypeImpl(commonType, source)
           : new JSArrayTypeImpl(commonType, source);
  }

  @Override
  protected boolean useCacheForRecordType() {return true;}

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // Starts from the array's members and adds properties named `"0"`, `"1"`, … holding each
    // element type as stored, so spreads stay wrapped here; the result is cached because
    // `useCacheForRecordType` returns true.
    JSRecordType parent = toArrayImpl(true).asRecordType();
    List<JSRecordType.TypeMember> members = new ArrayList<>(parent.getTypeMembers());
    List<JSType> types = getTypes();
    for (int i = 0; i < types.size(); i++) {
      members.add(new JSRecordTypeImpl.PropertySignatureImpl(String.valueOf(i), types.get(i), false, false));
    }
    return new JSRecordTypeImpl(parent.getSource(), members);
  }

  public JSQualifiedName getQualifiedName() {
    // The tuple reports the qualified name `Array`.
    return JSQualifiedNameImpl.create("Array", null);
  }

  public boolean hasQualifiedName() {
    return true;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Names are left out of the hash, matching `isEquivalentToWithSameClass`, which also ignores
    // them.
    return Objects.hash(super.resolvedHashCodeImpl(), myStrict, myFirstOptional, myReadonly);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                             ProcessingContext substitutions,
                                             boolean ignoreBoxing) {
    return super.isEquivalentToWithSameClass(type, substitutions, ignoreBoxing)
           && myReadonly == ((JSTupleTypeImpl)type).myReadonly
           && myStrict == ((JSTupleTypeImpl)type).myStrict
           && myFirstOptional == ((JSTupleTypeImpl)type).myFirstOptional;
  }

  @Override
  public @NotNull String getDefaultValue() {
    // Joins each element's default value with `,` inside brackets, e.g. two elements give `[x,y]`,
    // and an empty tuple gives `[]`.
    StringBuilder type = new StringBuilder("[");
    List<JSType> types = getTypes();
    int size = types.size();
    int i = 0;
    for (JSType s : types) {
      type.append(JSTypeUtils.defaultValueOfType(s));
      if (i < size - 1) {
        type.append(",");
      }
      i++;
    }
    return type.append("]").toString();
  }

  @Override
  protected @NotNull JSType substituteCompositeImpl() {
    // Substitution replaces the tuple with its array form of the common element type.
    return toArrayImpl(true);
  }

  @Override
  protected boolean preserveInnerTypes() {
    return true;
  }

  /**
   * Passes each element with its index widened to long; if every returned type is the identical
   * object, this tuple is returned, otherwise a new tuple with the same names and flags is built
   * directly.
   */
  @Override
  public final @NotNull JSTupleType transformTypes(@NotNull BiFunction<? super JSType, Long, JSType> process) {
    List<JSType> originalTypes = getTypes();
    List<JSType> result = new ArrayList<>(originalTypes.size());
    for (int i = 0; i < originalTypes.size(); i++) {
      result.add(process.apply(originalTypes.get(i), (long)i));
    }
    if (ContainerUtil.equalsIdentity(result, originalTypes)) {
      return this;
    }
    return new JSTupleTypeImpl(getSource(), result, myNames, myStrict, myFirstOptional, myReadonly);
  }
}
