/*
 * Models a tuple type as an ordered list of element types plus three settings: strict comparison,
 * readonly, and the index where optional elements begin (-1 when none). A JSSpreadType in last
 * position stands for a rest of any length, and length, index lookup, prefix removal and
 * assignability all treat it specially. When strict, tuple-to-tuple assignability is checked
 * element by element. Non-strict checks and the record view fall back to an array type whose
 * element is the common type of all items. Serialization writes the base data, then the three
 * settings, and the stream constructor reads them back in that same order.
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
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTupleTypeImpl extends JSCompositeTypeBaseImpl implements JSTupleType {
  /**
   * When true and the other type is also a tuple, assignability is checked element by element;
   * allowWidening returns its negation.
   */
  private final boolean myStrict;
  private final boolean myReadonly;
  /**
   * Index of the first optional element, or -1 when no element is optional; getMinLength returns
   * it directly whenever it is set.
   */
  private final int myFirstOptional;

  @Deprecated
  public JSTupleTypeImpl(JSTypeSource source, Collection<? extends JSType> _types, boolean strict, int firstOptional) {
    this(source, _types, strict, firstOptional, false);
  }

  @ApiStatus.Internal
  public JSTupleTypeImpl(JSTypeSource source, Collection<? extends JSType> _types, boolean strict, int firstOptional, boolean isReadonly) {
    super(source, _types);
    myStrict = strict;
    myFirstOptional = firstOptional;
    myReadonly = isReadonly;
  }

  /**
   * Must read in exactly the order serialize writes: strict, readonly, then the optional start;
   * changing one side without the other misreads every later field.
   */
  protected JSTupleTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myStrict = JSTypeSerializer.readBoolean(inputStream);
    myReadonly = JSTypeSerializer.readBoolean(inputStream);
    myFirstOptional = JSTypeSerializer.readInt(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);

    JSTypeSerializer.writeBoolean(myStrict, outputStream);
    JSTypeSerializer.writeBoolean(myReadonly, outputStream);
    JSTypeSerializer.writeInt(myFirstOptional, outputStream);
  }

  @NotNull
  @Override
  protected String getTypeSeparator() {
    return ",";
  }

  @Override
  public int getOptionalStart() {
    return myFirstOptional;
  }

  /**
   * Example: [string, number, ...boolean] with no optional start gives 2, because the trailing
   * spread may be empty; the same tuple with optional start 1 gives 1.
   */
  public int getMinLength() {
    List<JSType> types = getTypes();
    JSType lastItem = ContainerUtil.getLastItem(types);
    if (myFirstOptional != -1) {
      return myFirstOptional;
    }
    return lastItem instanceof JSSpreadType ? types.size() - 1 : types.size();
  }

  @Override
  public int getMaxLength() {
    List<JSType> types = getTypes();
    JSType lastItem = ContainerUtil.getLastItem(types);
    // An empty list has no last item, so the result is 0; [a, b] gives 2, and [a, ...b] is
    // unbounded.
    return lastItem instanceof JSSpreadType ? Integer.MAX_VALUE : types.size();
  }

  @Override
  public boolean isReadonly() {
    return myReadonly;
  }

  @Override
  public boolean allowWidening() {
    return !myStrict;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The readonly prefix is written only for TypeScript; other dialects print just the bracketed
    // list.
    if (isTypeScript() && isReadonly()) {
      builder.append("readonly ");
    }

    builder.append("[");
    super.buildTypeTextImpl(format, builder);
    builder.append("]");
  }

  @Override
  protected void buildNestedTypePresentation(@NotNull JSType t, @NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // In presentable text a null-typed element is shown as "*" instead of its own presentation.
    if (format == JSType.TypeTextFormat.PRESENTABLE && t instanceof JSNullType) {
      builder.append("*");
      return;
    }
    super.buildNestedTypePresentation(t, format, builder);
  }

  @NotNull
  @Override
  protected String getTypeSeparatorForTypeText(@NotNull JSType.TypeTextFormat format) {
    return ", ";
  }

  @NotNull
  @Override
  protected JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, boolean sourceOnly) {
    // Transformed copies keep this tuple's strict, optional-start and readonly settings.
    return JSCompositeTypeFactory.createTupleType(newSource, transformedTypes, myStrict, myFirstOptional, myReadonly);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @NotNull final ProcessingContext processingContext) {
    if (myStrict && elementType instanceof JSTupleType) {
      // A readonly source cannot go into a mutable target; a readonly target accepts either kind.
      if (!myReadonly && ((JSTupleType)elementType).isReadonly()) return false;

      List<JSType> elementTypes = ((JSTupleType)elementType).getTypes();
      List<JSType> currentTypes = getTypes();
      // Pairs are compared only up to the shorter length, with spreads unwrapped so a rest element
      // is compared by its component type; the remaining length cases follow.
      int min = Math.min(elementTypes.size(), currentTypes.size());
      for (int i = 0; i < min; i++) {
        JSType nestedCurrent = currentTypes.get(i);
        if (nestedCurrent instanceof JSSpreadType) {
          nestedCurrent = ((JSSpreadType)nestedCurrent).getComponentType();
        }
        JSType nestedElement = elementTypes.get(i);
        if (nestedElement instanceof JSSpreadType) {
          nestedElement = ((JSSpreadType)nestedElement).getComponentType();
        }
        if (!nestedCurrent.isDirectlyAssignableType(nestedElement, processingContext)) {
          return false;
        }
      }
      if (currentTypes.size() == elementTypes.size()) {
        JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
        JSType lastOther = ContainerUtil.getLastItem(elementTypes);
        // Equal lengths: in TypeScript a source ending in a spread may be longer than a target
        // without one, so it is rejected.
        if (isTypeScript() && lastOther instanceof JSSpreadType && lastCurrent != null && !(lastCurrent instanceof JSSpreadType)) {
          return false;
        }
      }
      // Source longer than target. With a trailing target spread, the extra source items must each
      // be assignable to the spread's component. Example: target [string, ...number] against
      // source [string, number, number] gives min 2, and index 2 is checked against number.
      if (currentTypes.size() < elementTypes.size()) {
        JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
        if (lastCurrent instanceof JSSpreadType) {
          // True when the source is exactly one longer; if it also ends in a spread, both rests
          // line up and the pair is accepted.
          if (currentTypes.size() - elementTypes.size() + 1 == 0) {
            if (ContainerUtil.getLastItem(elementTypes) instanceof JSSpreadType) {
              return true;
            }
          }
          return !isTypeScript() || checkWithSpreads(processingContext,
                                                     elementTypes,
                                                     min,
                                                     ((JSSpreadType)lastCurrent).getComponentType(),
                                                     false);
        }
        // Without a trailing spread, a longer source is accepted only outside TypeScript.
        return !isTypeScript();
      }
      // Source shorter than target. If the source ends in a spread, each remaining target item
      // must accept that spread's component, except that TypeScript rejects outright when the
      // target also ends in a spread.
      if (elementTypes.size() < currentTypes.size()) {
        JSType lastItem = ContainerUtil.getLastItem(elementTypes);
        if (lastItem instanceof JSSpreadType) {
          JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
          if (isTypeScript() && lastCurrent instanceof JSSpreadType) return false;
          JSType componentType = ((JSSpreadType)lastItem).getComponentType();
          return checkWithSpreads(processingContext, currentTypes, min, componentType, true);
        }
        else {
          // Otherwise the missing items must all be optional, or the target must be exactly one
          // longer and end in a spread. Example: target [string, number?] with optional start 1
          // and source [string] gives min 1 >= 1, so it is accepted.
          return (myFirstOptional != -1 && min >= myFirstOptional) ||
                 (elementTypes.size() - currentTypes.size()+1 == 0 && ContainerUtil.getLastItem(currentTypes) instanceof JSSpreadType);
        }
      }
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  // Checks the items from min onward against the spread component type; forward picks the assignment direction.
  private static boolean checkWithSpreads(@NotNull ProcessingContext processingContext,
                                          @NotNull List<JSType> currentTypes,
                                          int min,
                                          @NotNull JSType componentType, boolean forward) {
    for (int i = min; i < currentTypes.size(); i++) {
      JSType type = currentTypes.get(i);
      if (type instanceof JSSpreadType) {
        type = ((JSSpreadType)type).getComponentType();
      }
      // With forward, each list item must accept the component; otherwise the component must
      // accept each item. The first failure ends the loop.
      if (!(forward ? type : componentType).isDirectlyAssignableType(forward ? componentType : type, processingContext)) {
        return false;
      }
    }
    return true;
  }

  @Override
  @Nullable
  public JSType getTypeByIndex(int index) {
    // Example for [string, ...number]: index 1 and index 5 both give number; for [string, number],
    // index 5 gives null.
    if (index < 0) return null;
    List<JSType> types = getTypes();
    int lastIndex = types.size() - 1;
    if (index <= lastIndex) {
      JSType type = types.get(index);
      if (index == lastIndex && type instanceof JSSpreadType) {
        return ((JSSpreadType)type).getComponentType();
      }
      return type;
    }
    else if (lastIndex >= 0) {
      JSType type = types.get(lastIndex);
      if (type instanceof JSSpreadType) {
        return ((JSSpreadType)type).getComponentType();
      }
    }
    return null;
  }

  @Override
  public boolean hasTypeByIndex(int index) {
    if (index < 0) return false;
    List<JSType> types = getTypes();
    int lastIndex = types.size() - 1;
    if (index <= lastIndex) return true;
    // Mirrors getTypeByIndex: positions past the end exist only when a trailing spread can supply
    // them.
    if (lastIndex >= 0) return types.get(lastIndex) instanceof JSSpreadType;
    return false;
  }

  @Override
  @Nullable
  public JSType excludePrefix(int length) {
    if (length <= 0) {
      return this;
    }

    List<JSType> types = getTypes();
    int lastIndex = types.size() - 1;
    // Dropping the whole list or more leaves only a trailing spread, kept as a one-element tuple
    // with no optional start; without a spread nothing remains.
    if (length > lastIndex) {
      if (lastIndex >= 0) {
        JSType lastType = types.get(lastIndex);
        if (lastType instanceof JSSpreadType) {
          return JSCompositeTypeFactory
            .createTupleType(getSource(), ContainerUtil.createMaybeSingletonList(lastType), myStrict, -1, myReadonly);
        }
      }
      return null;
    }

    var newTypes = types.subList(length, types.size());
    return JSCompositeTypeFactory
      .createTupleType(getSource(),
                       newTypes,
                       myStrict,
                       myFirstOptional != -1 && myFirstOptional - length < newTypes.size() ? Math.max(myFirstOptional - length, 0) :  -1,
                       myReadonly);
  }

  @Override
  protected JSTypeCastUtil.@NotNull AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    @NotNull ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict answer from the base check is kept; otherwise the source is compared against this
    // tuple's array form, and that result is wrapped as strict.
    if (assignableResult.isStrict()) return assignableResult;
    return JSTypeCastUtil.toStrictAssignable(toArrayType(true).isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  @NotNull
  public final JSType toArrayType(boolean allowResolve) {
    return toArrayImpl(allowResolve);
  }

  @NotNull
  private JSType toArrayImpl(boolean allowResolve) {
    JSTypeSource source = getSource();
    List<JSType> types = getTypes();
    Collection<JSTypeUtils.TypeProvider> providers = ContainerUtil.map(types, t -> () -> t instanceof JSSpreadType
                                                                                        ? ((JSSpreadType)t).getComponentType()
                                                                                        : t);
    // Spreads are unwrapped so the common type covers rest components. A null common type, or
    // never outside TypeScript, is widened to any.
    JSType commonType = JSTypeUtils.getCommonType(providers, source.getSourceElement(), allowResolve);
    if (commonType instanceof JSNullType ||
        !isTypeScript() && commonType instanceof TypeScriptNeverJSTypeImpl) {
      commonType = JSAnyType.get(source.getSourceElement(), false);
    }
    // Readonly tuples map to readonly arrays so the array view keeps the restriction.
    return myReadonly
           ? new JSReadonlyArrayTypeImpl(commonType, source)
           : new JSArrayTypeImpl(commonType, source);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    // The record has the array's members plus one property per element named by its index, "0",
    // "1" and so on; spread elements are added as they stand, not unwrapped. useCacheForRecordType
    // returning true enables caching of this result.
    JSRecordType parent = toArrayImpl(true).asRecordType();
    List<JSRecordType.TypeMember> members = new ArrayList<>(parent.getTypeMembers());
    List<JSType> types = getTypes();
    for (int i = 0; i < types.size(); i++) {
      members.add(new JSRecordTypeImpl.PropertySignatureImpl(String.valueOf(i), types.get(i), false, false));
    }
    return new JSRecordTypeImpl(parent.getSource(), members);
  }

  public JSQualifiedName getQualifiedName() {
    return JSQualifiedNameImpl.create("Array", null);
  }

  public boolean hasQualifiedName() {
    return true;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the same three settings that isEquivalentToWithSameClass compares, so equal tuples
    // get equal hashes.
    return Objects.hash(super.resolvedHashCodeImpl(), myStrict, myFirstOptional, myReadonly);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // Beyond base equivalence, readonly, strict and optional start must all match.
    return super.isEquivalentToWithSameClass(type, processingContext, allowResolve) &&
           myReadonly == ((JSTupleTypeImpl)type).myReadonly &&
           myStrict == ((JSTupleTypeImpl)type).myStrict &&
           myFirstOptional == ((JSTupleTypeImpl)type).myFirstOptional;
  }

  @Override
  @NotNull
  public String getDefaultValue() {
    // Builds default values joined by commas without spaces, e.g. "[" + first + "," + second +
    // "]"; an empty tuple gives "[]".
    StringBuilder type = new StringBuilder("[");
    List<JSType> types = getTypes();
    int size = types.size();
    int i = 0;
    for (JSType jsType : types) {
      type.append(JSTypeUtils.defaultValueOfType(jsType));
      if (i < size - 1) {
        type.append(",");
      }
      i++;
    }
    return type.append("]").toString();
  }

  @Override
  protected boolean preserveInnerTypes() {
    return true;
  }

  @Override
  public final @NotNull JSTupleType transformTypes(@NotNull BiFunction<? super JSType, Long, JSType> converter) {
    List<JSType> originalTypes = getTypes();
    List<JSType> result = new ArrayList<>(originalTypes.size());
    for (int i = 0; i < originalTypes.size(); i++) {
      // The converter gets each element along with its position as a long index.
      result.add(converter.apply(originalTypes.get(i), (long)i));
    }
    // If every converted element is the identical object, this instance is returned unchanged;
    // otherwise a new tuple keeps all three settings.
    if (ContainerUtil.equalsIdentity(result, originalTypes)) {
      return this;
    }
    return new JSTupleTypeImpl(getSource(), result, myStrict, myFirstOptional, myReadonly);
  }
}
