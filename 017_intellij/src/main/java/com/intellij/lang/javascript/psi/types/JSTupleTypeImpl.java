/*
 * Represents a tuple type as an ordered list of member types, where optional members start at
 * myFirstOptional (-1 for none) and a trailing spread member stands for an open-ended rest. Length
 * bounds, index lookup and prefix removal each inspect the last member to decide whether the tuple
 * is open. In strict mode, assignability matches positions pairwise and then reconciles unequal
 * lengths through spread tails; otherwise it falls back to the array form built from the members'
 * common type. Serialization appends the strict flag and optional start after the composite data,
 * and the stream constructor reads them back in that order.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTupleTypeImpl extends JSCompositeTypeBaseImpl implements JSTupleType {

  /**
   * When false, assignability skips the positional checks and uses the base implementation.
   */
  private final boolean myStrict;
  private final int myFirstOptional;

  public JSTupleTypeImpl(final JSTypeSource source, final Collection<? extends JSType> _types, boolean strict, int firstOptional) {
    super(source, _types);
    myStrict = strict;
    myFirstOptional = firstOptional;
  }

  protected JSTupleTypeImpl(@NotNull final JSTypeSource source,
                         @NotNull final CharacterIterator inputStream) {
    super(source, inputStream);
    myStrict = JSTypeSerializer.readBoolean(inputStream);
    myFirstOptional = JSTypeSerializer.readInt(inputStream);
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myStrict, outputStream);
    JSTypeSerializer.writeInt(myFirstOptional, outputStream);
  }

  @Override
  @NotNull
  protected String getTypeSeparator() {
    return ",";
  }

  /**
   * Returns index of the first optional member in this tuple type or -1 if there are no optional members.
   * @return start of optional members or -1.
   */
  @Override
  public int getOptionalStart() {
    return myFirstOptional;
  }

  public int getMinLength() {
    List<JSType> types = getTypes();
    JSType lastItem = ContainerUtil.getLastItem(types);
    // For example, [string, number?] with an optional start of 1 gives 1, and [string, ...number]
    // with no optional start gives 1 because the spread counts for zero; otherwise the result is
    // the size.
    return myFirstOptional != -1 ? myFirstOptional : lastItem instanceof JSSpreadType ? types.size() - 1 : types.size();
  }

  @Override
  public int getMaxLength() {
    List<JSType> types = getTypes();
    JSType lastItem = ContainerUtil.getLastItem(types);
    // A spread tail makes the tuple unbounded, which is reported as Integer.MAX_VALUE.
    return lastItem instanceof JSSpreadType ? Integer.MAX_VALUE : types.size();
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    final String s = "[" + super.getTypeText(format) + "]";
    return s;
  }

  @Override
  protected boolean areTypesPresentablyEquivalent(JSType t, JSType type, ProcessingContext processingContext) {
    // Returning false means no two members are ever treated as presentably equivalent.
    return false;
  }

  @Override
  protected String getNestedTypePresentation(TypeTextFormat format, JSType t) {
    // In presentable text, a null member prints as *.
    return format == TypeTextFormat.PRESENTABLE && t instanceof JSNullType ?
           "*" : super.getNestedTypePresentation(format, t);
  }

  @Override
  @NotNull
  protected String getTypeSeparatorForTypeText(@NotNull final TypeTextFormat format) {
    return ", ";
  }

  @NotNull
  @Override
  protected JSType createType(@NotNull final List<JSType> transformedTypes, @NotNull final JSTypeSource newSource, boolean substGenerics) {
    return new JSTupleTypeImpl(newSource, transformedTypes, myStrict, myFirstOptional);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull final ProcessingContext processingContext) {
    // Only a strict tuple compared with another tuple does positional checks; every other case
    // goes to the base class.
    if (myStrict && elementType instanceof JSTupleTypeImpl) {
      List<JSType> elementTypes = ((JSTupleTypeImpl)elementType).getTypes();
      List<JSType> currentTypes = getTypes();

      int min = Math.min(elementTypes.size(), currentTypes.size());
      for (int i = 0; i < min; i++) {
        JSType t1 = currentTypes.get(i);
        // A spread in this tuple is compared by its component type, so [...number] accepts number
        // at that position.
        if (t1 instanceof JSSpreadType) t1 = ((JSSpreadType)t1).getComponentType();

        JSType t2 = elementTypes.get(i);
        if (!t1.isDirectlyAssignableType(t2, processingContext)) {
          return false;
        }
      }

      if (currentTypes.size() < elementTypes.size()) { // if passed more types then current require - either current should last with spread or fail
        JSType lastItem = ContainerUtil.getLastItem(currentTypes);
        if (!(lastItem instanceof JSSpreadType)) {
          return !isTypeScript(); // fails for TS, ok for JS
        }
        // sequentially match with spread tail
        if (currentTypes.size() - elementTypes.size() + 1 == 0) {
          if (ContainerUtil.getLastItem(elementTypes) instanceof JSSpreadType) {
            return true; // spread <-> spread
          }
        }

        // In TypeScript, each extra source member from min on, with spreads unwrapped, must be
        // accepted by this tuple's spread component; in JS they are all accepted.
        return !isTypeScript() ||
               checkWithSpreads(processingContext, elementTypes, min, ((JSSpreadType)lastItem).getComponentType(), false);
      }
      else if (elementTypes.size() < currentTypes.size()) {
        JSType lastItem = ContainerUtil.getLastItem(elementTypes);
        if (!(lastItem instanceof JSSpreadType)) {
          // The source is shorter and closed, so it is accepted if every missing position is
          // optional, or if this tuple is exactly one longer and that extra member is its spread.
          // For example, [string, number?] with an optional start of 1 accepts [string] because
          // min 1 >= 1.
          return myFirstOptional != -1 && min >= myFirstOptional ||
                 elementTypes.size() - currentTypes.size() + 1 == 0 && ContainerUtil.getLastItem(currentTypes) instanceof JSSpreadType;
        }
        // The source ends in a spread, so each of this tuple's remaining members from min on must
        // accept the source's spread component.
        JSType expectedComponentType = ((JSSpreadType)lastItem).getComponentType();
        return checkWithSpreads(processingContext, currentTypes, min, expectedComponentType, true);
      }

      // With equal lengths, the pairwise loop has already checked every position.
      return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  private static boolean checkWithSpreads(@NotNull ProcessingContext processingContext,
                                          @NotNull List<JSType> currentTypes,
                                          int startIndex,
                                          @NotNull JSType componentType, boolean forward) {
    for (int i = startIndex; i < currentTypes.size(); ++i) {
      JSType tailType = currentTypes.get(i);
      JSType checkedType = tailType instanceof JSSpreadType ? ((JSSpreadType)tailType).getComponentType() : tailType;
      // forward sets the direction: true asks each list member to accept the component, and false
      // asks the component to accept each member.
      if (!(forward ? checkedType : componentType).isDirectlyAssignableType(forward ? componentType : checkedType, processingContext)) return false;
    }
    return true;
  }

  @Override
  @Nullable
  public JSType getTypeByIndex(int index) {
    // Indices past the end resolve to the spread component when the tuple ends in a spread, else
    // to null; for example, [string, ...number] gives number for index 1 and index 5.
    if (index < 0) return null;
    List<JSType> types = getTypes();
    int lastIndex = types.size() - 1;
    if (index <= lastIndex) {
      JSType t = types.get(index);
      return index == lastIndex && t instanceof JSSpreadType ? ((JSSpreadType)t).getComponentType() : t;
    }

    if (lastIndex >= 0) {
      JSType last = types.get(lastIndex);
      return last instanceof JSSpreadType ? ((JSSpreadType)last).getComponentType() : null;
    }
    return null;
  }

  @Override
  public boolean hasTypeByIndex(int index) {
    // Mirrors getTypeByIndex: any index in range exists, and beyond that only a spread tail makes
    // an index exist.
    if (index < 0) return false;
    List<JSType> types = getTypes();
    int lastIndex = types.size() - 1;
    if (index <= lastIndex) return true;

    if (lastIndex >= 0) {
      JSType last = types.get(lastIndex);
      return last instanceof JSSpreadType;
    }
    return false;
  }

  @Override
  @Nullable
  public JSType excludePrefix(int length) {
    if (length <= 0) return this;
    List<JSType> types = getTypes();
    int lastIndex = types.size() - 1;
    // Here length is at least the size, so only a spread tail can remain, and it is returned as a
    // one-member tuple with no optional start.
    if (length > lastIndex) { // only spread part matters
      if (lastIndex >= 0) {
        JSType last = types.get(lastIndex);
        return last instanceof JSSpreadType
               ? new JSTupleTypeImpl(getSource(), ContainerUtil.createMaybeSingletonList(last), myStrict, -1)
               : null;
      }
      return null;
    }

    // The optional start shifts left by length; for example, [a, b?, c?] with an optional start of
    // 1 and length 1 gives [b?, c?] with start 0, and a start that fell inside the removed prefix
    // clamps to 0.
    List<JSType> subTypes = types.subList(length, types.size());
    return new JSTupleTypeImpl(getSource(), subTypes, myStrict,
                               myFirstOptional != -1 && myFirstOptional - length < subTypes.size() ? Math.max(0, myFirstOptional - length) : -1);
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull final JSType elementType,
                                                                           @NotNull final ProcessingContext processingContext) {
    final JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict result from the base is kept; otherwise the answer comes from the tuple's array
    // form and is then marked strict.
    if (assignableResult.isStrict())  return assignableResult;
    return JSTypeCastUtil.toStrictAssignable(toArrayType(true).isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  @NotNull
  public final JSType toArrayType(boolean substituteGenerics) {
    // Without substitution, the array form is built directly, with the common type of all members
    // as its element type.
    return substituteGenerics ? substitute() : toArrayImpl(false);
  }

  @NotNull
  private JSType toArrayImpl(boolean substituteGenerics) {
    final JSTypeSource source = getSource();
    final List<JSType> types = getTypes();
    Collection<JSTypeUtils.TypeProvider> providers = types.stream().map(el -> (JSTypeUtils.TypeProvider)() -> el).collect(Collectors.toList());
    JSType t = JSTypeUtils.getCommonType(providers, source.getSourceElement(), substituteGenerics);
    // A null common type is widened to any, so the array element is never typed as null.
    if (t instanceof JSNullType) t = JSAnyType.get(source.getSourceElement(), false);
    return new JSArrayTypeImpl(t, source);
  }

  @Override
  @NotNull
  protected JSType substituteCompositeImpl() {
    return toArrayImpl(true);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    // Adds one property per member, named by its index, on top of the base record's members; for
    // example, [string, number] gains properties 0 and 1.
    JSRecordType parent = super.asRecordTypeNoCache();
    List<JSRecordType.TypeMember> members = new ArrayList<>(parent.getTypeMembers());
    List<JSType> types = getTypes();

    for (int i = 0; i < types.size(); i++) {
      members.add(new JSRecordTypeImpl.PropertySignatureImpl(String.valueOf(i), types.get(i), false));
    }

    return new JSRecordTypeImpl(parent.getSource(), members);
  }

  @Nullable
  public JSQualifiedName getQualifiedName() {
    return JSQualifiedNameImpl.create("Array", null);
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    // Joins each member's default value with commas inside brackets, so two members give [x,y] and
    // an empty tuple gives [].
    StringBuilder type = new StringBuilder("[");
    List<JSType> types = getTypes();
    int size = types.size();
    int i = 0;
    for (JSType tip : types) {
      type.append(JSTypeUtils.defaultValueOfType(tip));
      if(i<size-1) type.append(",");
      i++;
    }

    return type.append("]").toString();
  }
}
