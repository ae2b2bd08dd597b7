/*
 * Decides whether a JavaScript or TypeScript type accepts a value of another type, and checks
 * fresh object literals for excess properties. isDirectlyAssignableTypeCommon unwraps or expands
 * the right operand (generic parameters, decorated types, unions and intersections, typedefs,
 * substitutable types) and recurses through the left operand's isDirectlyAssignableType. Recursion
 * cycles are cut by a map of type-id pairs kept in the ProcessingContext. A start call that
 * returns true must be paired with an end call for the same pair. Ids come from
 * getTypeIdForComparison, which turns a type's structure into a string key.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeCastUtil {
  /**
   * Maps a left-side id to the right-side ids whose comparison with it is in progress; stored in
   * the ProcessingContext so nested calls sharing a context see the same map.
   */
  private static final Key<Map<Object, Set<Object>>> OUR_ALREADY_COMPARED_TYPES_KEY = Key.create("already.compared.types");
  /**
   * A record type with an empty source and no property signatures, shared as one constant
   * instance.
   */
  public static final JSRecordType NO_RECORD_TYPE = new JSRecordTypeImpl(JSTypeSource.EMPTY, ContainerUtil.<JSRecordType.PropertySignature>emptyList());

  /**
   * Ids are computed from the types, so two structurally equal types map to the same entry;
   * returns false when this pair is already being compared.
   */
  public static boolean startRecursiveTypesComparison(@NotNull JSType type1, @NotNull JSType type2, @NotNull ProcessingContext processingContext) {
    Object lId = getTypeIdForComparison(type1);
    Object rId = getTypeIdForComparison(type2);

    return startRecursiveTypesComparison(lId, rId, processingContext);
  }

  /**
   * Named types give their resolved text, records their hash code, and structured types join their
   * parts' ids recursively. Other types fall back to class plus hash code, so they match only
   * themselves or objects with equal hash codes.
   */
  @NotNull
  public static String getTypeIdForComparison(@NotNull JSType type) {
    if (type instanceof JSNamedType) {
      final String typeStringForComparison = getTypeStringForComparison((JSNamedType)type);
      if (type instanceof JSPrimitiveLiteralType) {
        // Keeps a literal distinct from its base type and from other literals of the same base
        // type.
        return typeStringForComparison + "Literal#" + ((JSPrimitiveLiteralType)type).getLiteral();
      }
      return typeStringForComparison;
    }
    else if (type instanceof JSRecordType) {
      // Two different records get the same id only if their hash codes are equal.
      return "#record#" + type.hashCode();
    }
    else if (type instanceof JSCompositeTypeImpl) {
      List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      String separator = ((JSCompositeTypeImpl)type).getTypeSeparator();
      // For a union of named types A and B with separator "|" this gives "#composite#A|B".
      return "#composite#" + StringUtil.join(types, JSTypeCastUtil::getTypeIdForComparison, separator);
    }
    else if (type instanceof TypeScriptIndexedAccessJSTypeImpl) {
      return "#indexer#" + getTypeIdForComparison(((TypeScriptIndexedAccessJSTypeImpl)type).getOwner()) +
             "[" + getTypeIdForComparison(((TypeScriptIndexedAccessJSTypeImpl)type).getParameterType()) + "]";
    }
    else if (type instanceof TypeScriptMappedJSTypeImpl) {
      return "#mapped#" + getTypeIdForComparison(((TypeScriptMappedJSTypeImpl)type).getParameterType()) + ":" +
             getTypeIdForComparison(((TypeScriptMappedJSTypeImpl)type).getResultType());
    }
    else if (type instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return "#keyof#" + getTypeIdForComparison(((TypeScriptTypeOperatorJSTypeImpl)type).getReferencedType());
    }
    else if (type instanceof JSGenericTypeImpl) {
      String desc = "#generic#" + getTypeIdForComparison(((JSGenericTypeImpl)type).getType()) +
                    "#inner#" +
                    StringUtil.join(((JSGenericTypeImpl)type).getArguments(), JSTypeCastUtil::getTypeIdForComparison, ",");
      Map<String, JSType> outer = ((JSGenericTypeImpl)type).getOuterArguments();
      if (outer == null) return desc;
      // Outer argument values enter the id through their own toString, not through
      // getTypeIdForComparison.
      return desc += "#outer#" + StringUtil.join(outer.entrySet(), e -> e.getKey() + ":" + e.getValue(), ",");
    }
    return "#type#" + type.getClass() + "#" + type.hashCode();
  }

  /**
   * Must follow a start call on the same types that returned true; the ids are recomputed, so the
   * types must still produce the same ids.
   */
  public static void endRecursiveTypesComparison(@NotNull JSType type1, @NotNull JSType type2, @NotNull ProcessingContext processingContext) {
    Object type1Id = getTypeIdForComparison(type1);
    Object type2Id = getTypeIdForComparison(type2);
    endRecursiveTypesComparison(type1Id, type2Id, processingContext);
  }

  @NotNull
  private static String getTypeStringForComparison(JSNamedType type) {
    // The prefix separates a type's static side from its instance type with the same text.
    return (JSTypeContext.STATIC == type.getTypeContext() ? "static#" : "") + type.getResolvedTypeText();
  }

  /**
   * Creates the map on first use. Returns true when the pair is newly recorded and false when it
   * is already present, meaning the same comparison is already on the call stack.
   */
  public static boolean startRecursiveTypesComparison(@Nullable Object thisTypeId,
                                                      @Nullable Object elementTypeId,
                                                      @NotNull ProcessingContext processingContext) {
    // Throws if the running operation was canceled, so deep recursive comparisons can be
    // interrupted.
    ProgressIndicatorProvider.checkCanceled();
    Map<Object, Set<Object>> alreadyComparedTypes = processingContext.get(OUR_ALREADY_COMPARED_TYPES_KEY);
    if (alreadyComparedTypes == null) {
      alreadyComparedTypes = new THashMap<>();
      processingContext.put(OUR_ALREADY_COMPARED_TYPES_KEY, alreadyComparedTypes);
    }

    Set<Object> typesComparedToThis = alreadyComparedTypes.get(thisTypeId);

    if (typesComparedToThis == null) {
      Set<Object> toPut = new THashSet<>();
      toPut.add(elementTypeId);
      alreadyComparedTypes.put(thisTypeId, toPut);
      return true;
    }

    // Set.add returns false when the id is already in the set.
    return typesComparedToThis.add(elementTypeId);
  }

  /**
   * Does nothing if the pair was never recorded. Removes the left key once its set is empty, so
   * the map holds no empty sets.
   */
  public static void endRecursiveTypesComparison(Object thisTypeId, Object elementTypeId, @NotNull ProcessingContext processingContext) {
    Map<Object, Set<Object>> alreadyComparedTypes = processingContext.get(OUR_ALREADY_COMPARED_TYPES_KEY);

    if (alreadyComparedTypes != null) {
      Set<Object> elementQNames = alreadyComparedTypes.get(thisTypeId);
      if (elementQNames != null) {
        elementQNames.remove(elementTypeId);
        if (elementQNames.isEmpty()) alreadyComparedTypes.remove(thisTypeId);
      }
    }
  }

  // strict results are definite answers; NOT_SURE and NO_CACHE are not
  public enum AssignableResult {
    ASSIGNABLE(true, true),
    NOT_ASSIGNABLE(true, false),
    NOT_SURE(false, false),
    /**
     * Same flags as NOT_SURE; only the name tells them apart, and none of the code here returns
     * it.
     */
    NO_CACHE(false, false);

    private final boolean myStrict;
    private final boolean myAssignable;

    AssignableResult(boolean strict, boolean assignable) {
      myStrict = strict;
      myAssignable = assignable;
    }

    public boolean isAssignable() {
      return myAssignable;
    }

    public boolean isStrict() {
      return myStrict;
    }
  }

  /**
   * Tries the right-operand cases in order, and the first case that decides returns. Anything left
   * over is compared by equivalence: ASSIGNABLE if equivalent, otherwise NOT_SURE, which is not a
   * definite answer.
   */
  @NotNull
  public static AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType thisOperand,
                                                                @NotNull JSType rOperand,
                                                                @Nullable ProcessingContext processingContext) {
    // undefined is accepted whatever the left type or strictness.
    if (rOperand instanceof JSUndefinedType) {
      return AssignableResult.ASSIGNABLE;
    }
    // A constrained parameter is checked through its constraint. Without a constraint, the
    // direction is reversed and the parameter is asked whether it accepts thisOperand.
    if (rOperand instanceof JSGenericParameterImpl) {
      JSType type = ((JSGenericParameterImpl)rOperand).getConstraintType();
      if (type != null) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
      }
      return toStrictAssignable(rOperand.isDirectlyAssignableType(thisOperand, processingContext));
    }

    // Decorations are dropped and the inner type is compared.
    if (rOperand instanceof JSDecoratedTypeImpl && !((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(((JSDecoratedTypeImpl)rOperand).getType(), processingContext));
    }

    if (rOperand instanceof JSUnionOrIntersectionType) {
      final JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)rOperand;

      final boolean isIntersection = compositeType instanceof JSIntersectionTypeImpl;
      final boolean isStrictContext = isStrictTypeScriptUnionType(compositeType);
      // Only strict TypeScript unions require every member to be assignable. Intersections and
      // non-strict unions need just one member.
      boolean result = checkAssignableComposite(thisOperand, compositeType, processingContext, !isIntersection && isStrictContext);
      // A failed strict union is not returned here; it goes on to the checks below and ends as at
      // most NOT_SURE.
      if (result || !isStrictContext) return toStrictAssignable(result);
    }
    else if (rOperand instanceof JSTypeImpl) {
      final JSTypeImpl jsType = (JSTypeImpl)rOperand;

      // A context is needed for the typedef lookup and the recursion guard below.
      if (processingContext == null) processingContext = new ProcessingContext();
      JSType typedefValue = jsType.getTypedef(null, processingContext);

      if (typedefValue != null) {
        // The pair is already being compared, so the typedef is cyclic; ASSIGNABLE ends the cycle
        // instead of recursing forever.
        if (!startRecursiveTypesComparison(thisOperand, jsType, processingContext)) {
          return AssignableResult.ASSIGNABLE;
        }
        final AssignableResult result = toStrictAssignable(thisOperand.isDirectlyAssignableType(typedefValue, processingContext));
        // Cleared after the result so later, unrelated comparisons of the same pair are not
        // treated as cycles.
        endRecursiveTypesComparison(thisOperand, jsType, processingContext);
        return result;
      }
    }
    else if (rOperand instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)rOperand).getType();

      // Expands a generic applied to a typedef. If substitute returns the same instance, nothing
      // changed and the code falls through.
      if (type instanceof JSTypeImpl && ((JSTypeImpl)type).getTypedef(null, processingContext) != null) {
        final JSType substitutedType = rOperand.substitute();
        if (substitutedType != rOperand) {
          return toStrictAssignable(thisOperand.isDirectlyAssignableType(substitutedType, processingContext));
        }
      }
    }

    // These types stand for other types; substituting them yields the concrete type to compare
    // against.
    if (rOperand instanceof JSIterableComponentTypeImpl ||
        rOperand instanceof TypeScriptGenericThisTypeImpl ||
        rOperand instanceof TypeScriptTypePredicateTypeImpl ||
        rOperand instanceof JSEvaluableType ||
        rOperand instanceof TypeScriptTypeOperatorJSTypeImpl ||
        rOperand instanceof TypeScriptMappedJSTypeImpl ||
        rOperand instanceof JSCompositeTypeBaseImpl
    ) {
      final JSType type = rOperand.substitute();

      // Identity check: the same instance back means no expansion happened.
      if (type != rOperand) {
        if (processingContext == null) processingContext = new ProcessingContext();

        if (!startRecursiveTypesComparison(thisOperand, rOperand, processingContext)) {
          return AssignableResult.ASSIGNABLE;
        }

        final AssignableResult result = toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
        endRecursiveTypesComparison(thisOperand, rOperand, processingContext);
        return result;
      }

      // For a mapped type like {[K in keyof T]: T[K]}, this checks whether thisOperand[K] accepts
      // the result type T[K].
      if (rOperand instanceof TypeScriptMappedJSTypeImpl) {
        final JSType paramType = ((TypeScriptMappedJSTypeImpl)rOperand).getParameterType();

        if (isTypeOperatorLikeType(paramType)) {
          final String parameterName = ((TypeScriptMappedJSTypeImpl)rOperand).getParameterName();
          if (parameterName != null &&
              new TypeScriptIndexedAccessJSTypeImpl(
                thisOperand, JSNamedType.createType(parameterName, rOperand.getSource(), JSTypeContext.INSTANCE), rOperand.getSource())
                .isDirectlyAssignableType(((TypeScriptMappedJSTypeImpl)rOperand).getResultType(), processingContext)) {

            // Runs while generic inference is active and the parameter is a generic parameter; the
            // boolean result of this call is discarded.
            if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) && paramType instanceof JSGenericParameterImpl) {
              new TypeScriptTypeOperatorJSTypeImpl(thisOperand, thisOperand.getSource()).isDirectlyAssignableType(paramType, processingContext);
            }

            return AssignableResult.ASSIGNABLE;
          }
        }
      }

      // Evaluable types that could not be substituted are accepted.
      if (rOperand instanceof JSEvaluableType) return AssignableResult.ASSIGNABLE;
    }

    return thisOperand.isEquivalentTo(rOperand, processingContext) ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_SURE;
  }

  @Contract(value = "null -> false")
  public static boolean isTypeOperatorLikeType(@Nullable JSType paramType) {
    return paramType instanceof TypeScriptTypeOperatorJSTypeImpl ||
           paramType instanceof JSGenericParameterImpl && ((JSGenericParameterImpl)paramType).getConstraintType() instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  /**
   * any, never and require-call types accept everything. null and undefined do so only outside a
   * JavaScript context.
   */
  public static boolean isAlwaysAssignableType(@NotNull JSType type, boolean isJavaScriptContext) {
    if ((type instanceof JSAnyType) || (type instanceof TypeScriptNeverJSTypeImpl) ||
        (type instanceof JSRequireCallExpressionType) ||
        (((type instanceof JSNullType) || (type instanceof JSUndefinedType)) && !isJavaScriptContext)) {
      return true;
    }
    return false;
  }

  public static boolean isAlwaysAssignableType(@NotNull JSType type) {
    // Takes the context from the type's own source.
    return isAlwaysAssignableType(type, type.getSource().isJavaScript());
  }

  /**
   * Strict only for TypeScript sources in strict mode with no any member; one any member is enough
   * to make the union non-strict.
   */
  public static boolean isStrictTypeScriptUnionType(@NotNull JSUnionOrIntersectionType rOperand) {
    assert rOperand instanceof JSTypeBaseImpl;
    JSTypeBaseImpl baseType = (JSTypeBaseImpl)rOperand;
    if (baseType.isTypeScript() &&  baseType.getSource().isStrict()) {
      for (JSType type : rOperand.getTypes()) {
        if (type instanceof JSAnyType) return false;
      }

      return true;
    }
    return false;
  }

  public static AssignableResult toStrictAssignable(boolean value) {
    return value ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_ASSIGNABLE;
  }

  @Nullable
  public static JSRecordType buildWithAppliedGenericArguments(@NotNull JSClass jsClass, @NotNull JSGenericTypeImpl type) {
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameterListOwner owner = (TypeScriptTypeParameterListOwner)jsClass;
      if (owner.getTypeParameterList() != null || type.getOuterArguments() != null) {
        Map<String, JSType> genericArgumentsMap = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(owner, type);
        JSType baseType = type.getType();
        boolean isStatic = baseType instanceof JSNamedType && ((JSNamedType)baseType).isStaticOrInstance() == JSContext.STATIC;
        JSRecordType recordType = TypeScriptTypeParser.buildTypeFromClass(jsClass, isStatic);
        return (JSRecordType)JSTypeUtils.applyGenericArguments(recordType, genericArgumentsMap);
      }
    }
    return null;
  }

  /**
   * With needCheckAllTypes, every member must pass; without it, one is enough. With no members,
   * the result is needCheckAllTypes: true in all-mode, false in any-mode.
   */
  public static boolean checkAssignableComposite(@NotNull JSType thisOperand,
                                                 @NotNull JSUnionOrIntersectionType rOperand,
                                                 @Nullable ProcessingContext processingContext,
                                                 boolean needCheckAllTypes) {
    for (JSType jsType : rOperand.getTypes()) {
      boolean result = thisOperand.isDirectlyAssignableType(jsType, processingContext);
      if (needCheckAllTypes) {
        if (!result) return false;
      }
      else {
        if (result) return true;
      }
    }

    return needCheckAllTypes;
  }

  /**
   * Returns true when the literal has no properties beyond the target's own and Object's, or when
   * the check is skipped: Object targets, suppression in config, records with indexers or no
   * properties, or composites with such a member. Example: target {a}, literal {a, b} leaves b, so
   * the result is false.
   */
  public static boolean compareByExcessProperties(@NotNull JSTypeBaseImpl ownType, @NotNull JSFreshObjectLiteralType otherType) {
    if (ownType instanceof JSObjectType || excessPropertyChecksDisabled(ownType)) {
      return true;
    }

    JSRecordType ownTypeAsRecord = ownType.asRecordType();
    if (!shouldCheckForExcessProperties(ownTypeAsRecord)) return true;

    if (ownType instanceof JSUnionOrIntersectionType && !shouldCheckCompositeTypeForExcessProperties((JSUnionOrIntersectionType)ownType)) {
        return true;
    }

    // Properties found on Object's record type are never counted as excess.
    JSType objectType = JSNamedType.createType("Object", otherType.getSource(), JSContext.INSTANCE);
    Set<String> otherProps = ContainerUtil.newHashSet(otherType.getPropertyNames());
    otherProps.removeAll(ownTypeAsRecord.getPropertyNames());
    otherProps.removeAll(objectType.asRecordType().getPropertyNames());

    return otherProps.size() == 0;
  }

  private static boolean shouldCheckCompositeTypeForExcessProperties(@Nullable JSUnionOrIntersectionType type) {
    // The lambda cannot assign a local variable, so the flag lives in a Ref. Returning false from
    // the visitor stops the walk at the first member that disables the check.
    Ref<Boolean> shouldCheck = Ref.create(true);
    JSTypeUtils.processExpandedType(
      t -> {
        if (t instanceof JSObjectType) {
          shouldCheck.set(false);
          return false;
        }
        JSRecordType recordType = t.asRecordType();
        if (!shouldCheckForExcessProperties(recordType)) {
          shouldCheck.set(false);
          return false;
        }
        return true;
      },
      type
    );
    return shouldCheck.get();
  }

  private static boolean shouldCheckForExcessProperties(@NotNull JSRecordType recordType) {
    // Indexers accept any property name, and an empty record such as {} has no names to compare
    // against, so both skip the check.
    return !recordType.hasIndexers() && recordType.getPropertyNames().size() > 0;
  }


  /**
   * Reads the tsconfig for the source's file. With no scope, an invalid file or no config, the
   * checks stay enabled.
   */
  private static boolean excessPropertyChecksDisabled(@NotNull JSTypeBaseImpl type) {
    PsiFile scope = type.getSource().getScope();
    if (scope != null && scope.isValid()) {
      TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope);
      if (config != null && config.suppressExcessPropertyChecks()) {
        return true;
      }
    }
    return false;
  }
}
