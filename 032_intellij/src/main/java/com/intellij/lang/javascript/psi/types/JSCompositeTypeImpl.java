/*
 * Models a JavaScript union type, printed with "|" between its alternatives, and builds and
 * simplifies such unions. optimizeTypeIfComposite drops empty members and members equivalent to
 * earlier ones, swaps typeof members for their evaluated types, and flags its result as optimized.
 * getCommonType merges two types into one union, with any-types absorbing everything, empty types
 * acting as neutral and null types dropped. substitute runs the optimizer and then narrows the
 * union to one record type holding the members its record alternatives share.
 * isDirectlyAssignableType accepts a value when some alternative accepts it, or in TypeScript when
 * every alternative of a union value fits.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl {
  /**
   * Only the private constructor sets this, and only for unions built by optimizeTypeIfComposite,
   * which then returns them without redoing the work.
   */
  private boolean myIsOptimized = false;
  public static final int TYPES_NUMBER_LIMIT = 5;
  /**
   * Places generic parameters after all other types; two types that are not generic parameters
   * compare as equal.
   */
  public final static Comparator<JSType> GENERIC_PARAMETER_LAST = new Comparator<JSType>() {
    @Override
    public int compare(JSType o1, JSType o2) {
      if (o1 instanceof JSGenericParameterImpl) {
        return 1;
      }
      if (o2 instanceof JSGenericParameterImpl) {
        return -1;
      }
      return 0;
    }
  };

  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable final JSType currentType) {
    // Anything other than a union, including null, is handed back as given.
    if (!(currentType instanceof JSCompositeTypeImpl)) return currentType;

    final JSCompositeTypeImpl compositeType = (JSCompositeTypeImpl)currentType;
    if (compositeType.isOptimized()) return compositeType;

    List<JSType> types = compositeType.getTypes();
    final List<JSType> typesWithoutEmpty = ContainerUtil.newArrayList();
    JSType emptyType = null;

    // Only the last empty type seen is kept; it is returned only when every member is empty.
    for (JSType type : types) {
      if (isEmptyType(type)) {
        emptyType = type;
      }
      else {
        typesWithoutEmpty.add(type);
      }
    }
    if (typesWithoutEmpty.size() == 0 && emptyType != null) return emptyType;

    types = typesWithoutEmpty;
    final List<JSType> filteredEqualsTypes = ContainerUtil.newArrayList(types);
    final Set<JSType> removedTypes = ContainerUtil.newHashSet();
    final Map<JSType, JSType> typeOfTypeToEvaluate = ContainerUtil.newHashMap();
    // A single non-empty member is returned unevaluated even when it is a typeof type, since the
    // cache is still empty here.
    if (types.size() == 1) return ContainerUtil.getFirstItem(types);

    // drop every later type equivalent to one already kept; typeof types are compared by their evaluated type
    for (JSType type : types) {
      // Types already removed as duplicates never become the reference, so of each equivalent
      // group the first in list order survives.
      if (removedTypes.contains(type)) continue;

      {
        // Each typeof type is evaluated at most once; the result is cached in the map and reused
        // for every later comparison.
        final JSType fromCompare = getOrPutTypeOfType(typeOfTypeToEvaluate, type);
        final Iterator<JSType> iter = filteredEqualsTypes.iterator();
        while (iter.hasNext()) {
          final JSType next = iter.next();
          final JSType toCompare = getOrPutTypeOfType(typeOfTypeToEvaluate, next);
          // For example, [string, typeof x evaluating to string, number] loses the typeof entry
          // while string is the reference, leaving [string, number].
          if (type != next && fromCompare.isEquivalentTo(toCompare, null)) {
            iter.remove();
            removedTypes.add(next);
          }
        }
      }
    }
    if (filteredEqualsTypes.size() == 1) {
      final JSType resultType = filteredEqualsTypes.get(0);
      final JSType typeOfType = typeOfTypeToEvaluate.get(resultType);
      // A lone surviving typeof type is replaced by its evaluated type, matching what mapTypes
      // does for longer lists.
      return typeOfType == null ? resultType : typeOfType;
    }
    return new JSCompositeTypeImpl(compositeType.getSource(), true, mapTypes(typeOfTypeToEvaluate, filteredEqualsTypes));
  }

  @NotNull
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable JSTypeSource source, boolean checkEquality) {
    // Identical operands, an any-type on either side, or an empty type on either side settle the
    // result without building a union.
    if (type1 == type2) return type1;
    if (type1 instanceof JSAnyType) return type1;
    if (type2 instanceof JSAnyType) return type2;
    if (isEmptyType(type1)) return type2;
    if (isEmptyType(type2)) return type1;

    final List<JSType> allCommonTypes = ContainerUtil.newArrayList();
    // Union operands are flattened one level into their members; the source falls back to type1's,
    // then type2's, and finally type1's again.
    if (type1 instanceof JSCompositeTypeImpl) {
      allCommonTypes.addAll(((JSCompositeTypeImpl)type1).getTypes());
      if (source == null) source = type1.getSource();
    }
    else {
      allCommonTypes.add(type1);
    }

    if (type2 instanceof JSCompositeTypeImpl) {
      allCommonTypes.addAll(((JSCompositeTypeImpl)type2).getTypes());

      if (source == null) {
        source = type2.getSource();
      }
    }
    else {
      allCommonTypes.add(type2);
    }

    if (source == null) source = type1.getSource();

    final List<JSType> result = ContainerUtil.newArrayList();
    for (JSType currentType : allCommonTypes) {
      // An any-type member anywhere makes the whole result that any-type.
      if (currentType instanceof JSAnyType) return currentType;
      if (currentType instanceof JSNullType) continue;
      boolean add = true;

      for (JSType resultedType : result) {
        // Without checkEquality, only named types with the same text, or equivalent primitives,
        // count as duplicates of an entry already kept.
        if ((checkEquality && currentType.isEquivalentTo(resultedType, null)) ||
            (!checkEquality && ((currentType instanceof JSNamedType && resultedType instanceof JSNamedType) && currentType.getTypeText().equals(resultedType.getTypeText())
            || (currentType instanceof JSPrimitiveType && resultedType instanceof JSPrimitiveType && currentType.isEquivalentTo(resultedType, null))))) {
          add = false;
          break;
        }
      }

      // The first of each duplicate group is kept in order; e.g. string|null merged with number
      // and checkEquality gives the union [string, number].
      if (add) result.add(currentType);
    }
    // When everything collapses to one type, that type is returned rather than a one-member union.
    if (result.size() == 1) {
      return ContainerUtil.getFirstItem(result, null);
    }
    return new JSCompositeTypeImpl(source, result);
  }

  /**
   * Non-typeof types pass through and are never stored, so the map holds only typeof keys, which
   * is what the lookups in mapTypes and the single-survivor case rely on.
   */
  private static JSType getOrPutTypeOfType(Map<JSType, JSType> typeOfTypeToEvaluate, JSType type) {
    JSType result = type;

    if (type instanceof JSTypeofTypeImpl) {
      JSType evaluate = typeOfTypeToEvaluate.get(type);
      if (evaluate == null) {
        evaluate = ((JSTypeofTypeImpl)type).evaluateType();
        typeOfTypeToEvaluate.put(type, evaluate);
      }
      result = evaluate;
    }
    return result;
  }

  /**
   * Builds a list in the same order with each cached typeof entry swapped for its evaluated type.
   */
  private static List<JSType> mapTypes(Map<JSType, JSType> typeOfTypeToEvaluate, List<JSType> filteredEqualsTypes) {
    final List<JSType> result = ContainerUtil.newArrayListWithCapacity(filteredEqualsTypes.size());
    for (JSType type : filteredEqualsTypes) {
      final JSType typeOfType = typeOfTypeToEvaluate.get(type);
      result.add(typeOfType == null ? type : typeOfType);
    }
    return result;
  }

  private JSCompositeTypeImpl(JSTypeSource source, boolean isOptimized, List<JSType> types) {
    super(source, types);
    myIsOptimized = isOptimized;
  }

  public JSCompositeTypeImpl(JSTypeSource source, JSType ... types) {
    super(source, types);
  }

  public JSCompositeTypeImpl(JSTypeSource source, List<JSType> types) {
    super(source, types);
  }

  @Override
  protected String getTypeSeparator() {
    return "|";
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext processingContext) {
    if (super.isDirectlyAssignableType(elementType, processingContext)) return true;

    // In TypeScript a union value fits only if each of its members fits this union, e.g.
    // string|number against string|number|boolean; otherwise one accepting alternative suffices.
    if (elementType instanceof JSCompositeTypeImpl && isTypeScript()) {
      for (JSType jsType : ((JSCompositeTypeImpl)elementType).getTypes()) {
        if (!isDirectlyAssignableType(jsType, processingContext)) return false;
      }
      return true;
    } else {
      for (JSType t : getTypes()) {
        if (t.isDirectlyAssignableType(elementType, processingContext)) return true;
      }
    }

    // Falls back to the shared cast rules when no alternative accepted the value.
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, elementType, processingContext).isAssignable();
  }

  private boolean isOptimized() {
    return myIsOptimized;
  }

  @Override
  protected JSCompositeTypeBaseImpl createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource) {
    // Transformed unions come from a public constructor, so they start out unoptimized.
    return new JSCompositeTypeImpl(newSource, transformedTypes);
  }

  @NotNull
  @Override
  public JSType substitute() {
    final JSType result = getSimpleCompositeTypeResult();
    if (result != null) return result;

    final JSType rawTypeToProcess = optimizeTypeIfComposite(this);
    // Optimization may reduce the union to a single type, which is returned without record
    // merging.
    if (!(rawTypeToProcess instanceof JSCompositeTypeImpl)) return rawTypeToProcess;

    final JSCompositeTypeImpl typeToProcess = (JSCompositeTypeImpl)rawTypeToProcess;

    Collection<JSRecordType> resolvedTypes = typeToProcess.getNestedTypesAsRecordType();
    // With no record types to intersect, the result is an any-type that keeps the
    // explicit-declaration flag.
    if (resolvedTypes.isEmpty()) return JSAnyType.get(getSource().getSourceElement(), isExplicitlyDeclared());

    final JSRecordType item = ContainerUtil.getFirstItem(resolvedTypes);
    // The first record becomes the reference; removing it from the collection leaves only the
    // others to compare against.
    resolvedTypes.remove(item);
    assert item != null;

    PsiElement sourceElement = getSource().getSourceElement();

    // keep members of the first record type found in the others; same-named properties get a common type
    final List<JSRecordType.TypeMember> resultMembers = ContainerUtil.newArrayList();
    // The label lets inner loops skip to the next reference member, either dropping it or after
    // adding a merged property; the remaining records are then not examined for that member.
    l1: for (JSRecordType.TypeMember member : item.getTypeMembers()) {
      for (JSRecordType resolvedType : resolvedTypes) {
        boolean hasCurrent = false;
        for (JSRecordType.TypeMember typeMember : resolvedType.getTypeMembers()) {
          if (member.isEquivalentTo(typeMember)) {
            hasCurrent = true;
          } else if (member instanceof JSRecordType.PropertySignature && typeMember instanceof JSRecordType.PropertySignature) {
            JSRecordType.PropertySignature memberProperty = (JSRecordType.PropertySignature) member;
            JSRecordType.PropertySignature typeMemberProperty = (JSRecordType.PropertySignature) typeMember;
            // Merging same-named properties needs a source element to pick the dialect; the merged
            // property takes its optionality from the reference member.
            if (sourceElement != null && StringUtil.equals(memberProperty.getName(), typeMemberProperty.getName())) {
              JSType type1 = memberProperty.getType();
              JSType type2 = typeMemberProperty.getType();
              if(type1 != null && type2 != null) {
                JSRecordType.PropertySignature
                  commonType = new JSRecordTypeImpl.PropertySignatureImpl(typeMemberProperty.getName(),
                                                                          JSTypeUtils.getCommonType(type1, type2, DialectDetector.dialectOfElement(sourceElement)), memberProperty.isOptional());
                resultMembers.add(commonType);
                continue l1;
              }
            }
          }
        }
        // A member that some other record lacks is left out of the result.
        if (!hasCurrent) continue l1;
      }
      // Reached only when every other record has an equivalent member; with a single record, all
      // of its members are kept.
      resultMembers.add(member);
    }

    // The resulting record carries this union's source rather than the optimized union's.
    return new JSRecordTypeImpl(getSource(), resultMembers);
  }
}
