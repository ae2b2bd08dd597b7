/*
 * Narrows the types of TypeScript references along control flow by specializing
 * JSControlFlowTypeGuard. The static factory reads the tsconfig for the reference's file and
 * chooses the auto variable/array typing and strict-null flags. For optional members it widens the
 * start type with undefined before building the guard. The overrides narrow by a discriminant
 * property, by whether a qualified reference names a discriminant, and by user-defined type
 * predicates in calls. Narrowed results are passed through processNeverType.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type narrowing for TypeScript.
 */
public final class TypeScriptTypeGuard extends JSControlFlowTypeGuard {

  /**
   * Package-private so that callers go through createTypeScriptTypeGuard, which computes the flags
   * and the widened start type; the arguments are forwarded unchanged to the superclass.
   */
  TypeScriptTypeGuard(@NotNull JSReferenceExpression reference,
                      @Nullable JSType startType,
                      @Nullable PsiElement resolveResult,
                      boolean useAutoArrayType,
                      boolean useAutoVariableType,
                      boolean strictNullCheck) {
    super(reference, startType, resolveResult, useAutoArrayType, useAutoVariableType, strictNullCheck);
  }


  /**
   * Object literal properties and members with an initializer never count as optional, even if
   * marked so; otherwise only an optional owner whose isOptional is true qualifies.
   */
  private static boolean isOptionalProperty(@Nullable PsiElement resolveResult) {
    if (resolveResult instanceof JSProperty) return false;

    if (resolveResult instanceof JSInitializerOwner && ((JSInitializerOwner)resolveResult).hasInitializer()) {
      return false;
    }

    return resolveResult instanceof JSOptionalOwner && ((JSOptionalOwner)resolveResult).isOptional();
  }

  /**
   * Without a tsconfig the start type is returned unchanged; with one, an optional member such as
   * x?: string gets the start type string|undefined.
   */
  @Nullable
  private static JSType addUndefinedTypeForOptionalProperties(@Nullable JSType startType,
                                                              @Nullable PsiElement resolveResult,
                                                              @Nullable TypeScriptConfig config) {
    if (config == null) return startType;

    if (isOptionalProperty(resolveResult) && startType != null) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult, true);
      return wrapWithUndefined(startType, source);
    }

    return startType;
  }

  /**
   * A null start type yields null. A missing source falls back to the start type's own source, and
   * a non-TypeScript source leaves the type as is; otherwise the result is a composite of the
   * start type and a named undefined type from the same source.
   */
  @Nullable
  public static JSType wrapWithUndefined(@Nullable JSType startType, @Nullable JSTypeSource source) {
    if (startType == null) return null;
    if (source == null) {
      source = startType.getSource();
    }
    if (!source.isTypeScript()) return startType;

    return new JSCompositeTypeImpl(source, startType, JSNamedTypeFactory.createType("undefined", source, JSContext.UNKNOWN));
  }


  /**
   * Builds a guard for one reference; both flags stay false unless the resolved element is a
   * non-parameter variable and useAutoTypes agrees.
   */
  @NotNull
  public static TypeScriptTypeGuard createTypeScriptTypeGuard(@NotNull JSReferenceExpression reference,
                                                       @Nullable JSType startType,
                                                       @Nullable PsiElement resolveResult) {
    final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(reference.getContainingFile());

    boolean useAutoVariableType = false;
    boolean useAutoArrayType = false;

    if (resolveResult instanceof JSVariable && !(resolveResult instanceof JSParameter) && useAutoTypes(reference, resolveResult, config)) {
      final JSVariable variable = (JSVariable)resolveResult;

      final JSExpression initializer = variable.getInitializer();

      // non-"const"-variable without initializer expression or with 'undefined'/'null' in initializer expression
      useAutoVariableType = !variable.isConst() && (initializer == null || isUndefinedOrNullExpression(initializer));
      // The two flags exclude each other: let a; or let a = null gives auto variable typing, while
      // let a = [] or const a = [] gives auto array typing, since const rules out the first flag.
      useAutoArrayType = !useAutoVariableType && isEmptyArrayExpression(initializer);
    }

    // No tsconfig means no strict null checks.
    final boolean strictNullCheck = config != null && config.strictNullChecks();

    return new TypeScriptTypeGuard(reference, addUndefinedTypeForOptionalProperties(startType, resolveResult, config),
                                   resolveResult, useAutoArrayType, useAutoVariableType, strictNullCheck);
  }


  /**
   * Only a reference expression naming a property can discriminate; the property's type in the
   * current type is converted, and a null property type or null conversion leaves the type
   * unchanged.
   */
  @NotNull
  @Override
  protected JSType narrowTypeByDiscriminant(@NotNull final JSType type,
                                            @NotNull final JSExpression expression,
                                            @NotNull final Function<JSType, JSType> convertType) {
    if (!(expression instanceof JSReferenceExpression)) return type;

    final String name = ((JSReferenceExpression)expression).getReferenceName();
    if (name == null) return type;

    final JSType propType = getTypeOfPropertyOfType(type, name);
    final JSType narrowedPropType = propType == null ? null : convertType.fun(propType);
    if (narrowedPropType == null) return type;

    // A property narrowed to never is handed straight to processNeverType, without filtering the
    // members.
    if(narrowedPropType instanceof TypeScriptNeverJSTypeImpl) {
       return processNeverType(type, narrowedPropType);
    }

    // An identical instance from the conversion means nothing was narrowed; otherwise members
    // whose property type is comparable are kept, so for {kind:"a"}|{kind:"b"} narrowed to kind
    // "a" only the first member is kept.
    final JSType result = propType == narrowedPropType
                          ? type
                          : TypeScriptTypeRelations
                            .filterType(type, candidate -> TypeScriptTypeRelations.isTypeComparableTo(getTypeOfPropertyOfType(candidate, name),
                                                                              narrowedPropType, myProcessingContext), myReference);
    return processNeverType(type, result);
  }

  /**
   * True only for a qualified target such as x.kind with a non-empty name, whose qualifier matches
   * the source and whose property is a discriminant of the qualifier's type relative to the
   * declared type.
   */
  @Override
  protected boolean containsMatchingReferenceDiscriminant(@Nullable final PsiElement source, @Nullable final PsiElement target) {
    if (source == null || target == null) return false;

    if (!(target instanceof JSReferenceExpression)) return false;

    final JSReferenceExpression targetRefExpression = (JSReferenceExpression)target;

    final String name = targetRefExpression.getReferenceName();
    if (StringUtil.isEmpty(name)) return false;

    final JSExpression targetQualifier = targetRefExpression.getQualifier();

    if (!containsMatchingReference(source, targetQualifier)) return false;

    JSType type = getExpressionTypeForTypeGuard(targetQualifier);

    return isDiscriminantProperty(type, myDeclaredType, name);
  }

  /**
   * Call expressions narrow only through type predicates.
   */
  @NotNull
  @Override
  protected JSType narrowByCallExpression(@NotNull JSType rawType,
                                          @NotNull JSCallExpression expr,
                                          final boolean assumeTrue) {
    JSType type = rawType;
    return narrowTypeByTypePredicate(type, expr, assumeTrue);
  }

  /**
   * Applies a predicate such as x is T returned by the call; it returns the type unchanged unless
   * the guard type is exact, the guarded expression is a reference and that reference matches the
   * one being narrowed.
   */
  @NotNull
  private JSType narrowTypeByTypePredicate(@NotNull JSType type, JSExpression expr, boolean assumeTrue) {
    if (!myIsTypeScript) return type;

    final JSType expressionJSType = getExpressionTypeForTypeGuard(expr);
    if (!(expressionJSType instanceof TypeScriptTypePredicateTypeImpl)) return type;

    final TypeScriptTypePredicateTypeImpl typePredicate = (TypeScriptTypePredicateTypeImpl)expressionJSType;

    final JSType guardType = getExactType(typePredicate.getGuardType());
    if (guardType == null) return type;

    // An any-typed value guarded by a Function or Object predicate keeps its type.
    if (isSourceTypeAnyAndTargetTypeFunctionOrObject(type, guardType)) return type;

    final JSExpression argument = getExpressionUnderGuard(typePredicate, expr);
    if(!(argument instanceof JSReferenceExpression)) return type;

    if (!isMatchingReference(myReference, argument)) return type;
    // An any type narrows to the guard type in the true branch and stays any otherwise.
    if (type instanceof JSAnyType) return assumeTrue ? guardType : type;

    // Narrows with the subtype relation, using the subtyping context rather than the comparability
    // used for discriminants.
    return processNeverType(type, getNarrowedType(type, guardType, assumeTrue,
                                                      (left, right) -> TypeScriptTypeRelations.isTypeSubtypeOf(left, right, mySubtypingProcessingContext)));
  }

  /**
   * For a this predicate the guarded expression is the qualifier of the called method, so
   * a.isFoo() yields a; otherwise it is the argument at the predicate's parameter index, so
   * isString(x, y) with index 0 yields x.
   */
  @Nullable
  private static JSExpression getExpressionUnderGuard(@NotNull TypeScriptTypePredicateTypeImpl typePredicate, JSExpression expr) {
    if(typePredicate.isThisParameter()) {
      final PsiElement qualifier = expr instanceof JSCallExpression
                                   ? ((JSCallExpression) expr).getMethodExpression()
                                   : expr;
      if (qualifier instanceof JSReferenceExpression) {
        return ((JSReferenceExpression) qualifier).getQualifier();
      }
      return null;
    }
    if (!(expr instanceof JSCallExpression)) return null;
    final JSCallExpression callExpression = (JSCallExpression)expr;

    final int index = typePredicate.getParameterIndex();
    // A negative index or too few arguments leave nothing to narrow, giving null.
    if (index < 0) return null;
    final JSExpression[] arguments = callExpression.getArguments();
    if (arguments.length <= index) return null;

    return arguments[index];
  }

  /**
   * Discriminant narrowing is always enabled for TypeScript.
   */
  @Override
  protected boolean useDiscriminantGuard() {
    return true;
  }
}
