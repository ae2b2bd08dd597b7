/*
 * Computes the type a JavaScript or TypeScript reference has at its use site by walking up the
 * syntax tree from the reference and applying each guarding condition it passes through: if and
 * conditional branches, the right operand of && and ||, and switch case clauses. Each condition
 * goes through narrowType, which dispatches to truthiness, typeof, equality, instanceof, user type
 * predicate and discriminant-property routines. Those routines only filter or replace members of
 * the current type, and they compare it by identity with the starting one to tell whether anything
 * changed. The walk stops at a function or module scope, or where the leftmost name of the
 * reference is assigned inside the guarded node.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeGuardChecker {

  /**
   * Leftmost name of the reference's qualifier chain ("a" for a.b.c); an assignment to this name
   * inside a guarded node ends narrowing, since it would also change every property reached
   * through it.
   */
  @NotNull protected final String myTopReferenceName;
  @NotNull protected final JSExpression myReference;
  @NotNull protected final JSTypeSource mySource;
  /**
   * Starting point of narrowing: the expanded form of the start type, or a named Object type when
   * none is given. Because getNarrowedType compares the result with this field by identity,
   * routines must return this exact instance to mean "nothing learned".
   */
  @NotNull protected final JSType myDeclaredType;
  /**
   * The start type as passed in, possibly null; getNarrowedType returns it when narrowing produced
   * nothing.
   */
  @Nullable protected final JSType myRealType;
  /**
   * Cached context for comparability and assignability checks; subtyping checks use the separate
   * context on the next line.
   */
  @NotNull protected final ProcessingContext myProcessingContext;
  @NotNull protected final ProcessingContext mySubtypingProcessingContext;
  protected final boolean myIsTypeScript;
  @Nullable protected final PsiElement myResolveResult;

  /**
   * Relation used by getNarrowedType to decide which union members match a guard: instanceof
   * passes an instance-of test, and type predicates pass a subtype test.
   */
  interface TypeRelation {
    boolean isRelated(@Nullable JSType source, @Nullable JSType target);
  }

  /**
   * True for this, super, or a reference whose whole qualifier chain is built from these, checked
   * recursively: a.b.c qualifies, while f().x does not because its qualifier is a call.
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
   * Gatekeeper for narrowing at a place. ECMAScript 4 dialects are excluded; outside TypeScript
   * only unqualified references are narrowed, and primitive, undefined and null types are left
   * alone. The target of an assignment is rejected because its type comes from the write, not from
   * guards. Finally, the nearest enclosing class, execution scope, type declaration or type
   * parameter list must be an execution scope, so references in a class body or in type syntax are
   * skipped.
   */
  public static boolean isAvailable(@NotNull PsiElement place, @Nullable JSType type) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(place);
    if (holder == null || holder.isECMA4) return false;
    if (!(place instanceof JSExpression) || !isNarrowableReference((JSExpression)place)) return false;
    if (!holder.isTypeScript && !(place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() == null)) return false;
    if ((type instanceof JSPrimitiveType || type instanceof JSUndefinedType || type instanceof JSNullType)
        && !holder.isTypeScript) {
      return false;
    }
    PsiElement placeParent = place.getContext();
    if (placeParent instanceof JSDefinitionExpression) {
      if (((JSDefinitionExpression)placeParent).getExpression() == place) return false;
    }
    JSElement scopeParent =
      (JSElement)PsiTreeUtil.getContextOfType(place, JSClass.class, JSExecutionScope.class, JSTypeDeclaration.class, TypeScriptTypeParameterList.class);
    return scopeParent instanceof JSExecutionScope;
  }

  /**
   * TypeScript references get JSControlFlowTypeGuard, which is returned through this class's type;
   * other dialects use this class directly.
   */
  public static JSTypeGuardChecker createGuard(@NotNull JSReferenceExpression reference,
                                              @Nullable JSType startType,
                                              @Nullable PsiElement resolveResult) {
    if (DialectDetector.isTypeScript(reference)) {
      return new JSControlFlowTypeGuard(reference, startType, resolveResult);
    }
    else {
      return new JSTypeGuardChecker(reference, startType, resolveResult);
    }
  }

  public JSTypeGuardChecker(@NotNull final JSReferenceExpression reference,
                            @Nullable final JSType startType,
                            @Nullable final PsiElement resolveResult) {
    myTopReferenceName = getFirstQualifierName(reference);
    myProcessingContext = JSTypeComparingCacheService.getProcessingContextWithCache(reference);
    mySubtypingProcessingContext = JSTypeComparingCacheService.getSubtypingProcessingContext(reference);
    myReference = reference;
    myRealType = startType;
    myIsTypeScript = DialectDetector.isTypeScript(reference);
    // With no start type, the source is built from the reference itself, so types created later
    // (Object, never, named primitives) carry the reference's dialect and strictness.
    mySource = startType == null ? JSTypeSourceFactory.createTypeSource(myReference, myIsTypeScript) : startType.getSource();
    // getExactType expands aliases and composites, so the union members that guards filter are
    // visible from the start.
    myDeclaredType = startType != null ? getExactType(startType) : JSNamedType.createType("Object", mySource, JSContext.INSTANCE);
    myResolveResult = resolveResult;
  }

  /**
   * Follows qualifiers down to the leftmost reference and returns its name; notNullize turns a
   * missing name into a non-null string, which is why the assert below holds.
   */
  @NotNull
  private static String getFirstQualifierName(@NotNull JSReferenceExpression expression) {
    PsiElement qualifier = expression.getQualifier();
    while (qualifier instanceof JSReferenceExpression) {
      expression = (JSReferenceExpression)qualifier;
      qualifier = expression.getQualifier();
    }
    String name = StringUtil.notNullize(expression.getReferenceName());
    assert name != null;
    return name;
  }

  /**
   * Returns the narrowed result only when it is a different instance from myDeclaredType. Outside
   * TypeScript a never result is also discarded, since a plain JavaScript guard should not make a
   * value impossible. In both fallback cases the caller gets the original start type back.
   */
  @Nullable
  public final JSType getNarrowedType() {
    JSType result = getNarrowedTypeImpl();
    if (result != myDeclaredType && (myIsTypeScript || !(result instanceof TypeScriptNeverJSTypeImpl))) {
      return result;
    }
    return myRealType;
  }

  /**
   * Walks parent by parent from the reference, keeping `child` as the node just left so that each
   * construct knows which branch or operand the reference lies in. For `if (x) { use(x) }`, the
   * walk reaches the if statement from its then branch and narrows by `x` assumed true; from the
   * else branch it would assume false. A union that has shrunk to one member is returned as soon
   * as it appears.
   */
  @NotNull
  protected JSType getNarrowedTypeImpl() {
    JSType type = myDeclaredType;
    boolean typeWasNarrowed = false;
    PsiElement node = myReference;
    while (node.getParent() != null) {
      PsiElement child = node;
      node = node.getParent();
      JSType narrowedType = type;
      // Function expressions are not scope boundaries here, so guards around an inline callback
      // still narrow references inside it; a declared function or a TypeScript module ends the
      // walk.
      if (isScopeElement(node)) {
        break;
      }
      // Only the clause body is narrowed; the case expression itself sees the unnarrowed type.
      if (node instanceof JSCaseClause && ((JSCaseClause)node).getCaseExpression() != child) {
        narrowedType = narrowTypeForCase(type, node);
      }
      if (node instanceof JSIfStatement) {
        JSIfStatement ifStatement = (JSIfStatement)node;
        // The condition is not narrowed by itself; being inside the then branch means the
        // condition was true, and anything else means it was false.
        if (ifStatement.getCondition() != child) {
          narrowedType = narrowType(type, ifStatement.getCondition(), child == ifStatement.getThen());
        }
      }
      else if (node instanceof JSConditionalExpression) {
        JSConditionalExpression conditionalExpression = (JSConditionalExpression)node;
        if (conditionalExpression.getCondition() != child) {
          narrowedType = narrowType(type, conditionalExpression.getCondition(), conditionalExpression.getThen() == child);
        }
      }
      else if (node instanceof JSBinaryExpression) {
        JSBinaryExpression binaryExpression = (JSBinaryExpression)node;
        // Only the right operand depends on the left: in `x && x.y` it runs with x truthy, and in
        // `x || y` it runs with x falsy. A reference in the left operand is not narrowed.
        if (child == binaryExpression.getROperand()) {
          if (binaryExpression.getOperationSign() == JSTokenTypes.ANDAND) {
            narrowedType = narrowType(type, binaryExpression.getLOperand(), true);
          }
          else if (binaryExpression.getOperationSign() == JSTokenTypes.OROR) {
            narrowedType = narrowType(type, binaryExpression.getLOperand(), false);
          }
        }
      }
      if (narrowedType != type) {
        // A change is accepted only if the top name is not assigned within this node; otherwise
        // the walk stops and keeps the type from the inner levels, because the guard may no longer
        // describe the value.
        if (isVariableAssignedWithin(node)) {
          break;
        }
        type = narrowedType;
        typeWasNarrowed = true;
      }
      final JSType distinct = getDistinctTypeFromUnionType(type);
      if (distinct != null) return distinct;
    }

    // Returning the declared instance itself lets getNarrowedType recognize that nothing was
    // narrowed.
    if (!typeWasNarrowed) return myDeclaredType;

    final JSType distinct = getDistinctTypeFromUnionType(type);
    if (distinct != null) return distinct;
    return type;
  }

  /**
   * Finds the index of this clause among the switch's clauses. The first clause, or a clause whose
   * predecessor ends in return or break, can only be reached by matching its own case, so it is
   * narrowed to that case. When the preceding clause is empty or falls through, control may arrive
   * from earlier cases, so the type is left unchanged. For example, in `case "a": foo(); case
   * "b":` the "b" clause keeps the full type.
   */
  @NotNull
  public JSType narrowTypeForCase(@NotNull JSType type, @NotNull PsiElement node) {
    JSSwitchStatement statement = ((JSCaseClause)node).getSwitchStatement();
    if (statement == null) return type;
    JSCaseClause[] clauses = statement.getCaseClauses();
    JSCaseClause prev = null;
    int i;
    for (i = 0; i < clauses.length; i++) {
      JSCaseClause clause = clauses[i];
      if (node == clause) break;
      prev = clause;
    }

    if (prev == null) {
      return processTypeForCase(type, statement, i);
    }
    JSStatement element = ArrayUtil.getLastElement(prev.getStatements());
    if (element == null) {
      return type;
    }
    return element instanceof JSReturnStatement ||
           element instanceof JSBreakStatement ? processTypeForCase(type, statement, i) : type;
  }

  /**
   * Narrows for the single clause at index i (start and end both i); a never result, meaning no
   * member matches the case, falls back to the incoming type.
   */
  @NotNull
  public JSType processTypeForCase(@NotNull JSType type, JSSwitchStatement statement, int i) {
    final JSType resultType = getTypeAtSwitchClause(type, statement, i, i);
    if (resultType instanceof TypeScriptNeverJSTypeImpl) return type;
    return resultType;
  }

  /**
   * Named functions, methods and other execution scopes end the upward walk, as do TypeScript
   * modules; function expressions do not.
   */
  private static boolean isScopeElement(@Nullable final PsiElement node) {
    return node instanceof JSExecutionScope && !(node instanceof JSFunctionExpression) || node instanceof TypeScriptModule;
  }

  /**
   * Collapses a one-member union to that member and returns null for anything else, so callers can
   * stop early once a single type remains.
   */
  @Nullable
  protected JSType getDistinctTypeFromUnionType(@NotNull JSType type) {
    if (type instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)type).getTypes();
      if (types.size() == 1) {
        return ContainerUtil.getFirstItem(types, null);
      }
    }
    return null;
  }

  /**
   * Checks the whole AST subtree of the guarded node for a definition or assignment of the top
   * name; nodes that are not composite AST elements never count as assigning.
   */
  private boolean isVariableAssignedWithin(PsiElement element) {
    ASTNode astNode = element.getNode();
    if (astNode instanceof CompositeElement) {
      return JSTreeUtil.definedOrAssignedInCodeBlock(myTopReferenceName, true, (CompositeElement)astNode);
    }
    return false;
  }

  /**
   * Returns the candidate only when it is a `typeof` prefix expression, otherwise null.
   */
  @Nullable
  public static JSPrefixExpression getTypeOfPrefixExpression(@Nullable final JSExpression candidate) {
    return candidate instanceof JSPrefixExpression && ((JSPrefixExpression)candidate).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD
           ? (JSPrefixExpression)candidate
           : null;
  }

  /**
   * Narrows by `==`, `!=`, `===` or `!==` against another expression. Negative operators flip
   * assumeTrue, so `x !== v` in the then branch is handled as the false case of `x === v`.
   * Comparing with null or undefined uses type facts: loose operators treat null and undefined
   * together, while strict ones distinguish them. For other values only unions and unit types
   * narrow: in the true branch members comparable with the value are kept, and in the false branch
   * a unit value is removed, so x: "a" | "b" becomes "a" under `x === "a"` and "b" otherwise.
   */
  @NotNull
  private JSType narrowTypeByEquality(@NotNull final JSType type,
                                      @NotNull final IElementType sign,
                                      @NotNull final JSExpression expression, boolean assumeTrue) {
    if (type instanceof JSAnyType) {
      return type;
    }
    if (isNegativeSign(sign)) {
      assumeTrue = !assumeTrue;
    }
    JSType valueType = getExactType(getExpressionTypeForTypeGuard(expression));
    if (valueType == null) {
      return type;
    }

    if (JSCompositeTypeBaseImpl.isNullOrUndefinedType(valueType)) {
      // EQEQ and NE are the loose operators, under which null and undefined compare equal to each
      // other.
      boolean doubleEquals = sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE;
      final JSTypeFacts.SimpleFact facts =
        doubleEquals ?
        (assumeTrue ? JSTypeFacts.SimpleFact.EQUndefinedOrNull : JSTypeFacts.SimpleFact.NEUndefinedOrNull) :
        valueType instanceof JSNullType ?
        (assumeTrue ? JSTypeFacts.SimpleFact.EQNull : JSTypeFacts.SimpleFact.NENull) :
        (assumeTrue ? JSTypeFacts.SimpleFact.EQUndefined : JSTypeFacts.SimpleFact.NEUndefined);
      final JSType typeWithFact = JSTypeFacts.TYPE_FACTS.getTypeWithFact(type, facts, myReference, strictNullChecks());
      assert typeWithFact != null;
      return typeWithFact;
    }

    // A single non-unit type such as string cannot be narrowed by comparing it with a value, so it
    // is kept.
    if (!(type instanceof JSUnionType) && !isUnitType(type)) {
        return type;
    }

    if (assumeTrue) {
      JSType narrowType =
        TypeScriptTypeRelations
          .filterType(type, t -> TypeScriptTypeRelations.areTypesComparable(t, valueType, myProcessingContext), myReference);
      // If nothing is comparable, the original type is kept; otherwise plain string or number
      // members are replaced by the compared literal, so x: string | undefined narrowed by `x ===
      // "a"` becomes "a".
      return narrowType instanceof TypeScriptNeverJSTypeImpl ? type : replacePrimitivesWithLiterals(narrowType, valueType);
    }

    // Removing members is only valid when the compared value is a single unit value; comparing
    // with a wider value says nothing in the false branch.
    if (isUnitType(valueType)) {
      JSType regularType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(valueType);
      JSType resultType = TypeScriptTypeRelations.filterType(type, t -> {
        JSType literalType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(t);
        return literalType != null && !literalType.isEquivalentTo(regularType, null, true);
      }, myReference);
      return processNeverType(type, resultType);
    }
    return type;
  }

  @Contract("!null,!null->!null")
  private static JSType processNeverType(@Nullable final JSType type, @Nullable JSType resultOrNeverType) {
    return resultOrNeverType instanceof TypeScriptNeverJSTypeImpl ? type : resultOrNeverType;
  }

  /**
   * Widens literal types to their bases: a TypeScript enum literal to its enum type, a string or
   * number literal to its primitive, and each member of a composite recursively, merged again into
   * a union.
   */
  protected JSType getBaseTypeOfLiteralType(@NotNull JSType type) {
    if (type instanceof JSResolvableType && ((JSResolvableType)type).isTypeScript()) {
      JSResolvedTypeInfo type1 = ((JSResolvableType)type).resolveType();
      if (type1 != null && type1.isEnumLiteral()) {
        return TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)type);
      }
    }
    if (type instanceof JSLiteralType) {
      return ((JSLiteralType)type).asPrimitiveType();
    }
    if (type instanceof JSCompositeTypeImpl) {
      final List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      final List<JSType> resultTypes = types.stream()
        .map(el -> getBaseTypeOfLiteralType(el))
        .collect(Collectors.toList());
      return TypeScriptTypeRelations.getUnionType(resultTypes, type.getSource());
    }
    return type;
  }

  /**
   * A property is a discriminant when the composite's record has it with an empty member source or
   * one merged from a union, and its type is made only of unit types. For {kind: "a"} | {kind:
   * "b"}, kind has type "a" | "b" and qualifies.
   */
  private static boolean isDiscriminantProperty(@Nullable JSType type, @NotNull String propertyName) {
    if (type instanceof JSCompositeTypeImpl) {
      final JSRecordType recordType = type.asRecordType();
      final JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
      if (signature != null) {
        final JSRecordType.MemberSource source = signature.getMemberSource();
        if (source.isEmpty() || source.getMemberSourceKind() == JSRecordType.MemberSourceKind.Union) {
          return isLiteralType(signature.getType());
        }
      }
    }
    return false;
  }

  private static boolean isNegativeSign(@NotNull final IElementType sign) {
    return sign == JSTokenTypes.NE || sign == JSTokenTypes.NEQEQ;
  }

  /**
   * When `a && b` is true, both operands hold in order, so the right one narrows the result of the
   * left. When it is false, either the left was false or the left was true and the right false;
   * both outcomes are computed and merged, but an outcome that returned rawType unchanged is
   * dropped rather than merged.
   */
  @NotNull
  private JSType narrowTypeByAnd(@NotNull final JSType rawType, @NotNull final JSBinaryExpression expr, boolean assumeTrue) {
    if (assumeTrue) {
      return narrowType(narrowType(rawType, expr.getLOperand(), true ), expr.getROperand(), true);
    }
    else {
      final JSType leftFalseType = narrowType(rawType, expr.getLOperand(), false);
      final JSType leftTrueRightFalseType = narrowType(narrowType(rawType, expr.getLOperand(), true), expr.getROperand(), false);
      if (leftFalseType == rawType) return leftTrueRightFalseType;
      if (leftTrueRightFalseType == rawType) return leftFalseType;
      return getUnionType(leftFalseType, leftTrueRightFalseType);
    }
  }

  /**
   * When `a || b` is true, either the left held or the left failed and the right held, and the two
   * outcomes are merged. When it is false, both operands were false and they narrow in sequence.
   */
  @NotNull
  private JSType narrowTypeByOr(@NotNull final JSType rawType, @NotNull final JSBinaryExpression expr, boolean assumeTrue) {
    if (assumeTrue) {
      return getUnionType(narrowType(rawType, expr.getLOperand(), true),
                          narrowType(narrowType(rawType, expr.getLOperand(), false), expr.getROperand(), true));
    }
    else {
      return narrowType(narrowType(rawType, expr.getLOperand(), false), expr.getROperand(), false);
    }
  }

  /**
   * Matches a property access `q.name` where q is the narrowed reference and name is a
   * discriminant of the expanded type, as in `shape.kind` while narrowing `shape`.
   */
  @Contract("null,_ -> false")
  private boolean isMatchingReferenceDiscriminant(@NotNull JSType type, @Nullable PsiElement expression) {
    if (expression instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
      String name = referenceExpression.getReferenceName();
      if (name == null) return false;
      JSExpression qualifier = referenceExpression.getQualifier();
      if (qualifier == null) return false;
      type = getExactType(type);
      if (type instanceof JSCompositeTypeImpl) {
        return isMatchingReference(myReference, qualifier) && isDiscriminantProperty(type, name);
      }
    }
    return false;
  }

  /**
   * A composite counts as a literal type only if every member is a unit type.
   */
  private static boolean isLiteralType(@Nullable final JSType rawType) {
    if (rawType == null) return false;
    if (rawType instanceof JSCompositeTypeImpl) {
      return ((JSCompositeTypeImpl)rawType).getTypes().stream().allMatch(JSTypeGuardChecker::isUnitType);
    }
    return isUnitType(rawType);
  }

  /**
   * Unit types have exactly one value: literals, undefined, null, and enum literals whose source
   * is strict.
   */
  private static boolean isUnitType(@Nullable final JSType rawType) {
    return rawType instanceof JSLiteralType ||
           rawType instanceof JSUndefinedType ||
           rawType instanceof JSNullType ||
           JSTypeUtils.isEnumLiteral(rawType) && rawType.getSource().isStrict();
  }

  /**
   * Narrows by `left instanceof Right`. Parentheses, assignments and commas around the left
   * operand are unwrapped first.
   */
  @NotNull
  private JSType narrowTypeByInstanceof(@NotNull JSType type, @NotNull final JSBinaryExpression expr, final boolean assumeTrue) {
    final JSExpression left = getReferenceCandidate(expr.getLOperand());
    if (left == null) {
      return type;
    }
    // A test on a qualifier of the reference (checking `a` while narrowing `a.b`) resets to the
    // declared type, because it can change what the property reference means.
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
    type = getExactType(type);
    final JSType targetType = getTargetTypeForInstanceof(rOperand);
    if (targetType == null) return type;

    // Any tested against Function or Object stays any. Against any other target, any becomes the
    // target in the true branch and stays any in the false branch.
    if (isSourceTypeAnyAndTargetTypeFunctionOrObject(type, targetType)) return type;

    if (type instanceof JSAnyType) {
      return assumeTrue ? targetType : type;
    }

    // Members that are instances of the constructor's type are kept in the true branch and removed
    // in the false branch; a never result falls back to the incoming type.
    JSType narrowedType = getNarrowedType(type, targetType, assumeTrue,
                                          (el, el2) -> TypeScriptTypeRelations.isTypeInstanceOf(el, el2, mySubtypingProcessingContext)
    );
    return processNeverType(type, narrowedType);
  }

  /**
   * Only a plain reference on the right can name a constructor type; the created type takes the
   * strictness of this guard's source so that later comparisons agree on strictness.
   */
  private JSType getTargetTypeForInstanceof(PsiElement rOperand) {
    if (!(rOperand instanceof JSReferenceExpression)) {
      return null;
    }
    JSReferenceExpression operand = (JSReferenceExpression)rOperand;
    JSType targetType = JSSymbolUtil.createTypeFromReferenceExpression(operand, JSTypeContext.INSTANCE);
    return targetType == null ? null : targetType.copyWithStrict(mySource.isStrict());
  }

  /**
   * In the false branch, members related to the candidate are removed. In the true branch, related
   * members of a union are kept if any exist. Failing that, the more specific of the two types is
   * chosen by subtype and assignability checks, and an intersection of both is the last resort.
   * For example, narrowing Animal by a Dog subclass yields Dog.
   */
  @NotNull
  private JSType getNarrowedType(@NotNull JSType type,
                                 @NotNull JSType candidate,
                                 boolean assumeTrue,
                                 @NotNull TypeRelation relation) {

    if (!assumeTrue) {
      return TypeScriptTypeRelations.filterType(
        type,
        t -> {
          return !relation.isRelated(t, candidate);
        },
        myReference);
    }

    type = getExactType(type);

    if (type instanceof JSUnionType) {
      JSType assignableType = TypeScriptTypeRelations
        .filterType(type, t -> {
          return relation.isRelated(t, candidate);
          }, myReference);
      if (!(assignableType instanceof TypeScriptNeverJSTypeImpl)) {
        return assignableType;
      }
    }

    // Subtyping is tested before assignability so that a narrower candidate wins even when the two
    // types are mutually assignable.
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
   * Handles both `switch (x)` on the reference itself and `switch (x.kind)` on a discriminant
   * property; in the second form the case values narrow the property type, and the object type is
   * then filtered by it.
   */
  @NotNull
  protected JSType getTypeAtSwitchClause(@NotNull final JSType type, @NotNull final JSSwitchStatement statement, int start, int end) {
    JSExpression expression = statement.getSwitchExpression();
    if (isMatchingReference(myReference, expression)) {
      return narrowTypeBySwitchOnDiscriminant(type, statement, start, end);
    }
    else if (expression instanceof JSReferenceExpression && isMatchingReferenceDiscriminant(myDeclaredType, expression)) {
      return narrowTypeByDiscriminant(type, (JSReferenceExpression)expression, t -> narrowTypeBySwitchOnDiscriminant(t, statement, start, end));
    }
    return type;
  }

  /**
   * Maps every clause to its case type, with default mapped to never, and gives up unless all of
   * them are unit types. The cases in the inclusive range [clauseStart, clauseEnd] select matching
   * members. If default lies in the range, members matched by no case are added. For x: "a" | "b"
   * | "c" with cases "a", "b" and default, the "a" clause yields "a", and default contributes "c".
   */
  @NotNull
  private JSType narrowTypeBySwitchOnDiscriminant(@NotNull JSType originalType,
                                                  @NotNull JSSwitchStatement statement,
                                                  int clauseStart,
                                                  int clauseEnd) {
    assert clauseStart <= clauseEnd;
    final JSCaseClause[] clauses = statement.getCaseClauses();
    // An empty switch, or an end index beyond the clauses, leaves the type unchanged.
    if (clauses.length == 0 || clauses.length < clauseEnd) {
      return originalType;
    }
    // An enum made of literal members is expanded into a union of them, so individual cases can
    // match members.
    final JSType type = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(originalType);
    final boolean hasDefaultClause = hasDefaultSwitchBranch(clauses, clauseStart, clauseEnd);
    final List<JSType> switchTypes = Arrays.stream(clauses)
      .map(el -> el.isDefault() ? new TypeScriptNeverJSTypeImpl(mySource) : getExpressionTypeForTypeGuard(el.getCaseExpression()))
      .map(el -> getExactType(el))
      .filter(el -> isUnitType(el) || el instanceof TypeScriptNeverJSTypeImpl)
      .collect(Collectors.toList());

    // One non-unit case expression (a variable, a call) makes the matching set unknown, so the
    // original type is returned.
    if (switchTypes.size() != clauses.length) {
      return originalType;
    }

    List<JSType> clauseTypes = switchTypes.subList(clauseStart, clauseEnd + 1);
    JSType discriminantType = TypeScriptTypeRelations.getUnionType(clauseTypes, mySource);
    JSType caseType = getEffectiveCaseType(type, discriminantType);
    if (!hasDefaultClause) {
      return caseType;
    }

    // Default can be reached by any member that is not a unit type or whose value appears in no
    // case.
    JSType defaultType = TypeScriptTypeRelations
      .filterType(type,
                  t -> !isUnitType(t) || !containsType(switchTypes, t),
                  myReference);
    // When the case part is never, only the default part remains; otherwise the two are merged.
    JSType type1 = caseType instanceof TypeScriptNeverJSTypeImpl ? defaultType : getUnionType(caseType, defaultType);
    return type1;
  }

  /**
   * Case literals are widened to their regular literal types before the comparability filter, and
   * the surviving primitive members are then replaced by the case literals. Example: with type
   * string | undefined and case "a", undefined is filtered out and string becomes "a".
   */
  @NotNull
  private JSType getEffectiveCaseType(@NotNull JSType type, @NotNull JSType discriminantType) {
    if (discriminantType instanceof TypeScriptNeverJSTypeImpl) {
      return discriminantType;
    }
    final JSType typeToProcess;
    if (discriminantType instanceof JSUnionType) {
      final List<JSType> newTypes =
        ((JSUnionType)discriminantType).getTypes().stream()
          .map(el -> TypeScriptTypeRelations.getRegularTypeOfLiteralType(el)).collect(Collectors.toList());
      typeToProcess = TypeScriptTypeRelations.getUnionType(newTypes, discriminantType.getSource());
    } else {
      typeToProcess = discriminantType;
    }

    final JSType rawType = TypeScriptTypeRelations.
      filterType(type, t -> TypeScriptTypeRelations.areTypesComparable(typeToProcess, t, myProcessingContext),
                               myReference);
    return replacePrimitivesWithLiterals(rawType, discriminantType);
  }

  /**
   * The range is inclusive at both ends.
   */
  private static boolean hasDefaultSwitchBranch(@NotNull JSCaseClause[] clauses, int clauseStart, int clauseEnd) {
    for (int i = clauseStart; i < clauseEnd + 1; i++) {
      if (clauses[i].isDefault()) return true;
    }
    return false;
  }

  /**
   * Equivalence rather than identity, so separately created literal types with the same value
   * match.
   */
  private boolean containsType(@NotNull List<JSType> types, @Nullable JSType type) {
    for (JSType clauseType : types) {
      if (clauseType.isEquivalentTo(type, myProcessingContext)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replaces plain string and number members of the first type with the string and number literals
   * found in the second type. The first type is returned unchanged when the second has no such
   * literals. Members that are already literals are never replaced.
   */
  @Contract("!null,_->!null")
  private JSType replacePrimitivesWithLiterals(@Nullable JSType typeWithPrimitives, @Nullable JSType typeWithLiterals) {
    if (typeWithPrimitives == null || typeWithLiterals == null) {
      return typeWithPrimitives;
    }
    if (!JSTypeUtils.hasTypes(typeWithLiterals, JSNumberLiteralTypeImpl.class, JSStringLiteralTypeImpl.class)) {
      return typeWithPrimitives;
    }
    typeWithLiterals = getExactType(typeWithLiterals);
    typeWithPrimitives = getExactType(typeWithPrimitives);
    JSType numberLiterals = TypeScriptTypeRelations
        .filterType(typeWithLiterals, t -> t instanceof JSNumberType, myReference);
    JSType stringLiterals = TypeScriptTypeRelations
      .filterType(typeWithLiterals, t -> t instanceof JSStringType, myReference);
    if (numberLiterals instanceof TypeScriptNeverJSTypeImpl &&
        stringLiterals instanceof TypeScriptNeverJSTypeImpl) {
      return typeWithPrimitives;
    }

    return typeWithPrimitives.transformTypeHierarchy(t -> {
      if (!(t instanceof JSStringType || t instanceof JSNumberType)) {
        return t;
      }
      if (t instanceof JSLiteralType) {
        return t;
      }
      return t instanceof JSNumberType ? numberLiterals : stringLiterals;
    });
  }

  /**
   * TypeScript only: the call must have a type predicate type (`arg is T` or `this is T`) with a
   * guard type. The guarded expression must be the narrowed reference, and any stays any.
   * Otherwise members that are subtypes of the guard type are kept when the call is true and
   * removed when it is false.
   */
  private JSType narrowTypeByTypePredicate(@NotNull final JSType rawType, JSExpression expr, boolean assumeTrue) {
    if (!myIsTypeScript) {
      return rawType;
    }
    JSType expressionTypeRaw = getExpressionTypeForTypeGuard(expr);
    JSType expressionJSType = getExactType(expressionTypeRaw);
    if (!(expressionJSType instanceof TypeScriptTypePredicateTypeImpl)) {
      return rawType;
    }
    TypeScriptTypePredicateTypeImpl typePredicate = (TypeScriptTypePredicateTypeImpl)expressionJSType;
    JSType guardType = typePredicate.getGuardType();
    if (guardType == null) return rawType;

    guardType = getExactType(guardType);
    JSType type = getExactType(rawType);

    if (isSourceTypeAnyAndTargetTypeFunctionOrObject(type, guardType)) return type;

    JSExpression argument = getExpressionUnderGuard(typePredicate, expr);
    if (!(argument instanceof JSReferenceExpression)) {
      return rawType;
    }
    if (!isMatchingReference(myReference, argument)) {
      return rawType;
    }

    if (type instanceof JSAnyType) {
      return rawType;
    }

    JSType narrowedType = getNarrowedType(type, guardType, assumeTrue,
                                          (el1, el2) -> TypeScriptTypeRelations.isTypeSubtypeOf(el1, el2, mySubtypingProcessingContext)
    );
    return processNeverType(type, narrowedType);
  }

  /**
   * Guards for Function or Object leave an any-typed value as any instead of narrowing it.
   */
  private static boolean isSourceTypeAnyAndTargetTypeFunctionOrObject(@Nullable final JSType type, @Nullable final JSType guardType) {
    return type instanceof JSAnyType && ((guardType instanceof JSPrimitiveFunctionType || guardType instanceof JSObjectType));
  }

  /**
   * For a `this is T` predicate, the guarded expression is the qualifier of the called method, so
   * `a.isFoo()` guards `a`. Otherwise it is the call argument at the predicate's parameter index,
   * and null when the index is negative or beyond the arguments.
   */
  private static JSExpression getExpressionUnderGuard(@NotNull final TypeScriptTypePredicateTypeImpl typePredicate, final JSExpression expr) {
    if (typePredicate.isThisParameter()) {
      PsiElement qualifier = expr instanceof JSCallExpression ? ((JSCallExpression)expr).getMethodExpression() : expr;
      if (qualifier instanceof JSReferenceExpression) {
        return ((JSReferenceExpression)qualifier).getQualifier();
      }
      return null;
    }

    if (!(expr instanceof JSCallExpression)) return null;
    final JSCallExpression callExpression = (JSCallExpression)expr;
    int index = typePredicate.getParameterIndex();
    if (index < 0) return null;
    final JSExpression[] arguments = callExpression.getArguments();
    if (arguments.length <= index) return null;
    return arguments[index];
  }

  /**
   * Central dispatcher for a condition. A bare reference, this or super is tested for truthiness,
   * but only in TypeScript. Calls may carry type predicates, parentheses are unwrapped, binary
   * operators go to narrowTypeByBinaryExpression, and `!` recurses with assumeTrue flipped. Any
   * other expression leaves the type as it is.
   */
  @NotNull
  protected JSType narrowType(@NotNull JSType type, @Nullable JSExpression expression, boolean assumeTrue) {
    if ((expression instanceof JSSuperExpression || expression instanceof JSThisExpression || expression instanceof JSReferenceExpression) &&
        myIsTypeScript){
      return narrowTypeByTruthiness(type, expression, assumeTrue);
    }
    else if (expression instanceof JSCallExpression) {
      return narrowTypeByTypePredicate(type, expression, assumeTrue);
    }
    else if (expression instanceof JSParenthesizedExpression) {
      return narrowType(type, ((JSParenthesizedExpression)expression).getInnerExpression(), assumeTrue);
    }
    else if (expression instanceof JSBinaryExpression) {
      return narrowTypeByBinaryExpression(type, (JSBinaryExpression)expression, assumeTrue);
    }
    else if (expression instanceof JSPrefixExpression && ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.EXCL) {
      JSPrefixExpression prefixExpression = (JSPrefixExpression)expression;
      return narrowType(type, prefixExpression.getExpression(), !assumeTrue);
    }
    return type;
  }

  /**
   * Three cases: the reference itself gets the truthy or falsy fact applied; a discriminant
   * property of it, as in `if (shape.kind)`, filters the object by that property's truthiness; a
   * discriminant test on a qualifier of the reference resets to the declared type.
   */
  @NotNull
  private JSType narrowTypeByTruthiness(@NotNull final JSType type, @Nullable final JSExpression expression, final boolean assumeTrue) {
    if (isMatchingReference(myReference, expression)) {
      return processNeverType( type,
        JSTypeFacts.TYPE_FACTS.getTypeWithFact(type, assumeTrue ? JSTypeFacts.SimpleFact.Truthy : JSTypeFacts.SimpleFact.Falsy, myReference, strictNullChecks())
      );
    }
    if (isMatchingReferenceDiscriminant(myDeclaredType, expression)) {
      return narrowTypeByDiscriminant(type, (JSReferenceExpression)expression,
                                      t -> JSTypeFacts.TYPE_FACTS.getTypeWithFact(t, assumeTrue ? JSTypeFacts.SimpleFact.Truthy : JSTypeFacts.SimpleFact.Falsy, myReference, strictNullChecks())
      );
    }
    if (containsMatchingReferenceDiscriminant(myReference, expression)) {
      return myDeclaredType;
    }
    return type;
  }

  /**
   * True when target is `q.name`, q is one of source's qualifiers (not source itself), and name is
   * a discriminant of q's evaluated type. For example, `a.kind` while narrowing `a.b`.
   */
  private static boolean containsMatchingReferenceDiscriminant(@Nullable PsiElement source, @Nullable PsiElement target) {
    if (source == null || target == null) {
      return false;
    }
    if (!(target instanceof JSReferenceExpression)) {
      return false;
    }
    JSReferenceExpression targetRefExpression = (JSReferenceExpression)target;
    String name = targetRefExpression.getReferenceName();
    if (StringUtil.isEmpty(name)) {
      return false;
    }
    JSExpression targetQualifier = targetRefExpression.getQualifier();
    if (!containsMatchingReference(source, targetQualifier)) return false;
    final JSType type = getExpressionTypeForTypeGuard(targetQualifier);
    return isDiscriminantProperty(type, name);
  }

  /**
   * Strips one qualifier from source at a time and compares each with target; source itself is
   * never compared. For source a.b.c, target a.b or a matches, but a.b.c does not.
   */
  @Contract("_,null -> false")
  protected static boolean containsMatchingReference(@Nullable PsiElement source, @Nullable PsiElement target) {
    while (isPropertyAccessExpression(source)) {
      source = ((JSReferenceExpression)source).getQualifier();
      if (isMatchingReference(source, target)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks up the discriminant property's type across the object type and narrows it with
   * convertType. If the property type comes back as the same instance, the object type is returned
   * untouched. Otherwise only members whose property type is comparable with the narrowed property
   * type are kept, so {kind: "a"} | {kind: "b"} under `x.kind === "a"` keeps the first member. A
   * never result falls back to the incoming type.
   */
  @NotNull
  private JSType narrowTypeByDiscriminant(@NotNull JSType type,
                                          @NotNull JSReferenceExpression expression,
                                          @NotNull Function<JSType, JSType> convertType) {
    String name = expression.getReferenceName();
    if (name == null) {
      return type;
    }
    JSType propType = getTypeOfPropertyOfType(type, name);
    JSType narrowedPropType = propType == null ? null : convertType.fun(propType);
    if (narrowedPropType == null) {
      return type;
    }
    JSType result = propType == narrowedPropType ? type :
           TypeScriptTypeRelations.filterType(type, t -> {
             JSType lhsType = getTypeOfPropertyOfType(t, name);
             return TypeScriptTypeRelations.isTypeComparableTo(lhsType, narrowedPropType, myProcessingContext);
           }, myReference);
    JSType type1 = processNeverType(type, result);
    return type1;
  }

  /**
   * Reads the property's type from the record form of the type, or null when the property or the
   * type is absent.
   */
  @Nullable
  private static JSType getTypeOfPropertyOfType(@Nullable JSType type, @NotNull final String propertyName) {
    if (type == null) return null;
    final JSRecordType recordType = type.asRecordType();
    final JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
    return signature == null ? null : signature.getType();
  }

  /**
   * Two references match when their names are equal and their qualifiers match recursively, and an
   * unqualified reference matches a variable of the same name. this matches this and super matches
   * super. Resolution is not consulted; only the syntax of the two sides is compared.
   */
  protected static boolean isMatchingReference(@Nullable PsiElement source, @Nullable PsiElement target) {
    if (target == null || source == null) {
      return false;
    }
    if (source instanceof JSReferenceExpression && target instanceof JSReferenceExpression) {
      String targetName = ((JSReferenceExpression)target).getReferenceName();
      String sourceName = ((JSReferenceExpression)source).getReferenceName();
      if (!StringUtil.equals(targetName, sourceName)) return false;

      JSExpression targetQualifier = ((JSReferenceExpression)target).getQualifier();
      JSExpression sourceQualifier = ((JSReferenceExpression)source).getQualifier();
      if (targetQualifier == null) return sourceQualifier == null;

      return isMatchingReference(targetQualifier, sourceQualifier);
    }
    else if (source instanceof JSVariable && target instanceof JSReferenceExpression) {
      return isMatchingReferenceForVariable((JSFieldVariable)source, (JSReferenceExpression)target);
    }
    else if (source instanceof JSReferenceExpression && target instanceof JSVariable) {
      return isMatchingReferenceForVariable((JSFieldVariable)target, (JSReferenceExpression)source);
    }
    else if (source instanceof JSThisExpression && target instanceof JSThisExpression) {
      return true;
    }
    else if (source instanceof JSSuperExpression && target instanceof JSSuperExpression) {
      return true;
    }
    return false;
  }

  /**
   * Only unqualified references can denote a variable directly; the match is by name.
   */
  private static boolean isMatchingReferenceForVariable(@NotNull JSFieldVariable variable, @NotNull JSReferenceExpression expression) {
    JSExpression qualifier = expression.getQualifier();
    if (qualifier != null) {
      return false;
    }
    String name = expression.getReferenceName();
    String varName = variable.getName();
    return StringUtil.equals(name, varName);
  }

  /**
   * A property access here is any reference expression with a qualifier.
   */
  private static boolean isPropertyAccessExpression(@Nullable PsiElement element) {
    return element instanceof JSReferenceExpression &&
           ((JSReferenceExpression)element).getQualifier() != null;
  }

  /**
   * Dispatches on the operator. An assignment narrows by the truthiness of its left side (`if (x =
   * f())`), and a comma expression by its last operand. For the equality operators, parentheses,
   * assignments and commas are unwrapped on both sides. Then, in order, come typeof checks against
   * a string literal on either side, direct comparison of the reference, and comparison of a
   * discriminant property; a discriminant compared on a qualifier of the reference resets to the
   * declared type.
   */
  @NotNull
  protected JSType narrowTypeByBinaryExpression(@NotNull JSType type, @NotNull final JSBinaryExpression expression, final boolean assumeTrue) {
    final IElementType sign = expression.getOperationSign();
    if (sign == null) {
      return type;
    }
    else if (sign == JSTokenTypes.ANDAND) {
      return narrowTypeByAnd(type, expression, assumeTrue);
    }
    else if (sign == JSTokenTypes.OROR) {
      return narrowTypeByOr(type, expression, assumeTrue);
    }
    else if (sign == JSTokenTypes.EQ) {
      return narrowTypeByTruthiness(type, expression.getLOperand(), assumeTrue);
    }
    else if (sign == JSTokenTypes.INSTANCEOF_KEYWORD) {
      return narrowTypeByInstanceof(type, expression, assumeTrue);
    }
    else if (sign == JSTokenTypes.COMMA) {
      return narrowType(type, expression.getROperand(), assumeTrue);
    }
    else if (sign == JSTokenTypes.EQEQ ||
             sign == JSTokenTypes.NE ||
             sign == JSTokenTypes.NEQEQ ||
             sign == JSTokenTypes.EQEQEQ) {
      final JSExpression left = getReferenceCandidate(expression.getLOperand());
      final JSExpression right = getReferenceCandidate(expression.getROperand());
      if (left == null || right == null) {
        return type;
      }
      final JSPrefixExpression leftTypeOf = getTypeOfPrefixExpression(left);
      if (leftTypeOf != null && isStringLiteralExpression(right)) {
        return narrowTypeByTypeof(type, leftTypeOf, sign, (JSLiteralExpression)right, assumeTrue);
      }
      final JSPrefixExpression rightTypeOf = getTypeOfPrefixExpression(right);
      if (rightTypeOf != null && isStringLiteralExpression(left)) {
        return narrowTypeByTypeof(type, rightTypeOf, sign, (JSLiteralExpression)left, assumeTrue);
      }
      if (isMatchingReference(myReference, left)) {
        return narrowTypeByEquality(type, sign, right, assumeTrue);
      }
      if (isMatchingReference(myReference, right)) {
        return narrowTypeByEquality(type, sign, left, assumeTrue);
      }
      if (left instanceof JSReferenceExpression && isMatchingReferenceDiscriminant(myDeclaredType, left)) {
        return narrowTypeByDiscriminant(type, (JSReferenceExpression)left, t -> narrowTypeByEquality(t, sign, right, assumeTrue));
      }
      if (right instanceof JSReferenceExpression && isMatchingReferenceDiscriminant(myDeclaredType, right)) {
        return narrowTypeByDiscriminant(type, (JSReferenceExpression)right, t -> narrowTypeByEquality(t, sign, left, assumeTrue));
      }
      if (containsMatchingReferenceDiscriminant(myReference, left) || containsMatchingReferenceDiscriminant(myReference, right)) {
        return myDeclaredType;
      }
    }
    return type;
  }

  /**
   * Narrows by `typeof x == "..."`. The typeof operand must match the reference, and a negative
   * operator flips assumeTrue. In the true branch a non-union type is replaced by the named
   * primitive when that primitive is one of the typeof values and a subtype of it. Every other
   * case applies the type fact that corresponds to the string.
   */
  @NotNull
  private JSType narrowTypeByTypeof(@NotNull JSType type, @NotNull JSPrefixExpression typeOfExpr,
                                    @NotNull IElementType sign,
                                    @NotNull JSLiteralExpression literal, boolean assumeTrue) {
    JSExpression target = getReferenceCandidate(typeOfExpr.getExpression());
    if (!isMatchingReference(myReference, target)) {
      return type;
    }
    if (isNegativeSign(sign)) {
      assumeTrue = !assumeTrue;
    }
    type = getExactType(type);

    String value = (String)literal.getValue_2();
    if (StringUtil.isEmpty(value)) {
      return type;
    }
    if (assumeTrue && !(type instanceof JSUnionType) && isPrimitiveType(value)) {
      JSType primitiveType = buildNamedType(value);
      if (TypeScriptTypeRelations.isTypeSubtypeOf(primitiveType, type, mySubtypingProcessingContext)) {
        return primitiveType;
      }
    }

    JSTypeFacts.SimpleFact fact = JSTypeFacts.getFactsForPrimitiveType(value, assumeTrue);
    final JSType typeWithFact = JSTypeFacts.TYPE_FACTS.getTypeWithFact(type, fact, myReference, strictNullChecks());
    assert typeWithFact != null;
    return typeWithFact;
  }

  /**
   * Only quoted literals qualify, so the comparison is with a string constant.
   */
  public static boolean isStringLiteralExpression(@Nullable JSExpression right) {
    return right instanceof JSLiteralExpression && ((JSLiteralExpression)right).isQuotedLiteral();
  }

  /**
   * Finds the expression whose value a comparison actually tests: parentheses are removed, an
   * assignment yields its target and a comma expression yields its last operand. So `(x = f()) ===
   * null` tests `x`.
   */
  @Nullable
  public static JSExpression getReferenceCandidate(@Nullable final JSExpression expression) {
    if (expression instanceof JSParenthesizedExpression) {
      return getReferenceCandidate(((JSParenthesizedExpression)expression).getInnerExpression());
    }
    else if (expression instanceof JSBinaryExpression) {
      final IElementType sign = ((JSBinaryExpression)expression).getOperationSign();
      if (sign == JSTokenTypes.EQ) {
        return getReferenceCandidate(((JSBinaryExpression)expression).getLOperand());
      }
      else if (sign == JSTokenTypes.COMMA) {
        return getReferenceCandidate(((JSBinaryExpression)expression).getROperand());
      }
    }
    return expression;
  }

  /**
   * Never and null are treated as empty sets, so the other operand is returned as it is; two real
   * types are merged into a common type with this guard's source.
   */
  @Contract("!null,!null->!null")
  protected JSType getUnionType(@Nullable final JSType type1, @Nullable final JSType type2) {
    if (type1 == null || type1 instanceof TypeScriptNeverJSTypeImpl) {
      return type2;
    }
    else if (type2 == null || type2 instanceof TypeScriptNeverJSTypeImpl) {
      return type1;
    }
    else {
      return JSCompositeTypeImpl.getCommonType(type1, type2, mySource, true);
    }
  }

  /**
   * Accepts only names listed among the possible typeof results.
   */
  private static boolean isPrimitiveType(@NotNull final String name) {
    return ArrayUtil.contains(name, JSCommonTypeNames.TYPEOF_VALUES);
  }

  @NotNull
  private JSType buildNamedType(@NotNull final String name) {
    final JSType result = JSNamedType.createType(name, mySource, JSContext.INSTANCE);
    assert result != null;
    return result;
  }

  @Contract("!null -> !null")
  public static JSType getExactType(@Nullable JSType type) {
    return getExactType(type, null);
  }

  /**
   * Expands aliases and references, optimizes composites and simplifies exotic string literals.
   * For TypeScript unions, each member is expanded too, and members that expand to unions are
   * inlined. The visited set of type ids stops recursion through self-referring aliases. When no
   * member changed, the expanded result instance is returned as it is, which keeps identity
   * comparisons in callers meaningful.
   */
  @Contract("!null,_ -> !null")
  protected static JSType getExactType(@Nullable JSType type, @Nullable Collection<String> visited) {
    if (null == type) {
      return null;
    }
    JSType result = JSCompositeTypeImpl.optimizeTypeIfComposite(TypeScriptTypeRelations.expandTypeRecursive(type));
    if (result instanceof JSExoticStringLiteralType) {
      result = ((JSExoticStringLiteralType)result).asSimpleLiteralType();
    }
    if (result instanceof JSUnionType) {
      if (visited == null) {
        visited = ContainerUtil.newHashSet();
      }
      if (!visited.add(type.getTypeId())) {
        return result;
      }
      List<JSType> oldTypes = ((JSUnionType)result).getTypes();
      Collection<String> finalVisited = visited;

      boolean isTypeScript = result.getSource().isTypeScript();
      List<JSType> types = oldTypes.stream().map(el -> {
        // Members of non-TypeScript unions are kept unexpanded.
        if (!isTypeScript) {
          return el;
        }
        JSType exactSubType = getExactType(el, finalVisited);
        if (exactSubType instanceof JSUnionType) {
          return exactSubType;
        }
        return el;
      }).collect(Collectors.toList());
      if (ContainerUtil.equalsIdentity(oldTypes, types)) {
        return result;
      }
      return TypeScriptTypeRelations.getUnionType(types, result.getSource());
    }
    return result;
  }

  /**
   * Passed to every type-fact query; this class always answers false, and subclasses can override
   * it.
   */
  protected boolean strictNullChecks() {
    return false;
  }

  /**
   * Evaluates the expression's type under the TYPE_GUARD evaluation guard; a null expression
   * yields null, and the result may also be null when no type is recorded.
   */
  @Nullable
  protected static JSType getExpressionTypeForTypeGuard(@Nullable JSExpression expression) {
    if (expression == null) {
      return null;
    }
    final Ref<JSType> ref = Ref.create();
    JSTypeEvaluator.processWithEvaluationGuard(expression, JSEvaluateContext.JSEvaluationPlace.TYPE_GUARD, el -> {
      ref.set(JSResolveUtil.getExpressionJSType(expression));
    });
    return ref.get();
  }
}
