/*
 * Static helpers for comparing JavaScript and TypeScript types: falsiness of literal types,
 * whether a type admits null or undefined, the shared first stage of a directly-assignable check,
 * excess-property checks for fresh object literals, and generic inference run in isolation.
 * isDirectlyAssignableTypeCommon picks a rule by the kind of the right operand and often recurses
 * through thisOperand.isDirectlyAssignableType on an unwrapped or substituted form. Unions and
 * intersections go through checkAssignableComposite, which runs inside
 * executeJoinInferredGenerics. A ProcessingContext is shared along the way; it carries the
 * strict-null-checks flag and the generic-argument mapping that inference fills in.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericApplyingContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeCastUtil {
  /**
   * A shared record type with no members and the empty type source.
   */
  public static final JSRecordType NO_RECORD_TYPE = new JSRecordTypeImpl(JSTypeSource.EMPTY, ContainerUtil.emptyList());


  /**
   * Only literal types count besides null and undefined; a plain boolean, string or number type is
   * not falsy here.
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
    // Java treats -0.0 == 0.0 as true, so a negative-zero literal also counts; NaN never matches.
    return type instanceof JSNumberLiteralTypeImpl && ((JSNumberLiteralTypeImpl)type).getLiteral().doubleValue() == 0.0D;
  }

  /**
   * Tells which of null and undefined a type includes, either alone or as union members.
   */
  public enum NullableState {
    HAS_NULL, HAS_UNDEFINED, HAS_NULL_AND_UNDEFINED, NOT_NULLABLE;

    public boolean hasNull() {
      return this == HAS_NULL || this == HAS_NULL_AND_UNDEFINED;
    }

    public boolean hasUndefined() {
      return this == HAS_UNDEFINED || this == HAS_NULL_AND_UNDEFINED;
    }
  }

  @NotNull
  public static NullableState getNullableState(@Nullable JSType type) {
    // Classification runs on the expanded, optimized form, not on the type as passed in.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    // A single non-composite type can only be null, undefined, or neither.
    if (!(type instanceof JSCompositeTypeImpl)) {
      if (type instanceof JSNullType) {
        return NullableState.HAS_NULL;
      }
      else if (type instanceof JSUndefinedType) {
        return NullableState.HAS_UNDEFINED;
      }
      return NullableState.NOT_NULLABLE;
    }

    boolean hasNull = false;
    boolean hasUndefined = false;
    for (final JSType part : ((JSCompositeTypeImpl)type).getTypes()) {
      if (part instanceof JSNullType) {
        hasNull = true;
      }
      else if (part instanceof JSUndefinedType) {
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
    else {
      return NullableState.NOT_NULLABLE;
    }
  }

  /**
   * Takes thisOperand as the target and rOperand as the value assigned to it. ASSIGNABLE or
   * NOT_ASSIGNABLE is a final answer; NOT_SURE means no rule here decided and the caller must go
   * on. The rules are tried in order, and several of them re-enter isDirectlyAssignableType on an
   * unwrapped or substituted right operand.
   */
  @NotNull
  public static AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType thisOperand,
                                                                @NotNull JSType rOperand,
                                                                @NotNull ProcessingContext processingContext) {
    // With strictNullChecks in TypeScript, null goes only to null or any, and undefined only to
    // undefined, any or void.
    if (rOperand.isTypeScript() && strictNullChecks(processingContext)) {
      if (rOperand instanceof JSNullType) {
        return toStrictAssignable(thisOperand instanceof JSNullType || thisOperand instanceof JSAnyType);
      }
      else if (rOperand instanceof JSUndefinedType) {
        return toStrictAssignable(
          thisOperand instanceof JSUndefinedType || thisOperand instanceof JSAnyType || thisOperand instanceof JSVoidType);
      }
    }

    // Outside that case undefined fits any target. Null is not special-cased here and falls
    // through.
    if (rOperand instanceof JSUndefinedType) {
      return AssignableResult.ASSIGNABLE;
    }

    // A generic parameter is accepted if the target takes its constraint, or if the parameter
    // itself accepts the target (operands swapped). If both fail, the checks below still run
    // instead of returning NOT_ASSIGNABLE.
    if (rOperand instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)rOperand).getConstraintType();
      if (constraintType != null && thisOperand.isDirectlyAssignableType(constraintType, processingContext)) {
        return toStrictAssignable(true);
      }

      final boolean result = rOperand.isDirectlyAssignableType(thisOperand, processingContext);
      if (result) {
        return toStrictAssignable(true);
      }
    }

    // A decorated type with decorations is compared through its underlying type.
    if (rOperand instanceof JSDecoratedTypeImpl && !((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(((JSDecoratedTypeImpl)rOperand).getType(), processingContext));
    }

    // A union in a strict TypeScript source needs every member to be assignable; an intersection
    // or a non-strict union needs only one. A failed strict check is not final and falls through
    // to the later rules.
    if (rOperand instanceof JSUnionOrIntersectionType) {
      final JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)rOperand;
      final boolean isIntersection = compositeType instanceof JSIntersectionType;
      final boolean isStrictContext = isStrictTypeScriptUnionType(compositeType);
      final boolean result = checkAssignableComposite(thisOperand, compositeType, processingContext, !isIntersection && isStrictContext);
      if (result || !isStrictContext) {
        return toStrictAssignable(result);
      }
    }
    else if (rOperand instanceof JSTypeImpl) {
      // A typedef is compared through the type it stands for.
      final JSTypeImpl jsType = (JSTypeImpl)rOperand;
      final JSType typedefValue = jsType.getJSTypedef();
      if (typedefValue != null) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(typedefValue, processingContext));
      }
    }
    else if (rOperand instanceof JSGenericTypeImpl) {
      // A generic over a typedef or a generic this-type is substituted. It is compared again only
      // if substitution returned a different object, which prevents recursing on the same type.
      final JSType type = ((JSGenericTypeImpl)rOperand).getType();
      if (type instanceof JSTypeImpl && ((JSTypeImpl)type).getJSTypedef() != null ||
          type instanceof TypeScriptGenericThisTypeImpl) {
        final JSType substitutedType = rOperand.substitute();
        if (substitutedType != rOperand) {
          return toStrictAssignable(thisOperand.isDirectlyAssignableType(substitutedType, processingContext));
        }
      }
    }
    // These kinds are resolved by substitute(). The identity test catches a type that could not be
    // resolved further.
    if (rOperand instanceof JSIterableComponentTypeImpl ||
        rOperand instanceof TypeScriptGenericThisTypeImpl ||
        rOperand instanceof TypeScriptTypePredicateTypeImpl ||
        rOperand instanceof JSEvaluableType ||
        rOperand instanceof JSWrapperType ||
        rOperand instanceof TypeScriptTypeOperatorJSTypeImpl ||
        rOperand instanceof TypeScriptMappedJSTypeImpl ||
        rOperand instanceof JSCompositeTypeBaseImpl) {
      final JSType type = rOperand.substitute();
      if (type != rOperand) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
      }
      else if (rOperand instanceof TypeScriptMappedJSTypeImpl) {
        final TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)rOperand;
        final JSType paramType = mappedType.getParameterType();
        if (isTypeOperatorLikeType(paramType) &&
            TypeScriptMappedJSTypeImpl.isDirectAssignableForMappedTypeWithTypeOperator(thisOperand, mappedType, processingContext, true)) {
          return AssignableResult.ASSIGNABLE;
        }
      }
      // An evaluable type that stays unresolved is accepted rather than reported as a mismatch.
      if (rOperand instanceof JSEvaluableType) {
        return AssignableResult.ASSIGNABLE;
      }
    }
    // This fallback never yields NOT_ASSIGNABLE: an equivalent ECMA target is accepted, and
    // anything else is NOT_SURE.
    return thisOperand.isEcma() && thisOperand.isEquivalentTo(rOperand, processingContext) ?
           AssignableResult.ASSIGNABLE :
           AssignableResult.NOT_SURE;
  }

  /**
   * True for a type-operator type, or for a generic parameter constrained by one.
   */
  @Contract("null -> false")
  public static boolean isTypeOperatorLikeType(@Nullable JSType paramType) {
    return paramType instanceof TypeScriptTypeOperatorJSTypeImpl ||
           paramType instanceof JSGenericParameterImpl &&
           ((JSGenericParameterImpl)paramType).getConstraintType() instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  /**
   * Any, never, require-call types and unions that report themselves as any always fit. Null and
   * undefined fit outside JavaScript only when strictNullChecks is off; the flag is read from
   * processingContext if one is given, otherwise from the config of context. Everything else,
   * including null in a JavaScript context, gives false.
   */
  public static boolean isAlwaysAssignableType(@NotNull final JSType type,
                                               final boolean isJavaScriptContext,
                                               @Nullable ProcessingContext processingContext,
                                               @Nullable final PsiElement context) {
    if (type instanceof JSAnyType || type instanceof TypeScriptNeverJSTypeImpl ||
        type instanceof JSRequireCallExpressionType ||
        type instanceof JSUnionType && ((JSUnionType)type).isAnyType()
    ) {
      return true;
    }

    if ((type instanceof JSNullType || type instanceof JSUndefinedType) && !isJavaScriptContext) {
      if (processingContext != null) {
        return !strictNullChecks(processingContext);
      }
      return !TypeScriptConfigUtil.strictNullChecks(context);
    }
    return false;
  }

  /**
   * Decides JavaScript versus TypeScript from the type's own source and passes no processing
   * context.
   */
  public static boolean isAlwaysAssignableType(@NotNull final JSType type, @Nullable PsiElement context) {
    return isAlwaysAssignableType(type, type.getSource().isJavaScript(), null, context);
  }

  /**
   * Strict means a TypeScript source in strict mode with no any member. The assertion expects a
   * JSTypeBaseImpl; if assertions are off, the cast fails instead.
   */
  public static boolean isStrictTypeScriptUnionType(@NotNull JSUnionOrIntersectionType rOperand) {
    assert rOperand instanceof JSTypeBaseImpl;
    final JSTypeBaseImpl baseType = (JSTypeBaseImpl)rOperand;
    if (!baseType.isTypeScript() || !baseType.isSourceStrict()) {
      return false;
    }

    // A single any member relaxes the union; e.g. string | any gives false.
    for (JSType type : rOperand.getTypes()) {
      if (type instanceof JSAnyType) {
        return false;
      }
    }

    return true;
  }

  /**
   * The strict flag marks a definitive answer. NOT_SURE and NO_CACHE carry the same flags, so only
   * identity tells them apart.
   */
  public enum AssignableResult {
    ASSIGNABLE(true, true),
    NOT_ASSIGNABLE(true, false),
    NOT_SURE(false, false),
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

    @Override
    public String toString() {
      // Prints only the flags, so NOT_SURE and NO_CACHE look the same.
      return "AssignableResult{myStrict=" + myStrict + ", myAssignable=" + myAssignable + '}';
    }
  }

  /**
   * Turns a boolean into one of the two definitive results.
   */
  public static AssignableResult toStrictAssignable(boolean value) {
    return value ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_ASSIGNABLE;
  }

  /**
   * Applies only to a TypeScript type-parameter owner that declares type parameters, or when
   * hasOuters is set; otherwise it returns null. It builds the record type of the class, using the
   * static side if the generic's base is a static named type, and then substitutes the type
   * arguments of type.
   */
  @Nullable
  public static JSRecordType buildWithAppliedGenericArguments(@NotNull JSClass jsClass, @NotNull JSGenericTypeImpl type, boolean hasOuters) {
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameterListOwner owner = (TypeScriptTypeParameterListOwner)jsClass;
      if (owner.getTypeParameterList() != null || hasOuters) {
        final JSTypeSubstitutor genericArgumentsMap = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(owner, type);
        final JSType baseType = type.getType();
        final boolean isStatic = baseType instanceof JSNamedType && ((JSNamedType)baseType).isStaticOrInstance() == JSContext.STATIC;
        return (JSRecordType)JSTypeUtils.applyGenericArguments(TypeScriptTypeParser.buildTypeFromClass(jsClass, isStatic), genericArgumentsMap);
      }
    }
    return null;
  }

  /**
   * Collects the resolved ids of the target's members (or of the target itself), with literals
   * widened to their regular type. Each member of rOperand matches by widened id or by a direct
   * check. With needCheckAllTypes every member must match; without it one match is enough. E.g. a
   * target of string and a member "a" match by id once widened.
   */
  public static boolean checkAssignableComposite(@NotNull final JSType thisOperand,
                                                 @NotNull final JSUnionOrIntersectionType rOperand,
                                                 @NotNull ProcessingContext beforeContext,
                                                 boolean needCheckAllTypes) {
    return executeJoinInferredGenerics(context -> {
      final StreamEx<JSType> collection =
        thisOperand instanceof JSUnionType ? StreamEx.of(((JSUnionType)thisOperand).getTypes()) : StreamEx.of(thisOperand);
      final Set<JSResolvedTypeId> ids =
        collection.map(el -> TypeScriptTypeRelations.getRegularTypeOfLiteralType(el).getResolvedTypeId()).toSet();

      for (JSType jsType : rOperand.getTypes()) {
        boolean result = ids.contains(TypeScriptTypeRelations.getRegularTypeOfLiteralType(jsType).getResolvedTypeId()) ||
                         thisOperand.isDirectlyAssignableType(jsType, context);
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
      // Reached with no early exit: in all-mode every member passed, in any-mode none did. An
      // empty rOperand gives true in all-mode and false in any-mode.
      return needCheckAllTypes;
    }, beforeContext, rOperand.getSource());
  }

  /**
   * True means the literal has no excess properties. An Object target or suppressed checks pass at
   * once. A composite target passes if any member accepts every literal property, and an empty one
   * passes too.
   */
  public static boolean compareByExcessProperties(@NotNull JSTypeBaseImpl ownType, @NotNull JSFreshObjectLiteralType otherType) {
    if (ownType instanceof JSObjectType || excessPropertyChecksDisabled(ownType)) return true;

    Set<String> literalProperties = otherType.getPropertyNames();
    JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(ownType);
    if (expanded instanceof JSCompositeTypeImpl) {
      List<JSType> types = ((JSCompositeTypeImpl)expanded).getTypes();
      if (types.isEmpty()) return true;

      // Object's property names are computed once and shared by every member check.
      Collection<String> properties = getObjectTypeProperties(otherType);
      for (JSType type : types) {
        if (checkExcessPropertiesForFinalType(type, properties, literalProperties)) {
          return true;
        }
      }
      return false;
    }
    else {
      return checkExcessPropertiesForFinalType(expanded, getObjectTypeProperties(otherType), literalProperties);
    }
  }

  /**
   * Names of the instance Object type built in the literal's own source; these are never reported
   * as excess.
   */
  @NotNull
  public static Collection<String> getObjectTypeProperties(@NotNull JSFreshObjectLiteralType otherType) {
    final JSType objectType = JSNamedType.createType("Object", otherType.getSource(), JSContext.INSTANCE);
    Set propertyNames = objectType.asRecordType().getPropertyNames();
    return propertyNames;
  }

  /**
   * Removes the target's properties and Object's from the literal's; anything left is excess. E.g.
   * literal {a, b} against {a} leaves b, giving false. Null or an Object target passes.
   */
  private static boolean checkExcessPropertiesForFinalType(@Nullable JSType finalType,
                                                           @NotNull Collection<String> objectTypeProperties,
                                                           @NotNull Collection<String> literalProperties) {
    if (finalType instanceof JSObjectType || finalType == null) {
      return true;
    }
    JSRecordType ownTypeAsRecord = finalType.asRecordType();
    if (!shouldCheckForExcessProperties(ownTypeAsRecord)) return true;
    // Works on a copy so that removeAll does not change the caller's set.
    Set<String> otherProps = ContainerUtil.newHashSet(literalProperties);
    otherProps.removeAll(ownTypeAsRecord.getPropertyNames());
    otherProps.removeAll(objectTypeProperties);
    return otherProps.size() == 0;
  }

  private static boolean shouldCheckForExcessProperties(@NotNull JSRecordType recordType) {
    // Records with an index signature, or with no properties, skip the check.
    return !recordType.hasIndexers() && recordType.hasProperties();
  }

  /**
   * Off when the context is null or the flag is missing; only Boolean.TRUE turns it on.
   */
  public static boolean strictNullChecks(@Nullable ProcessingContext context) {
    return context != null && Boolean.TRUE.equals(context.get(JSTypeComparingContextService.NULL_CHECKS));
  }

  /**
   * Reads the tsconfig for the type's source file. With no file, an invalid file or no config,
   * checks stay enabled.
   */
  private static boolean excessPropertyChecksDisabled(@NotNull JSTypeBaseImpl type) {
    final PsiFile scope = type.getSource().getScope();
    if (scope != null && scope.isValid()) {
      final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope);
      if (config != null && config.suppressExcessPropertyChecks()) {
        return true;
      }
    }
    return false;
  }

  /**
   * With no generic mapping in the context, it just runs the command. Otherwise the command runs
   * against a copy with an empty multimap, so its inferences do not mix with existing ones.
   * Afterwards each key it inferred gets one combined type added to the original mapping.
   */
  public static boolean executeJoinInferredGenerics(@NotNull final Processor<? super ProcessingContext> command,
                                                    @NotNull final ProcessingContext processingContext,
                                                    @NotNull final JSTypeSource source) {
    JSGenericApplyingContext originalGenericArgumentsMapping =
      (JSGenericApplyingContext)processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);

    if (originalGenericArgumentsMapping == null) {
      return command.process(processingContext);
    }
    else {
      // run the command on a fresh mapping, then merge what it inferred back into the original one
      JSGenericApplyingContext newGenericArgumentsMap = originalGenericArgumentsMapping.copyWithMapping(MultiMap.createSmart());
      processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, newGenericArgumentsMap);
      boolean result = command.process(processingContext);
      // The original mapping is put back before the merge, so code after this call sees it again.
      processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, originalGenericArgumentsMapping);
      for (JSTypeSubstitutor.JSTypeGenericId key : newGenericArgumentsMap.myMapping.keySet()) {
        Collection<JSType> items = newGenericArgumentsMap.myMapping.get(key);
        if (!items.isEmpty()) {
          JSType resultType;
          if (items.size() == 1) {
            resultType = items.iterator().next();
          }
          else {
            // Several inferences for one key are joined; e.g. string and number become one
            // optimized composite in the caller's source.
            resultType = JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(source, ContainerUtil.newArrayList(items)));
          }
          originalGenericArgumentsMapping.myMapping.putValue(key, resultType);
        }
      }
      return result;
    }
  }
}
