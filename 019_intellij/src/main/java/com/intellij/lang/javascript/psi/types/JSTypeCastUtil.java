/*
 * Decides whether a JavaScript or TypeScript type can be assigned from another type, and guards
 * those recursive comparisons against cycles. isDirectlyAssignableTypeCommon unwraps or
 * substitutes the right operand (generic constraints, decorations, unions and intersections,
 * typedefs, evaluable types) and calls back into the left operand's isDirectlyAssignableType,
 * falling back to an equivalence test. Recursive steps are wrapped in
 * startRecursiveTypesComparison and endRecursiveTypesComparison, which share a map of in-progress
 * pairs stored in the ProcessingContext. A start that returns false means the same pair is already
 * being compared further up the stack, and callers then treat the pair as assignable. Each
 * successful start must be followed by an end with the same ids.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverType;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeCastUtil {

  /**
   * Context key for a map from a left type id to the set of right type ids currently being
   * compared with it; every start and end call that uses the same context shares this map.
   */
  private static final Key<Map<Object, Set<Object>>> OUR_ALREADY_COMPARED_TYPES_KEY = Key.create("already.compared.types");

  /**
   * Converts both types to string ids, so two distinct instances of the same named type count as
   * the same pair.
   */
  public static boolean startRecursiveTypesComparison(@NotNull JSType type1,
                                                      @NotNull JSType type2,
                                                      final @NotNull ProcessingContext processingContext) {
    final String lId = getTypeIdForComparison(type1);
    final String rId = getTypeIdForComparison(type2);
    return startRecursiveTypesComparison(lId, rId, processingContext);
  }

  /**
   * Named types use their resolved text, prefixed "static#" in a static context. Records and
   * fallback types use hashCode. Composites join their members' ids recursively, so a composite of
   * named types A and B with separator "|" gives "#composite#A|B".
   */
  public static @NotNull String getTypeIdForComparison(@NotNull final JSType type) {
    if (type instanceof JSNamedType) {
      String typeStringForComparison = getTypeStringForComparison((JSNamedType)type);
      return typeStringForComparison;
    }
    else if (type instanceof JSRecordType) {
      final String s = "#record#" + type.hashCode();
      return s;
    }
    else if (type instanceof JSCompositeTypeImpl) {
      final List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      final String separator = ((JSCompositeTypeImpl)type).getTypeSeparator();
      final String s = "#composite#" + StringUtil.join(types, jsType -> getTypeIdForComparison(jsType), separator);
      return s;
    }
    else {
      // The class name is part of the id, so equal hash codes from different type classes do not
      // collide.
      final String s = "#type#" + type.getClass() + "#" + type.hashCode();
      return s;
    }
  }

  /**
   * Must receive the same two types as the matching start call, so that the same ids are removed.
   */
  public static void endRecursiveTypesComparison(@NotNull JSType type1, @NotNull JSType type2, final @NotNull ProcessingContext processingContext) {
    Object type1Id = getTypeIdForComparison(type1);
    Object type2Id = getTypeIdForComparison(type2);
    endRecursiveTypesComparison(type1Id, type2Id, processingContext);
  }

  private static @NotNull String getTypeStringForComparison(JSNamedType type1) {
    final String s = (JSTypeContext.STATIC == type1.getTypeContext() ? "static#" : "") + type1.getResolvedTypeText();
    return s;
  }

  /**
   * Registers the pair and returns true if it was not yet registered. It returns false if the pair
   * is already in the map, which signals a cycle. The map is created lazily, on the first call for
   * a given context.
   */
  public static boolean startRecursiveTypesComparison(@Nullable Object thisTypeId,
                                                      @Nullable Object elementTypeId,
                                                      final @NotNull ProcessingContext processingContext) {
    // Checking for cancellation on every recursive step lets a long or deep comparison be aborted.
    ProgressIndicatorProvider.checkCanceled();

    Map<Object, Set<Object>> alreadyComparedTypes = processingContext.get(OUR_ALREADY_COMPARED_TYPES_KEY);
    if (alreadyComparedTypes == null) {
      alreadyComparedTypes = new THashMap<>();
      processingContext.put(OUR_ALREADY_COMPARED_TYPES_KEY, alreadyComparedTypes);
    }
    Set<Object> typesComparedToThis = alreadyComparedTypes.get(thisTypeId);
    if (typesComparedToThis == null) {
      typesComparedToThis = new THashSet<>();
      typesComparedToThis.add(elementTypeId);
      alreadyComparedTypes.put(thisTypeId, typesComparedToThis);
      return true;
    }

    // Set.add returns false for an id that is already present, which is how a repeated pair is
    // reported.
    return typesComparedToThis.add(elementTypeId);
  }

  /**
   * Removes the pair and drops an empty set together with its key, so later starts see a clean
   * entry. Missing map or set entries make this a no-op.
   */
  public static void endRecursiveTypesComparison(final Object thisTypeId, final Object elementTypeId, final @NotNull ProcessingContext processingContext) {
    final Map<Object, Set<Object>> alreadyComparedTypes = processingContext.get(OUR_ALREADY_COMPARED_TYPES_KEY);
    if (alreadyComparedTypes != null) {
      final Set<Object> elementQNames = alreadyComparedTypes.get(thisTypeId);
      if (elementQNames != null) {
        elementQNames.remove(elementTypeId);
        if (elementQNames.isEmpty()) {
          alreadyComparedTypes.remove(thisTypeId);
        }
      }
    }
  }

  /**
   * Reduces the right operand step by step and delegates to thisOperand.isDirectlyAssignableType.
   * Any answer obtained that way is strict. If nothing applies, the result is ASSIGNABLE when the
   * types are equivalent and NOT_SURE otherwise.
   */
  public static @NotNull AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType thisOperand, @NotNull JSType rOperand,
                                                                         @Nullable ProcessingContext processingContext) {
    if (rOperand instanceof JSUndefinedType) {
      final AssignableResult result = AssignableResult.ASSIGNABLE;
      return result;
    }
    // With a constraint, the left operand is checked against the constraint. Without one, the
    // direction is reversed, and the parameter is asked whether it accepts the left operand.
    if (rOperand instanceof JSGenericParameterImpl) {
      JSType type = ((JSGenericParameterImpl)rOperand).getConstraintType();
      if (type != null) {
        final AssignableResult result = toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
        return result;
      }
      else {
        final AssignableResult result = toStrictAssignable(rOperand.isDirectlyAssignableType(thisOperand, processingContext));
        return result;
      }
    }
    // Only types that carry decorations are unwrapped; an undecorated JSDecoratedTypeImpl goes on
    // to the later checks.
    if (rOperand instanceof JSDecoratedTypeImpl && !((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
      final AssignableResult result = toStrictAssignable(thisOperand.isDirectlyAssignableType(((JSDecoratedTypeImpl)rOperand).getType(), processingContext));
      return result;
    }
    // A non-intersection union in strict TypeScript needs every member to be assignable, while
    // intersections or non-strict unions need just one. For example, a strict union of string and
    // number checked against string fails on number; because the context is strict, the code falls
    // through to the later checks instead of returning NOT_ASSIGNABLE.
    if (rOperand instanceof JSUnionOrIntersectionType) {
      final JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)rOperand;
      final boolean isIntersection = compositeType instanceof JSIntersectionTypeImpl;
      final boolean isStrictContext = isStrictTypeScriptType(compositeType);
      final boolean result = checkAssignableComposite(thisOperand, compositeType, processingContext, !isIntersection && isStrictContext);
      if (result || !isStrictContext) {
        final AssignableResult result1 = toStrictAssignable(result);
        return result1;
      }
    }
    else if (rOperand instanceof JSTypeImpl) {
      final JSTypeImpl jsType = (JSTypeImpl)rOperand;
      // A context is created so that the cycle guard below has somewhere to store in-progress
      // pairs.
      if (processingContext == null) {
        processingContext = new ProcessingContext();
      }
      final JSType typedefValue = jsType.getTypedef(null, processingContext);
      if (typedefValue != null) {
        // A typedef that refers back to itself would otherwise recurse forever, so a repeated pair
        // is answered as ASSIGNABLE.
        if (!startRecursiveTypesComparison(thisOperand, jsType, processingContext)) {
          final AssignableResult result = AssignableResult.ASSIGNABLE;
          return result;
        }
        final AssignableResult result = toStrictAssignable(thisOperand.isDirectlyAssignableType(typedefValue, processingContext));
        endRecursiveTypesComparison(thisOperand, jsType, processingContext);
        return result;
      }
    }
    else if (rOperand instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)rOperand).getType();
      if (type instanceof JSTypeImpl && ((JSTypeImpl)type).getTypedef(null, processingContext) != null) {
        final JSType substitutedType = rOperand.substitute();
        // If substitution returns the same instance, there is nothing to expand, and the later
        // checks decide.
        if (substitutedType != rOperand) {
          final AssignableResult result = toStrictAssignable(thisOperand.isDirectlyAssignableType(substitutedType, processingContext));
          return result;
        }
      }
    }

    // These types get their meaning only through substitution. The substituted form is compared,
    // and the cycle guard is keyed on the unsubstituted right operand.
    if (rOperand instanceof JSIterableComponentTypeImpl
        || rOperand instanceof TypeScriptGenericThisTypeImpl
        || rOperand instanceof TypeScriptTypePredicateTypeImpl
        || rOperand instanceof JSEvaluableType
        || rOperand instanceof TypeScriptTypeOperatorJSTypeImpl
        || rOperand instanceof TypeScriptIndexedAccessJSTypeImpl
        || rOperand instanceof TypeScriptMappedJSTypeImpl
        || rOperand instanceof JSCompositeTypeBaseImpl
    ) {
      JSType type = rOperand.substitute();
      if (type != rOperand) {
        if (processingContext == null) {
          processingContext = new ProcessingContext();
        }
        if (!startRecursiveTypesComparison(thisOperand, rOperand, processingContext)) {
          final AssignableResult result = AssignableResult.ASSIGNABLE;
          return result;
        }
        final AssignableResult result = toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
        endRecursiveTypesComparison(thisOperand, rOperand, processingContext);
        return result;
      }
    }
    // NOT_SURE rather than NOT_ASSIGNABLE lets callers apply their own rules when equivalence
    // fails.
    final AssignableResult result = thisOperand.isEquivalentTo(rOperand, processingContext) ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_SURE;
    return result;
  }

  /**
   * Returns true for any, never, require-call types, and null or undefined outside plain
   * JavaScript. The cast relies on both null and undefined types being JSSimpleTypeBaseImpl.
   */
  public static boolean isAlwaysAssignableType(@NotNull JSType type) {
    return type instanceof JSAnyType ||
           type instanceof TypeScriptNeverType ||
           type instanceof JSRequireCallExpressionType ||
           // TS only: nullable types are just any additional values
           ((type instanceof JSNullType || type instanceof JSUndefinedType) &&
            !((JSSimpleTypeBaseImpl)type).isJavaScript());
  }

  /**
   * A union or intersection is strict only when it is TypeScript and explicitly declared. With
   * assertions disabled, a type of another class fails at the cast instead.
   */
  public static boolean isStrictTypeScriptType(@NotNull final JSUnionOrIntersectionType rOperand) {
    assert rOperand instanceof JSTypeBaseImpl;
    final JSTypeBaseImpl baseType = (JSTypeBaseImpl)rOperand;
    return baseType.isTypeScript() && baseType.isExplicitlyDeclared();
  }

  /**
   * Maps a boolean to a definite answer; it never yields NOT_SURE.
   */
  public static AssignableResult toStrictAssignable(final boolean value) {
    return value ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_ASSIGNABLE;
  }

  /**
   * when class contains usage generic definitions in itself,
   * we can rebuild it with applying all already applied generic arguments
   * {@code class F<T> { public interesting: T; } some<String>.interesting => String }
   *
   * @param jsClass where to build type
   * @param type    where get actual values of T's
   * @return possible built type from class with applying all actual generic arguments
   */
  public static @Nullable JSRecordType buildWithAppliedGenericArguments(@NotNull JSClass jsClass, @NotNull JSGenericTypeImpl type) {
    // Returns null for classes that cannot own type parameters, and when neither the class
    // declares a parameter list nor the type has outer arguments.
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameterListOwner paramListOwner = (TypeScriptTypeParameterListOwner)jsClass;

      if (paramListOwner.getTypeParameterList() != null || type.getOuterArguments() != null) {
        Map<String, JSType> genericArgumentsMap = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(paramListOwner, type);

        final JSType baseType = type.getType();
        // The static context of the base named type selects which side of the class the record is
        // built from.
        boolean isStatic =
          baseType instanceof JSNamedType && ((JSNamedType)baseType).isStaticOrInstance() == JSContext.STATIC;
        JSRecordType innerType = TypeScriptTypeParser.buildTypeFromClass(jsClass, isStatic);
        // The cast relies on applyGenericArguments returning a record type when it is given a
        // record type.
        return (JSRecordType)JSTypeUtils.applyGenericArguments(innerType, genericArgumentsMap);
      }
    }
    return null;
  }

  /**
   * When needCheckAllTypes is true, it acts as "all": it returns false at the first failure and
   * otherwise true. When false, it acts as "any": it returns true at the first success and
   * otherwise false. For an empty member list, "all" gives true and "any" gives false.
   */
  public static boolean checkAssignableComposite(@NotNull JSType thisOperand, @NotNull JSUnionOrIntersectionType rOperand,
                                                 @Nullable ProcessingContext processingContext, boolean needCheckAllTypes) {
    for (JSType type : rOperand.getTypes()) {
      final boolean result = thisOperand.isDirectlyAssignableType(type, processingContext);
      if (needCheckAllTypes) {
        if (!result) {
          return false;
        }
      }
      else {
        if (result) {
          return true;
        }
      }
    }
    return needCheckAllTypes;
  }

  public enum AssignableResult {
    ASSIGNABLE(true, true),
    NOT_ASSIGNABLE(true, false),
    NOT_SURE(false, false),
    /**
     * Carries the same flags as NOT_SURE and differs from it only by identity.
     */
    NO_CACHE(false, false),
    ;

    /**
     * True when the answer is definite, whether the verdict is assignable or not assignable.
     */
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
}
