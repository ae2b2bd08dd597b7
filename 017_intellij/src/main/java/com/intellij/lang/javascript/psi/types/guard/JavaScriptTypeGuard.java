/*
 * Narrows the type of a guarded JavaScript reference inside control flow by adding a property to
 * it when code shows that property is present. This happens when the property is truthy, is
 * loosely unequal to null or undefined, or is named in a hasOwnProperty call with a string
 * literal. Each narrowing builds a record holding just that one property and unions it with the
 * current type, unless the type is already a record that has the property. Initializer evaluation
 * widens any or unknown results with the declared type and replaces literal types by their
 * apparent type.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JavaScriptTypeGuard extends JSControlFlowTypeGuard {
  public JavaScriptTypeGuard(@NotNull JSReferenceExpression reference,
                             @Nullable JSType startType,
                             @Nullable PsiElement resolveResult) {
    // The last argument is false whenever the reference resolved to a JSParameter; otherwise
    // useAutoVariableType decides it.
    super(reference, startType, resolveResult,
          !(resolveResult instanceof JSParameter) &&
          useAutoVariableType(reference, startType));
  }

  /**
   * True for an unqualified reference whose start type is absent or not explicitly declared.
   */
  public static boolean useAutoVariableType(@NotNull JSReferenceExpression reference, @Nullable JSType startType) {
    // Example: a plain `x` whose type was inferred gives true, while `a.x`, or `x` with an
    // explicitly declared type, gives false.
    return reference.getQualifier() == null &&
           (startType == null ||
            !startType.getSource().isExplicitlyDeclared());
  }

  @Override
  @NotNull
  protected JSType narrowTypeByDiscriminantTruthiness(@NotNull JSType type,
                                                      @NotNull JSExpression expression,
                                                      boolean assumeTrue) {
    // Only the true branch narrows, because in the false branch a falsy property may still exist
    // on the object.
    if (expression instanceof JSReferenceExpression && assumeTrue) {
      JSType narrowedType = appendReferencedPropertyToType(type, (JSReferenceExpression)expression);
      return narrowedType;
    }

    return type;
  }

  @NotNull
  private JSType appendReferencedPropertyToType(@NotNull JSType type, @NotNull JSReferenceExpression expression) {
    final String name = expression.getReferenceName();
    // A null or empty reference name leaves the type unchanged.
    if (StringUtil.isEmpty(name)) {
      return type;
    }

    final JSType narrowedType = appendProperty(type, name, expression);
    return narrowedType;
  }

  @NotNull
  private JSType appendProperty(@NotNull JSType type, @NotNull String name, @NotNull PsiElement resolveContext) {
    // A record that already has a signature with this name is returned as is, so its existing
    // property is kept untouched.
    if (!isTypeCanBeExtended(type, name)) {
      return type;
    }

    final JSRecordTypeImpl.PropertySignatureImpl member =
      new JSRecordTypeImpl.PropertySignatureImpl(name, null, false, resolveContext);
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(myReference, false);
    // For type T and property f, the result is the union {f} | T rather than T narrowed to {f}, so
    // the original type stays as an alternative.
    final ImmutableList<JSType> list = ContainerUtil.immutableList(
      new JSRecordTypeImpl(source, Collections.singletonList(member)),
      type);
    final JSType result = getUnionTypeWithProcessingDecorators(list, source);
    return result;
  }

  private static boolean isTypeCanBeExtended(@NotNull JSType type, @NotNull String name) {
    if (type instanceof JSRecordType) {
      final JSRecordType record = type.asRecordType();
      final JSRecordType.PropertySignature property = record.findPropertySignature(name);
      return property == null;
    }

    return true;
  }

  @Override
  protected boolean isMatchingReferenceDiscriminantByTruthiness(@NotNull JSType type,
                                                                @NotNull JSType topOwnerType,
                                                                @Nullable PsiElement expression,
                                                                boolean assumeTrue) {
    // This matches only in the true branch, and only for a qualified reference whose qualifier is
    // the guarded reference, such as `obj.foo` when `obj` is guarded.
    if (expression instanceof JSReferenceExpression && assumeTrue) {
      final String name = ((JSReferenceExpression)expression).getReferenceName();
      if (name == null) {
        return false;
      }

      final JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
      if (qualifier == null) {
        return false;
      }

      if (!isMatchingReference(myReference, qualifier)) {
        return false;
      }

      // An unresolved property always counts as a discriminant; a resolved one counts only when
      // JSResolveUtil does not report the resolve as strict.
      final ResolveResult[] results = ((JSReferenceExpression)expression).multiResolve(false);
      if (results.length == 0) {
        return true;
      }

      return !JSResolveUtil.isResolveStrict(((JSReferenceExpression)expression), results);
    }

    return false;
  }

  @Override
  protected boolean isMatchingReferenceDiscriminantByEquality(@NotNull JSType type,
                                                              @NotNull JSType topOwnerType,
                                                              @Nullable PsiElement expression,
                                                              boolean assumeTrue,
                                                              @NotNull IElementType sign) {
    // The sign and branch are ignored here and true is passed, so any qualifying `obj.foo`
    // comparison matches; narrowTypeByDiscriminantEquality decides whether the branch actually
    // narrows.
    return isMatchingReferenceDiscriminantByTruthiness(type, topOwnerType, expression, true);
  }

  @Override
  @NotNull
  protected JSType narrowTypeByDiscriminantEquality(@NotNull JSType type,
                                                    boolean assumeTrue,
                                                    @NotNull IElementType sign,
                                                    @Nullable JSExpression toCheck,
                                                    @Nullable JSExpression expression) {
    // The branch is flipped for signs that isNegativeSign reports as negative. For `obj.foo !=
    // null` taken as true, assumeTrue becomes false, which is the case handled below.
    assumeTrue = assumeTrue != isNegativeSign(sign);
    // Only loose operators count, because `obj.foo !== null` would still allow undefined, while
    // `!= null` excludes both null and undefined.
    final boolean isNonStrictEquality = sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE;
    // a property loosely unequal to null/undefined is known to be present
    if (!assumeTrue && isNonStrictEquality && isUndefinedOrNullExpression(toCheck) &&
        expression instanceof JSReferenceExpression) {
      final JSType narrowedType = appendReferencedPropertyToType(type, (JSReferenceExpression)expression);
      return narrowedType;
    }

    return type;
  }

  @Override
  @NotNull
  protected JSType narrowByCallExpression(@NotNull JSType rawType,
                                          @NotNull JSCallExpression expr,
                                          boolean assumeTrue) {
    // Only hasOwnProperty calls are recognized; any other call leaves the type unchanged.
    final JSType narrowedType = narrowByHasOwnPropertyCall(rawType, expr, assumeTrue);
    return narrowedType;
  }

  /**
   * This implementation of predicate-based type-guards
   * relies on behavior of Object methods.
   * <p>
   * it uses weaker interpretation of hasOwnProperty method:
   * returns Type | {f: T} instead of {f: T}.
   */
  @NotNull
  private JSType narrowByHasOwnPropertyCall(@NotNull JSType rawType, @NotNull JSCallExpression expr, boolean assumeTrue) {
    final JSExpression[] arguments = expr.getArguments();
    // Example: `obj.hasOwnProperty("foo")` qualifies, while `obj.hasOwnProperty(key)` or a call
    // with two arguments returns rawType.
    if (arguments.length != 1) {
      return rawType;
    }

    final JSExpression argument = arguments[0];
    if (!(argument instanceof JSLiteralExpression) ||
        !(((JSLiteralExpression)argument).isStringLiteral())) {
      return rawType;
    }

    final JSExpression methodExpression = expr.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) {
      return rawType;
    }
    final String name = ((JSReferenceExpression)methodExpression).getReferenceName();
    if (!"hasOwnProperty".equals(name)) {
      return rawType;
    }

    final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
    // The call must be made on the guarded reference itself, so `other.hasOwnProperty("foo")` does
    // not narrow `obj`.
    if (!isMatchingReference(myReference, qualifier)) {
      return rawType;
    }

    final String value = ((JSLiteralExpression)argument).getStringValue();
    // Names that are empty or only whitespace are not added as properties.
    if (StringUtil.isEmptyOrSpaces(value)) {
      return rawType;
    }

    // The string literal argument becomes the resolve context of the added property.
    final JSType narrowedType = narrowTypeForPropertyWithName(rawType, argument, value, assumeTrue);
    return narrowedType;
  }

  @Override
  @NotNull
  protected JSType narrowTypeForPropertyWithName(@NotNull JSType type,
                                                 @NotNull PsiElement propertySource,
                                                 @NotNull String property,
                                                 boolean assumeTrue) {
    // A false result does not narrow, so the type is returned unchanged instead of having the
    // property removed.
    if (!assumeTrue) {
      return type;
    }

    final JSType narrowedType = appendProperty(type, property, propertySource);
    return narrowedType;
  }

  @Override
  @Nullable
  protected JSType evaluateInitializerType(@Nullable PsiElement element) {
    final JSExpression expression = getInitializerExpression(element);
    // Without an initializer expression there is nothing to evaluate, so null is returned.
    if (expression == null) {
      return null;
    }

    final JSType type = getExpressionTypeForTypeGuard(expression);
    // An unknown or any initializer type becomes a non-strict union of any with the declared type,
    // so the declared type still contributes to the result.
    if (type == null || type instanceof JSAnyType) {
      final JSType declaredTypeForAny = myDeclaredType.copyWithStrict(false);
      return getUnionTypeWithProcessingDecorators(JSAnyType.get(mySource.getSourceElement(), false), declaredTypeForAny)
        .copyWithStrict(false);
    }


    // Fresh object literal and literal types are replaced by their apparent type; every other type
    // is returned as is.
    return type instanceof JSFreshObjectLiteralType || type instanceof JSLiteralType
           ? JSTypeUtils.getApparentType(type) : type;
  }
}
