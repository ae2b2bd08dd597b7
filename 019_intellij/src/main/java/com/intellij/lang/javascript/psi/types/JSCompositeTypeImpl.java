/*
 * Models a union type and reduces it to simpler forms. optimizeTypeIfComposite and getCommonType
 * drop types for which isEmptyType holds, combine nested unions through flattenTypes, and keep one
 * type from each group of equivalent types; a single survivor is returned as is. Assignability is
 * checked by exact equivalence first, then by a union-to-union check in TypeScript, then by
 * enum-literal coverage, and finally by trying each member type. substitute turns an optimized
 * union of record types into one record that keeps only the members every alternative shares.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionOrIntersectionType {
  /**
   * Set only through the private constructor, which optimizeTypeIfComposite calls with
   * allowResolve as this flag; when true, later optimization returns this instance straight away.
   */
  private boolean myIsOptimized = false;
  public static final int TYPES_NUMBER_LIMIT = 5;

  /**
   * Puts any JSGenericParameterImpl after the other types; two types that are not generic
   * parameters compare equal, so a stable sort keeps their relative order.
   */
  public static final Comparator<JSType> GENERIC_PARAMETER_LAST =
    (JSType o1, JSType o2) -> {
      if (o1 instanceof JSGenericParameterImpl) return 1;
      else if (o2 instanceof JSGenericParameterImpl) return -1;
      else return 0;
    };

  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType) {
    // Resolution is allowed here, so nested evaluable types are substituted and the resulting
    // union is marked optimized.
    return optimizeTypeIfComposite(currentType, true);
  }

  @Contract("!null,_ -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType, boolean allowResolve) {
    // Null and any type that is not a union pass through unchanged, which keeps the non-null
    // contract.
    if (!(currentType instanceof JSCompositeTypeImpl)) return currentType;
    final JSCompositeTypeImpl compositeType = (JSCompositeTypeImpl)currentType;
    if (compositeType.isOptimized()) return compositeType;

    List<JSType> originalNestedTypes = compositeType.getTypes();
    if (originalNestedTypes.isEmpty()) return compositeType;

    final List<JSType> preFilteredTypes = originalNestedTypes.stream().filter(el -> !isEmptyType(el)).collect(Collectors.toList());
    // When every nested type is empty, the first one is returned rather than a union of empties;
    // for example [A, empty] gives A on the next line.
    if (preFilteredTypes.size() == 0) return ContainerUtil.getFirstItem(originalNestedTypes);
    if (preFilteredTypes.size() == 1) return ContainerUtil.getFirstItem(preFilteredTypes);
    // Types are substituted only when allowResolve is set, and substitution can yield empty types,
    // so they are filtered again before flattenTypes combines nested unions.
    final List<JSType> types = flattenTypes(preFilteredTypes.stream()
                             .map(el -> getTypeOfType(el, allowResolve))
                             .filter(el -> !isEmptyType(el)), JSCompositeTypeImpl.class);
    if (types.size() == 1) return ContainerUtil.getFirstItem(types);

    // Dedup works on a copy while iterating the original; removedTypes keeps a type already
    // removed from then removing its own kept equivalent. For [A, B, A'] with A' equivalent to A,
    // A removes A', A' is skipped, and [A, B] remains.
    List<JSType> filteredEqualsTypes = ContainerUtil.newArrayList(types);
    Set<JSType> removedTypes = ContainerUtil.newHashSet();
    // One ProcessingContext is shared by every equivalence comparison in this pass.
    final ProcessingContext context = new ProcessingContext();
    for (JSType fromCompare : types) {
      if (removedTypes.contains(fromCompare)) continue;
      Iterator<JSType> iterator = filteredEqualsTypes.iterator();
      while (iterator.hasNext()) {
        JSType toCompare = iterator.next();
        if (fromCompare != toCompare && fromCompare.isEquivalentTo(toCompare, context, allowResolve)) {
          iterator.remove();
          removedTypes.add(toCompare);
        }
      }
    }

    final int filteredSize = filteredEqualsTypes.size();
    if (filteredSize == 1) {
      return filteredEqualsTypes.get(0);
    }
    else if (filteredSize == originalNestedTypes.size() && !allowResolve) {
      return currentType;
    }
    return new JSCompositeTypeImpl(compositeType.getSource(), allowResolve, filteredEqualsTypes);
  }

  @NotNull
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable JSTypeSource source, boolean allowResolve) {
    // Identical types, or any any type, short-circuit, because any absorbs every other member of a
    // union.
    if (type1 == type2 || type1 instanceof JSAnyType) return type1;
    if (type2 instanceof JSAnyType) return type2;
    if (isEmptyType(type1)) return type2;
    if (isEmptyType(type2)) return type1;

    // Without resolution, two named types with the same text are treated as one, so no lookup is
    // needed.
    if (!allowResolve && type1 instanceof JSNamedType && type2 instanceof JSNamedType && type1.getTypeText()
      .equals(type2.getTypeText())) {
      return type1;
    }

    List<JSType> allCommonTypes = flattenTypes(Stream.of(type1, type2), JSCompositeTypeImpl.class);
    // type2's source is used only when type2 is a union and type1 is not; otherwise type1's source
    // is used, so for string and A|B the source of A|B is taken.
    if (source == null) {
      source =
        !(type1 instanceof JSCompositeTypeImpl) && type2 instanceof JSCompositeTypeImpl ? type2.getSource() : type1.getSource();
    }

    JSType commonType = getCommonType(allCommonTypes, source, allowResolve);
    return commonType;
  }

  /**
   * An any member returns at once; empty types are skipped; of each group of equivalent types the
   * first seen is kept, with each new type compared against all kept ones. One survivor is
   * returned alone, and no survivors give an empty union.
   */
  public static JSType getCommonType(@NotNull List<JSType> allCommonTypes, @NotNull JSTypeSource source, boolean allowResolve) {
    List<JSType> result = ContainerUtil.newArrayList();
    for (JSType currentType : allCommonTypes) {
      if (currentType instanceof JSAnyType) return currentType;
      if (isEmptyType(currentType)) continue;

      boolean add = true;
      for (JSType resultedType : result) {
        if (currentType.isEquivalentTo(resultedType, null, allowResolve)) {
          add = false;
          break;
        }
      }

      if (add) result.add(currentType);
    }
    if (result.size() == 1) return ContainerUtil.getFirstItem(result, null);

    return new JSCompositeTypeImpl(source, result);
  }

  @NotNull
  private static JSType getTypeOfType(JSType type, boolean allowResolve) {
    if (!allowResolve) return type;
    JSType type1 = type instanceof JSEvaluableType ? ((JSEvaluableType)type).substitute() : type;
    return type1;
  }

  private JSCompositeTypeImpl(JSTypeSource source, boolean isOptimized, List<JSType> _types) {
    super(source, _types);
    myIsOptimized = isOptimized;
  }

  public JSCompositeTypeImpl(JSTypeSource source, JSType... _types) {
    super(source, _types);
  }

  public JSCompositeTypeImpl(@NotNull JSTypeSource source, List<JSType> _types) {
    super(source, _types);
  }

  @NotNull
  @Override
  protected String getTypeSeparator() {
    return "|";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable final ProcessingContext processingContext) {
    // A union always accepts an equivalent type; in TypeScript a union source is checked member by
    // member by JSTypeCastUtil, and anything else falls back to the base class.
    if (isEquivalentTo(elementType, processingContext)) {
      return true;
    }

    if (elementType instanceof JSCompositeTypeImpl && isTypeScript()) {
      return JSTypeCastUtil.checkAssignableComposite(this, (JSCompositeTypeImpl)elementType, processingContext, true);
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @Nullable ProcessingContext processingContext) {
    // A strict base result is final; otherwise enum coverage is tried, and then any member that
    // accepts the type makes the result strictly assignable.
    JSTypeCastUtil.AssignableResult common = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (common.isStrict()) {
      return common;
    }

    JSTypeCastUtil.AssignableResult result = checkEnumWithLiteralMembers(elementType);
    if (result.isStrict()) {
      return result;
    }

    for (JSType t : getTypes()) {
      if (t.isDirectlyAssignableType(elementType, processingContext)) {
        return JSTypeCastUtil.toStrictAssignable(true);
      }
    }

    return common;
  }

  @NotNull
  private JSTypeCastUtil.AssignableResult checkEnumWithLiteralMembers(@NotNull final JSType elementType) {
    if (elementType instanceof JSTypeImpl && ((JSTypeImpl)elementType).isEnum()) {
      final Set<String> stringKeys = ContainerUtil.newHashSet();
      final Set<Double> numberKeys = ContainerUtil.newHashSet();
      // Refs hold the flags because the lambda cannot assign captured locals.
      final Ref<Boolean> allLiterals = new Ref<>();
      final Ref<Boolean> hasIncompatibleEnumMembers = new Ref<>();
      allLiterals.set(true);
      hasIncompatibleEnumMembers.set(false);
      JSTypeUtils.processExpandedType(t -> {
        boolean isEnumLiteral = TypeScriptUtil.isEnumLiteralType(t);

        // A single non-literal member clears allLiterals, and the result then becomes NOT_SURE.
        if (!(t instanceof JSLiteralType) && !isEnumLiteral) {
          allLiterals.set(false);
          return false;
        }
        if (t instanceof JSStringLiteralTypeImpl) {
          stringKeys.add(((JSStringLiteralTypeImpl)t).getLiteral());
        }
        if (t instanceof JSNumberLiteralTypeImpl) {
          numberKeys.add(((JSNumberLiteralTypeImpl)t).getLiteral());
        }
        if (isEnumLiteral) {
          final Pair<TypeScriptEnum, TypeScriptEnumField> parentAndField = TypeScriptUtil.getEnumLiteralParentAndField((JSTypeImpl)t);
          // An enum literal with no parent, or one from a different enum, is flagged as
          // incompatible and adds no keys.
          if (parentAndField == null || !Objects.equals(parentAndField.first, TypeScriptUtil.getEnumDeclaration((JSTypeImpl)elementType))) {
            hasIncompatibleEnumMembers.set(true);
            return true;
          }

          final EnumConstantValue constantValue = parentAndField.second.getConstantValue();

          final String stringValue = constantValue.getStringValue();
          if (stringValue != null) {
            stringKeys.add(stringValue);
          }

          final Double doubleValue = constantValue.getNumericValue();
          if (doubleValue != null) {
            numberKeys.add(doubleValue);
          }
        }
        return true;
      }, this);

      if (allLiterals.get()) {
        final TypeScriptEnum enumElement = TypeScriptUtil.getEnumDeclaration((JSTypeImpl)elementType);
        boolean allAssignable = true;

        // If the enum declaration cannot be found, allAssignable stays true and the result is
        // ASSIGNABLE.
        if (enumElement != null) {
          for (JSField field : enumElement.getFields()) {
            // Each field of the enum declaration is cast to TypeScriptEnumField to read its
            // constant value.
            TypeScriptEnumField tsField = (TypeScriptEnumField)field;

            final EnumConstantValue constantValue = tsField.getConstantValue();

            final String stringValue = constantValue.getStringValue();
            if (stringValue != null && !stringKeys.contains(stringValue)) {
              allAssignable = false;
              break;
            }

            final Double doubleValue = constantValue.getNumericValue();
            if (doubleValue != null && !numberKeys.contains(doubleValue)) {
              allAssignable = false;
              break;
            }
          }
        }

        if (allAssignable) {
          return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
        }

        // Uncovered fields give NOT_ASSIGNABLE only when a foreign enum literal was seen;
        // otherwise the answer stays NOT_SURE.
        if (hasIncompatibleEnumMembers.get()) {
          return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }

    return JSTypeCastUtil.AssignableResult.NOT_SURE;
  }

  private boolean isOptimized() {
    return myIsOptimized;
  }

  @Override
  @NotNull
  protected JSCompositeTypeImpl createType(@NotNull List<JSType> transformedTypes, @NotNull final JSTypeSource newSource) {
    final JSCompositeTypeImpl impl = new JSCompositeTypeImpl(newSource, transformedTypes);
    return impl;
  }

  @Override
  @NotNull
  public JSType substitute() {
    // The simple result from the base class wins; otherwise the union is optimized first, and a
    // result that is no longer a union is returned directly.
    final JSType result = getSimpleCompositeTypeResult();
    if (result != null) {
      return result;
    }

    JSType rawTypeToProcess = optimizeTypeIfComposite(this);
    if (!(rawTypeToProcess instanceof JSCompositeTypeImpl)) {
      return rawTypeToProcess;
    }

    final JSCompositeTypeImpl typeToProcess = (JSCompositeTypeImpl)rawTypeToProcess;
    final Collection<JSRecordType> resolvedTypes = typeToProcess.getNestedTypesAsRecordType();

    // With no record types to merge, the result is any, tied to this type's source element.
    if (resolvedTypes.isEmpty()) {
      final JSAnyType type = JSAnyType.get(getSource().getSourceElement(), isExplicitlyDeclared());
      return type;
    }

    // Only members of the first record can reach the result; it is removed from the collection so
    // it is not compared with itself.
    final JSRecordType item = ContainerUtil.getFirstItem(resolvedTypes);
    resolvedTypes.remove(item);

    assert item != null;

    PsiElement sourceElement = getSource().getSourceElement();
    final List<JSRecordType.TypeMember> resultMembers = ContainerUtil.newArrayList();
    // A member survives only if every other record has an equivalent member or a same-named
    // property with non-null types. Property types are merged across records, so for {a: string,
    // b: number} and {a: number}, b is dropped and a gets the merged type of string and number.
    loop:
    for (JSRecordType.TypeMember member : item.getTypeMembers()) {
      JSType commonType = null;
      JSRecordType.PropertySignature memberProperty = null;
      for (JSRecordType resolvedType : resolvedTypes) {
        boolean hasCurrent = false;
        for (JSRecordType.TypeMember typeMember : resolvedType.getTypeMembers()) {
          if (member.isEquivalentTo(typeMember, true)) {
            hasCurrent = true;
            continue;
          }

          if (member instanceof JSRecordType.PropertySignature && typeMember instanceof JSRecordType.PropertySignature) {
            memberProperty = (JSRecordType.PropertySignature)member;
            final JSRecordType.PropertySignature typeMemberProperty = (JSRecordType.PropertySignature)typeMember;
            // Name matching needs the source element, because the dialect for the merge comes from
            // it; without one, only equivalent members survive.
            if (sourceElement != null &&
                StringUtil.equals(memberProperty.getMemberName(), typeMemberProperty.getMemberName())) {
              final JSType type1 = memberProperty.getType();
              final JSType type2 = typeMemberProperty.getType();
              if (type1 != null && type2 != null) {
                commonType = JSTypeUtils.getCommonType(commonType == null ? type1 : commonType, type2,
                                                       DialectDetector.dialectOfElement(sourceElement), true);
                hasCurrent = true;
              }
            }
          }
        }
        // a member missing from any other record type is left out of the result
        if (!hasCurrent) {
          continue loop;
        }

      }
      // memberProperty is always set when commonType is, and the optional flag is taken from the
      // first record's property.
      if (commonType != null) {
        resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(memberProperty.getMemberName(),
                                                                     commonType,
                                                                     memberProperty.isOptional()));
      }
      else {
        resultMembers.add(member);
      }
    }

    // The result uses this type's source, not the source of the optimized copy.
    final JSRecordTypeImpl impl = new JSRecordTypeImpl(getSource(), resultMembers);
    return impl;
  }
}
