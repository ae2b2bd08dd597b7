package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The language's annotator: the registered instance makes a fresh visitor (newInstance) for each
 * element, hands it the holder and lets the element accept it. Subclasses add the dialect's checks.
 */
public abstract class JSAnnotatingVisitor extends JSElementVisitor implements Annotator {
  protected AnnotationHolder myHolder;
  /** Reports the checks' problems into the holder under the inspection profile's rules (visitors made for one element). */
  protected JSAnnotatorProblemReporter myProblemReporter;
  /** The highlighter of the element's dialect, for semantic highlighting (visitors made for one element). */
  protected JSHighlighter myHighlighter;

  protected JSAnnotatingVisitor() {
  }

  /** A visitor made for one element, reporting into the holder (the form the ECMAScript 6 visitors are made in). */
  protected JSAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    myHolder = holder;
    myProblemReporter = new JSAnnotatorProblemReporter(holder);
    myHighlighter = new JSHighlighter(ObjectUtils.coalesce(DialectDetector.dialectOfElement(psiElement), JavascriptLanguage.DIALECT_OPTION_HOLDER));
  }

  /** A fresh visitor of the same kind, without a holder. */
  public abstract JSAnnotatingVisitor newInstance();

  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    JSAnnotatingVisitor visitor = newInstance();
    visitor.myHolder = holder;
    element.accept(visitor);
  }

  /** Checks each argument of a call to a resolved function against the parameter in its place. */
  @Override
  public void visitJSCallExpression(@NotNull JSCallExpression node) {
    super.visitJSCallExpression(node);
    JSExpression methodExpression = node.getMethodExpression();
    JSArgumentList argumentList = node.getArgumentList();
    if (!(methodExpression instanceof JSReferenceExpression) || argumentList == null) return;
    PsiElement resolved = ((JSReferenceExpression)methodExpression).resolve();
    if (!(resolved instanceof JSFunction)) return;
    JSFunction function = (JSFunction)resolved;
    JSParameter[] parameters = function.getParameterVariables();
    JSExpression[] arguments = argumentList.getArguments();
    for (int i = 0; i < arguments.length && i < parameters.length; i++) {
      checkCallArgumentType(parameters[i], arguments[i], node, function);
    }
  }

  /** A parameter after one with a default value that itself has none is reported where the dialect asks one of it. */
  @Override
  public void visitJSParameterList(@NotNull JSParameterList node) {
    super.visitJSParameterList(node);
    boolean defaultSeen = false;
    for (JSParameter parameter : node.getParameters()) {
      if (parameter.hasInitializer()) {
        defaultSeen = true;
      }
      else if (defaultSeen && needsInitializer(parameter)) {
        myHolder.createErrorAnnotation(parameter, JSBundle.message("javascript.validation.message.parameter.needs.initializer"));
      }
    }
  }

  /** An assignment to a name is checked against what the name stands for. */
  @Override
  public void visitJSAssignmentExpression(@NotNull JSAssignmentExpression node) {
    super.visitJSAssignmentExpression(node);
    JSExpression lOperand = node.getLOperand();
    if (lOperand instanceof JSDefinitionExpression) lOperand = ((JSDefinitionExpression)lOperand).getExpression();
    if (lOperand instanceof JSReferenceExpression) checkAssignmentToConst((JSReferenceExpression)lOperand);
  }

  /** A variable, function or class whose name its scope already declares is reported (DuplicatesCheckUtil). */
  @Override
  public void visitJSVariable(@NotNull JSVariable node) {
    super.visitJSVariable(node);
    DuplicatesCheckUtil.checkDuplicatesForVariable(node, myHolder);
  }

  @Override
  public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
    super.visitJSFunctionDeclaration(node);
    DuplicatesCheckUtil.checkDuplicates(node, myHolder);
  }

  @Override
  public void visitJSClass(@NotNull JSClass node) {
    super.visitJSClass(node);
    DuplicatesCheckUtil.checkDuplicates(node, myHolder);
  }

  /** Reports an assignment to a name that may not be assigned and says whether it did; this base reports none. */
  protected boolean checkAssignmentToConst(@NotNull JSReferenceExpression lExpr) {
    return false;
  }

  /** Whether a constant may be assigned here all the same: a constant field, in a constructor of its own class. */
  protected boolean isConstAssignable(@NotNull JSReferenceExpression lExpr, PsiElement resolved) {
    JSFunction function = PsiTreeUtil.getParentOfType(lExpr, JSFunction.class);
    return resolved instanceof JSField && function != null && function.isConstructor() &&
           PsiTreeUtil.getParentOfType(function, JSClass.class) == PsiTreeUtil.getParentOfType(resolved, JSClass.class);
  }

  /** Where a check hands the problems it finds. */
  public interface ErrorReportingClient {
    enum ProblemKind { ERROR, WARNING }

    void reportError(ASTNode nameIdentifier, String message, ProblemKind kind, IntentionAction... fixes);
  }

  /** Hands problems to this visitor's reporter: errors as errors, the rest as warnings; a problem without a place is dropped. */
  protected class SimpleErrorReportingClient implements ErrorReportingClient {
    @Override
    public void reportError(ASTNode nameIdentifier, String message, ProblemKind kind, IntentionAction... fixes) {
      if (nameIdentifier == null) return;
      ProblemHighlightType type = kind == ProblemKind.ERROR ? ProblemHighlightType.GENERIC_ERROR : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
      myProblemReporter.registerProblem(nameIdentifier.getPsi(), null, message, type, null, LocalQuickFix.EMPTY_ARRAY, fixes);
    }
  }

  /** Whether a parameter after one with a default value needs one too; this base (like ECMAScript 6) asks none. */
  protected boolean needsInitializer(JSParameter parameter) {
    return false;
  }

  /** Checks one argument against its parameter; this base checks nothing. */
  protected void checkCallArgumentType(JSParameter parameter, JSExpression expression, JSCallExpression callExpression, JSFunction resolveResult) {
  }

  /** The parameter type with the generics the call fixes filled in; this base leaves it as it is. */
  protected JSType addGenericTypesFromCall(JSType type, JSCallExpression callExpression, PsiElement resolveResult) {
    return type;
  }

  /** The checker of expression types against declared ones, reporting into this visitor's holder. */
  protected JSTypeChecker<Annotation> createTypeChecker(PsiElement context) {
    return new JSTypeChecker<Annotation>() {
      @Override
      public Annotation registerProblem(PsiElement place, String message, @Nullable ProblemHighlightType type,
                                        @Nullable HighlightDisplayLevel level, LocalQuickFix... fixes) {
        return JSAnnotatingVisitor.registerProblem(place, message, type, level, myHolder, null, fixes);
      }
    };
  }

  /** Reports an unresolved reference on its name element, with the fixes given. */
  protected Annotation reportUnresolvedRefProblem(@Nullable ProblemHighlightType unresolveReferenceHighlightType,
                                                  @Nullable List<LocalQuickFix> quickFixes,
                                                  @NotNull PsiElement referenceNameElement,
                                                  @NotNull String message,
                                                  @Nullable String inspectionId) {
    return registerProblem(referenceNameElement, message, unresolveReferenceHighlightType, myHolder, inspectionId,
                           quickFixes == null ? LocalQuickFix.EMPTY_ARRAY : quickFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  public static @Nullable Annotation registerProblem(@NotNull PsiElement place, @NotNull String message,
                                                     @Nullable ProblemHighlightType highlightType,
                                                     @NotNull AnnotationHolder holder, @Nullable String inspectionId,
                                                     LocalQuickFix... fixes) {
    return registerProblem(place, message, highlightType, null, holder, inspectionId, fixes);
  }

  /**
   * Reports a problem of the named inspection on the place: an error for the error types or the
   * ERROR level, a warning otherwise.
   */
  public static @Nullable Annotation registerProblem(@NotNull PsiElement place, @NotNull String message,
                                                     @Nullable ProblemHighlightType highlightType,
                                                     @Nullable HighlightDisplayLevel level,
                                                     @NotNull AnnotationHolder holder, @Nullable String inspectionId,
                                                     LocalQuickFix... fixes) {
    boolean error = highlightType == ProblemHighlightType.ERROR || highlightType == ProblemHighlightType.GENERIC_ERROR ||
                    level == HighlightDisplayLevel.ERROR;
    Annotation annotation = error ? holder.createErrorAnnotation(place, message) : holder.createWarningAnnotation(place, message);
    HighlightDisplayKey key = inspectionId == null ? null : HighlightDisplayKey.find(inspectionId);
    for (LocalQuickFix fix : fixes) {
      if (annotation != null && fix instanceof IntentionAction) annotation.registerFix((IntentionAction)fix, null, key);
    }
    return annotation;
  }
}
