/*
 * Answers type questions for JavaScript and TypeScript: whether a type is surely falsy, whether it
 * includes null or undefined, and whether one type can be assigned to another.
 * isDirectlyAssignableTypeCommon looks at the right operand step by step. It applies TypeScript
 * strict-null rules from the file's config first. It then unwraps generic parameters, decorated
 * types, unions and intersections, typedefs and substitutable types, and calls
 * thisOperand.isDirectlyAssignableType again on the unwrapped part. One ProcessingContext is
 * passed through these nested calls and can carry two flags: SKIP_NULL_CHECKS and the flag that
 * suspends generic evaluation. The excess-property helpers check whether a fresh object literal
 * names properties that the target record type does not declare.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeCastUtil {
  /**
   * A shared record type with no members, built on the empty type source.
   */
  public static final JSRecordType NO_RECORD_TYPE = new JSRecordTypeImpl(JSTypeSource.EMPTY, ContainerUtil.emptyList());

  /**
   * True for null or undefined (as judged by JSCompositeTypeBaseImpl) and for the literal types
   * false, "" and 0; a plain boolean, string or number type gives false, meaning only "not known
   * to be falsy".
   */
  public static boolean isFalsy(@Nullable JSType type) {
    return JSCompositeTypeBaseImpl.isNullOrUndefinedType(type) ||
           isFalseBooleanLiteralType(type) ||
           isEmptyStringLiteralType(type) ||
           isZeroNumberLiteralType(type);
  }

  private static boolean isFalseBooleanLiteralType(@Nullable JSType type) {
     return type instanceof JSBooleanLiteralTypeImpl && ((JSBooleanLiteralTypeImpl)type).getLiteral() == Boolean.FALSE;
  }

  private static boolean isEmptyStringLiteralType(@Nullable JSType type) {
     return type instanceof JSStringLiteralTypeImpl && ((JSStringLiteralTypeImpl)type).getLiteral().isEmpty();
  }

  private static boolean isZeroNumberLiteralType(@Nullable JSType type) {
    // Java treats -0.0 == 0d as true, so both 0 and -0 literals count as falsy here.
    return type instanceof JSNumberLiteralTypeImpl && ((JSNumberLiteralTypeImpl)type).getLiteral().doubleValue() == 0d;
  }

  public enum NullableState {
    HAS_NULL, HAS_UNDEFINED, HAS_NULL_AND_UNDEFINED, NOT_NULLABLE
  }

  @NotNull
  public static NullableState getNullableState(@Nullable JSType type, boolean allowResolve) {
    // The type is optimized first, so the checks below see the optimized form, which may no longer
    // be composite.
    type = JSCompositeTypeImpl.optimizeTypeIfComposite(type, allowResolve);

    if (type instanceof JSCompositeTypeImpl) {
      boolean hasNull = false;
      boolean hasUndefined = false;
      // The break is reached only on a member that is neither null nor undefined after both flags
      // are set; for [null, undefined, string], both flags are set and the loop stops at string.
      for (JSType jsType : ((JSCompositeTypeImpl)type).getTypes()) {
        if (jsType instanceof JSNullType) {
          hasNull = true;
        }
        else if (jsType instanceof JSUndefinedType) {
          hasUndefined = true;
        }
        else if (hasNull && hasUndefined) {
          break;
        }
      }
      if (hasNull && hasUndefined) {
        return NullableState.HAS_NULL_AND_UNDEFINED;
      }
      else if (hasNull) {
        return NullableState.HAS_NULL;
      }
      else if (hasUndefined) {
        return NullableState.HAS_UNDEFINED;
      }
    }
    else {
      // A type that is not composite counts as nullable only if it is exactly the null or the
      // undefined type.
      if (type instanceof JSNullType) {
        return NullableState.HAS_NULL;
      }
      else if (type instanceof JSUndefinedType) {
        return NullableState.HAS_UNDEFINED;
      }
    }
    // Also reached for a composite type with neither a null nor an undefined member.
    return NullableState.NOT_NULLABLE;
  }

  /**
   * When a context holds TRUE under this key, isDirectlyAssignableTypeCommon skips its strict-null
   * branch.
   */
  public static final Key<Boolean> SKIP_NULL_CHECKS = Key.create("js.type.comparison.skip.null.checks");
  @Contract("null -> false")
  public static boolean isTypeOperatorLikeType(@Nullable JSType paramType) {
    return paramType instanceof TypeScriptTypeOperatorJSTypeImpl || paramType instanceof JSGenericParameterImpl
                                                      && ((JSGenericParameterImpl)paramType).getConstraintType() instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  @NotNull
  public static AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType thisOperand, @NotNull JSType rOperand, @Nullable ProcessingContext context) {
    final PsiFile rScope = rOperand.getSource().getScope();
    // Strict null rules apply only when the right operand's file is TypeScript, its config turns
    // on strictNullChecks, and the context does not skip them: null then goes only into null or
    // any, and undefined only into undefined, any or void.
    if (rScope != null && DialectDetector.isTypeScript(rScope) && (context == null || context.get(SKIP_NULL_CHECKS) != Boolean.TRUE)) {
      final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(rScope);
      if (config != null && config.strictNullChecks()) {
        if (rOperand instanceof JSNullType) {
          return toStrictAssignable(thisOperand instanceof JSNullType || thisOperand instanceof JSAnyType);
        }
        else if (rOperand instanceof JSUndefinedType) {
          return toStrictAssignable(thisOperand instanceof JSUndefinedType || thisOperand instanceof JSAnyType || thisOperand instanceof JSVoidType);
        }
      }
    }

    // Without strict null checks, undefined is assignable to any target.
    if (rOperand instanceof JSUndefinedType) return AssignableResult.ASSIGNABLE;

    // A constrained generic parameter is checked through its constraint; an unconstrained one
    // reverses the check and asks whether the target fits the parameter.
    if (rOperand instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)rOperand).getConstraintType();
      if (constraintType != null) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(constraintType, context));
      }
      else {
        return toStrictAssignable(rOperand.isDirectlyAssignableType(thisOperand, context));
      }
    }

    // Decorations are ignored for assignability: the type underneath is checked instead.
    if (rOperand instanceof JSDecoratedTypeImpl && !((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(((JSDecoratedTypeImpl)rOperand).getType(), context));
    }

    if (rOperand instanceof JSUnionOrIntersectionType) {
      final JSUnionOrIntersectionType compositeRType = (JSUnionOrIntersectionType)rOperand;
      boolean isIntersection = compositeRType instanceof JSIntersectionTypeImpl;
      boolean strictCheck = isStrictTypeScriptUnionType(compositeRType);
      // A strict TypeScript union needs every member to be assignable; an intersection, or a union
      // that is not strict, needs just one member.
      final boolean result = checkAssignableComposite(thisOperand, compositeRType, context, !isIntersection && strictCheck);
      // If a strict union fails, it does not return NOT_ASSIGNABLE here but falls through to the
      // substitution and equivalence checks below.
      if (result || !strictCheck) return toStrictAssignable(result);
    }
    else if (rOperand instanceof JSTypeImpl) {
      final JSTypeImpl typeImpl = (JSTypeImpl)rOperand;
      // A context is created here, so the typedef lookup and the recursion tracking below use the
      // same instance.
      if (context == null) {
        context = new ProcessingContext();
      }
      final JSType typedef = typeImpl.getTypedef(null, context);
      if (typedef != null) {
        // The typedef is checked inside computeWithRecursiveTypes, with ASSIGNABLE given as its
        // fallback result.
        return JSRecursiveTypeUtil.computeWithRecursiveTypes(
          thisOperand, typeImpl, context, ctx ->
            toStrictAssignable(thisOperand.isDirectlyAssignableType(typedef, ctx)),
          AssignableResult.ASSIGNABLE);
      }
    }
    else if (rOperand instanceof JSGenericTypeImpl) {
      final JSType rType = ((JSGenericTypeImpl)rOperand).getType();
      // Only a generic type built on a typedef is expanded, and the check recurses only when
      // substitute() returns a different object, so a type that stays the same does not recurse on
      // itself.
      if (rType instanceof JSTypeImpl && ((JSTypeImpl) rType).getTypedef(null, context) != null) {
        final JSType substitute = rOperand.substitute();
        if (substitute != rOperand) {
          return toStrictAssignable(thisOperand.isDirectlyAssignableType(substitute, context));
        }
      }
    }

    // These kinds of type may reduce to a simpler type through substitute().
    final boolean hasSubstitute = rOperand instanceof JSIterableComponentTypeImpl || rOperand instanceof TypeScriptGenericThisTypeImpl ||
                                  rOperand instanceof TypeScriptTypePredicateTypeImpl || rOperand instanceof JSEvaluableType ||
                                  rOperand instanceof TypeScriptTypeOperatorJSTypeImpl || rOperand instanceof TypeScriptMappedJSTypeImpl ||
                                  rOperand instanceof JSCompositeTypeBaseImpl;

    if (hasSubstitute) {
      final JSType substitute = rOperand.substitute();
      // Identity comparison: if substitute() gives back the same instance, there is nothing to
      // unwrap.
      if (substitute != rOperand) {
        final ProcessingContext _context = context == null ? new ProcessingContext() : context;
        return JSRecursiveTypeUtil.computeWithRecursiveTypes(
          thisOperand, rOperand, _context, ctx ->
            toStrictAssignable(thisOperand.isDirectlyAssignableType(substitute, ctx)),
          AssignableResult.ASSIGNABLE);
      } else if (rOperand instanceof TypeScriptMappedJSTypeImpl) {
        // For a mapped type whose parameter acts like a type operator, it tests whether the mapped
        // result type fits thisOperand[P], where P is the mapped parameter's name.
        final JSType parameterType = ((TypeScriptMappedJSTypeImpl)rOperand).getParameterType();
        if (isTypeOperatorLikeType(parameterType)) {
          final String parameterName = ((TypeScriptMappedJSTypeImpl)rOperand).getParameterName();
          if (parameterName != null && new TypeScriptIndexedAccessJSTypeImpl(thisOperand, JSNamedType.createType(parameterName, rOperand.getSource(),
                                                                                             JSTypeContext.INSTANCE), rOperand.getSource())
              .isDirectlyAssignableType(((TypeScriptMappedJSTypeImpl)rOperand).getResultType(), context)) {
            // result is ignored; the check only matters for its effect on generic inference
            if (JSGenericTypesEvaluator.isGenericProcessingInProgress(context) && parameterType instanceof JSGenericParameterImpl) {
              new TypeScriptTypeOperatorJSTypeImpl(thisOperand, thisOperand.getSource()).isDirectlyAssignableType(parameterType, context);
            }
            // ASSIGNABLE is returned only when that indexed-access test passes; otherwise control
            // goes on to the checks below.
            return AssignableResult.ASSIGNABLE;
          }
        }
      }
      // An evaluable type that substitution could not reduce is accepted as assignable.
      if (rOperand instanceof JSEvaluableType) {
        return AssignableResult.ASSIGNABLE;
      }
    }
    // This last fallback never returns NOT_ASSIGNABLE: if the types are not equivalent, the answer
    // is NOT_SURE.
    return thisOperand.isEquivalentTo(rOperand, context) ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_SURE;
  }

  /**
   * any, never and require-call types are always assignable. null and undefined are too, but only
   * when javaScriptContext is false and the file is not TypeScript with strictNullChecks; when
   * javaScriptContext is true they give false.
   */
  public static boolean isAlwaysAssignableType(@NotNull final JSType type, final boolean javaScriptContext) {
    if (type instanceof JSAnyType ||
        type instanceof TypeScriptNeverJSTypeImpl || type instanceof JSRequireCallExpressionType) {
      return true;
    }
    if ((type instanceof JSNullType || type instanceof JSUndefinedType) && !javaScriptContext) {
      final PsiFile scope = type.getSource().getScope();
      if (scope != null && DialectDetector.isTypeScript(scope)) {
        final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope);
        return config == null || !config.strictNullChecks();
      }
      else {
        return true;
      }
    }
    return false;
  }
  public static boolean isAlwaysAssignableType(@NotNull final JSType type) {
    // The JavaScript-context flag comes from the type's own source.
    return isAlwaysAssignableType(type, type.getSource().isJavaScript());
  }

  public static boolean isStrictTypeScriptUnionType(@NotNull final JSUnionOrIntersectionType rOperand) {
    assert rOperand instanceof JSTypeBaseImpl;
    // The union counts as strict only if it is TypeScript and its source is strict, and it stops
    // being strict as soon as one member is any; the assertion requires a JSTypeBaseImpl.
    return ((JSTypeBaseImpl)rOperand).isTypeScript() && ((JSTypeBaseImpl)rOperand).getSource().isStrict() &&
           !ContainerUtil.exists(rOperand.getTypes(), type -> type instanceof JSAnyType);
  }

  /**
   * Strict marks a definite answer. NOT_SURE and NO_CACHE are both not strict and not assignable,
   * so isAssignable() alone cannot tell them apart.
   */
  public enum AssignableResult {
    ASSIGNABLE(true, true), NOT_ASSIGNABLE(true, false), NOT_SURE(false, false), NO_CACHE(false, false);

    private final boolean myStrict;
    private final boolean myAssignable;

    AssignableResult(final boolean strict, final boolean assignable) {
      myStrict = strict;
      myAssignable = assignable;
    }

    public boolean isAssignable() {
      return myAssignable;
    }

    public boolean isStrict() {
      return myStrict;
    }

    @Override
    public String toString() {
      return "AssignableResult{" +
             "myStrict=" + myStrict +
             ", myAssignable=" + myAssignable +
             '}';
    }
  }
  public static AssignableResult toStrictAssignable(boolean val) {
    // Turns a boolean into a definite (strict) result.
    return val ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_ASSIGNABLE;
  }

  @Nullable
  public static JSRecordType buildWithAppliedGenericArguments(@NotNull JSClass jsClass, @NotNull JSGenericTypeImpl baseJSType) {
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      // Works only for a class that has its own type parameter list or a generic type with outer
      // arguments; in every other case it returns null.
      if (((TypeScriptTypeParameterListOwner)jsClass).getTypeParameterList() != null || baseJSType.getOuterArguments() != null) {
        final Map<String, JSType> substitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)jsClass, baseJSType);
        final JSType baseClassType = baseJSType.getType();
        // A named base type in static context makes the record describe the class's static side;
        // otherwise it describes the instance side.
        final boolean isStatic = baseClassType instanceof JSNamedType && ((JSNamedType)baseClassType).isStaticOrInstance() == JSContext.STATIC;
        JSRecordType resultType = (JSRecordType)TypeScriptTypeParser.buildTypeFromClass(jsClass, isStatic);
        return (JSRecordType)JSTypeUtils.applyGenericArguments(resultType, substitutor);
      }
    }

    return null;
  }

  /**
   * With isAnd true, every member must be assignable; with isAnd false, any one member is enough.
   * An empty member list returns isAnd: true for AND, false for OR.
   */
  public static boolean checkAssignableComposite(@NotNull JSType thisOperand, @NotNull JSUnionOrIntersectionType rOperand, @Nullable ProcessingContext context, final boolean isAnd) {
    for (JSType type : rOperand.getTypes()) {
      final boolean isComponentAssignable;
      // The flag's value before this member is read on each pass, so the finally block puts that
      // same value back.
      final boolean previousSuspend = context != null && Boolean.TRUE.equals(context.get(JSGenericTypesEvaluator.ourSuspendGenericEvaluation));
      try {
        // Generic evaluation is suspended only while intersection members are checked. The flag is
        // restored to its previous value in the finally block whenever a context exists.
        if (rOperand instanceof JSIntersectionTypeImpl && context != null) {
          context.put(JSGenericTypesEvaluator.ourSuspendGenericEvaluation, true);
        }
        isComponentAssignable = thisOperand.isDirectlyAssignableType(type, context);
      } finally {
        if (context != null) {
          context.put(JSGenericTypesEvaluator.ourSuspendGenericEvaluation, previousSuspend);
        }
      }
      if (isAnd) {
        if (!isComponentAssignable) return false;
      }
      else {
        if (isComponentAssignable) return true;
      }
    }
    return isAnd;
  }

  /**
   * Returns false only when the literal has a property name missing from both the target record
   * and Object. Example: target {a} and literal {a, b} leave {b}, so false; literal {a, toString}
   * leaves nothing, since toString belongs to Object, so true.
   */
  public static boolean compareByExcessProperties(@NotNull JSTypeBaseImpl ownType, @NotNull JSFreshObjectLiteralType otherType) {
    // The check is skipped, giving true, when the target is the Object type or when the TypeScript
    // config suppresses excess-property checks.
    if (!(ownType instanceof JSObjectType) && !excessPropertyChecksDisabled(ownType)) {

      JSRecordType ownTypeAsRecord = ownType.asRecordType();

      // A target with indexers or with no properties accepts any extra names.
      if (shouldCheckForExcessProperties(ownTypeAsRecord)){
        if (!(ownType instanceof JSUnionOrIntersectionType)
            || shouldCheckCompositeTypeForExcessProperties((JSUnionOrIntersectionType)ownType)) {
          JSType objectType = JSNamedType.createType("Object", otherType.getSource(), JSContext.INSTANCE);
          Set<String> otherProps = ContainerUtil.newHashSet(otherType.getPropertyNames());
          otherProps.removeAll(ownTypeAsRecord.getPropertyNames());
          otherProps.removeAll(objectType.asRecordType().getPropertyNames());

          return otherProps.size() == 0;
        }
      }
    }
    return true;
  }

  private static boolean shouldCheckCompositeTypeForExcessProperties(@Nullable JSUnionOrIntersectionType type) {
    Ref<Boolean> shouldCheck = Ref.create(true);
    // processExpandedType stops when the callback returns false. One member that is an Object
    // type, has indexers or has no properties turns off the check for the whole composite.
    JSTypeUtils.processExpandedType(t -> {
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
    }, type);
    return shouldCheck.get();
  }

  private static boolean shouldCheckForExcessProperties(@NotNull JSRecordType recordType) {
    return !recordType.hasIndexers() && recordType.hasProperties();
  }

  private static boolean excessPropertyChecksDisabled(@NotNull JSTypeBaseImpl type) {
    PsiFile scope = type.getSource().getScope();
    // Checks are off only when the scope is valid and its config sets
    // suppressExcessPropertyChecks; when there is no scope or config, they stay on.
    if (scope != null && scope.isValid()) {
      TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope);
      if (config != null && config.suppressExcessPropertyChecks()) {
        return true;
      }
    }
    return false;
  }
}
