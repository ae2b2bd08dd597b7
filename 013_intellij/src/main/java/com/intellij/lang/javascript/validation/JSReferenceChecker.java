/*
 * Checks JavaScript reference expressions and call targets for resolution problems and passes each
 * problem, with its quick fixes, to the reporter given at construction. checkRefExpression and
 * checkCallReferences are the entry points: each multi-resolves the reference and walks the valid
 * results through processExpressionResolveResult. When nothing valid resolves, they collect fixes
 * (create-from-usage, visibility escalation, rename) and a message, and reportUnresolvedReference
 * then picks an accessibility error or an unresolved variable or function report.
 * getUnresolvedReferenceHighlightType sets the severity and can return null, which callers treat
 * as "do not report". The empty or constant protected methods are hooks that subclasses override
 * to add dialect-specific fixes or messages.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.JSInsertThisFix;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.inspections.JSAccessibilityCheckInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.util.AnalysisUtils;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state besides the reporter, so one instance can check many references; subclasses
 * change behaviour only through the protected hook methods.
 */
public class JSReferenceChecker {
  /**
   * Receives every problem found by this checker; it is final and set once in the constructor.
   */
  @NotNull
  protected final JSReferenceInspectionProblemReporter myReporter;

  public JSReferenceChecker(@NotNull JSReferenceInspectionProblemReporter reporter) {
    myReporter = reporter;
  }

  /**
   * Checks a reference that is not a call target. It reports an unresolved name with fixes, or,
   * for a compound read-write access, a missing getter or setter.
   */
  protected void checkRefExpression(@NotNull JSReferenceExpression node) {
    if (JSSymbolUtil.isAccurateReferenceExpressionName(node, "arguments") &&
        PsiTreeUtil.getParentOfType(node, XmlAttributeValue.class) != null) {
      // avoid annoying "unresolved arguments" in attribute value though js injected
      return;
    }

    if (!node.shouldCheckReferences()) return;
    if (node.getParent() instanceof JSCallExpression) return; // name() parsed as reference expression, so we need exclude calls


    // Passing false asks for a resolve of complete code; every result is kept, valid or not,
    // because invalid ones carry the problem keys used later.
    ResolveResult[] resolveResults = node.multiResolve(false);
    boolean hasValidResult = false;
    for (ResolveResult r : resolveResults) {
      if (r.isValidResult()) {
        hasValidResult = true;
        // The default processExpressionResolveResult returns true, so the loop stops at the first
        // valid result; an override returning false lets later valid results be processed too.
        if (processExpressionResolveResult(node, r.getElement())) break;
      }
    }
    // The unresolved path is taken even when invalid results exist, such as members rejected for
    // visibility; those results are passed on so fixes and messages can use their problem keys.
    if (!hasValidResult) {
      registerQuickFixesForUnresolvedRef(node, resolveResults);
    } else if (!(JSResolveUtil.isSelfReference(node))) {
      // Only a ReadWrite access, such as a compound assignment, needs both a getter and a setter,
      // so plain reads and writes skip this check.
      ReadWriteAccessDetector.Access access = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(node);
      if (access == ReadWriteAccessDetector.Access.ReadWrite) {
        boolean read = false;
        boolean write = false;
        // A getter sets read and a setter sets write. A property, variable or definition supplies
        // both and ends the loop. For example, results holding only a getter give read=true and
        // write=false, so only the missing-write error is reported.
        for(ResolveResult r:resolveResults) {
          PsiElement element = r.getElement();
          if (element instanceof JSFunction && ((JSFunction)element).isGetProperty() ||
              element instanceof JSProperty && ((JSProperty)element).isGetProperty()) {
            read = true;
          } else if (element instanceof JSFunction && ((JSFunction)element).isSetProperty() ||
                     element instanceof JSProperty && ((JSProperty)element).isSetProperty()) {
            write = true;
          } else if (element instanceof JSProperty ||
                     element instanceof JSVariable ||
                     element instanceof JSDefinitionExpression
                    ) {
            write = true;
            read = true;
            break;
          }
        }
        // Results of other kinds, such as plain functions, set neither flag, and then nothing is
        // reported.
        if (!read && !write) return;
        // The severity and fix list are passed as null here, so the reporter decides the
        // highlighting and no fixes are offered.
        if (!read) myReporter.reportUnresolvedFunctionError(
          node.getReferenceNameElement(), null,
          JSBundle.message("javascript.missing.read.property"), null
        );
        if (!write) myReporter.reportUnresolvedFunctionError(
          node.getReferenceNameElement(), null,
          JSBundle.message("javascript.missing.write.property"), null
        );
      }
    }
  }

  /**
   * Hook called for each valid result; returning true stops the caller's result loop.
   */
  protected boolean processExpressionResolveResult(@Nullable JSExpression expression, @Nullable PsiElement resolved) {
    return true;
  }

  /**
   * Builds the fixes and message for an unresolved non-call reference and reports them, or returns
   * without reporting when the severity rules suppress it.
   */
  protected void registerQuickFixesForUnresolvedRef(JSReferenceExpression node, ResolveResult[] resolveResults) {
    PsiElement nameIdentifier = node.getReferenceNameElement();
    if (nameIdentifier == null) return;

    List<LocalQuickFix> fixes = new LinkedList<>();

    boolean inTypeContext = JSResolveUtil.isExprInTypeContext(node);
    JSExpression qualifier = node.getQualifier();
    // Create-from-usage is offered only when no result failed for insufficient visibility and the
    // qualifier has one of the shapes allowed by canHaveCreateFromUsage.
    final boolean canHaveCreateFromUsage = findInsufficientVisibilityResult(resolveResults) == null &&
                                           canHaveCreateFromUsage(qualifier);
    if (canHaveCreateFromUsage) {
      // A preferred fix from a subclass takes the place of all create-from-usage fixes, because
      // the block below runs only while the list is still empty.
      ContainerUtil.addIfNotNull(fixes, getPreferredQuickFixForUnresolvedRef(nameIdentifier));
      if (fixes.isEmpty()) {
        PsiFile containingFile = node.getContainingFile();
        boolean ecma4 = containingFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
        ProblemHighlightType type = getUnresolvedReferenceHighlightType(node);
        // In ECMAScript L4 files an ordinary unknown-symbol severity is not reported, and a null
        // severity is never reported. This early return also skips the rename fix and the report
        // itself.
        boolean report = !ecma4 || type != ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;

        report &= type != null;
        if (!report) return;

        // The returned flag decides the message key below; on every path of this class's
        // addCreateFromUsageFixes it equals the flag passed in.
        inTypeContext = addCreateFromUsageFixes(node, resolveResults, fixes, inTypeContext, ecma4);
      }
    }
    // When the first result is a JSResolveResult, reportUnresolvedReference adds the visibility
    // fix itself, so it is added here only in the other case to avoid listing it twice.
    if (!(resolveResults.length > 0 && resolveResults[0] instanceof JSResolveResult)) {
      addEscalateVisibilityFix(resolveResults, node, fixes);
    }
    fixes.add(renameReferenceFix());
    // Unqualified names use the type-name message in a type context and the variable-or-type
    // message elsewhere; qualified names always use the variable-name message, whatever the
    // context.
    Ref<String> message = Ref.create(JSBundle.message(
      node.getQualifier() == null ?
      inTypeContext ?
      "javascript.unresolved.type.name.message" :
      "javascript.unresolved.variable.or.type.name.message" : "javascript.unresolved.variable.name.message", node.getReferenceName()));

    // A subclass may rewrite the message here, but a resolve problem key on the first result still
    // replaces it inside reportUnresolvedReference.
    modifyUnresolvedErrorMessage(message, resolveResults, qualifier, node, inTypeContext);
    reportUnresolvedReference(resolveResults, node, fixes, message, false);
  }

  /**
   * Hook for dialect-specific wording; it edits the message through the Ref in place.
   */
  protected void modifyUnresolvedErrorMessage(@NotNull Ref<String> message,
                                              @NotNull ResolveResult[] results,
                                              @Nullable JSExpression qualifier,
                                              @NotNull JSReferenceExpression node,
                                              boolean inTypeContext) {

  }

  /**
   * Hook; returning false removes every variable, field, constant and parameter suggestion in
   * addCreateFromUsageFixes.
   */
  protected boolean suggestCreateVarFromUsage(JSReferenceExpression node) {
    return true;
  }

  /**
   * Hook; a non-null fix suppresses the create-from-usage fixes in
   * registerQuickFixesForUnresolvedRef.
   */
  @Nullable
  protected LocalQuickFix getPreferredQuickFixForUnresolvedRef(PsiElement nameIdentifier) {
    return null;
  }

  /**
   * Has three outcomes: ERROR for an unqualified definition target when
   * JSResolveUtil.isEcmaScript5 holds (e.g. a bare assignment to an undeclared name), null when
   * the qualifier's type is a map type so any key is allowed, and LIKE_UNKNOWN_SYMBOL otherwise.
   * Callers treat null as "do not report".
   */
  @Nullable
  public ProblemHighlightType getUnresolvedReferenceHighlightType(@NotNull JSReferenceExpression node) {
    JSExpression qualifier = node.getQualifier();
    if (qualifier == null && node.getParent() instanceof JSDefinitionExpression && JSResolveUtil.isEcmaScript5(node)) {
      return ProblemHighlightType.ERROR;
    }
    if (qualifier != null) {
      JSType jsType = JSResolveUtil.getExpressionJSType(qualifier);
      if (jsType != null && JSTypeUtils.isMapType(jsType)) return null;
    }
    return ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
  }

  /**
   * Adds create-from-usage fixes that depend on where the reference sits: a reference list, a type
   * context, an argument, a decorator or an ordinary expression. It returns the type-context flag
   * for the message.
   */
  protected boolean addCreateFromUsageFixes(JSReferenceExpression node,
                                            ResolveResult[] resolveResults,
                                            List<LocalQuickFix> fixes, boolean inTypeContext, boolean ecma4) {
    final JSExpression qualifier = node.getQualifier();
    final String referencedName = node.getReferenceName();
    PsiElement parent = node.getParent();

    PsiFile containingFile = node.getContainingFile();
    DialectOptionHolder dialect = DialectDetector.dialectOfFile(containingFile);
    // Class context is looked up only where classes are allowed, so jsClass is null elsewhere even
    // inside a class body.
    boolean canHaveClasses = JSClassUtils.canHaveClasses(parent);
    JSClass jsClass = canHaveClasses ? JSResolveUtil.getClassOfContext(node) : null;

    // In an extends or implements list only a class or interface fix fits. It is an interface when
    // the enclosing class is an interface or the list is an implements list, and no other fixes
    // are added.
    if (parent instanceof JSReferenceListMember) {
      if (canHaveClasses) {
        if (jsClass != null && qualifier == null) {
          boolean isInterface = jsClass.isInterface() ||
                                parent.getParent().getNode().getElementType() == JSStubElementTypes.IMPLEMENTS_LIST;
          fixes.add(createClassOrInterfaceFix(node, isInterface));
        }
      }
      return inTypeContext;
    }

    // An unresolved type name with no results at all gets both an interface and a class fix. If
    // the qualifier resolves to a TypeScript enum, a field fix is added too, since the name may be
    // a missing enum member.
    if (inTypeContext && canHaveClasses && resolveResults.length == 0) {
      fixes.add(createClassOrInterfaceFix(node, true));
      fixes.add(createClassOrInterfaceFix(node, false));

      if (qualifier instanceof JSReferenceExpression) {
        final PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();
        if (resolve instanceof TypeScriptEnum) {
          fixes.add(createJSVariableIntentionAction(referencedName, true, false));
        }
      }
      return true;
    }

    // For example, with this.x the qualifier is present, so couldBeField is true; a bare x outside
    // any class has a null jsClass, so it is false and only local variable fixes apply.
    final boolean couldBeField = qualifier != null || ((ecma4 || canHaveClasses) && jsClass != null);
    if (!inTypeContext) {
      // Function fixes are offered when the name is a non-TypeScript argument, when a function
      // type is expected, or when it is a decorator. In ECMAScript L4 argument position the
      // function-from-argument fix is used instead.
      if ( (parent instanceof JSArgumentList && (dialect == null || !dialect.isTypeScript)) ||
           isFunctionExpectedType(node)||
           parent instanceof ES6Decorator) {
        if (parent instanceof JSArgumentList && ecma4) {
          fixes.add(JSFixFactory.getInstance().createJSFunctionFromArgumentIntentionAction(referencedName, qualifier, true));
        } else {
          addFunctionFixes(node, fixes, referencedName, dialect, qualifier);
        }
      }

      // Decorators get function fixes only; variable-like suggestions do not apply to them.
      if (!(parent instanceof ES6Decorator)) {
        if (suggestCreateVarFromUsage(node)) {
          fixes.add(createJSVariableIntentionAction(referencedName, couldBeField, false));
          if (qualifier != null && referencedName != null) {
            addSurroundWithTypeGuardFix(qualifier, fixes, referencedName);
          }

          // An unqualified name that could be a field also gets a plain variable fix, so the user
          // can choose either one.
          if (couldBeField && qualifier == null) {
            fixes.add(createJSVariableIntentionAction(referencedName, false, false));
          }
          if (qualifier == null) {
            addCreateParameterFix(parent, fixes, referencedName);
          }

          // A constant is suggested only in ECMAScript L4 files and only for pure reads, since a
          // constant cannot be a write target.
          if (ecma4 && JSReadWriteAccessDetector.ourInstance.getExpressionAccess(node) == ReadWriteAccessDetector.Access.Read) {
            fixes.add(createJSVariableIntentionAction(referencedName, couldBeField, true));
          }
        }
      }
    }

    // A qualified name in plain JavaScript outside a class may refer to a missing namespace
    // member, so a namespace fix is added.
    if (qualifier != null && dialect != null && dialect.isJavaScript() && (jsClass == null)) {
      fixes.add(JSFixFactory.getInstance().createJSNamespaceIntentionAction(referencedName));
    }
    return inTypeContext;
  }

  /**
   * Hook with no effect here; subclasses may add a fix that guards the qualifier's type before the
   * member use.
   */
  protected void addSurroundWithTypeGuardFix(@NotNull JSExpression qualifier, @NotNull List<LocalQuickFix> fixes, @NotNull String name) {
  }

  /**
   * Adds fixes for an unresolved call target: a constructor-like function or a class for new
   * expressions, function fixes for plain calls, then insert-this and rename fixes.
   */
  protected void addCreateFromUsageFixesForCall(@NotNull JSCallExpression node,
                                                @NotNull JSReferenceExpression referenceExpression,
                                                @NotNull ResolveResult[] resolveResults,
                                                @NotNull List<LocalQuickFix> quickFixes) {
    final boolean isNewExpr = node instanceof JSNewExpression;
    String refName = referenceExpression.getReferenceName();

    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(node);
    final JSExpression qualifier = referenceExpression.getQualifier();
    if (isNewExpr) {
      // A new expression whose qualifier is not a reference gets no fixes at all, not even rename.
      if (qualifier != null && !(qualifier instanceof JSReferenceExpression)) return;
      // A dialect without class support gets both variants of the function fix (flag true and
      // false). A null dialect falls to the class fix, which is built from the call's arguments
      // and expected type.
      if (dialect != null && !dialect.hasFeature(JSLanguageFeature.CLASSES)) {
        quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true));
        quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, false));
      } else {
        quickFixes.add(
          createClassFromNewFix(referenceExpression, node.getArgumentList(),
                                JSDialectSpecificHandlersFactory.findExpectedType(node))
        );
      }
    } else {
      addFunctionFixes(node, quickFixes, refName, dialect, qualifier);
    }
    // Inside an ES6 class, an unqualified call whose name matches a function of that class most
    // likely omits this, so a fix inserting it is offered.
    if (JSClassUtils.isES6ClassImplementation(node) && isPossibleMethodCallWithoutThis(node, referenceExpression)) {
      quickFixes.add(new JSInsertThisFix(node));
    }
    quickFixes.add(renameReferenceFix());
  }

  /**
   * A qualified name gets one function fix with flag true plus the type-guard hook. An unqualified
   * name gets up to three fixes, based on class context and dialect. For example, a null dialect
   * outside a class gives the flag-true fix and the flag-false fix.
   */
  protected void addFunctionFixes(@NotNull PsiElement node, @NotNull List<LocalQuickFix> quickFixes,
                                  @Nullable String refName,
                                  DialectOptionHolder dialect,
                                  JSExpression qualifier) {
    if (qualifier != null) {
      quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true));
      if (refName != null) {
        addSurroundWithTypeGuardFix(qualifier, quickFixes, refName);
      }
    } else  {
      if (JSResolveUtil.getClassOfContext(node) != null && !(node.getParent() instanceof ES6Decorator)) {
        quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true));
      }
      if (dialect == null || dialect.isJavaScript() && !dialect.isECMA6) {
        quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, true));
      }
      if (dialect == null || !dialect.isECMA4) {
        quickFixes.add(JSFixFactory.getInstance().createJSFunctionIntentionAction(refName, false));
      }
    }
  }

  /**
   * Overridable wrapper around the factory, so subclasses can replace the variable, field or
   * constant fix in one place.
   */
  protected LocalQuickFix createJSVariableIntentionAction(String referencedName, boolean isField, boolean isConstant) {
    return JSFixFactory.getInstance().createJSVariableIntentionAction(referencedName, isField, isConstant);
  }

  /**
   * Reports an unresolved reference, refining message, severity and fixes from the first result's
   * problem key. Only resolveResults[0] is inspected, so later results never change the outcome.
   */
  private void reportUnresolvedReference(@NotNull ResolveResult[] resolveResults,
                                         @NotNull JSReferenceExpression referenceExpression,
                                         @NotNull List<LocalQuickFix> quickFixes,
                                         @NotNull Ref<String> message, boolean isFunction) {
    PsiElement place = referenceExpression.getReferenceNameElement();
    if (place == null) return;
    boolean jsSymbolNotAccessible = false;
    boolean forcedErrorReporting = false;
    if (resolveResults.length > 0 && resolveResults[0] instanceof JSResolveResult) {
      addEscalateVisibilityFix(resolveResults, referenceExpression, quickFixes);

      String resolveProblemKey = ((JSResolveResult)resolveResults[0]).getResolveProblemKey();
      // JSDoc private or protected violations are reported as accessibility errors; read-only or
      // write-only violations are forced to ERROR severity.
      jsSymbolNotAccessible = resolveProblemKey == "javascript.jsdoc.private.member.is.not.accessible.message" ||
                              resolveProblemKey == "javascript.jsdoc.protected.member.is.not.accessible.message";
      forcedErrorReporting = resolveProblemKey == "javascript.property.is.read.only.message" ||
                             resolveProblemKey == "javascript.property.is.write.only.message";

      if (resolveProblemKey != null) {
        message.set(JSBundle.message(resolveProblemKey));
      }

      PsiElement element = resolveResults[0].getElement();
      // The JSDoc visibility fix needs a qualified named element so that an escalated visibility
      // can be computed for this reference.
      if (jsSymbolNotAccessible && element instanceof JSQualifiedNamedElement) {
        JSAttributeList.AccessType newVisibility = JSVisibilityUtil.getEscalatedJSDocVisibility((JSQualifiedNamedElement)element, referenceExpression);
        quickFixes.add(new JSAccessibilityCheckInspection.SetJSDocElementVisibilityFix(element, newVisibility));
      }

      addFixesForDistinctResolveProblem(referenceExpression, quickFixes, resolveProblemKey, element);
    }

    // An accessibility error bypasses the severity logic and goes to a separate reporter method
    // with a null highlight type.
    if (jsSymbolNotAccessible) {
      myReporter.reportAccessibilityError(place, null, message.get(), quickFixes);
    } else {
      // Without forcing, the severity may be null, and it is passed to the reporter as it is.
      ProblemHighlightType type = forcedErrorReporting ?
                                  ProblemHighlightType.ERROR :
                                  getUnresolvedReferenceHighlightType(referenceExpression);
      if (isFunction) {
        myReporter.reportUnresolvedFunctionError(place, type ,message.get(), quickFixes);
      } else {
        myReporter.reportUnresolvedVariableError(place, type, message.get(), quickFixes);
      }
    }
  }

  /**
   * Recurses along the qualifier chain. For a.b.c it returns true when c has no valid result and
   * an ERROR severity; otherwise it checks a.b, then a, and stops at the first qualifier that is
   * not a reference.
   */
  protected boolean isErrorReported(@NotNull JSReferenceExpression ref) {
    ResolveResult[] results = ref.multiResolve(false);
    boolean hasValidResult = Arrays.stream(results).anyMatch(ResolveResult::isValidResult);
    if (!hasValidResult && getUnresolvedReferenceHighlightType(ref) == ProblemHighlightType.ERROR) {
      return true;
    }

    JSExpression qualifier = ref.getQualifier();
    if (qualifier instanceof JSReferenceExpression && isErrorReported((JSReferenceExpression)qualifier)) {
      return true;
    }
    return false;
  }

  /**
   * Hook for extra fixes tied to the first result's problem key; it receives that result's
   * element, which may be null.
   */
  protected void addFixesForDistinctResolveProblem(JSReferenceExpression node,
                                                   List<LocalQuickFix> fixes,
                                                   String resolveProblemKey, PsiElement element) { }

  /**
   * Checks the callee reference of a call or new expression. It reports unresolved functions or
   * types, or a call on a variable that holds an object or array literal.
   */
  protected void checkCallReferences(JSCallExpression node, JSReferenceExpression referenceExpression) {
    ResolveResult[] resolveResults = referenceExpression.multiResolve(false);
    boolean noCompleteResolve = true;
    final boolean inNewExpression = node instanceof JSNewExpression;

    for (ResolveResult r : resolveResults) {
      if (r.isValidResult()) {
        noCompleteResolve = false;
        if (processExpressionResolveResult(referenceExpression, r.getElement())) break;
      }
    }

    if (resolveResults.length == 0 || noCompleteResolve) {
      JSExpression qualifier = referenceExpression.getQualifier();

      List<LocalQuickFix> quickFixes = new LinkedList<>();
      String refName = referenceExpression.getReferencedName();

      DialectOptionHolder dialect = DialectDetector.dialectOfFile(node.getContainingFile());
      boolean simpleJs = dialect != null && dialect.isJavaScript();

      final ProblemHighlightType unresolvedRefHighlightType = getUnresolvedReferenceHighlightType(referenceExpression);
      // Reporting is skipped when the severity is null, or in an ECMAScript L4 dialect when the
      // severity is only LIKE_UNKNOWN_SYMBOL. For example, an unresolved call in such a file with
      // an unqualified name is silent.
      boolean reportProblem = unresolvedRefHighlightType != null &&
                              !(dialect != null && dialect.isECMA4 &&
                                unresolvedRefHighlightType == ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);

      // In plain JavaScript, results rejected for visibility do not block create-from-usage fixes;
      // other dialects require that no such result exists.
      boolean canCreateFromUsage = canHaveCreateFromUsage(qualifier) &&
                                   (simpleJs || findInsufficientVisibilityResult(resolveResults) == null);

      if (reportProblem && canCreateFromUsage) {

        // Fixes are added only when the reference's parent is itself a call; otherwise the report
        // goes out with an empty fix list.
        if (referenceExpression.getParent() instanceof JSCallExpression) {
          addCreateFromUsageFixesForCall(node, referenceExpression, resolveResults, quickFixes);
        }
      }

      if (reportProblem) {
        // New expressions report an unresolved type and other calls an unresolved function;
        // isFunction=true sends non-accessibility cases to the function error.
        Ref<String> message = Ref.create(JSBundle.message(
          inNewExpression ?
          "javascript.unresolved.type.name.message" :
          "javascript.unresolved.function.name.message", refName));
        reportUnresolvedReference(resolveResults, referenceExpression, quickFixes, message, true);
      }
    } else if (resolveResults.length == 1 && resolveResults[0].getElement() instanceof JSVariable &&
               referenceExpression.getQualifier() == null) {
      // calling a variable whose value is an object or array literal
      JSElement expression = JSSymbolUtil.calcRefExprValue(referenceExpression);
      // Only a single, unqualified variable result gets here. For example, var o = {}; o();
      // computes the literal as o's value and reports an ERROR on the name.
      if (expression instanceof JSObjectLiteralExpression || expression instanceof JSArrayLiteralExpression) {
        myReporter.reportUnresolvedFunctionError(referenceExpression.getReferenceNameElement(),
                                                 ProblemHighlightType.ERROR,
                                                 JSBundle.message("javascript.invalid.invokation.target"), null);
      }
    }
  }

  /**
   * The argument must be a JSNewExpression, or the cast below throws. When the first result of its
   * method expression is a constructor or class, the whole expression is reported as not
   * evaluating to a function.
   */
  protected void checkNewExpressionInsideCallReferences(JSExpression methodExpression) {
    JSExpression methodExpr = ((JSNewExpression)methodExpression).getMethodExpression();
    if (methodExpr instanceof JSReferenceExpression) {
      ResolveResult[] results = ((JSReferenceExpression)methodExpr).multiResolve(false);
      PsiElement elt;
      // elt is assigned inside the grouped condition before either instanceof test reads it, and
      // the length check keeps an empty array from being indexed.
      if (results.length > 0 && ((elt = results[0].getElement()) instanceof JSFunction && ((JSFunction)elt).isConstructor() || elt instanceof JSClass)) {
        myReporter.reportUnresolvedFunctionError(methodExpression,
                                                 getUnresolvedReferenceHighlightType((JSReferenceExpression)methodExpr),
                                             JSBundle.message("javascript.term.does.not.evaluate.to.function"), null);
      }
    }
  }

  /**
   * Returns the first invalid JSResolveResult whose problem key is one of the
   * insufficient-visibility keys, or null when none match or the array is empty.
   */
  private static JSResolveResult findInsufficientVisibilityResult(ResolveResult[] results) {
    for(ResolveResult r: results) {
      if (!r.isValidResult() && r instanceof JSResolveResult) {
        String problemKey = ((JSResolveResult)r).getResolveProblemKey();
        if (ArrayUtil.contains(problemKey, JSResolveResult.INSUFFICIENT_VISIBILITY_PROBLEM_KEYS)) {
          return (JSResolveResult)r;
        }
      }
    }
    return null;
  }

  /**
   * Adds at most one change-visibility fix. Elements without an attribute list or lying in a
   * library are skipped, since their modifiers cannot be edited.
   */
  private static void addEscalateVisibilityFix(ResolveResult[] resolveResults, JSReferenceExpression refExpr, List<LocalQuickFix> fixes) {
    JSResolveResult result = findInsufficientVisibilityResult(resolveResults);
    if (result != null && result.getElement() instanceof JSAttributeListOwner) {
      JSAttributeListOwner element = (JSAttributeListOwner) result.getElement();
      JSAttributeList attributeList = element.getAttributeList();
      if (attributeList == null) return;
      if (JSProjectUtil.isInLibrary(element)) return;

      JSVisibilityUtil.Options options = new JSVisibilityUtil.Options();
      // For a protected-member failure, class inheritance is ignored when computing how far
      // visibility must be raised.
      options.ignoreClassInheritance = result.getResolveProblemKey() == "javascript.protected.member.is.not.accessible.message";
      JSAttributeList.AccessType visibility = JSVisibilityUtil.getEscalatedVisibility(element, refExpr, attributeList.getAccessType(), options);
      fixes.add(JSFixFactory.getInstance().createChangeVisibilityFix(element, visibility, null));
    }
  }

  /**
   * Offers a parameter fix only when some JSFunction encloses the given element; getParentOfType
   * looks at ancestors, not the element itself.
   */
  protected static void addCreateParameterFix(PsiElement parentElement, List<LocalQuickFix> fixes, String referencedName) {
    PsiElement method = PsiTreeUtil.getParentOfType(parentElement, JSFunction.class);
    if (method != null) {
      fixes.add(JSFixFactory.getInstance().createJSParameterIntentionAction(referencedName));
    }
  }

  /**
   * True only when an expected type exists, is not always assignable, and contains a function
   * type; a missing expected type gives false.
   */
  private static boolean isFunctionExpectedType(@NotNull JSReferenceExpression node) {
    JSType type = JSDialectSpecificHandlersFactory.findExpectedType(node, JSExpectedTypeKind.EXPECTED);
    type = JSTypeUtils.getValuableType(type);
    return type != null && !JSTypeCastUtil.isAlwaysAssignableType(type) && JSTypeUtils.hasFunctionType(type, false);
  }

  /**
   * Builds a class or interface fix with no constructor arguments or expected type, as used in
   * type contexts and reference lists.
   */
  protected static LocalQuickFix createClassOrInterfaceFix(JSReferenceExpression referenceExpression, boolean isInterface) {
    return JSFixFactory.getInstance().createClassOrInterfaceFix(referenceExpression, isInterface, null, null);
  }

  /**
   * True only for an unqualified, non-new call inside a class that has a function with that name;
   * for example, calling foo() in a class declaring foo gives true.
   */
  private static boolean isPossibleMethodCallWithoutThis(@NotNull JSCallExpression node, @NotNull JSReferenceExpression referenceExpression) {
    if ((node instanceof JSNewExpression) || referenceExpression.getQualifier() != null) return false;
    JSClass context = JSResolveUtil.getClassOfContext(node);
    if (context == null) return false;
    return context.findFunctionByName(referenceExpression.getReferenceName()) != null;
  }

  /**
   * Builds a class fix whose constructor can be shaped from the new expression's arguments and the
   * expected type.
   */
  private static LocalQuickFix createClassFromNewFix(JSReferenceExpression referenceExpression,
                                                     JSArgumentList argumentList,
                                                     JSType expectedType) {
    return JSFixFactory.getInstance().createClassOrInterfaceFix(referenceExpression, false, argumentList, expectedType);
  }

  private static LocalQuickFix renameReferenceFix() {
    return JSFixFactory.getInstance().renameReferenceFix();
  }

  /**
   * Allows create-from-usage for a missing qualifier and for this, super and new qualifiers. It
   * also allows call qualifiers in ActionScript or TypeScript, cast qualifiers in parentheses, and
   * whatever AnalysisUtils.isLHSExpression accepts.
   */
  private static boolean canHaveCreateFromUsage(JSExpression qualifier) {
    if (qualifier instanceof JSParenthesizedExpression) {
      JSExpression innerExpression = ((JSParenthesizedExpression)qualifier).getInnerExpression();
      if (innerExpression instanceof JSBinaryExpression &&
          JSTokenTypes.AS_KEYWORD == ((JSBinaryExpression)innerExpression).getOperationSign()) {
        // (a as B).field
        return true;
      }
    }
    return qualifier == null ||
           qualifier instanceof JSThisExpression ||
           qualifier instanceof JSSuperExpression ||
           qualifier instanceof JSNewExpression ||
           (qualifier instanceof JSCallExpression && (DialectDetector.isActionScript(qualifier) || DialectDetector.isTypeScript(
                                                                                                    qualifier))) ||
           AnalysisUtils.isLHSExpression(qualifier);
  }
}
