/*
 * Static helpers for type-guard narrowing of JavaScript and TypeScript types. They build unions
 * that add a property, map between literal and primitive types, find which expression a guard
 * refers to, decide whether a type or property can act as a discriminant, detect when a guard has
 * changed an expression's type, and classify variables for auto-typing. The class holds no state,
 * so the methods can be called in any order. The discriminant checks layer isDiscriminantProperty
 * over isDiscriminantType over isUnitType. getTypeIfAffectedByTypeGuard compares types through
 * isDistinct, which uses stripUndefined and areSameComponentUnionsOrIntersections.
 * getAutoTypeStates filters with isElementAcceptableForAutoTypes before casting.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSKeyofType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.operations.JSApplyTypeOperationContext;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Some utils for type guard
 */
public class JSTypeGuardUtil {

  /**
   * Returns the union of a record type with the property {@code propertyName} and {@code typeToExtend},
   * or {@code typeToExtend} itself if it is a record type that already has this property.
   *
   * @param typeToExtend type to extend
   * @param propertyName name of the appended property
   */
  @NotNull
  public static JSType appendProperty(@NotNull JSType typeToExtend,
                                      @NotNull String propertyName,
                                      @Nullable PsiElement navigationElement,
                                      @NotNull PsiElement context) {
    // A record that already declares the property is returned as is, because the union would add
    // nothing; any non-record type is always extended.
    if (!isTypeCanBeExtended(typeToExtend, propertyName)) return typeToExtend;

    // The appended property carries no declared type (null) and links back to navigationElement.
    JSRecordTypeImpl.PropertySignatureImpl propertySignature = new JSRecordTypeImpl.PropertySignatureImpl(propertyName,
                                                                                                          null,
                                                                                                          false,
                                                                                                          false,
                                                                                                          navigationElement);
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, false);
    // The union puts the new one-property record first, e.g. extending string with "foo" gives
    // {foo} | string.
    ImmutableList<JSType> types = ContainerUtil.immutableList(new JSRecordTypeImpl(source, Collections.singletonList(propertySignature)),
                                                              typeToExtend);
    return getUnionType(types, source);
  }

  /**
   * False only for a record type that already has the property; every other type, including
   * non-record ones, can be extended.
   */
  private static boolean isTypeCanBeExtended(@NotNull JSType type, @NotNull String property) {
    if (type instanceof JSRecordType) {
      JSRecordType recordType = type.asRecordType();
      return recordType.findPropertySignature(property) == null;
    }
    return true;
  }

  public static boolean isSourceTypeAnyAndTargetTypeFunctionOrObject(@Nullable JSType sourceType, @Nullable JSType targetType) {
    // Both arguments may be null, and then the instanceof tests simply yield false.
    return sourceType instanceof JSAnyType && (targetType instanceof JSPrimitiveFunctionType || targetType instanceof JSObjectType);
  }

  @NotNull
  public static JSType getUnionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    return TypeScriptTypeRelations.getUnionType(types, source);
  }

  public static boolean isPrimitiveType(@NotNull String name) {
    // Matches the name against the list of typeof result names in JSCommonTypeNames.
    return ArrayUtil.contains(name, JSCommonTypeNames.TYPEOF_VALUES);
  }

  /**
   * E.g.
   * (a.b, a.c) -> a.c
   * @param expression
   * @return reference candidate
   */
  @Nullable
  public static JSExpression getReferenceCandidate(@Nullable JSExpression expression) {
    // Parentheses are peeled recursively, so ((a.b)) yields a.b.
    if (expression instanceof JSParenthesizedExpression) {
      return getReferenceCandidate(((JSParenthesizedExpression)expression).getInnerExpression());
    }
    if (expression instanceof JSBinaryExpression) {
      IElementType sign = ((JSBinaryExpression)expression).getOperationSign();
      // For an assignment such as (x = y) the guarded reference is the assigned target x.
      if (sign == JSTokenTypes.EQ) {
        return getReferenceCandidate(((JSBinaryExpression)expression).getLOperand());
      }
      else if (sign == JSTokenTypes.COMMA) {
        // For a comma sequence only the last operand matters, so (a.b, a.c) yields a.c.
        return getReferenceCandidate(((JSBinaryExpression)expression).getROperand());
      }
    }
    // Any other expression, including other binary operators and null, is returned unchanged.
    return expression;
  }

  /**
   * Replaces number, bigint and string primitives inside {@code typeWithPrimitives}
   * with the matching literal types taken from {@code typeWithLiterals}.
   */
  public static JSType replacePrimitivesWithLiterals(@Nullable JSType typeWithPrimitives, @Nullable JSType typeWithLiterals, @NotNull PsiElement context) {
    // Nothing to replace when either side is missing or the literal side holds no number, bigint
    // or string literals.
    if (typeWithPrimitives == null || typeWithLiterals == null) return typeWithPrimitives;
    if (!JSTypeUtils.hasTypes(typeWithLiterals, JSNumberLiteralTypeImpl.class, JSBigIntLiteralTypeImpl.class, JSStringLiteralTypeImpl.class)) {
      return typeWithPrimitives;
    }

    // Each filter keeps only the parts of typeWithLiterals of one primitive kind; a never result
    // means that kind has no literals.
    JSType numberLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, t -> t instanceof JSNumberType, context);
    JSType bigIntLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, t -> t instanceof JSBigIntType, context);
    JSType stringLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, t -> t instanceof JSStringType, context);

    // If all three filters give never, no replacement can happen, so the input is returned
    // untouched.
    if (numberLiterals instanceof TypeScriptNeverJSTypeImpl &&
        stringLiterals instanceof TypeScriptNeverJSTypeImpl &&
        bigIntLiterals instanceof TypeScriptNeverJSTypeImpl) {
      return typeWithPrimitives;
    }

    // Walks every component of the primitive-side type. Existing literal components are tested
    // first and kept, so only plain primitives are replaced. Example: with typeWithLiterals 1 |
    // "a", the type number | boolean becomes 1 | boolean.
    return typeWithPrimitives.transformTypeHierarchy(toProcess -> {
      if (toProcess instanceof JSLiteralType) return toProcess;
      if (toProcess instanceof JSNumberType) return numberLiterals;
      if (toProcess instanceof JSBigIntType) return bigIntLiterals;
      if (toProcess instanceof JSStringType) return stringLiterals;
      return toProcess;
    });
  }

  /**
   * Returns the base type of a literal or enum literal type; union components are converted one by one.
   *
   * @param type type, can be a union
   * @return base type, or the type itself if it is not a literal type
   */
  @NotNull
  public static JSType getBaseTypeOfLiteralType(@NotNull JSType type) {
    // Unwrapping first lets wrapped literal and union types reach the checks below.
    type = JSTypeUtils.unwrapType(type);

    // TypeScript enum literals are resolved and mapped to the base type of their enum instead of
    // being treated as plain literals.
    if (type instanceof JSResolvableType && type.isTypeScript()) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();

      if (resolvedType.isEnumLiteral()) {
        return TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)type);
      }
    }

    if (type instanceof JSLiteralType) {
      // A literal maps to its primitive, e.g. the literal "a" to string.
      return ((JSLiteralType)type).asPrimitiveType();
    }
    else if (type instanceof JSUnionType) {
      // Unions are converted component by component through this same method, e.g. 1 | "a" becomes
      // number | string.
      return ((JSUnionType)type).transformTypes(JSTypeGuardUtil::getBaseTypeOfLiteralType);
    }

    return type;
  }

  @Nullable
  public static JSExpression getInitializerExpression(@Nullable PsiElement element) {
    // For an assignment the lookup moves to its definition expression, whose initializer is then
    // read if it owns one.
    if (element instanceof JSAssignmentExpression) {
      element = ((JSAssignmentExpression)element).getDefinitionExpression();
    }

    if (element instanceof JSInitializerOwner) {
      return ((JSInitializerOwner)element).getInitializer();
    }
    // Elements that own no initializer give null.
    return null;
  }

  /**
   * Indicates if provided {@link JSType} can be used as a discriminant value.
   *
   * A unit type is discriminant; a {@link JSUnionType} is discriminant if it contains unit types
   * and no instantiable types.
   * Enum literals are unit types only with a strict source.
   */
  public static boolean isDiscriminantType(@Nullable JSType rawType) {
    // Null is never discriminant.
    if (rawType == null) return false;
    rawType = JSTypeUtils.unwrapType(rawType);

    // A single unit type, such as a literal, null or undefined, is discriminant on its own.
    if (isUnitType(rawType)) return true;

    if (rawType instanceof JSUnionType) {
      boolean hasUnit = false;

      List<JSType> types = ((JSUnionType)rawType).getTypes();
      // The loop does not stop at the first unit component, so an instantiable component anywhere
      // in the union still rejects it. Example: "a" | undefined is discriminant.
      for (JSType type : types) {
        if (isUnitType(type)) {
          hasUnit = true;
        }

        if (TypeScriptTypeRelations.isInstantiable(type)) {
          return false;
        }
      }

      // A union with no unit component is not discriminant.
      return hasUnit;
    }

    return false;
  }

  public static boolean isUnitType(@Nullable JSType rawType) {
    rawType = JSTypeUtils.unwrapType(rawType);
    // Literal, undefined and null types always count; enum literals count only when their source
    // is strict.
    return rawType instanceof JSLiteralType || rawType instanceof JSUndefinedType || rawType instanceof JSNullType ||
           JSTypeUtils.isEnumLiteral(rawType) && rawType.isSourceStrict();
  }

  /**
   * e.g.
   * switch (x.foo) {
   *   case "a":
   *   case "b":
   * }
   *
   * @param context
   * @param type
   * @param topOwnerType x type
   * @param propertyName foo
   *
   * @return true if the owner type is a union and the property is discriminant
   */
  public static boolean checkReferenceDiscriminantType(@NotNull JSApplyTypeOperationContext context,
                                                       @NotNull JSType type,
                                                       @NotNull JSType topOwnerType,
                                                       @Nullable String propertyName) {
    // Without a property name there is nothing to discriminate on.
    if (propertyName == null) return false;

    // The owner is unwrapped first so that a wrapped union is still recognized; non-union owners
    // always give false.
    topOwnerType = JSTypeUtils.unwrapType(topOwnerType);

    if (topOwnerType instanceof JSUnionType) {
      return isDiscriminantProperty(context, type, topOwnerType, propertyName);
    }

    return false;
  }

  /**
   * Checks if the property {@code propertyName} of {@code type} has a discriminant type
   * while {@code topOwnerType} is a union type.
   *
   * Example:
   * let x: { a: 'a' } | 'b'
   * if (x.a === 'a') {}
   *
   * otherwise it returns false
   *
   * @param context
   * @param type property owner type
   * @param topOwnerType initial object type
   * @param propertyName property of topOwnerType
   */
  public static boolean isDiscriminantProperty(@NotNull JSApplyTypeOperationContext context,
                                               @Nullable JSType type,
                                               @Nullable JSType topOwnerType,
                                               @NotNull String propertyName) {
    // Without strict null checks, nullable components are dropped from the owner first, so null or
    // undefined members alone do not make it a union.
    topOwnerType = context.strictNullChecks() ? topOwnerType : JSTypeUtils.removeNullableComponents(topOwnerType);

    if (topOwnerType instanceof JSUnionType && type != null) {
      // Nullable components are also removed from the property owner before looking the property
      // up in its record form.
      type = JSTypeUtils.removeNullableComponents(type);

      JSRecordType recordType = type.asRecordType();
      JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
      if (signature != null) {
        JSRecordType.MemberSource source = signature.getMemberSource();
        // The check applies only when the owner type is itself a union and the member source is
        // non-empty.
        if (type instanceof JSUnionType && !source.isEmpty() && !source.isUnion()) {
          return false; // for a union the property must come from the union members
        }

        // The property's exact type decides the result through isDiscriminantType, e.g. a property
        // typed 'a' | 'b' qualifies.
        JSType signatureType = JSTypeGuardChecker.getExactType(signature.getJSType());
        return isDiscriminantType(signatureType);
      }
    }

    return false;
  }

  @NotNull
  public static JSType getOperationType(@NotNull JSExpression expression) {
    // Wraps the expression itself in a PSI-based typeof type instead of evaluating it here.
    return new JSPsiBasedTypeOfType(expression, false);
  }

  @Nullable
  public static JSType getBaseConstraintOfType(@Nullable JSType type, @NotNull PsiElement context) {
    // Null input gives null.
    if (type == null) return null;
    if (type instanceof JSGenericParameterImpl) {
      // A generic parameter yields its declared constraint, which may itself be null.
      return ((JSGenericParameterImpl)type).getConstraintType();
    }
    if (type instanceof JSKeyofType) {
      // A keyof type takes the key constraint computed for the given context; any other type has
      // no base constraint and gives null.
      return TypeScriptTypeRelations.getKeyOfConstraintType(context);
    }
    return null;
  }

  /**
   * Returns the expression type if a type guard makes it differ from the declared type of the resolved element.
   *
   * @param expression expression
   * @return type narrowed by a type guard, or null
   */
  @Nullable
  public static JSType getTypeIfAffectedByTypeGuard(@NotNull JSReferenceExpression expression) {
    PsiElement resolve = expression.resolve();
    // Enum fields are excluded, and only elements with a type owner are compared.
    if (resolve instanceof JSTypeOwner && !(resolve instanceof TypeScriptEnumField)) {
      JSType type = JSTypeUtils.getTypeOfElement(resolve);
      // Under strict null checks an optional declaration is compared as its type plus undefined,
      // so x?: string is taken as string | undefined.
      if (type != null && resolve instanceof JSOptionalOwner &&
          ((JSOptionalOwner)resolve).isOptional() &&
          TypeScriptConfigUtil.strictNullChecks(resolve)) {
        type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
      }

      // The guard result is computed with the resolved element as both the declaration and the
      // scope argument.
      JSType typeFromTypeGuard = JSTypeEvaluator.getTypeFromTypeGuard(resolve, expression, type, resolve);
      // The guard type must differ from the declared type and from its expanded, optimized form.
      // Only then is a narrowing reported, and the expression's own evaluated type is returned
      // instead of the raw guard type.
      if (typeFromTypeGuard != null && isDistinct(type, typeFromTypeGuard) && isDistinct(TypeScriptTypeRelations.
                                                                                           expandAndOptimizeTypeRecursive(type),
                                                                                         typeFromTypeGuard)) {
        return JSResolveUtil.getExpressionJSType(expression);
      }
    }

    return null;
  }

  /**
   * Four tests must all pass. The guard type must not be equivalent to the declared type, either
   * as is or with undefined stripped. It must also not be a union or intersection with the same
   * components, either as is or stripped. Example: declared string with guard string | undefined
   * is not distinct when stripping leaves a type equivalent to string.
   */
  private static boolean isDistinct(JSType type, JSType typeFromTypeGuard) {
    JSType fromGuardWithoutUndefined = stripUndefined(typeFromTypeGuard);
    return !typeFromTypeGuard.isEquivalentTo(type, null) &&
           (fromGuardWithoutUndefined == typeFromTypeGuard || !fromGuardWithoutUndefined.isEquivalentTo(type, null)) &&
           !areSameComponentUnionsOrIntersections(type, typeFromTypeGuard) &&
           (fromGuardWithoutUndefined == typeFromTypeGuard || !areSameComponentUnionsOrIntersections(type, fromGuardWithoutUndefined));
  }

  private static boolean areSameComponentUnionsOrIntersections(JSType type, JSType fromTypeGuard) {
    // One processing context is shared across all component comparisons of this call.
    ProcessingContext ctx = new ProcessingContext();
    if (type instanceof JSUnionOrIntersectionType && fromTypeGuard instanceof JSUnionOrIntersectionType) {
      // A union never matches an intersection, even with equal components.
      if (type.getClass() != fromTypeGuard.getClass()) return false;
      List<JSType> types1 = ((JSUnionOrIntersectionType)type).getTypes();
      List<JSType> types2 = ((JSUnionOrIntersectionType)fromTypeGuard).getTypes();
      // Equal sizes plus the one-way search below treat the component lists as order-insensitive,
      // e.g. A | B matches B | A.
      if (types1.size() != types2.size()) return false;
      for (JSType type1 : types1) {
        boolean hadEquivalent = false;
        for (JSType type2 : types2) {
          // The extra true argument is passed to each equivalence check between components.
          if (type2.isEquivalentTo(type1, ctx, true)) {
            hadEquivalent = true;
            break;
          }
        }
        if (!hadEquivalent) return false;
      }

      return true;
    }
    // Any pair that is not two unions or intersections gives false.
    return false;
  }

  @Contract(value = "null -> null; !null -> !null")
  @Nullable
  private static JSType stripUndefined(@Nullable JSType type) {
    // Undefined components of a union are mapped to null, which removes them. A non-union, and
    // null, is returned as the same instance, which isDistinct relies on in its identity checks.
    return type instanceof JSUnionType ? ((JSUnionType)type).transformTypes(t -> t instanceof JSUndefinedType ? null : t) : type;
  }

  /**
   * @return {@code null} if resolveResult is not acceptable for auto types, otherwise returns pair of auto variable type and array type states
   */
  @Nullable
  public static Pair<Boolean, Boolean> getAutoTypeStates(@NotNull PsiElement resolveResult) {
    // A null result tells callers the element is not auto-typed; the cast below relies on this
    // filter having accepted only variables.
    if (!isElementAcceptableForAutoTypes(resolveResult)) {
      return null;
    }

    final JSVariable variable = (JSVariable)resolveResult;
    JSExpression initializer = variable.getInitializer();
    // The variable gets an auto type only when it is not const and has no initializer, or a null
    // or undefined initializer, e.g. let x;.
    boolean useAutoVariableType = !variable.isConst() &&
                                  (initializer == null || JSTypeGuardChecker.isUndefinedOrNullExpression(initializer));
    // The array state is checked only when the variable state is off, so the two flags are never
    // both true; e.g. let x = [] gives (false, true).
    boolean useAutoArrayType = !useAutoVariableType && isEmptyArrayExpression(initializer);
    return Pair.create(useAutoVariableType, useAutoArrayType);
  }

  public static boolean isElementAcceptableForAutoTypes(@NotNull PsiElement resolveResult) {
    // Only plain variables qualify: fields and parameters are rejected.
    if (!(resolveResult instanceof JSVariable) ||
        resolveResult instanceof JSField ||
        resolveResult instanceof JSParameter) {
      return false;
    }
    // Variables declared by destructuring are excluded.
    if (JSDestructuringUtil.isDestructuring(resolveResult.getParent())) return false;

    JSVariable result = (JSVariable)resolveResult;
    // An explicit type annotation disables auto-typing.
    if (result.getTypeElement() != null) {
      return false;
    }

    final JSAttributeList list = result.getAttributeList();
    // Exported and ambient declarations are excluded as well.
    if (list != null && list.hasModifier(JSAttributeList.ModifierType.EXPORT)) {
      return false;
    }

    if (TypeScriptPsiUtil.isAmbientDeclaration(resolveResult)) {
      return false;
    }

    return true;
  }

  public static boolean isEmptyArrayExpression(@Nullable JSExpression expression) {
    // True only for an array literal with no elements; null and any other expression give false.
    return expression instanceof JSArrayLiteralExpression && ((JSArrayLiteralExpression)expression).isEmpty();
  }
}
