/*
 * Models a tuple as an ordered list of element types plus a strict flag. Its text is a bracketed,
 * comma-separated list, and in presentable form a null element is shown as "*". A strict tuple
 * checks another tuple position by position. Other cases go to the superclass, and a non-strict
 * common result is checked again against the array view from toArrayType, which merges all
 * elements into one common element type. As a record, the tuple adds index-named properties to the
 * inherited members. Its qualified name is always "Array".
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTupleTypeImpl extends JSCompositeTypeBaseImpl implements JSNamespace {
  private final boolean myStrict;

  public JSTupleTypeImpl(JSTypeSource source,
                         Collection<JSType> _types, boolean strict) {
    super(source, _types);
    myStrict = strict;
  }

  /**
   * Reads the superclass data and then the strict flag, in the order serialize writes them.
   */
  protected JSTupleTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myStrict = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myStrict, outputStream);
  }

  @NotNull
  @Override
  protected String getTypeSeparator() {
    return ",";
  }

  @NotNull
  @Override
  public String getTypeText(JSType.TypeTextFormat format) {
    return "[" + super.getTypeText(format) + "]";
  }

  @Override
  protected String getNestedTypePresentation(JSType.TypeTextFormat format, JSType t) {
    if (format == JSType.TypeTextFormat.PRESENTABLE && t instanceof JSNullType) return "*";
    return super.getNestedTypePresentation(format, t);
  }

  @NotNull
  @Override
  protected JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource) {
    // The strict flag carries over to tuples rebuilt from transformed elements.
    return new JSTupleTypeImpl(newSource, transformedTypes, myStrict);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // The other tuple may be longer, and its extra trailing entries are ignored. For example,
    // [string, number] accepts [string, number, boolean] when the first two positions match, but
    // it rejects [string].
    if (myStrict && elementType instanceof JSTupleTypeImpl) {
      final List<JSType> elementTypes = ((JSTupleTypeImpl)elementType).getTypes();
      final List<JSType> currentTypes = getTypes();
      // A shorter tuple is rejected here, so elementTypes.get(i) in the loop stays in range.
      if (elementTypes.size() < currentTypes.size()) return false;

      for (int i = 0; i < currentTypes.size(); i++) {
        final JSType nestedCurrent = currentTypes.get(i);
        final JSType nestedElement = elementTypes.get(i);
        if (!nestedCurrent.isDirectlyAssignableType(nestedElement, processingContext)) {
          return false;
        }
      }

      return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Nullable
  public JSType getTypeByIndex(int index) {
    // Out-of-range indexes on either side return null instead of throwing.
    if (index < 0) return null;
    final List<JSType> types = getTypes();
    if (index >= types.size()) return null;
    return types.get(index);
  }

  @Nullable
  public JSType excludePrefix(int length) {
    // On [a, b, c], a length of 1 gives [b, c], 3 gives an empty tuple, and 4 gives null. A length
    // of zero or less returns this tuple itself.
    if (length <= 0) return this;
    if (length > getTypes().size()) return null;
    final List<JSType> newTypes = getTypes().subList(length, getTypes().size());
    return new JSTupleTypeImpl(getSource(), newTypes, myStrict);
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    final JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict superclass result is kept. Otherwise the answer comes from the array view, passed
    // through toStrictAssignable.
    if (assignableResult.isStrict()) return assignableResult;
    return JSTypeCastUtil.toStrictAssignable(toArrayType(true).isDirectlyAssignableType(elementType, processingContext));
  }

  public JSType toArrayType(boolean allowResolve) {
    final JSTypeSource source = getSource();
    final List<JSType> types = getTypes();
    // Each element is wrapped as a provider that returns it, so getCommonType can merge them into
    // one element type.
    Collection<JSTypeUtils.TypeProvider> providers = types.stream().map((el) -> (() -> el)).collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, source.getSourceElement(), allowResolve);
    if (commonType instanceof JSNullType) {
      // a null-only common type becomes the any type
      commonType = JSAnyType.get(source.getSourceElement(), false);
    }
    return new JSArrayTypeImpl(commonType, source);
  }

  @NotNull
  @Override
  protected JSType substituteCompositeImpl() {
    // Substitution replaces the tuple with its array form, resolving as it does so.
    return toArrayType(true);
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    JSRecordType parent = super.asRecordTypeNoCache();
    List<JSRecordType.TypeMember> members = new ArrayList<>(parent.getTypeMembers());
    List<JSType> types = getTypes();
    // For example, [string, number] gains the properties "0": string and "1": number after the
    // inherited members.
    for (int i = 0; i < types.size(); i++) {
      members.add(new JSRecordTypeImpl.PropertySignatureImpl(String.valueOf(i), types.get(i), false));
    }
    return new JSRecordTypeImpl(parent.getSource(), members);
  }

  @Override
  public @Nullable JSQualifiedName getQualifiedName() {
    return JSQualifiedNameImpl.create("Array", null);
  }
}
