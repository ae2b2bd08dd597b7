/*
 * Narrows the type of a JavaScript reference along control flow by adding properties the code
 * proves it has. A truthy `x.p`, a loose `x.p != null` or `x.p != undefined`, or a call
 * `x.hasOwnProperty("p")` each lead to `appendProperty`, which merges the current type with a
 * one-property record through the common-type helper. Matching hooks decide whether an expression
 * is such a member of the guarded reference, and narrowing hooks build the new type; the false
 * branch of a test leaves the type unchanged. The constructor also decides whether the reference's
 * automatic variable type is used.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptTypeGuard extends JSControlFlowTypeGuard {
  public JavaScriptTypeGuard(@NotNull JSReferenceExpression reference,
                             @Nullable JSType startType,
                             @Nullable PsiElement resolveResult) {
    // The flag is computed in a static helper because it has to be passed to the super
    // constructor.
    super(reference, startType, resolveResult, useAutoVariableType(reference, startType));
  }

  public static boolean useAutoVariableType(@NotNull JSReferenceExpression reference, @Nullable JSType startType) {
    // True only for an unqualified reference whose start type is absent or not explicitly
    // declared; `a.x` always gives false.
    return reference.getQualifier() == null && !(startType != null && startType.getSource().isExplicitlyDeclared());
  }

  @Override
  protected @NotNull
  JSType narrowTypeByDiscriminantTruthiness(@NotNull JSType type, @NotNull JSExpression expression, boolean assumeTrue) {
    // Only the true branch narrows, because a falsy `x.p` proves nothing about whether the
    // property exists.
    if (expression instanceof JSReferenceExpression && assumeTrue) {
      return appendReferencedPropertyToType(type, (JSReferenceExpression)expression);
    }
    return type;
  }

  private @NotNull
  JSType appendReferencedPropertyToType(@NotNull JSType type, @NotNull JSReferenceExpression expression) {
    String name = expression.getReferenceName();
    // A null or empty name leaves the type unchanged.
    if (StringUtil.isEmpty(name)) {
      return type;
    }

    return appendProperty(type, name, expression);
  }

  private @NotNull
  JSType appendProperty(@NotNull JSType type, @NotNull String name, @NotNull PsiElement resolveContext) {
    // The property is given no type, and the expression that names it serves as its resolve
    // context.
    JSRecordTypeImpl.PropertySignatureImpl propertySignature = new JSRecordTypeImpl.PropertySignatureImpl(name, null, false, resolveContext);
    // The source is built from the guarded reference, not from the property expression.
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(myReference, false);
    return JSCompositeTypeImpl.getCommonType(
      new JSRecordTypeImpl(source, Collections.singletonList(propertySignature)),
      type,
      source,
      true
    );
  }

  @Override
  protected boolean isMatchingReferenceDiscriminantByTruthiness(@NotNull JSType type, @Nullable PsiElement expression, boolean assumeTrue) {
    if (expression instanceof JSReferenceExpression && assumeTrue) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
      String name = referenceExpression.getReferenceName();
      // Only a qualified member such as `x.p` can match, and only when its qualifier is the
      // guarded reference.
      if (name == null) return false;
      JSExpression qualifier = referenceExpression.getQualifier();
      if (qualifier == null) return false;
      // The member must resolve to nothing, so properties the type already knows are not narrowed
      // by this rule.
      return isMatchingReference(myReference, qualifier) && ((JSReferenceExpression)expression).multiResolve(false).length == 0;
    }
    return false;
  }

  @Override
  protected boolean isMatchingReferenceDiscriminantByEquality(@NotNull JSType type,
                                                              @Nullable PsiElement expression,
                                                              boolean assumeTrue,
                                                              @NotNull IElementType sign) {
    // The sign and branch are ignored; any comparison of an unresolved `x.p` counts as a match.
    return isMatchingReferenceDiscriminantByTruthiness(type, expression, true);
  }

  @Override
  protected @NotNull
  JSType narrowTypeByDiscriminantEquality(@NotNull JSType type,
                                          boolean assumeTrue,
                                          @NotNull IElementType sign,
                                          @Nullable JSExpression toCheck,
                                          @Nullable JSExpression expression) {
    // A negative sign flips the branch: in the true branch of `x.p != null`, assumeTrue becomes
    // false.
    assumeTrue = assumeTrue != isNegativeSign(sign);
    // Only loose equality qualifies, since `!=` and `==` treat null and undefined alike; `x.p !==
    // null` does not narrow.
    boolean isNonStrictEquality = sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE;
    // Example: the true branch of `x.p != null` has assumeTrue false, a loose sign and a null
    // literal, so `p` is added to the type of x.
    if (!assumeTrue && isNonStrictEquality && isUndefinedOrNullExpression(toCheck) && expression instanceof JSReferenceExpression) {
      return appendReferencedPropertyToType(type, (JSReferenceExpression)expression);
    }
    return type;
  }

  @Override
  protected @NotNull
  JSType narrowByCallExpression(@NotNull JSType rawType, @NotNull JSCallExpression expr, boolean assumeTrue) {
    return narrowByHasOwnPropertyCall(rawType, expr, assumeTrue);
  }

  private @NotNull
  JSType narrowByHasOwnPropertyCall(@NotNull JSType rawType, @NotNull JSCallExpression expr, boolean assumeTrue) {
    JSExpression[] arguments = expr.getArguments();
    // Exactly one argument is accepted, and it must be a string literal.
    if (arguments.length != 1) {
      return rawType;
    }
    JSExpression argument = arguments[0];
    if (!(argument instanceof JSLiteralExpression && ((JSLiteralExpression)argument).isStringLiteral())) {
      return rawType;
    }
    JSExpression methodExpression = expr.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) {
      return rawType;
    }
    String name = ((JSReferenceExpression)methodExpression).getReferenceName();
    if (!"hasOwnProperty".equals(name)) {
      return rawType;
    }
    JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
    // The call's receiver must be the guarded reference, as in `x.hasOwnProperty("a")` when x is
    // guarded.
    if (!isMatchingReference(myReference, qualifier)) {
      return rawType;
    }
    String value = ((JSLiteralExpression)argument).getStringValue();
    // Names that are empty or only spaces are ignored.
    if (StringUtil.isEmptyOrSpaces(value)) {
      return rawType;
    }

    // The string literal itself becomes the resolve context of the added property.
    return narrowTypeForPropertyWithName(rawType, argument, value, assumeTrue);
  }

  @Override
  protected @NotNull JSType narrowTypeForPropertyWithName(@NotNull JSType type,
                                                          @NotNull PsiElement propertySource,
                                                          @NotNull String property,
                                                          boolean assumeTrue) {
    // The false branch keeps the type, because the absence of a property is not recorded.
    if (!assumeTrue) {
      return type;
    }

    return appendProperty(type, property, propertySource);
  }

  private static boolean isUndefinedOrNullExpression(@Nullable JSExpression toCheck) {
    return JSSymbolUtil.isUndefinedExpression(toCheck) || JSSymbolUtil.isNullLiteral(toCheck);
  }
}
