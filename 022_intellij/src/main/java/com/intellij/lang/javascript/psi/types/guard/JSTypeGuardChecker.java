/*
 * Works out the narrowed type of one reference expression (a name, `this`, `super` or a property
 * chain over them) from the conditions that guard it: truthiness, `!`, `&&`, `||`, equality with
 * null, undefined or literal values, `typeof` tests, `instanceof`, `in` checks and switch clauses.
 * `createGuard` builds a TypeScript or a JavaScript checker for the reference, and the constructor
 * fixes the declared type that narrowing starts from. The subclass's `getNarrowedTypeImpl` drives
 * the protected `narrowType` and `getTypeAtSwitchClause`, which dispatch on expression kind,
 * recurse through nested conditions and filter union members. `getNarrowedType` then maps an
 * unchanged or empty result back to the caller's start type. Overridable hooks such as
 * `strictNullChecks`, `useDiscriminantGuard` and `narrowByCallExpression` default to false or to
 * returning the input, so the base class narrows only by the plain rules.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSWrapperType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for flow-sensitive narrowing of a single reference; one instance serves one reference
 * and its start type, and all fields are fixed in the constructor.
 */
public abstract class JSTypeGuardChecker {
  /**
   * Name of the leftmost plain-reference segment of the reference, as found by
   * getFirstQualifierName; for `a.b.c` it is "a", and it is the empty string when that segment has
   * no name.
   */
  @NotNull protected final String myTopReferenceName;
  /**
   * The reference being narrowed. isMatchingReference compares against it by identity and then
   * uses myResolveElement instead of resolving it again.
   */
  @NotNull protected final JSExpression myReference;
  /**
   * Source given to every type this checker builds: the start type's own source, or a fresh one
   * made from the reference when no start type is given.
   */
  @NotNull protected final JSTypeSource mySource;
  /**
   * Type that narrowing starts from: the exact form of the start type, or Object or any when there
   * is none. Narrowing steps return it to discard earlier narrowing when a qualifier of the
   * reference is itself tested.
   */
  @NotNull protected final JSType myDeclaredType;
  /**
   * The start type exactly as passed, possibly null; getNarrowedType returns it when narrowing
   * produced nothing new.
   */
  @Nullable protected final JSType myRealType;
  /**
   * Cached context for comparability, assignability and equivalence checks.
   */
  @NotNull protected final ProcessingContext myProcessingContext;
  /**
   * Separate context for the subtype checks made by getNarrowedType and narrowTypeByTypeof.
   */
  @NotNull protected final ProcessingContext mySubtypingProcessingContext;
  protected final boolean myIsTypeScript;
  /**
   * Element the reference resolves to, supplied by the caller. Matching uses it in place of
   * myReference.resolve().
   */
  @Nullable protected final PsiElement myResolveElement;

  /**
   * Accepts `this`, `super`, or a reference whose qualifier chain consists only of such
   * expressions. For example, `this.a.b` is accepted, while `foo().a` is rejected because its
   * qualifier is a call; null is rejected.
   */
  public static boolean isNarrowableReference(@Nullable JSExpression expression) {
    if (expression instanceof JSThisExpression || expression instanceof JSSuperExpression) {
      return true;
    }
    if (expression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
      return qualifier == null || isNarrowableReference(qualifier);
    }
    return false;
  }

  /**
   * Decides whether narrowing applies to a reference at place that resolved to candidate. It
   * rejects unknown dialects, ECMAScript 4, CoffeeScript, non-narrowable places, TypeScript
   * candidates that are definition expressions, and places that are themselves the target of a
   * definition.
   */
  public static boolean isAvailable(@NotNull PsiElement place,
                                    @Nullable JSType type,
                                    @NotNull PsiElement candidate) {
    if (!isAcceptableResolveElement(candidate)) return false;

    final DialectOptionHolder holder = DialectDetector.dialectOfElement(place);
    if (holder == null || holder.isECMA4 || holder.isCoffeeScript) return false;
    if (place instanceof JSExpression && isNarrowableReference((JSExpression)place)) {
      if (holder.isTypeScript && candidate instanceof JSDefinitionExpression) {
        return false;
      }
      PsiElement placeParent = place.getContext();
      // A reference being assigned to, as in `x = 1`, is a write, so there is nothing to narrow at
      // that spot.
      if (placeParent instanceof JSDefinitionExpression  && (((JSDefinitionExpression) placeParent).getExpression() == place)) {
        return false;
      }
      // The nearest of these four context kinds decides. If a class, type declaration or type
      // parameter list is closer than any execution scope, or the scope is an ambient declaration,
      // the place gets no narrowing.
      final JSElement scopeParent = (JSElement)PsiTreeUtil.getContextOfType(place,new Class[]{JSClass.class,JSExecutionScope.class,
        JSTypeDeclaration.class,TypeScriptTypeParameterList.class});
      if (!(scopeParent instanceof JSExecutionScope) || TypeScriptPsiUtil.isAmbientDeclaration(scopeParent)) return false;
      return true;
    }
    return false;
  }

  private static boolean isAcceptableResolveElement(@Nullable PsiElement candidate) {
    if (candidate instanceof JSPsiElementBase || candidate instanceof TypeScriptIndexSignature) return true;
    return false;
  }

  /**
   * Chooses the TypeScript factory when the reference is in TypeScript, and the plain JavaScript
   * guard otherwise; startType and resolveElement are passed on unchanged.
   */
  @NotNull
  public static JSTypeGuardChecker createGuard(@NotNull JSReferenceExpression reference,
                                               @Nullable JSType startType,
                                               @Nullable PsiElement resolveElement) {
    if (DialectDetector.isTypeScript(reference)) {
      return TypeScriptTypeGuard.createTypeScriptTypeGuard(reference, startType, resolveElement);
    }
    return new JavaScriptTypeGuard(reference, startType, resolveElement);
  }

  /**
   * The order of assignments matters: mySource needs myIsTypeScript, and myDeclaredType needs
   * mySource. useAutoVariableType only affects the declared type when there is no start type in
   * TypeScript.
   */
  public JSTypeGuardChecker(@NotNull JSReferenceExpression reference, @Nullable JSType startType, @Nullable PsiElement resolveElement,
                            boolean useAutoVariableType) {
    myTopReferenceName = getFirstQualifierName(reference);
    myProcessingContext = JSTypeComparingContextService.getProcessingContextWithCache(reference);
    mySubtypingProcessingContext = JSTypeComparingContextService.getSubtypingProcessingContext(reference);
    myReference = reference;
    myRealType = startType;
    myIsTypeScript = DialectDetector.isTypeScript(reference);
    mySource = startType == null
               ? JSTypeSourceFactory.createTypeSource(myReference, myIsTypeScript, false) : startType.getSource();
    myDeclaredType = getDeclaredType(startType, myIsTypeScript, mySource, useAutoVariableType);
    myResolveElement = resolveElement;
  }

  /**
   * With a start type, returns its exact type, turning an enum with literal members into a union.
   * Without one, returns the named type Object for a TypeScript auto variable, and any in every
   * other case.
   */
  @NotNull
  private static JSType getDeclaredType(@Nullable JSType startType,
                                        boolean isTypeScript,
                                        @NotNull JSTypeSource source,
                                        boolean useAutoVariableType) {
    if (startType != null) {
      return TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(getExactType(startType));
    }
    else {
      final JSType anyType;

      if (isTypeScript && useAutoVariableType) {
        anyType = JSNamedTypeFactory.createType("Object", source, JSContext.INSTANCE);
      }
      else {
        anyType = JSAnyType.get(source);
      }
      return anyType;
    }
  }

  /**
   * Walks down qualifiers while they are references and returns the innermost name. For `a.b.c`
   * the loop steps to `a.b`, then to `a`, and returns "a". For `this.x` the qualifier is not a
   * reference, so it returns "x"; a null name becomes "".
   */
  @NotNull
  private static String getFirstQualifierName(@NotNull JSReferenceExpression expression) {
    PsiElement qualifier = expression.getQualifier();
    while (qualifier instanceof JSReferenceExpression) {
      expression = (JSReferenceExpression)qualifier;
      qualifier = expression.getQualifier();
    }

    return StringUtil.notNullize(expression.getReferenceName());
  }

  /**
   * Post-processes the subclass result. In JavaScript a never result falls back to the real type,
   * because JavaScript guards do not show empty types. A TypeScript auto variable keeps the result
   * as is. Otherwise, a result that is the very declared type object means nothing narrowed, and
   * the real type, possibly null, is returned.
   */
  @Nullable
  public final JSType getNarrowedType() {
    JSType result = getNarrowedTypeImpl();
    if (!myIsTypeScript && result instanceof TypeScriptNeverJSTypeImpl) return myRealType;
    if (myIsTypeScript && isAutoVariableType()) {
      return result;
    }
    return result == myDeclaredType ? myRealType : result;
  }

  /**
   * Implemented by each dialect; must return the declared type object itself when no guard changed
   * it, for the identity check in getNarrowedType.
   */
  @NotNull
  protected abstract JSType getNarrowedTypeImpl();

  /**
   * Returns the expression only when it is a `typeof x` prefix; any other prefix operator or kind
   * gives null.
   */
  @Nullable
  public static JSPrefixExpression getTypeOfPrefixExpression(@Nullable JSExpression candidate) {
    if (candidate instanceof JSPrefixExpression && ((JSPrefixExpression)candidate).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD) {
      return (JSPrefixExpression)candidate;
    }
    return null;
  }

  /**
   * Narrows for `ref <op> expression`, where expression is the other operand. A negative operator
   * flips assumeTrue, so `x != v` on the true branch is handled like `x == v` on the false branch.
   */
  @NotNull
  private JSType narrowTypeByEquality(@NotNull JSType type,
                                      @NotNull IElementType sign,
                                      @NotNull JSExpression expression,
                                      boolean assumeTrue
                                      ) {
    if (isNegativeSign(sign)) {
      assumeTrue = !assumeTrue;
    }
    final JSType valueType = getExpressionTypeForTypeGuard(expression);
    // Null when the value has no type, or when it contains the reference itself.
    if (valueType == null) {
      return type;
    }

    if (JSCompositeTypeBaseImpl.isNullOrUndefinedType(valueType)) {
      boolean doubleEquals = sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE;
      boolean valueIsNull = valueType instanceof JSNullType;
      // Loose equality tests null and undefined together; strict equality tests only the one
      // value. For example, `x !== undefined` on the true branch is flipped to false, is not
      // double equals and is not null, so the fact is NEUndefined.
      final JSTypeFacts.SimpleFact facts = doubleEquals ?
                                           (assumeTrue ? JSTypeFacts.SimpleFact.EQUndefinedOrNull : JSTypeFacts.SimpleFact.NEUndefinedOrNull) :
                                           (
                                             valueIsNull ? (assumeTrue ? JSTypeFacts.SimpleFact.EQNull : JSTypeFacts.SimpleFact.NENull) :
                                             (assumeTrue ? JSTypeFacts.SimpleFact.EQUndefined : JSTypeFacts.SimpleFact.NEUndefined)
                                           );

      // An any type cannot be filtered by facts, so it is kept and only the decorators below
      // record what the test proved.
      JSType resultType = type instanceof JSAnyType ? type : JSTypeFacts.TYPE_FACTS.getTypeWithFact(type,
                                                                                                    facts,
                                                                                                    myReference, strictNullChecks());
      // Decorators come from the written operand (a `null` literal or an undefined expression),
      // not from its type, so a variable that merely holds null adds none.
      final Set<JSDecoratedType.TypeDecoration> decorators =
        getDecoratorsForNullOrUndefinedExpression(doubleEquals, expression, assumeTrue);
      if (!decorators.isEmpty()) {
        resultType = wrapWithDecorators(resultType,decorators);
      }

      return resultType;
    }
    else if (type instanceof JSUnionType || isUnitType(type)) {
      if (assumeTrue) {
        // True branch: keeps members comparable with the value. If none are comparable the whole
        // type is kept, and string or number members are then replaced by the value's literals, so
        // `string | boolean` tested with `=== "a"` becomes "a".
        JSType narrowType = TypeScriptTypeRelations.filterType(type,
                                                               (el) -> TypeScriptTypeRelations.areTypesComparable(el, valueType,
                                                                                                                  myProcessingContext),
                                                               myReference);
        JSType resultType = narrowType instanceof TypeScriptNeverJSTypeImpl ? type : replacePrimitivesWithLiterals(narrowType, valueType);
        return resultType;
      }
      else if (isUnitType(valueType)) {
        final JSType regularType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(valueType);
        JSType resultType = TypeScriptTypeRelations.filterType(type, (el) -> {
          final JSType literalType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(el);
          return literalType != null && !literalType.isEquivalentTo(regularType, null, true);
        }, myReference);
        return processNeverType(type, resultType);
      }
    }
    return type;
  }

  /**
   * Picks inferred nullness decorators from the syntax of the compared expression; assumeTrue is
   * expected to be already flipped for negative operators. Undefined is tested first, so an
   * expression counts as null only when it is not undefined. Any other expression yields an empty
   * set. Example: `x != null` on the true branch arrives with assumeTrue false and double equals,
   * giving NOTNULL_NOTUNDEFINED.
   */
  @NotNull
  public static Set<JSDecoratedType.TypeDecoration> getDecoratorsForNullOrUndefinedExpression(boolean doubleEquals,
                                                                                              @Nullable JSExpression expression,
                                                                                              boolean assumeTrue
                                                                                              ) {
    expression = JSUtils.unparenthesize(expression);
    boolean isUndefined = JSSymbolUtil.isUndefinedExpression(expression);
    boolean isNull = !isUndefined && JSSymbolUtil.isNullLiteral(expression);

    if (isUndefined || isNull) {
      if (!assumeTrue) {
        return doubleEquals ? NOTNULL_NOTUNDEFINED :
                              isNull ? EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NOTNULL) :
                              EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NOTUNDEFINED);
      }

      return doubleEquals ? NULL_OR_UNDEFINED :
             isNull ? EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NULL) :
             EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_UNDEFINED);
    }

    return Collections.emptySet();
  }

  /**
   * Decorators added by a positive `typeof` test for a primitive: the value is neither null nor
   * undefined and is a primitive.
   */
  public static final Set<JSDecoratedType.TypeDecoration> NOTNULL_PRIMITIVE = EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NOTNULL,
                                                                                         JSDecoratedType.TypeDecoration.INFERRED_NOTUNDEFINED,
                                                                                         JSDecoratedType.TypeDecoration.INFERRED_PRIMITIVE);
  /**
   * Decorators for a value proven neither null nor undefined, used for truthy references and for
   * negative loose null checks.
   */
  public static final Set<JSDecoratedType.TypeDecoration> NOTNULL_NOTUNDEFINED = EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NOTNULL,
                                                                                            JSDecoratedType.TypeDecoration.INFERRED_NOTUNDEFINED);
  /**
   * Single decorator for a loose equality with null or undefined on its true branch.
   */
  public static final Set<JSDecoratedType.TypeDecoration> NULL_OR_UNDEFINED = EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NULL_OR_UNDEFINED);

  /**
   * TypeScript keeps a never result; JavaScript falls back to the type held before narrowing.
   */
  @Contract("!null,!null->!null")
  protected JSType processNeverType(@Nullable JSType type, @Nullable JSType resultOrNeverType) {
    if (myIsTypeScript) {
      return resultOrNeverType;
    }
    // js type guards does not use never types for representing of empty declared type
    return resultOrNeverType instanceof TypeScriptNeverJSTypeImpl ? type : resultOrNeverType;
  }

  /**
   * Widens literal types to their base types: decorations are stripped first, a TypeScript enum
   * literal becomes its enum, a literal becomes its primitive, and unions are mapped member by
   * member. For example, "a" | 1 becomes string | number.
   */
  protected JSType getBaseTypeOfLiteralType(@NotNull JSType type) {
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    if (type instanceof JSResolvableType && type.isTypeScript()) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
      if (resolvedType.isEnumLiteral()) {
        return TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)type);
      }
    }
    if (type instanceof JSLiteralType) {
      return ((JSLiteralType)type).asPrimitiveType();
    }
    if (type instanceof JSUnionType) {
      return ((JSUnionType)type).transformTypes(this::getBaseTypeOfLiteralType);
    }
    return type;
  }

  /**
   * A property is a discriminant only when the owner is a union and the property's exact type is
   * single-valued or a union of single values. Without strict null checks, null and undefined are
   * dropped from the owner first, so `A | B | null` still counts as a union. For example, `{kind:
   * "a"} | {kind: "b"}` with "kind" gives "a" | "b" and returns true.
   */
  protected boolean isDiscriminantProperty(@Nullable JSType type,
                                           @Nullable JSType topOwnerType,
                                           @NotNull String propertyName) {
    topOwnerType = strictNullChecks() ? topOwnerType : JSCompositeTypeImpl.optimizeTypeIfComposite(
      topOwnerType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    if (topOwnerType instanceof JSUnionType && type != null) {
      type = JSCompositeTypeImpl.optimizeTypeIfComposite(
        type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
      final JSRecordType recordType = type.asRecordType();

      final JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
      if (signature != null) {
        final JSRecordType.MemberSource source = signature.getMemberSource();
        // When the type is a union but the property's member source is present and not a union,
        // the property is not shared across members, so it cannot discriminate.
        if (type instanceof JSUnionType && !source.isEmpty() && !source.isUnion()) {
          return false;
        }
        final JSType signatureType = getExactType(signature.getType());
        return isDiscriminantType(signatureType);
      }
      return false;
    }
    return false;
  }

  /**
   * A union qualifies only if at least one member is single-valued and no member is instantiable.
   * The loop returns false at the first instantiable member, even after a single-valued member has
   * been seen.
   */
  private static boolean isDiscriminantType(@Nullable JSType rawType) {
    if (rawType == null) return false;
    if (rawType instanceof JSWrapperType) {
      rawType = ((JSWrapperType)rawType).getOriginalType();
    }
    if (isUnitType(rawType)) {
      return true;
    }
    if (rawType instanceof JSUnionType) {
      final List<JSType> types = ((JSUnionType)rawType).getTypes();
      boolean hasUnit = false;
      for (JSType type : types) {
        if (isUnitType(type)) {
          hasUnit = true;
        }

        if (TypeScriptTypeRelations.isInstantiable(type)) return false;
      }
      return hasUnit;
    }
    return false;
  }

  /**
   * Only `!=` and `!==` count as negative; `==` and `===` are positive.
   */
  public static boolean isNegativeSign(@NotNull IElementType sign) {
    return sign == JSTokenTypes.NE ||
           sign == JSTokenTypes.NEQEQ;
  }

  @NotNull
  private JSType narrowTypeByAnd(@NotNull JSType rawType,
                                 @NotNull JSBinaryExpression expr,
                                 boolean assumeTrue
                                 ) {
    if (assumeTrue) {
      // `A && B` is true only when both hold, so B narrows the type already narrowed by A. For
      // example, `x && typeof x === "string"` first drops falsy members and then keeps string.
      final JSType type = narrowType(narrowType(rawType, expr.getLOperand(), true), expr.getROperand(), true);
      return type;
    }
    else {
      final JSType type1 = narrowType(rawType, expr.getLOperand(), false);
      // !(A && B) holds when A is false, or when A is true and B is false. If one branch leaves
      // the type untouched (by identity), the union is the raw type.
      final JSType type2 = narrowType(narrowType(rawType, expr.getLOperand(), true), expr.getROperand(), false);
      if (type1 == rawType) return rawType;
      if (type2 == rawType) return rawType;
      return getUnionTypeWithProcessingDecorators(type1, type2);
    }
  }

  @NotNull
  private JSType narrowTypeByOr(@NotNull JSType rawType,
                                @NotNull JSBinaryExpression expr,
                                boolean assumeTrue
                                ) {
    // `A || B` is true when A holds, or when A fails and B holds, so the result is the union of
    // those two narrowings.
    if (assumeTrue) {
      JSType type1 = narrowType(rawType, expr.getLOperand(), true);
      JSType type2 = narrowType(narrowType(rawType, expr.getLOperand(), false), expr.getROperand(), true);
      return getUnionTypeWithProcessingDecorators(type1, type2);
    }
    else {
      // `A || B` is false only when both fail, so the two false-branch narrowings are applied one
      // after the other.
      return narrowType(narrowType(rawType, expr.getLOperand(), false), expr.getROperand(), false);
    }
  }

  /**
   * Hook for matching a discriminant tested by truthiness. The base version ignores assumeTrue and
   * returns the plain discriminant match.
   */
  @Contract("_,_,null,_->false")
  protected boolean isMatchingReferenceDiscriminantByTruthiness(@NotNull JSType type,
                                                                @NotNull JSType topOwnerType,
                                                                @Nullable PsiElement expression,
                                                                boolean assumeTrue) {
    return isMatchingReferenceDiscriminant(type, topOwnerType, expression);
  }

  /**
   * Hook for matching a discriminant tested by equality. The base version ignores assumeTrue and
   * sign.
   */
  @Contract("_,_,null,_,_->false")
  protected boolean isMatchingReferenceDiscriminantByEquality(@NotNull JSType type,
                                                              @NotNull JSType topOwnerType,
                                                              @Nullable PsiElement expression,
                                                              boolean assumeTrue,
                                                              @NotNull IElementType sign) {
    return isMatchingReferenceDiscriminant(type, topOwnerType, expression);
  }

  /**
   * True when expression is `q.name`, discriminant guards are enabled, q matches the reference,
   * the owner type is a union, and name is a discriminant property of type. Since
   * useDiscriminantGuard is false in the base class, this is false unless a subclass enables it.
   */
  @Contract("null, _, _ -> false; _, _, null -> false")
  protected final boolean isMatchingReferenceDiscriminant(@NotNull JSType type, @NotNull JSType topOwnerType, @Nullable PsiElement expression) {
    if (useDiscriminantGuard() && expression instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
      final String name = referenceExpression.getReferenceName();
      if (name == null) {
        return false;
      }
      final JSExpression qualifier = referenceExpression.getQualifier();
      if (qualifier == null) {
        return false;
      }
      if (topOwnerType instanceof JSUnionType) {
        return isMatchingReference(myReference, qualifier) && isDiscriminantProperty(type, topOwnerType, name);
      }
    }
    return false;
  }

  /**
   * True when the unwrapped type is single-valued, or is a union all of whose members are
   * single-valued. Stream allMatch makes an empty union count as true.
   */
  private static boolean isLiteralType(@Nullable JSType rawType) {
    if (rawType == null) return false;
    if (rawType instanceof JSWrapperType) {
      rawType = ((JSWrapperType)rawType).getOriginalType();
    }
    if (rawType instanceof JSUnionType) {
      return ((JSUnionType)rawType).getTypes().stream().allMatch(JSTypeGuardChecker::isUnitType);
    }
    return isUnitType(rawType);
  }

  /**
   * Single-valued types are literals, undefined, null, and enum literals from a strict source. One
   * wrapper level is removed first, so a decorated literal also counts.
   */
  private static boolean isUnitType(@Nullable JSType rawType) {
    if (rawType instanceof JSWrapperType) {
      rawType = ((JSWrapperType)rawType).getOriginalType();
    }
    return rawType instanceof JSLiteralType || rawType instanceof JSUndefinedType || rawType instanceof JSNullType ||
           (JSTypeUtils.isEnumLiteral(rawType) && rawType.getSource().isStrict());
  }

  /**
   * Handles `left instanceof Right`. If left is not the reference but is one of its qualifiers, as
   * in `a instanceof C` while narrowing `a.b`, the earlier narrowing is discarded and the declared
   * type is returned.
   */
  @NotNull
  private JSType narrowTypeByInstanceof(@NotNull JSType type,
                                        @NotNull JSBinaryExpression expr,
                                        boolean assumeTrue
                                        ) {
    final JSExpression left = getReferenceCandidate(expr.getLOperand());
    if (left == null) {
      return type;
    }
    if (!isMatchingReference(myReference, left)) {
      if (containsMatchingReference(myReference, left)) {
        return myDeclaredType;
      }
      return type;
    }

    final JSExpression rOperand = expr.getROperand();
    if (rOperand == null) {
      return type;
    }
    // No narrowing when the right operand is not a reference or yields no type.
    final JSType targetType = getTargetTypeForInstanceof(rOperand);
    if (targetType == null) return type;

    // A check against Function or Object tells nothing new about an any type, so the type stays
    // any. Any other target replaces any in the true branch; the false branch keeps any.
    if (isSourceTypeAnyAndTargetTypeFunctionOrObject(type, targetType)) {
      return type;
    }

    // On the true branch, any becomes the instanceof target; the false branch keeps any.
    if (type instanceof JSAnyType) {
      return assumeTrue ? targetType : type;
    }

    // A member is related when it is derived from the target, so the true branch keeps subclasses
    // and the false branch drops them.
    JSType narrowedType = getNarrowedType(type,
                                          targetType, assumeTrue,
                                          (el, el2) -> TypeScriptTypeRelations.isTypeDerivedFrom(el, el2, myReference)
                                          );
    return processNeverType(type, narrowedType);
  }

  /**
   * Builds the target type from a reference right operand, with strictness copied from this
   * checker's source so later comparisons match; other operand kinds give null.
   */
  private JSType getTargetTypeForInstanceof(PsiElement rOperand) {
    if (!(rOperand instanceof JSReferenceExpression)) return null;
    JSReferenceExpression operand = (JSReferenceExpression)rOperand;
    JSType result = JSSymbolUtil.createTypeFromReferenceExpression(operand, JSTypeContext.INSTANCE);
    return result == null ? null : result.copyWithStrict(mySource.isStrict());
  }

  /**
   * False branch: removes the members related to candidate. True branch: a union keeps its related
   * members when there are any. Otherwise it returns candidate if candidate is a subtype, type if
   * type is assignable to candidate, candidate if assignable the other way, and type & candidate
   * as a last resort. Example: for `Animal | string`, `instanceof Dog` relates no member, so if
   * Dog is a subtype of the union, Dog is returned.
   */
  @NotNull
  protected JSType getNarrowedType(@NotNull JSType type, @NotNull JSType candidate, boolean assumeTrue,
                                   @NotNull TypeRelation relation) {
    if (!assumeTrue) {
      JSType result = TypeScriptTypeRelations.filterType(type, (el) -> !relation.isRelated(el, candidate), myReference);
      return result;
    }
    if (type instanceof JSUnionType) {
      JSType assignableType = TypeScriptTypeRelations.filterType(type, (el) -> relation.isRelated(el, candidate), myReference);
      if (!(assignableType instanceof TypeScriptNeverJSTypeImpl)) {
        return assignableType;
      }
    }

    if (TypeScriptTypeRelations.isTypeSubtypeOf(candidate, type, mySubtypingProcessingContext)) {
      return candidate;
    }
    if (TypeScriptTypeRelations.isTypeAssignableTo(type, candidate, myProcessingContext)) {
      return type;
    }
    if (TypeScriptTypeRelations.isTypeAssignableTo(candidate, type, myProcessingContext)) {
      return candidate;
    }
    return JSIntersectionTypeImpl.getIntersectionType(ContainerUtil.newArrayList(type, candidate), candidate.getSource());
  }

  /**
   * Narrows for the clauses from start to end inclusive, which share one body through
   * fall-through; -1 for both marks the implicit default path. `switch (x)` narrows directly, and
   * `switch (x.kind)` goes through the discriminant hook.
   */
  @NotNull
  protected JSType getTypeAtSwitchClause(@NotNull JSType type,
                                         @NotNull JSSwitchStatement statement,
                                         int start,
                                         int end) {
    JSExpression expression = statement.getSwitchExpression();
    if (isMatchingReference(myReference, expression)) {
      return narrowTypeBySwitchOnDiscriminant(type, statement, start, end);
    }

    if (isMatchingReferenceDiscriminant(type, myDeclaredType, expression)) {
      return narrowTypeByDiscriminant(type, expression, t -> narrowTypeBySwitchOnDiscriminant(t, statement, start, end));
    }

    return type;
  }

  @NotNull
  private JSType narrowTypeBySwitchOnDiscriminant(@NotNull JSType type,
                                                  @NotNull JSSwitchStatement statement,
                                                  int clauseStart,
                                                  int clauseEnd) {
    // Returns the type unchanged when there are no clauses or the end index lies past the clause
    // count.
    assert clauseStart <= clauseEnd;
    final JSCaseClause[] clauses = statement.getCaseClauses();
    if (clauses.length == 0 || clauses.length < clauseEnd) {
      return type;
    }

    // With the synthetic range no case types contribute, and the default filter below always
    // applies.
    boolean isSyntheticDefault = clauseStart == -1 && clauseEnd == -1;
    boolean hasDefaultClause = isSyntheticDefault || hasDefaultSwitchBranch(clauses, clauseStart, clauseEnd);
    // A default clause maps to a never placeholder and a case clause to its expression type.
    // Entries that are neither single-valued nor never are dropped, so one non-literal case makes
    // the size check below fail and disables narrowing.
    final List<JSType> switchTypes = Arrays
      .stream(clauses)
      .map(el -> el.isDefault() ? new TypeScriptNeverJSTypeImpl(mySource) : getExpressionTypeForTypeGuard(el.getCaseExpression()))
      .filter((el) -> isUnitType(el) || el instanceof TypeScriptNeverJSTypeImpl)
      .collect(Collectors.toList());

    if (switchTypes.size() != clauses.length) {
      return type;
    }
    final List<JSType> clauseTypes = isSyntheticDefault
                                     ? Collections.emptyList()
                                     : switchTypes.subList(clauseStart, clauseEnd + 1);
    JSType discriminantType = getUnionTypeWithProcessingDecorators(clauseTypes, mySource);
    JSType caseType = getEffectiveCaseType(type, discriminantType);
    if (!hasDefaultClause) {
      return caseType;
    }

    // The default path keeps non-literal members and literal members not named by any case.
    // Example: for "a" | "b" | "c" with clauses `case "a"` and `default` in range 0..1, the case
    // part is "a", the default part is "b" | "c", and the result is their union.
    final JSType defaultType = TypeScriptTypeRelations.filterType(type, (el) -> !isUnitType(el) || !containsType(switchTypes, el), myReference);
    final JSType result = caseType instanceof TypeScriptNeverJSTypeImpl
                          ? defaultType
                          : getUnionTypeWithProcessingDecorators(caseType, defaultType);
    return result;
  }

  /**
   * A never discriminant passes through. Otherwise union members are converted to their regular
   * literal types for comparison, members of type comparable with them are kept, and string or
   * number members are then swapped for the case literals. For example, string | boolean with case
   * "a" gives "a".
   */
  @NotNull
  private JSType getEffectiveCaseType(@NotNull JSType type,
                                      @NotNull JSType discriminantType) {
    if (discriminantType instanceof TypeScriptNeverJSTypeImpl) {
      return discriminantType;
    }

    JSType typeToProcess;
    if (discriminantType instanceof JSUnionType) {
      JSUnionType unionType = (JSUnionType)discriminantType;
      typeToProcess = unionType.transformTypes(TypeScriptTypeRelations::getRegularTypeOfLiteralType);
    }
    else {
      typeToProcess = discriminantType;
    }

    final JSType rawType =
      TypeScriptTypeRelations.filterType(type,
                                         (el) -> TypeScriptTypeRelations.areTypesComparable(typeToProcess, el, myProcessingContext),
                                         myReference);
    return replacePrimitivesWithLiterals(rawType, discriminantType);
  }

  /**
   * Scans the clause range inclusively, from start through end.
   */
  private static boolean hasDefaultSwitchBranch(@NotNull JSCaseClause[] clauses, int clauseStart, int clauseEnd) {
    for (int i = clauseStart; i < clauseEnd + 1; i++) {
      if (clauses[i].isDefault()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares after mapping both sides to their regular literal types, using the cached processing
   * context.
   */
  private boolean containsType(@NotNull List<JSType> types, @Nullable JSType type) {
    final JSType canonicalType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(type);
    return types.stream().anyMatch(clauseType -> TypeScriptTypeRelations.getRegularTypeOfLiteralType(
      clauseType).isEquivalentTo(canonicalType, myProcessingContext));
  }

  /**
   * Swaps plain string and number members of typeWithPrimitives for the string or number literals
   * of typeWithLiterals; literal members and other kinds are left as they are. It returns the
   * input unchanged when typeWithLiterals holds no number or string literal. Example: string |
   * boolean with "a" | "b" becomes ("a" | "b") | boolean.
   */
  @Contract("!null,_->!null")
  private JSType replacePrimitivesWithLiterals(@Nullable final JSType typeWithPrimitives, @Nullable final JSType typeWithLiterals) {
    if (typeWithPrimitives != null && typeWithLiterals != null) {
      if (!JSTypeUtils.hasTypes(typeWithLiterals, JSNumberLiteralTypeImpl.class, JSStringLiteralTypeImpl.class)) {
        return typeWithPrimitives;
      }
      final JSType numberLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, (el) -> el instanceof JSNumberType, myReference);
      final JSType stringLiterals = TypeScriptTypeRelations.filterType(typeWithLiterals, (el) -> el instanceof JSStringType, myReference);
      if (numberLiterals instanceof TypeScriptNeverJSTypeImpl && stringLiterals instanceof TypeScriptNeverJSTypeImpl) {
        return typeWithPrimitives;
      }

      return typeWithPrimitives.transformTypeHierarchy((t) -> {
        if (t instanceof JSStringType || t instanceof JSNumberType) {
          if (t instanceof JSLiteralType) return t;
          return t instanceof JSNumberType ? numberLiterals : stringLiterals;
        }
        return t;
      });
    }
    return typeWithPrimitives;
  }

  /**
   * Hook for call-expression guards; the base class leaves the type unchanged.
   */
  @NotNull
  protected JSType narrowByCallExpression(
    @NotNull JSType rawType, @NotNull JSCallExpression expr, boolean assumeTrue) {
    return rawType;
  }

  /**
   * Entry point for narrowing by a condition. References use truthiness, calls use the hook,
   * parentheses are unwrapped, binary operators are dispatched, and `!` recurses with assumeTrue
   * flipped. Any other expression leaves the type unchanged.
   */
  @NotNull
  protected final JSType narrowType(
    @NotNull JSType type, @Nullable JSExpression expression, boolean assumeTrue) {
    if (expression instanceof JSSuperExpression ||
        expression instanceof JSThisExpression ||
        expression instanceof JSReferenceExpression) {
      return narrowTypeByTruthiness(type, expression, assumeTrue);
    }
    else if (expression instanceof JSCallExpression) {
      return narrowByCallExpression(type, (JSCallExpression)expression, assumeTrue);
    }
    else if (expression instanceof JSParenthesizedExpression) {
      return narrowType(type, ((JSParenthesizedExpression)expression).getInnerExpression(), assumeTrue);
    }
    else if (expression instanceof JSBinaryExpression) {
      return narrowTypeByBinaryExpression(type, (JSBinaryExpression)expression, assumeTrue);
    }
    else if (expression instanceof JSPrefixExpression && ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.EXCL) {
      return narrowType(type, ((JSPrefixExpression)expression).getExpression(), !assumeTrue);
    }
    return type;
  }

  /**
   * When the expression is the reference, the true branch keeps truthy members and adds not-null
   * and not-undefined decorators, and the false branch keeps falsy members. A discriminant
   * property narrows through the discriminant hook, and a tested qualifier that contains a
   * discriminant discards earlier narrowing.
   */
  @NotNull
  private JSType narrowTypeByTruthiness(@NotNull JSType type,
                                        @Nullable
                                            JSExpression expression,
                                        boolean assumeTrue
                                        ) {
    if (isMatchingReference(myReference, expression)) {
      JSType resultType = JSTypeFacts.TYPE_FACTS.getTypeWithFact(type,
                                                                  assumeTrue
                                                                  ? JSTypeFacts.SimpleFact.Truthy
                                                                  : JSTypeFacts.SimpleFact.Falsy, myReference, strictNullChecks());
      if (assumeTrue) {
        resultType = wrapWithDecorators(resultType, NOTNULL_NOTUNDEFINED);
      }
      return processNeverType(type, resultType);
    }
    if (isMatchingReferenceDiscriminantByTruthiness(myDeclaredType, myDeclaredType, expression, assumeTrue)) {
      return narrowTypeByDiscriminantTruthiness(type, expression, assumeTrue);
    }
    if (containsMatchingReferenceDiscriminant(myReference, expression)) {
      return myDeclaredType;
    }
    return type;
  }

  /**
   * Hook; the base class never finds a discriminant inside a qualifier.
   */
  protected boolean containsMatchingReferenceDiscriminant(@Nullable PsiElement source, @Nullable PsiElement target) {
    return false;
  }

  /**
   * Walks the qualifiers of source, not source itself, and reports whether any matches target. For
   * `a.b.c` it compares `a.b`, then `a`; a non-property source returns false at once.
   */
  @Contract("_,null -> false")
  protected final boolean containsMatchingReference(@Nullable PsiElement source, @Nullable PsiElement target) {
    while (isPropertyAccessExpression(source)) {
      source = ((JSReferenceExpression)source).getQualifier();
      if (isMatchingReference(source, target)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Hook for narrowing through a discriminant property. The base class ignores convertType and
   * returns type.
   */
  @NotNull
  protected JSType narrowTypeByDiscriminant(@NotNull JSType type,
                                            @NotNull JSExpression expression,
                                            @NotNull Function<JSType, JSType> convertType) {
    return type;
  }

  /**
   * Applies the truthy or falsy fact to the discriminant property's type through the
   * narrowTypeByDiscriminant hook.
   */
  @NotNull
  protected JSType narrowTypeByDiscriminantTruthiness(@NotNull JSType type,
                                                      @NotNull JSExpression expression,
                                                      boolean assumeTrue) {
    final JSTypeFacts.SimpleFact fact = assumeTrue ? JSTypeFacts.SimpleFact.Truthy : JSTypeFacts.SimpleFact.Falsy;
    return narrowTypeByDiscriminant(type, expression,
                                    (t) -> JSTypeFacts.TYPE_FACTS.getTypeWithFact(t, fact, myReference, strictNullChecks()));
  }


  /**
   * Decides whether two expressions denote the same narrowable location. An assignment or
   * definition target is first reduced to its written expression. Two references match when their
   * names are equal and non-null and their qualifiers match recursively; unqualified references
   * must resolve to the same element. A variable matches an unqualified reference to it, and
   * `this` and `super` each match their own kind.
   */
  protected final boolean isMatchingReference(@Nullable PsiElement source, @Nullable PsiElement target) {
    if (target == null || source == null) return false;
    if (target == source) {
      return true;
    }
    if(target instanceof JSAssignmentExpression) {
      target = ((JSAssignmentExpression)target).getDefinitionExpression();
    }
    if (target instanceof JSDefinitionExpression) {
      target = ((JSDefinitionExpression)target).getExpression();
    }
    if (source instanceof JSReferenceExpression && target instanceof JSReferenceExpression) {
      final String targetName = ((JSReferenceExpression)target).getReferenceName();
      final String sourceName = ((JSReferenceExpression)source).getReferenceName();

      if (!StringUtil.equals(targetName, sourceName) || (targetName == null || sourceName == null)) {
        return false;
      }
      final JSExpression targetQualifier = ((JSReferenceExpression)target).getQualifier();
      final JSExpression sourceQualifier = ((JSReferenceExpression)source).getQualifier();
      if (targetQualifier == null) {
        if (sourceQualifier != null) return false;

        // myResolveElement replaces resolving the checked reference again; other references are
        // resolved here.
        PsiElement sourceElement = myReference == source ? myResolveElement : ((JSReferenceExpression)source).resolve();
        PsiElement targetElement = myReference == target ? myResolveElement : ((JSReferenceExpression)target).resolve();
        return sourceElement == targetElement;
      }
      // One side qualified and the other not ends here as a null argument, which returns false.
      return isMatchingReference(targetQualifier, sourceQualifier);
    }

    if (source instanceof JSVariable && target instanceof JSReferenceExpression) {
      return isMatchingReferenceForVariable((JSFieldVariable)source, (JSReferenceExpression)target);
    }

    if (source instanceof JSReferenceExpression && target instanceof JSVariable) {
      return isMatchingReferenceForVariable((JSFieldVariable)target, (JSReferenceExpression)source);
    }

    if (source instanceof JSThisExpression && target instanceof JSThisExpression) {
      return true;
    }

    if (source instanceof JSSuperExpression && target instanceof JSSuperExpression) {
      return true;
    }
    return false;
  }

  /**
   * Matches only an unqualified reference with the variable's name that resolves to that very
   * variable, using myResolveElement when the reference is the checked one.
   */
  private boolean isMatchingReferenceForVariable(@NotNull JSFieldVariable variable, @NotNull JSReferenceExpression expression) {
    final JSExpression qualifier = expression.getQualifier();
    if (qualifier != null) return false;
    final String name = expression.getReferenceName();
    final String varName = variable.getName();
    if (!StringUtil.equals(name, varName)) return false;

    if (expression == myReference) {
      return variable.equals(myResolveElement);
    }

    return variable.equals(expression.resolve());
  }

  /**
   * A property access here is a reference expression with a qualifier.
   */
  private static boolean isPropertyAccessExpression(@Nullable PsiElement element) {
    return element instanceof JSReferenceExpression && ((JSReferenceExpression)element).getQualifier() != null;
  }

  /**
   * `&&` and `||` combine narrowings, an assignment used as a condition tests its left side,
   * `instanceof` and `in` have their own rules, and a comma tests only its right operand. Equality
   * operators try, in order, a `typeof` test on either side, the reference on either side, and a
   * discriminant property on either side. Any other operator leaves the type unchanged.
   */
  @NotNull
  protected final JSType narrowTypeByBinaryExpression(
    @NotNull JSType type, @NotNull JSBinaryExpression expression, boolean assumeTrue) {
    final IElementType sign = expression.getOperationSign();
    if (sign == null) {
      return type;
    }
    if (sign == JSTokenTypes.ANDAND) {
      return narrowTypeByAnd(type, expression, assumeTrue);
    }
    if (sign == JSTokenTypes.OROR) {
      return narrowTypeByOr(type, expression, assumeTrue);
    }
    if (sign == JSTokenTypes.EQ) {
      return narrowTypeByTruthiness(type, expression.getLOperand(), assumeTrue);
    }
    if (sign == JSTokenTypes.INSTANCEOF_KEYWORD) {
      return narrowTypeByInstanceof(type, expression, assumeTrue);
    }
    if (sign == JSTokenTypes.COMMA) {
      return narrowType(type, expression.getROperand(), assumeTrue);
    }
    if (sign == JSTokenTypes.IN_KEYWORD) {
      // Only `"name" in ref` with a string literal on the left and the reference on the right
      // narrows.
      final JSExpression lOperand = expression.getLOperand();
      final JSExpression candidate = getReferenceCandidate(expression.getROperand());
      if (lOperand instanceof JSLiteralExpression && ((JSLiteralExpression)lOperand).isStringLiteral() && isMatchingReference(
        myReference, candidate)) {
        return narrowTypeByInKeyword(type, expression, assumeTrue);
      }
      return type;
    }
    if (sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE ||
        sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.EQEQEQ) {

      // Unwraps parentheses, assignments and commas on both sides before matching.
      JSExpression left = getReferenceCandidate(expression.getLOperand());
      JSExpression right = getReferenceCandidate(expression.getROperand());
      if (left == null || right == null) return type;
      JSPrefixExpression leftTypeOf = getTypeOfPrefixExpression(left);
      if (leftTypeOf != null && isStringLiteralExpression(right)) {
        return narrowTypeByTypeof(type, leftTypeOf, sign, (JSLiteralExpression)right, assumeTrue);
      }

      JSPrefixExpression rightTypeOf = getTypeOfPrefixExpression(right);
      if (rightTypeOf != null && isStringLiteralExpression(left)) {
        return narrowTypeByTypeof(type, rightTypeOf, sign, (JSLiteralExpression)left, assumeTrue);
      }

      if (isMatchingReference(myReference, left)) {
        return narrowTypeByEquality(type, sign, right, assumeTrue);
      }

      if (isMatchingReference(myReference, right)) {
        return narrowTypeByEquality(type, sign, left, assumeTrue);
      }

      // The left side is the discriminant property, so the right side is the value it is compared
      // with.
      if (isMatchingReferenceDiscriminantByEquality(type, myDeclaredType, left, assumeTrue, sign)) {
        return narrowTypeByDiscriminantEquality(type, assumeTrue, sign, right, left);
      }

      if (isMatchingReferenceDiscriminantByEquality(type, myDeclaredType, right, assumeTrue, sign)) {
        return narrowTypeByDiscriminantEquality(type, assumeTrue, sign, left, right);
      }

      // Comparing something that contains a discriminant of the reference discards earlier
      // narrowing.
      if (containsMatchingReferenceDiscriminant(myReference, left) || containsMatchingReferenceDiscriminant(myReference, right)) {
        return myDeclaredType;
      }
    }
    return type;
  }

  /**
   * Empty or blank property names leave the type unchanged.
   */
  @NotNull
  protected final JSType narrowTypeByInKeyword(
    @NotNull JSType type, @NotNull JSBinaryExpression expression, boolean assumeTrue) {
    final JSExpression lOperand = expression.getLOperand();
    if (lOperand instanceof JSLiteralExpression && ((JSLiteralExpression)lOperand).isStringLiteral()) {
      final String value = ((JSLiteralExpression)lOperand).getStringValue();
      if (!StringUtil.isEmptyOrSpaces(value)) {
        return narrowTypeForPropertyWithName(type, lOperand, value, assumeTrue);
      }
    }
    return type;
  }

  /**
   * Only union types are filtered by property presence; any other type is returned as is.
   */
  @NotNull
  protected JSType narrowTypeForPropertyWithName(@NotNull JSType type,
                                                 @NotNull PsiElement propertySource,
                                                 @NotNull String property,
                                                 boolean assumeTrue) {
    if (type instanceof JSUnionType) {
      final JSType filtered =
        TypeScriptTypeRelations.filterType(type, (t) -> isTypePresencePossible(t, property, assumeTrue), myReference);
      return filtered;
    }
    return type;
  }

  /**
   * A member with a string index signature is always kept. A member with the property is kept when
   * it is optional, or on the true branch. A member without it is kept only on the false branch.
   * For example, `{a: string} | {b: number}` with `"a" in x` keeps the first member when true and
   * the second when false.
   */
  private static boolean isTypePresencePossible(@NotNull JSType type, @NotNull String name, boolean assumeTrue) {
    final JSRecordType recordType = type.asRecordType();
    JSRecordType.IndexSignature stringIndexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
    if (stringIndexer != null) {
      return true;
    }
    final JSRecordType.PropertySignature signature = recordType.findPropertySignature(name);
    if (signature != null) {
      return signature.isOptional() || assumeTrue;
    }

    return !assumeTrue;
  }

  /**
   * toCheck is the compared value and expression is the property access; equality narrowing is
   * applied to the property's type.
   */
  @NotNull
  protected JSType narrowTypeByDiscriminantEquality(@NotNull JSType type,
                                                    boolean assumeTrue,
                                                    IElementType sign,
                                                    JSExpression toCheck,
                                                    JSExpression expression) {
    return narrowTypeByDiscriminant(type,expression, (t) -> narrowTypeByEquality(t, sign, toCheck, assumeTrue));
  }

  /**
   * Handles `typeof ref <op> "name"`. The typeof operand must match the reference, negative
   * operators flip assumeTrue, and an empty literal does nothing.
   */
  @NotNull
  protected final JSType narrowTypeByTypeof(@NotNull JSType type,
                                            @NotNull JSPrefixExpression typeOfExpr,
                                            @NotNull IElementType sign,
                                            @NotNull JSLiteralExpression literal,
                                            boolean assumeTrue
                                            ) {
    final JSExpression target = getReferenceCandidate(typeOfExpr.getExpression());
    if (!isMatchingReference(myReference, target)) {
      return type;
    }
    if (isNegativeSign(sign)) {
      assumeTrue = !assumeTrue;
    }

    final String value = literal.getStringValue();
    if (StringUtil.isEmpty(value)) {
      return type;
    }
    boolean isPrimitiveType = isPrimitiveType(value);
    // Shortcut for the true branch of a non-union type: when the named primitive type is a subtype
    // of it, that primitive, wrapped with primitive decorators, is the result.
    if (assumeTrue && !(type instanceof JSUnionType) && isPrimitiveType) {
      final JSType primitiveType = buildNamedType(value);
      if (TypeScriptTypeRelations.isTypeSubtypeOf(primitiveType, type, mySubtypingProcessingContext)) {
        return wrapAsPrimitiveGuard(primitiveType);
      }
    }

    final JSTypeFacts.SimpleFact fact = JSTypeFacts.getFactsForPrimitiveType(value, assumeTrue);
    boolean isUndefined = value.equals("undefined");
    // "undefined" gets no primitive decorators, since they would also claim not undefined.
    boolean needWrap = isPrimitiveType && assumeTrue && !isUndefined;
    final JSType result = JSTypeFacts.TYPE_FACTS.getTypeWithFact(type, fact, myReference, strictNullChecks());
    return needWrap ? wrapAsPrimitiveGuard(result) : result;
  }

  /**
   * Only number, string and boolean types, possibly already decorated, receive the not-null
   * primitive decorators; other results are returned undecorated.
   */
  @NotNull
  protected final JSType wrapAsPrimitiveGuard(@NotNull JSType inferredType) {
    if (!isMeaningfulType(inferredType)) {
      return inferredType;
    }
    return wrapWithDecorators(inferredType, NOTNULL_PRIMITIVE);
  }

  /**
   * Never is returned as is. A union is rebuilt with every member wrapped separately, and any
   * other type gets one decorated wrapper carrying the given decorators.
   */
  @NotNull
  protected JSType wrapWithDecorators(@NotNull final JSType inferredType, @NotNull Set<JSDecoratedType.TypeDecoration> decorators) {
    if (inferredType instanceof TypeScriptNeverJSTypeImpl) return inferredType;
    if (inferredType instanceof JSUnionType) {
      final List<JSType> newTypes = ((JSUnionType)inferredType).getTypes().stream().
        map((el) -> wrapWithDecorators(el, decorators)).collect(Collectors.toList());
      return new JSCompositeTypeImpl(inferredType.getSource(), newTypes);
    }

    return new JSDecoratedTypeImpl(inferredType.getSource(), inferredType, decorators);
  }

  /**
   * A union is not counted here, so a union result of a typeof fact stays undecorated.
   */
  private static boolean isMeaningfulType(@NotNull JSType inferredType) {
    return inferredType instanceof JSNumberType ||
           inferredType instanceof JSStringType ||
           inferredType instanceof JSBooleanType ||
           inferredType instanceof JSDecoratedTypeImpl && isMeaningfulType(((JSDecoratedTypeImpl)inferredType).getOriginalType())
      ;
  }

  public static boolean isStringLiteralExpression(@Nullable final JSExpression right) {
    return right instanceof JSLiteralExpression && ((JSLiteralExpression)right).isQuotedLiteral();
  }

  /**
   * Finds the expression whose value a test reads: it unwraps parentheses, takes the left side of
   * an assignment and the right side of a comma. For example, `(a, (b = c))` gives `b`.
   */
  @Nullable
  public static JSExpression getReferenceCandidate(final @Nullable JSExpression expression) {
    if (expression instanceof JSParenthesizedExpression) {
      return getReferenceCandidate(((JSParenthesizedExpression)expression).getInnerExpression());
    }
    if (expression instanceof JSBinaryExpression) {
      final IElementType sign = ((JSBinaryExpression)expression).getOperationSign();
      if (sign == JSTokenTypes.EQ) {
        return getReferenceCandidate(((JSBinaryExpression)expression).getLOperand());
      }
      if (sign == JSTokenTypes.COMMA) {
        return getReferenceCandidate(((JSBinaryExpression)expression).getROperand());
      }
    }
    return expression;
  }

  /**
   * Convenience form for two types using this checker's source.
   */
  @Contract("!null,!null->!null")
  protected JSType getUnionTypeWithProcessingDecorators(@Nullable JSType type1, @Nullable JSType type2) {
    return getUnionTypeWithProcessingDecorators(
      ContainerUtil.immutableList(type1, type2), mySource);
  }

  @NotNull
  protected static JSType getUnionTypeWithProcessingDecorators(@NotNull Collection<? extends JSType> types,
                                                               @NotNull JSTypeSource source) {
    // When more than one type is joined and one of them is never or null, inferred decorators are
    // stripped from the union.
    boolean removeDecorators = types.size() > 1 && types.stream().anyMatch((el) -> el instanceof TypeScriptNeverJSTypeImpl || el == null);

    JSType result = TypeScriptTypeRelations.getUnionType(types, source);
    return removeDecorators ? TypeScriptTypeRelations.removeInferredDecorators(result) : result;
  }

  /**
   * Drops null and undefined from a composite type first, so a property of `T | null` is found
   * through T; a missing property gives null.
   */
  @Nullable
  protected static JSType getTypeOfPropertyOfType(@Nullable JSType type, @NotNull final String propertyName) {
    if (type == null) return null;

    final JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(
      type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    final JSRecordType recordType = optimized.asRecordType();
    final JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
    return signature == null ? null : getExactType(signature.getType());
  }

  /**
   * True only for names listed in the `typeof` result values.
   */
  private static boolean isPrimitiveType(@NotNull final String name) {
    return ArrayUtil.contains(name, JSCommonTypeNames.TYPEOF_VALUES);
  }

  /**
   * Builds the named type with a strict source, copying mySource as strict when it is not strict
   * already.
   */
  @NotNull
  private JSType buildNamedType(@NotNull String name) {
    return JSNamedTypeFactory.createType(name,
                                         mySource.isStrict()
                                         ? mySource
                                         : JSTypeSourceFactory.copyTypeSource(mySource, true),
                                         JSContext.INSTANCE);
  }

  /**
   * Expands and optimizes the type recursively, then turns enums with literal members into unions,
   * including inside union members. If no member changed by identity, the expanded union itself is
   * returned and no new common type is built; an exotic string literal is reduced to a simple
   * literal.
   */
  @Contract("!null -> !null")
  public static JSType getExactType(@Nullable JSType type) {
    if (null == type) return null;

    JSType valuableType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (valuableType instanceof JSUnionType) {
      final List<JSType> types = ((JSUnionType)valuableType).getTypes();
      final List<JSType> expanded = StreamEx.of(types).map(TypeScriptTypeRelations::getAsUnionTypeIfEnumWithLiterals).toList();

      if (ContainerUtil.equalsIdentity(expanded, types)) return valuableType;

      return JSCompositeTypeImpl.getCommonType(expanded, valuableType.getSource(), true);
    }
    else {
      valuableType = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(valuableType);
      if (valuableType instanceof JSExoticStringLiteralType) {
        valuableType = ((JSExoticStringLiteralType)valuableType).asSimpleLiteralType();
      }
    }
    return valuableType;
  }

  /**
   * Hook; in the base class null and undefined facts are applied as without strict null checks.
   */
  protected boolean strictNullChecks() {
    return false;
  }

  /**
   * Used by instanceof: testing an any value against Function or Object keeps it any.
   */
  protected static boolean isSourceTypeAnyAndTargetTypeFunctionOrObject(@Nullable JSType type, @Nullable JSType guardType) {
    return type instanceof JSAnyType &&
           (guardType instanceof JSPrimitiveFunctionType || guardType instanceof JSObjectType);
  }

  @Nullable
  protected final JSType getExpressionTypeForTypeGuard(@Nullable JSExpression expression) {
    if (expression == null) return null;
    if (PsiTreeUtil.isAncestor(expression, myReference, false)) return null; // can not use type evaluator to avoid recursion

    // The type is evaluated in the type-guard place and then reduced by getExactType.
    return getExactType(JSTypeEvaluator.getExpressionTypeWithGuard(
      expression, JSEvaluateContext.JSEvaluationPlace.TYPE_GUARD));
  }

  /**
   * Syntactic check on the expression: an undefined expression or a `null` literal.
   */
  public static boolean isUndefinedOrNullExpression(@Nullable JSExpression toCheck) {
    return JSSymbolUtil.isUndefinedExpression(toCheck) || JSSymbolUtil.isNullLiteral(toCheck);
  }

  /**
   * Hook; discriminant narrowing is off unless a subclass enables it.
   */
  protected boolean useDiscriminantGuard() {
    return false;
  }

  /**
   * Hook; when true in TypeScript, getNarrowedType returns the narrowed result even if it is the
   * declared type.
   */
  protected boolean isAutoVariableType() {
    return false;
  }

  /**
   * Relation used by getNarrowedType to decide which union members a guard keeps; instanceof
   * supplies derived-from.
   */
  interface TypeRelation {
    boolean isRelated(@Nullable JSType source, @Nullable JSType target);
  }
}
