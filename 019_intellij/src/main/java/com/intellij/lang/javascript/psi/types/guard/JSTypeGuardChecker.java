/*
 * Works out the narrowed type of a JavaScript or TypeScript reference expression at the place it
 * occurs. getNarrowedType walks up the PSI tree from the reference to the nearest scope element
 * and applies the guards of enclosing if statements, conditional expressions, the left operands of
 * && and ||, and switch case clauses. narrowType dispatches on the shape of each condition to
 * truthiness, typeof, equality, instanceof, type-predicate and discriminant-property narrowing,
 * recursing through parentheses, negation, && and ||. The reference, the start type, its source,
 * the TypeScript flag and one processing context are fixed in the constructor and shared by every
 * relation check. Narrowing stops at an ancestor inside which the variable is assigned.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverType;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeGuardChecker {

  /**
   * Accepted typeof result names for isPrimitiveType: when a typeof comparison against one of
   * these names is assumed true on a non-union type, narrowTypeByTypeof tries the named type built
   * from it. Other names, for example "object", only go through fact filtering.
   */
  public static final String[] TYPE_NAMES = new String[]{"string", "number", "boolean", "symbol", "null", "undefined", "function"};

  /**
   * Name looked up by isVariableAssignedWithin. The constructor takes it from the top reference
   * expression when that is a reference, otherwise from its topReferenceName argument.
   */
  @NotNull
  private final String myTopReferenceName;
  /**
   * The reference being narrowed. Each guard is matched against it textually by name and qualifier
   * chain through isMatchingReference.
   */
  @NotNull private final JSReferenceExpression myReference;
  @NotNull private final JSTypeSource mySource;
  /**
   * Starting type. getNarrowedType returns it unchanged when no guard applied, discriminant checks
   * are made against it, and guards that test a qualifier of the reference reset the result to it.
   */
  @Nullable private final JSType myDeclaredType;
  private final boolean myIsTypeScript;
  /**
   * Cache context from JSTypeComparingCacheService, passed to every TypeScriptTypeRelations call
   * and to containsType.
   */
  @NotNull private final ProcessingContext myProcessingContext;

  /**
   * Static gate deciding whether narrowing applies at a place. The place must be a reference
   * expression in a detected non-ECMA4 dialect. A qualified reference passes only in TypeScript
   * and only when its qualifier is itself an accurate reference expression, so "this.x" (qualifier
   * not a reference) and any qualified reference in plain JavaScript are rejected. TypeScript also
   * needs a known type. Array, primitive, primitive-array and undefined types are rejected in
   * every dialect. Example: TypeScript "a.b" with type Foo|null passes when "a" is accurate.
   */
  public static boolean isAvailable(@NotNull final PsiElement place, @Nullable final JSType type) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(place);
    if (holder == null || holder.isECMA4) {
      return false;
    }

    if (!(place instanceof JSReferenceExpression)) {
      return false;
    }

    final JSExpression qualifier = ((JSReferenceExpression)place).getQualifier();
    if (qualifier != null) {
      if (!(qualifier instanceof JSReferenceExpression)) {
        return false;
      }
      if (!holder.isTypeScript || !JSSymbolUtil.isAccurateReferenceExpression(((JSReferenceExpression)qualifier))) {
        return false;
      }
    }

    if (holder.isTypeScript && type == null) {
      return false;
    }

    return !(type instanceof JSArrayTypeImpl) &&
           !(type instanceof JSPrimitiveType) &&
           !(type instanceof JSPrimitiveArrayType) &&
           !(type instanceof JSUndefinedType);
  }

  /**
   * Sets up the shared state. A null start type leaves the source as JSTypeSource.EMPTY, which is
   * then used for every type built here (never, named and union types).
   */
  public JSTypeGuardChecker(@NotNull final JSReferenceExpression reference, @Nullable JSType startType,
                            @NotNull String topReferenceName) {
    PsiElement expression = JSResolveUtil.getTopReferenceExpression(reference);
    // A top reference with no name becomes the empty string through notNullize rather than falling
    // back to the argument.
    myTopReferenceName = expression instanceof JSReferenceExpression ? StringUtil.notNullize(((JSReferenceExpression)expression).getReferenceName()) : topReferenceName;

    myProcessingContext = JSTypeComparingCacheService.getProcessingContextWithCache(reference);
    myReference = reference;
    myDeclaredType = startType;
    mySource = myDeclaredType == null ? JSTypeSource.EMPTY : myDeclaredType.getSource();
    myIsTypeScript = DialectDetector.isTypeScript(reference);
  }

  /**
   * Walks parent by parent from the reference. At each ancestor whose guarded part holds the
   * previous node (the then or else branch, a case body, or the right operand of && or ||), the
   * condition is applied: then branches and && assume true; else branches and || assume false. The
   * walk ends at a scope element, at a union that has shrunk to one member, or at an ancestor that
   * changed the type but assigns the variable. Example: in "if (typeof x === 'string') { x }" with
   * x: string|number, the if statement narrows to string, which is returned as the sole member.
   */
  @Nullable
  public JSType getNarrowedType() {
    JSType type = myDeclaredType;
    boolean typeWasNarrowed = false;
    // Works on the resolved type so filtering sees the constituents behind a TypeScript typedef.
    // The unresolved declared type is still what is returned when nothing narrows.
    type = getExactType(type);
    PsiElement node = myReference;
    while (node.getParent() != null) {
      PsiElement child = node;
      node = node.getParent();
      JSType narrowedType = type;
      if (isScopeElement(node)) {
        break;
      }

      // Narrows only when the reference sits in the clause body; inside the case expression itself
      // the clause gives no information.
      if (node instanceof JSCaseClause && ((JSCaseClause)node).getCaseExpression() != child) {
        narrowedType = narrowTypeForCase(type, node);
      }

      if (node instanceof JSIfStatement) {
        JSIfStatement ifStatement = (JSIfStatement)node;
        if (ifStatement.getCondition() != child) {
          // The reference may be in the else branch here, in which case the condition is assumed
          // false.
          narrowedType = narrowType(type, ifStatement.getCondition(), child == ifStatement.getThen());
        }
      } else if (node instanceof JSConditionalExpression) {
        JSConditionalExpression conditionalExpression = (JSConditionalExpression)node;
        if (conditionalExpression.getCondition() != child) {
          narrowedType = narrowType(type, conditionalExpression.getCondition(), conditionalExpression.getThen() == child);
        }
      } else if (node instanceof JSBinaryExpression) {
        JSBinaryExpression binaryExpression = (JSBinaryExpression)node;
        // Only the right operand is guarded. In "x && x.foo" the right "x" is seen with x truthy;
        // in "x || x.foo" with x falsy.
        if (child == binaryExpression.getROperand()) {
          if (binaryExpression.getOperationSign() == JSTokenTypes.ANDAND) {
            narrowedType = narrowType(type, binaryExpression.getLOperand(), true);
          }
          else if (binaryExpression.getOperationSign() == JSTokenTypes.OROR) {
            narrowedType = narrowType(type, binaryExpression.getLOperand(), false);
          }
        }
      }

      // Narrowing functions return the same instance when nothing applies, so an identity check
      // detects a change.
      if (narrowedType != type) {
        // An assignment inside this ancestor could invalidate the guard, so the type narrowed by
        // inner ancestors is kept and outer guards are not applied.
        if (isVariableAssignedWithin(node)) {
          break;
        }
        type = narrowedType;
        typeWasNarrowed = true;
      }

      // A single-member union is unwrapped and returned at once, skipping outer ancestors.
      JSType distinct = getDistinctTypeFromUnionType(type);
      if (distinct != null) {
        return distinct;
      }
    }

    // Returns the original declared type, not its resolved form, so an unnarrowed alias is
    // preserved.
    if (!typeWasNarrowed) return myDeclaredType;

    JSType distinct = getDistinctTypeFromUnionType(type);
    if (distinct != null) {
      return distinct;
    }

    return type;
  }

  /**
   * Finds the clause's index in its switch. The first clause narrows directly. A later clause
   * narrows only when the previous clause ends in return or break; otherwise control can fall
   * through into it, and the type is left as is. An empty previous clause also leaves it as is, so
   * in "case 'a': case 'b': x" the body gets no narrowing.
   */
  @Nullable
  public JSType narrowTypeForCase(@Nullable JSType type, @NotNull PsiElement node) {
    JSSwitchStatement statement = ((JSCaseClause)node).getSwitchStatement();
    if (statement == null) {
      return type;
    }

    JSCaseClause[] clauses = statement.getCaseClauses();

    JSCaseClause prev = null;
    int i;
    for (i = 0; i < clauses.length; i++) {
      JSCaseClause clause = clauses[i];
      if (node == clause) {
        break;
      }
      prev = clause;
    }
    if (prev == null) {
      return processTypeForCase(type, statement, i);
    }

    JSStatement element = ArrayUtil.getLastElement(prev.getStatements());
    if (element == null) {
      return type;
    }

    return !(element instanceof JSReturnStatement) && !(element instanceof JSBreakStatement) ? type : processTypeForCase(type, statement,
                                                                                                                        i);
  }

  /**
   * Narrows to the single clause range [i, i+1). A null result (switch not on the reference or its
   * discriminant) or a never result keeps the incoming type.
   */
  public JSType processTypeForCase(@Nullable JSType type, JSSwitchStatement statement, int i) {
    JSType resultType = getTypeAtSwitchClause(type, statement, i, i + 1);
    if (resultType == null || resultType instanceof TypeScriptNeverType) {
      return type;
    }
    return resultType;
  }

  /**
   * Function expressions do not end the walk, so guards around a function expression still apply
   * to references inside it; other execution scopes and TypeScript modules do.
   */
  private static boolean isScopeElement(@Nullable PsiElement node) {
    return node instanceof JSExecutionScope && !(node instanceof JSFunctionExpression) || node instanceof TypeScriptModule;
  }

  /**
   * Returns the only member of a one-member composite type, and null for anything else, including
   * non-composite types.
   */
  @Nullable
  protected JSType getDistinctTypeFromUnionType(@Nullable JSType type) {
    if (type instanceof JSCompositeTypeImpl) {
      List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      if (types.size() == 1) {
        return ContainerUtil.getFirstItem(types, null);
      }
    }
    return null;
  }

  /**
   * Asks JSTreeUtil whether the top reference name is defined or assigned within the element's AST
   * code block. Elements whose node is not a CompositeElement count as not assigning it.
   */
  private boolean isVariableAssignedWithin(PsiElement element) {
    final ASTNode astNode = element.getNode();
    return astNode instanceof CompositeElement && JSTreeUtil.definedOrAssignedInCodeBlock(myTopReferenceName, true, (CompositeElement)astNode);
  }

  /**
   * Returns the candidate only when it is a typeof prefix expression, otherwise null.
   */
  @Nullable
  private static JSPrefixExpression getTypeOfPrefixExpression(@Nullable JSExpression candidate) {
    if (candidate instanceof JSPrefixExpression &&
        ((JSPrefixExpression)candidate).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD) {
      return (JSPrefixExpression)candidate;
    }

    return null;
  }

  /**
   * Narrows for ==, ===, != and !== against a value expression; the negative signs flip the
   * assumed branch. Null and any types pass through, and only unions or unit types are narrowed.
   * In the true case constituents comparable with the value's strict form are kept and string or
   * number primitives become the value's literals. In the false case, only for a unit value,
   * constituents equivalent to it are dropped. Example: x: "a"|"b"|"c" under "x !== 'a'" in the
   * then branch gives assumeTrue false, and "a" is removed, leaving "b"|"c". A never result in
   * either case keeps the original type.
   */
  private JSType narrowTypeByEquality(@Nullable JSType type, @NotNull final IElementType sign, @NotNull JSExpression expression,
                                      boolean assumeTrue) {
    if (type == null || type instanceof JSAnyType) return type;
    if (isNegativeSign(sign)) {
      assumeTrue = !assumeTrue;
    }

    JSType valueType = getExactType(JSResolveUtil.getExpressionJSType(expression));
    if (valueType == null) {
      return type;
    }

    if (!(type instanceof JSCompositeTypeImpl) && !isUnitType(type)) {
      return type;
    }

    if (assumeTrue) {
      JSType regularType = getRegularTypeOfLiteralType(valueType);
      JSType narrowType = JSTypeFacts.filterType(type, el -> TypeScriptTypeRelations.areTypesComparable(el, regularType, myProcessingContext), myReference);
      return narrowType instanceof TypeScriptNeverType ? type : replacePrimitivesWithLiterals(narrowType, valueType);
    }
    else if (isUnitType(valueType)) {
      JSType regularType = getRegularTypeOfLiteralType(valueType);
      JSType resultType = JSTypeFacts.filterType(type, el -> {
        JSType literalType = getRegularTypeOfLiteralType(el);
        return literalType != null && !literalType.isEquivalentTo(regularType, null, true);
      }, myReference);

      return processNeverType(type, resultType);
    }

    return type;
  }

  /**
   * A never result means the guard would exclude every constituent; the original type is kept
   * instead of reporting never.
   */
  @Nullable
  private static JSType processNeverType(@Nullable JSType type, @Nullable JSType resultOrNeverType) {
    return resultOrNeverType instanceof TypeScriptNeverType ? type : resultOrNeverType;
  }

  /**
   * Turns a non-strict string or number literal type into a strict copy with the same literal and
   * source; every other type comes back unchanged. Both sides of the literal comparisons here are
   * passed through it.
   */
  @Nullable
  private static JSType getRegularTypeOfLiteralType(@Nullable JSType valueType) {
    if (valueType instanceof JSLiteralType && !((JSLiteralType)valueType).isStrict()) {
      if (valueType instanceof JSStringLiteralTypeImpl) {
        return new JSStringLiteralTypeImpl(((JSStringLiteralTypeImpl)valueType).getLiteral(), true, valueType.getSource());
      }
      else if (valueType instanceof JSNumberLiteralTypeImpl) {
        JSNumberLiteralTypeImpl type = (JSNumberLiteralTypeImpl)valueType;
        return new JSNumberLiteralTypeImpl(type.getLiteral(), true, valueType.getSource(), type.getValueAsString());
      }
    }
    return valueType;
  }


  /**
   * A property counts as a discriminant only on a composite type whose record form has a signature
   * for it with a null source and a literal type, as tested by isLiteralType.
   */
  private static boolean isDiscriminantProperty(@Nullable JSType type, @NotNull String propertyName) {
    if (type instanceof JSCompositeTypeImpl) {
      final JSRecordType recordType = type.asRecordType();
      final JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
      if (signature != null && signature.getSource() == null) {
        return isLiteralType(signature.getType());
      }
    }
    return false;
  }

  /**
   * True for != and !==; == and === count as positive.
   */
  private static boolean isNegativeSign(@NotNull final IElementType sign) {
    return sign == JSTokenTypes.NE || sign == JSTokenTypes.NEQEQ;
  }

  /**
   * For "a && b" assumed true, both operands must hold, so the type is narrowed by a and then by
   * b. Assumed false, either a was false, or a was true and b false, and the two results are
   * unioned. If either alternative leaves the raw type unchanged, that alternative admits the
   * whole type, so the raw type is returned.
   */
  @Nullable
  private JSType narrowTypeByAnd(@Nullable JSType rawType, final JSBinaryExpression expr, boolean assumeTrue) {
    if (assumeTrue) {
      return narrowType(narrowType(rawType, expr.getLOperand(), true), expr.getROperand(), true);
    }
    final JSType type1 = narrowType(rawType, expr.getLOperand(), false);
    final JSType type2 = narrowType(narrowType(rawType, expr.getLOperand(), true), expr.getROperand(), false);
    if (type1 == rawType) return rawType;
    if (type2 == rawType) return rawType;
    return getUnionType(type1, type2);
  }

  /**
   * Mirror of narrowTypeByAnd. Assumed true, either a held, or a failed and b held, and the
   * results are unioned. Assumed false, both operands failed, so the type is narrowed by a false
   * and then b false.
   */
  @Nullable
  private JSType narrowTypeByOr(@Nullable JSType rawType, final JSBinaryExpression expr, boolean assumeTrue) {
    if (assumeTrue) {
      return getUnionType(
        narrowType(rawType, expr.getLOperand(), true),
        narrowType(narrowType(rawType, expr.getLOperand(), false), expr.getROperand(), true)
      );
    }
    else {
      return narrowType(narrowType(rawType, expr.getLOperand(), false), expr.getROperand(), false);
    }
  }

  /**
   * True when the expression is "q.name" with q matching the narrowed reference, the type resolves
   * to a composite, and name is a discriminant property of it. Example: reference "shape",
   * expression "shape.kind", type {kind:"c"}|{kind:"s"}.
   */
  @Contract("null,_ -> false")
  private boolean isMatchingReferenceDiscriminant(@Nullable JSType type, @Nullable PsiElement expression) {
    if (type == null) return false;
    if (!(expression instanceof JSReferenceExpression)) return false;
    final JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
    final String name = referenceExpression.getReferenceName();
    if (name == null) return false;
    final JSExpression qualifier = referenceExpression.getQualifier();
    if (qualifier == null) return false;
    type = getExactType(type);
    return type instanceof JSCompositeTypeImpl && isMatchingReference(myReference, qualifier) && isDiscriminantProperty(type, name);
  }


  /**
   * A strict enum literal, or a composite whose constituents are all unit types. A lone non-enum
   * literal is not a composite and returns false.
   */
  private static boolean isLiteralType(@Nullable JSType rawType) {
    if (rawType == null) return false;
    if (rawType instanceof JSTypeImpl && ((JSTypeImpl)rawType).isStrictEnumLiteral())  return true;
    if (rawType instanceof JSCompositeTypeImpl) {
      return ((JSCompositeTypeImpl)rawType).getTypes().stream().allMatch(JSTypeGuardChecker::isUnitType);
    }
    return false;
  }

  /**
   * Literal, undefined and null types each have a single value, which is what equality and switch
   * narrowing can exclude.
   */
  private static boolean isUnitType(@Nullable JSType rawType) {
    return (rawType instanceof JSLiteralType) || (rawType instanceof JSUndefinedType) || (rawType instanceof JSNullType);
  }

  /**
   * Handles "left instanceof Right". If the left operand is not the reference but is one of its
   * qualifiers, as with reference "a.b" and "a instanceof Foo", the declared type is returned. The
   * target is the instance type built from the right-hand reference. An any type meeting a
   * Function or Object target stays any; a null or other any type becomes the target. Otherwise
   * getNarrowedType applies with the instanceof relation, and a never result keeps the input.
   */
  @Nullable
  private JSType narrowTypeByInstanceof(@Nullable JSType type, final JSBinaryExpression expr, boolean assumeTrue) {
    final JSExpression left = getReferenceCandidate(expr.getLOperand());
    if (left == null) return type;
    if (!isMatchingReference(myReference, left)) {
      if (containsMatchingReference(myReference, left)) {
        return myDeclaredType;
      }
      return type;
    }
    final JSExpression rOperand = expr.getROperand();
    if (rOperand == null) return type;
    JSType rightType = JSResolveUtil.getExpressionJSType(rOperand);
    if (rightType == null) {
      return type;
    }

    rightType = getExactType(rightType);
    type = getExactType(type);

    JSType targetType = getTargetTypeForInstanceof(rightType, rOperand);
    if (targetType == null) {
      return type;
    }

    if (isSourceTypeAnyAndTargetTypeFunctionOrObject(type, targetType)) {
      return type;
    }

    if (type == null || type instanceof JSAnyType) {
      return targetType;
    }

    JSType narrowedType = getNarrowedType(type, targetType, assumeTrue, TypeScriptTypeRelations::isTypeInstanceOf);
    return processNeverType(type, narrowedType);
  }

  /**
   * Only a reference expression on the right yields a target, built in the instance context; for
   * any other operand, such as a call, the result is null and the caller leaves the type
   * unchanged.
   */
  private static JSType getTargetTypeForInstanceof(@Nullable JSType rightType, PsiElement rOperand) {
    if (!(rOperand instanceof JSReferenceExpression)) {
      return null;
    }
    final JSReferenceExpression operand = (JSReferenceExpression)rOperand;

    return JSSymbolUtil.createTypeFromReferenceExpression(operand, JSTypeContext.INSTANCE);
  }

  /**
   * Assumed false, constituents related to the candidate are removed. Assumed true, a union keeps
   * its related constituents when any exist. Otherwise the candidate is returned if it is a
   * subtype of the type, the type if it is assignable to the candidate, the candidate if it is
   * assignable to the type, and finally their intersection. Example: non-union Base with candidate
   * Derived, a subtype of Base, gives Derived.
   */
  @Nullable
  private JSType getNarrowedType(@Nullable JSType type,
                                 @NotNull JSType candidate,
                                 boolean assumeTrue,
                                 TypeRelation relation) {
    if (!assumeTrue) {
      return JSTypeFacts.filterType(type, t -> !relation.isRelated(t, candidate, myProcessingContext), myReference);
    }
    type = getExactType(type);
    if (type instanceof JSCompositeTypeImpl) {
      JSType assignableType = JSTypeFacts.filterType(type, t -> relation.isRelated(t, candidate, myProcessingContext), myReference);
      if (!(assignableType instanceof TypeScriptNeverType)) {
        return assignableType;
      }
    }

    if (TypeScriptTypeRelations.isTypeSubtypeOf(candidate, type, myProcessingContext)) {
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
   * Switch narrowing applies when the switch expression is the reference itself or a discriminant
   * property of it, the latter narrowing through the property type. Any other switch gives null.
   */
  @Nullable
  private JSType getTypeAtSwitchClause(@Nullable JSType type, @NotNull JSSwitchStatement statement, int start, int end) {
    JSExpression expression = statement.getSwitchExpression();
    if (isMatchingReference(myReference, expression)) {
      return narrowTypeBySwitchOnDiscriminant(type, statement, start, end);
    }

    if (expression instanceof JSReferenceExpression && isMatchingReferenceDiscriminant(myDeclaredType, expression)) {
      return narrowTypeByDiscriminant(
        type, ((JSReferenceExpression)expression),
        t -> narrowTypeBySwitchOnDiscriminant(t, statement, start, end)
      );
    }

    return null;
  }

  /**
   * Narrows to the clause range [clauseStart, clauseEnd). An empty range, or one containing
   * default, counts as a default. Case expression types, with never for default and unresolved
   * ones dropped, are combined; constituents comparable with the result are kept, with primitives
   * turned into the literals. With a default, constituents that are not unit types, or whose
   * strict form is not among the clause types, are added. Example: x: "a"|"b" in "case 'a':" gives
   * "a".
   */
  private JSType narrowTypeBySwitchOnDiscriminant(@Nullable JSType type, @NotNull JSSwitchStatement statement,
                                                  int clauseStart, int clauseEnd) {
    assert clauseStart <= clauseEnd;

    ArrayList<JSCaseClause> clauses = ContainerUtil.newArrayList(statement.getCaseClauses());
    if (clauses.size() == 0) {
      return type;
    }

    // A range past the last clause cannot be narrowed, so the type is returned unchanged.
    if (clauses.size() < clauseEnd) {
      return type;
    }

    List<JSCaseClause> subList = clauses.subList(clauseStart, clauseEnd);
    boolean hasDefaultClause = clauseStart == clauseEnd || subList.stream().anyMatch(el -> el.isDefault());
    List<JSType> clauseTypes = subList.stream()
      .map(el -> el.isDefault() ? new TypeScriptNeverType(mySource) : JSResolveUtil.getExpressionJSType(el.getCaseExpression()))
      .filter(el -> el != null).collect(Collectors.toList());
    JSType discriminantType = JSCompositeTypeImpl.getCommonType(clauseTypes, mySource, true);
    // When the range holds only a default, the combined type is never and stays never, so the
    // default branch below decides the result alone.
    JSType caseType = discriminantType instanceof TypeScriptNeverType ? discriminantType
                                                                      : replacePrimitivesWithLiterals(
      JSTypeFacts.filterType(type, t -> TypeScriptTypeRelations.isTypeComparableTo(discriminantType, t, myProcessingContext), myReference),
      discriminantType
    );

    if (!hasDefaultClause) {
      return caseType;
    }
    JSType defaultType = JSTypeFacts.filterType(type, t -> (!isUnitType(t) || !containsType(clauseTypes, getRegularTypeOfLiteralType(t))),
                                                myReference);
    return caseType instanceof TypeScriptNeverType ? defaultType : getUnionType(caseType, defaultType);
  }

  /**
   * Equivalence is checked with the shared processing context, first match wins; an empty list
   * gives false.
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
   * Replaces the non-literal string and number parts of the first type with the matching literals
   * of the second. Nothing changes unless the second type holds number or string literals.
   * Example: string|boolean with "a" becomes "a"|boolean. The number and string subsets are
   * filtered once and reused for every replaced constituent.
   */
  @Nullable
  private JSType replacePrimitivesWithLiterals(@Nullable JSType typeWithPrimitives, @Nullable JSType typeWithLiterals) {
    if (typeWithPrimitives == null || typeWithLiterals == null) {
      return typeWithPrimitives;
    }

    if (!JSTypeUtils.hasTypes(typeWithLiterals, JSNumberLiteralTypeImpl.class, JSStringLiteralTypeImpl.class)) {
      return typeWithPrimitives;
    }

    typeWithLiterals = getExactType(typeWithLiterals);
    typeWithPrimitives = getExactType(typeWithPrimitives);

    JSType numberLiterals = JSTypeFacts.filterType(typeWithLiterals, t -> t instanceof JSNumberType, myReference);
    JSType stringLiterals = JSTypeFacts.filterType(typeWithLiterals, t -> t instanceof JSStringType, myReference);

    return typeWithPrimitives.transformTypeHierarchy(
      toProcess -> {
        // Literal types are themselves string or number types here, so they are checked first and
        // left as they are; non-string, non-number types also pass through.
        if ((!(toProcess instanceof JSStringType) && !(toProcess instanceof JSNumberType)) || toProcess instanceof JSLiteralType) {
          return toProcess;
        }

        return toProcess instanceof JSNumberType ? numberLiterals : stringLiterals;
      }
    );
  }

  /**
   * TypeScript-only narrowing through user type predicates such as "isFoo(x): x is Foo". The
   * call's type must resolve to a predicate with a guard type; the guarded argument must be a
   * reference matching the narrowed one. Any types pass through, except that the
   * any-versus-Function-or-Object check happens before the argument is even located. Otherwise
   * getNarrowedType applies with the subtype relation, and a never result keeps the input.
   */
  private JSType narrowTypeByTypePredicate(@Nullable JSType rawType, final JSExpression expr, boolean assumeTrue) {
    if (!myIsTypeScript) return rawType;

    final JSType expressionTypeRaw = JSResolveUtil.getExpressionJSType(expr);
    final JSType expressionJSType = getExactType(expressionTypeRaw);
    if (!(expressionJSType instanceof TypeScriptTypePredicateTypeImpl)) {
      return rawType;
    }

    final TypeScriptTypePredicateTypeImpl typePredicate = (TypeScriptTypePredicateTypeImpl)expressionJSType;
    JSType guardType = typePredicate.getGuardType();
    if (guardType == null) return rawType;
    guardType = getExactType(guardType);

    JSType type = getExactType(rawType);

    if (isSourceTypeAnyAndTargetTypeFunctionOrObject(type, guardType)) {
      return type;
    }

    final JSExpression argument = getExpressionUnderGuard(typePredicate, expr);
    if (!(argument instanceof JSReferenceExpression)) return rawType;

    if (!isMatchingReference(myReference, argument)) return rawType;

    if (type instanceof JSAnyType) {
      return rawType;
    }
    JSType narrowedType = getNarrowedType(type, guardType, assumeTrue, TypeScriptTypeRelations::isTypeSubtypeOf);
    return processNeverType(type, narrowedType);
  }

  /**
   * Guards to Function or Object leave an any type as is rather than narrowing it.
   */
  private static boolean isSourceTypeAnyAndTargetTypeFunctionOrObject(@Nullable JSType type, @Nullable JSType guardType) {
    return type instanceof JSAnyType && (guardType instanceof JSPrimitiveFunctionType || guardType instanceof JSObjectType);
  }

  /**
   * For a this-predicate the guarded expression is the qualifier of the called method, so
   * "a.isFoo()" guards "a". For a parameter predicate it is the call argument at the predicate's
   * parameter index; a negative index, a missing argument or a non-call expression gives null.
   */
  private static JSExpression getExpressionUnderGuard(@NotNull TypeScriptTypePredicateTypeImpl typePredicate,
                                                      final JSExpression expr) {
    if (typePredicate.isThisParameter()) {
      PsiElement qualifier = expr instanceof JSCallExpression ? ((JSCallExpression)expr).getMethodExpression() : expr;
      if (qualifier instanceof JSReferenceExpression) {
        return ((JSReferenceExpression)qualifier).getQualifier();
      }
      return null;
    }

    if (!(expr instanceof JSCallExpression)) return null;
    final JSCallExpression callExpression = (JSCallExpression)expr;

    final int index = typePredicate.getParameterIndex();
    if (index < 0) return null;
    final JSExpression[] arguments = callExpression.getArguments();
    if (arguments.length <= index) return null;
    return arguments[index];
  }

  /**
   * Dispatches on the condition's form. Bare references, this and super narrow by truthiness only
   * in TypeScript; in JavaScript they fall through unchanged. A "!" prefix flips the assumption,
   * so "!x" in a then branch narrows x as falsy. Any other expression leaves the type unchanged.
   */
  @Nullable
  private JSType narrowType(@Nullable JSType type, @Nullable JSExpression expression, boolean assumeTrue) {
    if (expression instanceof JSSuperExpression || expression instanceof JSThisExpression || expression instanceof JSReferenceExpression) {
      if (myIsTypeScript) {
        return narrowTypeByTruthiness(type, expression, assumeTrue);
      }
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
      return narrowType(type, ((JSPrefixExpression)expression).getExpression(), !assumeTrue);
    }

    return type;
  }


  /**
   * A condition that is the reference itself keeps its truthy or falsy constituents, with never
   * mapped back to the input. A discriminant property narrows through that property's truthiness.
   * If the condition tests a discriminant of one of the reference's qualifiers, as with reference
   * "a.b.c" and condition "a.b.kind", the declared type is returned.
   */
  @Nullable
  private JSType narrowTypeByTruthiness(@Nullable JSType type, @Nullable final JSExpression expression, boolean assumeTrue) {
    if (isMatchingReference(myReference, expression)) {
      return processNeverType(type, JSTypeFacts.TYPE_FACTS
        .getTypeWithFact(type, assumeTrue ? JSTypeFacts.SimpleFact.Truthy : JSTypeFacts.SimpleFact.Falsy, myReference));
    }

    if (isMatchingReferenceDiscriminant(myDeclaredType, expression) && expression instanceof JSReferenceExpression) {
      return narrowTypeByDiscriminant(type, (JSReferenceExpression)expression,
                                      el -> JSTypeFacts.TYPE_FACTS
                                        .getTypeWithFact(el, assumeTrue ? JSTypeFacts.SimpleFact.Truthy : JSTypeFacts.SimpleFact.Falsy,
                                                         myReference));
    }

    if (containsMatchingReferenceDiscriminant(myReference, expression)) {
      return myDeclaredType;
    }
    return type;
  }

  /**
   * True when the target is "q.name" with a non-empty name, q equals one of the source's
   * qualifiers, and name is a discriminant of q's expression type. Null arguments give false.
   */
  private static boolean containsMatchingReferenceDiscriminant(@Nullable PsiElement source, @Nullable final PsiElement target) {
    if (source == null || target == null) return false;
    if (!(target instanceof JSReferenceExpression)) return false;

    JSReferenceExpression targetRefExpression = (JSReferenceExpression)target;
    String name = targetRefExpression.getReferenceName();
    if (StringUtil.isEmpty(name)) return false;

    final JSExpression targetQualifier = targetRefExpression.getQualifier();
    if (!containsMatchingReference(source, targetQualifier)) {
      return false;
    }
    JSType type = JSResolveUtil.getExpressionJSType(targetQualifier);

    return isDiscriminantProperty(type, name);
  }

  /**
   * Walks the qualifiers of the source, not the source itself. Example: source "a.b.c" with target
   * "a" matches at the second step; target "a.b.c" does not match.
   */
  @Contract("_,null -> false")
  private static boolean containsMatchingReference(@Nullable PsiElement source, @Nullable final PsiElement target) {
    while (isPropertyAccessExpression(source)) {
      source = ((JSReferenceExpression)source).getQualifier();
      if (isMatchingReference(source, target)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Narrows a union by a property. The property type from the record form goes through
   * convertType; a null result, or the same instance, leaves the type as is. Otherwise
   * constituents whose own property type is comparable with the narrowed one are kept, and never
   * falls back to the input. Example: {kind:"c"}|{kind:"s"} under "shape.kind === 'c'" narrows
   * kind to "c" and keeps the first record.
   */
  @Nullable
  private JSType narrowTypeByDiscriminant(@Nullable JSType type, @NotNull JSReferenceExpression expression,
                                          @NotNull Function<JSType, JSType> convertType) {
    String name = expression.getReferenceName();
    if (name == null) return type;

    JSType propType = getTypeOfPropertyOfType(type, name);
    JSType narrowedPropType = propType == null ? null : convertType.fun(propType);

    if (narrowedPropType == null) {
      return type;
    }

    JSType result = propType == narrowedPropType
                    ? type
                    : JSTypeFacts.filterType(type, el -> TypeScriptTypeRelations.isTypeComparableTo(getTypeOfPropertyOfType(el, name), narrowedPropType,
                                                                                 myProcessingContext), myReference);
    return processNeverType(type, result);
  }

  /**
   * Reads the property's type from the record form of the type; a null type or missing property
   * gives null.
   */
  @Nullable
  private static JSType getTypeOfPropertyOfType(@Nullable JSType type, @NotNull String propertyName) {
    if (type == null) {
      return null;
    }

    JSRecordType recordType = type.asRecordType();
    JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
    return signature == null ? null : signature.getType();
  }

  /**
   * Compares references textually: equal names and, recursively, equal qualifiers; an unqualified
   * target matches only an unqualified source. Any this matches any this and any super matches any
   * super. Nothing is resolved, so two different variables with the same name match.
   */
  private static boolean isMatchingReference(@Nullable PsiElement source, @Nullable PsiElement target) {
    if (target == null || source == null) return false;
    if (source instanceof JSReferenceExpression && target instanceof JSReferenceExpression) {
      String targetName = ((JSReferenceExpression)target).getReferenceName();
      String sourceName = ((JSReferenceExpression)source).getReferenceName();
      if (!StringUtil.equals(targetName, sourceName)) return false;
      JSExpression targetQualifier = ((JSReferenceExpression)target).getQualifier();
      JSExpression sourceQualifier = ((JSReferenceExpression)source).getQualifier();
      if (targetQualifier == null) {
        return sourceQualifier == null;
      }
      return isMatchingReference(targetQualifier, sourceQualifier);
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
   * A reference with a qualifier, such as "a.b"; a bare "a" is not one.
   */
  private static boolean isPropertyAccessExpression(@Nullable PsiElement element) {
    return element instanceof JSReferenceExpression && ((JSReferenceExpression)element).getQualifier() != null;
  }

  /**
   * For an assignment, the assigned variable is tested for truthiness, so "if (x = f())" narrows
   * x. A comma expression is judged by its right operand. For equality signs both operands are
   * unwrapped first; a typeof on either side compared with a quoted literal goes to typeof
   * narrowing, then a matching reference on either side to equality narrowing, then a discriminant
   * property on either side. Other signs leave the type unchanged.
   */
  @Nullable
  private JSType narrowTypeByBinaryExpression(@Nullable JSType type, JSBinaryExpression expression, boolean assumeTrue) {
    IElementType sign = expression.getOperationSign();
    if (sign == null) {
      return type;
    }
    if (sign == JSTokenTypes.ANDAND) {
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
    else if (sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE || sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.EQEQEQ) {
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
      if (left instanceof JSReferenceExpression && isMatchingReferenceDiscriminant(myDeclaredType, left)) {
        return narrowTypeByDiscriminant(type, ((JSReferenceExpression)left), el -> narrowTypeByEquality(el, sign, right, assumeTrue));
      }

      if (right instanceof JSReferenceExpression && isMatchingReferenceDiscriminant(myDeclaredType, right)) {
        return narrowTypeByDiscriminant(type, ((JSReferenceExpression)right), el -> narrowTypeByEquality(el, sign, left, assumeTrue));
      }
    }

    return type;
  }


  /**
   * The typeof operand, after unwrapping, must match the reference. A null resolved type yields
   * null and an empty string literal leaves the type as is. Example: "typeof x !== 'string'" in a
   * then branch assumes false and uses the not-equal fact for "string".
   */
  private JSType narrowTypeByTypeof(@Nullable JSType type,
                                    @NotNull final JSPrefixExpression typeOfExpr,
                                    @NotNull final IElementType sign,
                                    @NotNull final JSLiteralExpression literal,
                                    final boolean assumeTrue) {
    JSExpression target = getReferenceCandidate(typeOfExpr.getExpression());
    if (!isMatchingReference(myReference, target)) {
      return type;
    }

    // != and !== invert the branch being assumed.
    boolean assume = isNegativeSign(sign) != assumeTrue;
    type = getExactType(type);
    if (type == null) {
      return null;
    }
    // Only quoted literals reach here, through isStringLiteralExpression in
    // narrowTypeByBinaryExpression.
    String value = (String)literal.getValue_2();
    if (StringUtil.isEmpty(value)) {
      return type;
    }

    // Look for a primitive by name and return it if it exists within the set of constituents.
    if (assume && !(type instanceof JSCompositeTypeImpl) && isPrimitiveType(value)) {
      JSType primitiveType = buildPrimitiveType(value);
      if (TypeScriptTypeRelations.isTypeSubtypeOf(primitiveType, type, myProcessingContext)) {
        return primitiveType;
      }
    }
    // Union types, false assumptions, and primitive names whose named type is not a subtype all
    // end in fact-based filtering.
    JSTypeFacts.SimpleFact fact = getFactsForPrimitiveType(value, assume);
    return JSTypeFacts.TYPE_FACTS.getTypeWithFact(type, fact, myReference);
  }

  /**
   * Looks the typeof name up in the equal or not-equal fact map; names absent from the map use the
   * host object fact for that direction.
   */
  @NotNull
  private static JSTypeFacts.SimpleFact getFactsForPrimitiveType(@NotNull String value, boolean assumeTrue) {
    JSTypeFacts.SimpleFact fact;
    if (assumeTrue) {
      fact = JSTypeFacts.typeofEQFacts.get(value);
      if (fact == null) {
        return JSTypeFacts.SimpleFact.TypeofEQHostObject;
      }
    }
    else {
      fact = JSTypeFacts.typeofNEFacts.get(value);
      if (fact == null) {
        return JSTypeFacts.SimpleFact.TypeofNEHostObject;
      }
    }
    return fact;
  }

  /**
   * Only a quoted literal counts, so a numeric literal compared with typeof is not used.
   */
  private static boolean isStringLiteralExpression(@Nullable JSExpression right) {
    return right instanceof JSLiteralExpression && ((JSLiteralExpression)right).isQuotedLiteral();
  }

  /**
   * Unwraps parentheses, then for an assignment takes the assigned target and for a comma takes
   * the last operand. Example: "(x = y)" gives x and "(a, (b))" gives b.
   */
  @Nullable
  private static JSExpression getReferenceCandidate(@Nullable JSExpression expression) {
    if (expression instanceof JSParenthesizedExpression) {
      return getReferenceCandidate(((JSParenthesizedExpression)expression).getInnerExpression());
    }
    else if (expression instanceof JSBinaryExpression) {
      IElementType sign = ((JSBinaryExpression)expression).getOperationSign();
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
   * A null side acts as the identity, so only two present types are combined, with the checker's
   * source.
   */
  @Nullable
  private JSType getUnionType(@Nullable JSType type1, @Nullable JSType type2) {
    if (type1 == null) return type2;
    if (type2 == null) return type1;
    return JSCompositeTypeImpl.getCommonType(type1, type2, mySource, false);
  }


  /**
   * Plain membership in TYPE_NAMES; a null name is not in it.
   */
  private static boolean isPrimitiveType(String name) {
    return ArrayUtil.contains(name, TYPE_NAMES);
  }

  /**
   * Builds the named type for a typeof name, for example "string", in the static context with the
   * checker's source.
   */
  @NotNull
  private JSType buildPrimitiveType(String name) {
    JSType type = JSNamedType.createType(name, mySource, JSContext.INSTANCE);
    return type;
  }

  /**
   * Resolves through JSTypeUtils.getValuableType and then, for a TypeScript JSTypeImpl, through
   * its typedef when one exists. The typedef lookup uses a fresh ProcessingContext, not the shared
   * one. Null gives null.
   */
  @Contract("!null -> !null")
  private static JSType getExactType(@Nullable JSType type) {
    if (null == type) return null;
    type = JSTypeUtils.getValuableType(type);

    if (type instanceof JSTypeImpl && ((JSTypeImpl)type).isTypeScript()) {
      JSType defType = ((JSTypeImpl)type).getTypedef(null, new ProcessingContext());
      if (defType != null) {
        type = defType;
      }
    }

    return type;
  }

/**
 * Lets getNarrowedType run with either TypeScriptTypeRelations::isTypeInstanceOf or
 * TypeScriptTypeRelations::isTypeSubtypeOf.
 */
interface TypeRelation {
    boolean isRelated(@Nullable JSType type, @Nullable JSType candidate, @Nullable ProcessingContext context);
  }
}
