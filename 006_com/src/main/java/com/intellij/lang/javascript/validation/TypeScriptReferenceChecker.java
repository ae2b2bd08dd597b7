/*
 * Specializes the typed JavaScript reference checker for TypeScript by adding checks, quick fixes
 * and wording for unresolved references. Reference and call checks first pass through
 * shouldSkipResolveError, and only references it does not skip reach the base checker. The
 * overridden hooks do four things: report abstract methods reached through super, offer add-import
 * fixes for unqualified names that did not resolve, and refine severity and message text. The
 * refined message applies when a property exists once null and undefined are stripped from the
 * qualifier's type.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeGuardFixHelper;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReferenceChecker extends TypedJSReferenceChecker {
  public TypeScriptReferenceChecker(@NotNull JSReferenceInspectionProblemReporter reporter) {
    super(reporter);
  }

  @Override
  protected boolean processExpressionResolveResult(@Nullable JSExpression node, @Nullable PsiElement resolveResult) {
    // Only a member reached as super.x that resolves to a function carrying the abstract modifier
    // is reported, for example super.draw() with draw declared abstract. It returns true after
    // reporting and false in every other case.
    if (node instanceof JSReferenceExpression
        && ((JSReferenceExpression)node).getQualifier() instanceof JSSuperExpression
        && resolveResult instanceof JSFunction) {
      JSFunction function = (JSFunction)resolveResult;
      JSAttributeList attributeList = function.getAttributeList();
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
        String key = "typescript.validation.message.abstract.member.access.super";
        // The severity comes from getUnresolvedReferenceHighlightType below, so a reference under
        // strict resolve is reported as an error.
        myReporter.reportUnresolvedFunctionError(node, getUnresolvedReferenceHighlightType((JSReferenceExpression)node),
                                                 JavaScriptBundle.message(key, function.getName()), null);
        return true;
      }
    }
    return false;
  }

  @Override
  protected void addCreateFromUsageFixesForCall(@NotNull JSReferenceExpression methodExpression,
                                                boolean isNewExpression,
                                                ResolveResult @NotNull [] resolveResults,
                                                @NotNull List<LocalQuickFix> quickFixes) {
    // An unqualified call with no resolve results at all, such as foo(), may name something from
    // another module, so add-import fixes are placed ahead of the base class fixes.
    if (methodExpression.getQualifier() == null && (resolveResults.length == 0)) {
      quickFixes.addAll(JSFixFactory.getInstance().typeScriptAddImportStatementFix(methodExpression.getReferenceName(), methodExpression));
    }

    super.addCreateFromUsageFixesForCall(methodExpression, isNewExpression, resolveResults, quickFixes);
  }

  @Override
  protected boolean addCreateFromUsageFixes(JSReferenceExpression node, ResolveResult[] resolveResults, List<LocalQuickFix> result, boolean inTypeContext, boolean duplicateQuickFixesFilter) {
    // The same unqualified, no-result rule applies to non-call references, and the base class
    // result is returned unchanged.
    if (node.getQualifier() == null && (resolveResults.length == 0)) {
      result.addAll(JSFixFactory.getInstance().typeScriptAddImportStatementFix(node.getReferenceName(), node));
    }
    return super.addCreateFromUsageFixes(node, resolveResults, result, inTypeContext, duplicateQuickFixesFilter);
  }

  @Override
  protected void addSurroundWithTypeGuardFix(@NotNull JSExpression qualifier, @NotNull List<LocalQuickFix> fixes, @NotNull String name) {
    // The qualifier expression and the missing member name are handed to the helper, which appends
    // its type guard fixes to the list.
    TypeScriptTypeGuardFixHelper.addTypeGuardFixes(qualifier, fixes, name);
  }

  @Override
  protected void modifyUnresolvedErrorMessage(@NotNull Ref<? super String> message,
                                              ResolveResult @NotNull [] results,
                                              @Nullable JSExpression qualifier,
                                              @NotNull JSReferenceExpression node, boolean inTypeContext) {
    // Only value references with no resolve results get a rewritten message; in type positions, or
    // when anything resolved, the caller's message is kept.
    if (results.length != 0 || inTypeContext) return;

    if (qualifier != null) {
      final JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
      JSTypeCastUtil.NullableState nullableState = JSTypeCastUtil.getNullableState(qualifierType);

      // For example, a qualifier of type Foo | null has state HAS_NULL, and stripping the null
      // leaves Foo. If Foo has the referenced property, the message then says the qualifier may be
      // null rather than that the property is missing.
      if (nullableState != JSTypeCastUtil.NullableState.NOT_NULLABLE) {
        JSType typeWithoutNull = JSTypeUtils.removeNullableComponents(qualifierType);
        String refName = node.getReferenceName();

        // The rewrite also requires that removing the nullable components returned a different
        // type object from the qualifier's own type.
        if (typeWithoutNull != null && refName != null && typeWithoutNull != qualifierType) {
          final JSRecordType recordType = typeWithoutNull.asRecordType();

          if (recordType.hasProperty(refName)) {
            if (nullableState == JSTypeCastUtil.NullableState.HAS_NULL_AND_UNDEFINED) {
              message.set(JavaScriptBundle.message("javascript.unresolved.variable.null.or.undefined.qualifier.message", refName));
            } else if (nullableState == JSTypeCastUtil.NullableState.HAS_NULL) {
              message.set(JavaScriptBundle.message("javascript.unresolved.variable.null.qualifier.message", refName));
            } else {
              message.set(JavaScriptBundle.message("javascript.unresolved.variable.undefined.qualifier.message", refName));
            }
          }
        }
      }
    }
  }

  @Override
  @Nullable
  public ProblemHighlightType getUnresolvedReferenceHighlightType(@NotNull JSReferenceExpression node) {
    // For a qualified entity name such as A.B, where the qualifier A already had an error
    // reported, B is lowered to INFORMATION so that one missing name does not yield two errors.
    if (node instanceof TypeScriptEntityName &&
        node.getQualifier() instanceof TypeScriptEntityName &&
        isErrorReported((JSReferenceExpression)node.getQualifier())) {
      return ProblemHighlightType.INFORMATION;
    }

    // Strict resolve forces ERROR; otherwise the base class chooses the severity.
    return TypeScriptUtil.resolveIsStrict(node)
           ? ProblemHighlightType.ERROR
           : super.getUnresolvedReferenceHighlightType(node);
  }

  @Override
  protected void addFixesForDistinctResolveProblem(JSReferenceExpression expr,
                                                   List<LocalQuickFix> result,
                                                   String resolveError,
                                                   PsiElement resolveResult) {
    // Config fixes are offered only when the problem key is the one for an element that must be
    // included in the config.
    if (resolveError == "javascript.element.need.to.be.included.to.config") {
      result.addAll(JSFixFactory.getInstance().typeScriptConfigFixes(expr, resolveResult));
    }

    // Import fixes come before the base class fixes, which are appended last.
    if (isAcceptableResolveKey(expr, resolveError, resolveResult)) {
      result.addAll(JSFixFactory.getInstance().typeScriptAddImportStatementFix(expr.getReferenceName(), expr));
    }

    super.addFixesForDistinctResolveProblem(expr, result, resolveError, resolveResult);
  }

  @Override
  protected void checkCallReferences(JSReferenceExpression methodExpression, boolean isNewExpression) {
    if (shouldSkipResolveError(methodExpression)) return;
    super.checkCallReferences(methodExpression, isNewExpression);
  }

  @Override
  protected void checkRefExpression(@NotNull JSReferenceExpression node) {
    if (shouldSkipResolveError(node)) return;
    super.checkRefExpression(node);
  }

  /**
   * In injected fragments, a failed resolve caused by a file not being included in the config is not reported.
   */
  private static boolean shouldSkipResolveError(@NotNull JSReferenceExpression methodExpression) {
    // Only the first result is inspected, and only when it is an invalid JSResolveResult that
    // carries a problem key.
    ResolveResult[] resolveResults = methodExpression.multiResolve(false);
    if (resolveResults.length > 0 && !resolveResults[0].isValidResult() && resolveResults[0] instanceof JSResolveResult) {
      String resolveError = ((JSResolveResult)resolveResults[0]).getResolveProblemKey();

      if (resolveError != null) {
        // The key is translated through the bundle and compared with the translated
        // config-inclusion key, so the match is on message text and not on key identity.
        resolveError = JavaScriptBundle.message(resolveError);
      }
      // A VirtualFileWindow as the containing file's virtual file marks an injected fragment; an
      // ordinary file with the same problem is still checked.
      if (methodExpression.getContainingFile().getVirtualFile() instanceof VirtualFileWindow && JavaScriptBundle.message(
        "javascript.element.need.to.be.included.to.config").equals(resolveError)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isAcceptableResolveKey(@NotNull JSReferenceExpression node,
                                               @Nullable String resolveError,
                                               @Nullable PsiElement resolveResult) {
    // Accepted only when three things hold: the problem is inaccessibility or a missing export,
    // resolve stopped at an import statement, and the reference is unqualified. An example is a
    // bare name bound by an import of something the other module does not export.
    return (resolveError == "javascript.element.is.not.accessible.message" || resolveError == "javascript.element.need.to.be.exported") &&
      resolveResult instanceof TypeScriptImportStatement && node.getQualifier() == null;
  }
}
