package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PairFunction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the head of an extracted function for the chosen settings in a context, through
 * {@link JSExtractedFunctionSignatureInfoBuilder}. A function written beside a method that is assigned to a qualified
 * name ({@code A.prototype.m = function() {...}}) is assigned to the same qualifier ({@code A.prototype}): its class
 * reference.
 */
public class ExtractedFunctionSignatureGenerator implements PairFunction<JSExtractFunctionSettings, JSSignatureContext, String> {
  @Override
  public String fun(JSExtractFunctionSettings settings, JSSignatureContext context) {
    return new JSExtractedFunctionSignatureInfoBuilder().getSignature(settings, context);
  }

  /**
   * The class reference of the function whose body the block is: the qualifier of the name that function expression is
   * assigned to; null for any other element.
   */
  @Nullable
  public static PsiElement findClassRef(@Nullable PsiElement block) {
    if (!(block instanceof JSBlockStatement) || !(block.getParent() instanceof JSFunctionExpression)) return null;
    PsiElement function = block.getParent();
    if (!(function.getParent() instanceof JSAssignmentExpression)) return null;
    JSAssignmentExpression assignment = (JSAssignmentExpression)function.getParent();
    if (assignment.getROperand() != function) return null;
    JSExpression target = assignment.getLOperand();
    if (target instanceof JSDefinitionExpression) target = ((JSDefinitionExpression)target).getExpression();
    return target instanceof JSReferenceExpression ? ((JSReferenceExpression)target).getQualifier() : null;
  }

  /**
   * The class reference of the innermost such method around the anchor, when the scope the function goes to holds that
   * method; null when the scope lies inside it or there is none.
   */
  @Nullable
  public static PsiElement findClassRefForScope(@Nullable PsiElement anchor, @NotNull PsiElement scopeParent) {
    for (PsiElement element = anchor; element != null && element != scopeParent; element = element.getParent()) {
      PsiElement ref = findClassRef(element);
      if (ref != null) return PsiTreeUtil.isAncestor(scopeParent, element, true) ? ref : null;
    }
    return null;
  }
}
