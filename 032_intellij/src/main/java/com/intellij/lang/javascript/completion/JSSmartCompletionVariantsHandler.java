/*
 * Wraps contributor output and decides which resolved elements fit an expected type.
 * getSmartVariants finds the contributor for the expression's language, and wrapVariants forces a
 * comma tail on its items when the argument being completed is followed by a required parameter.
 * isAcceptableVariant is the filter used during resolution; its ProcessingContext, created by
 * initProcessingContext, carries the place for type evaluation and caches one verdict per element
 * type text, so each distinct type is checked once per context.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSmartCompletionVariantsHandler {
  @SuppressWarnings({"TypeMayBeWeakened"})
  @Nullable
  static Collection getSmartVariants(@NotNull final JSReferenceExpression expr) {
    JSSmartCompletionContributor contributor = JSSmartCompletionContributor.EP_NAME.forLanguage(DialectDetector.languageOfElement(expr));
    if (contributor == null) return null;

    final List<?> variants = contributor.getSmartCompletionVariants(expr);
    return variants != null ? wrapVariants(variants, expr) : null;
  }

  @Nullable
  private static List<?> wrapVariants(@NotNull List<?> variants, PsiElement expr) {
    if (!variants.isEmpty()) {
      PsiElement parent = expr.getParent();
      if (parent instanceof JSArgumentList) {
        final JSArgumentList argumentList = (JSArgumentList)parent;
        final JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument((JSExpression) expr, argumentList);
        if (parameter instanceof JSParameter) {
          final JSParameter[] parameters = ((JSParameterList)((JSParameter)parameter).getParent()).getParameters();
          int index = ArrayUtil.indexOf(parameters, parameter);
          // A comma is forced only when a next parameter exists and is neither optional nor rest;
          // completing the first argument of f(a, b) with b required gets a comma, while
          // completing the last argument gets none.
          if (index >= 0 && index + 1 < parameters.length) {
            JSParameter nextParameter = parameters[index + 1];

            if (!nextParameter.isOptional() && !nextParameter.isRest()) {
              for(Object o: variants) {
                if (o instanceof LookupItem) {
                  ((LookupItem)o).setAttribute(JSInsertHandler.FORCED_TAIL_TYPE, TailType.COMMA);
                }
              }
            }
          }
        }
      }

    }
    return variants;
  }

  /**
   * Key under which the context keeps the place given to initProcessingContext.
   */
  private static final Key<PsiElement> ourPlaceKey = Key.create("place");

  public static boolean isAcceptableVariant(PsiElement e, @NotNull JSType expectedType, final ProcessingContext processingContext) {
    // When a function type is expected, any function that is not a getter is accepted without type
    // comparison or caching.
    if (expectedType instanceof JSPrimitiveFunctionType) {
      if ((e instanceof JSFunction) && !((JSFunction)e).isGetProperty()) return true;
    }

    final JSType elementType = JSTypeImpl.fromElement(e, processingContext.get(ourPlaceKey));

    // Elements whose type cannot be computed are rejected.
    if (elementType == null) return false;

    final String typeText = elementType.getTypeText();
    // The type text itself is the cache key in the context, so types with the same text share a
    // verdict; null means not yet computed.
    Boolean aBoolean = (Boolean)processingContext.get(typeText);

    if (aBoolean == Boolean.TRUE) {
      return true;
    } else if (aBoolean == Boolean.FALSE) {
      return false;
    }
    
    // Both checks must pass, assignability without coercion and direct assignability, and the
    // outcome is cached for later elements of the same type.
    final boolean result = JSTypeUtils.typeCanBeAssignedWithoutCoercion(expectedType, elementType) && expectedType.isDirectlyAssignableType(elementType, processingContext);
    processingContext.put(typeText, result? Boolean.TRUE:Boolean.FALSE);
    return result;
  }

  public static ProcessingContext initProcessingContext(PsiElement place) {
    final ProcessingContext processingContext = new ProcessingContext();
    processingContext.put(ourPlaceKey, place);
    return processingContext;
  }
}
