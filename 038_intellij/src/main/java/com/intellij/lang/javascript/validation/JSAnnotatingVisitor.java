package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The language's annotator: the registered instance makes a fresh visitor (newInstance) for each
 * element, hands it the holder and lets the element accept it. Subclasses add the dialect's checks.
 */
public abstract class JSAnnotatingVisitor extends JSElementVisitor implements Annotator {
  protected AnnotationHolder myHolder;

  protected JSAnnotatingVisitor() {
  }

  /** A visitor made for one element, reporting into the holder (the form the ECMAScript 6 visitors are made in). */
  protected JSAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    myHolder = holder;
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
    return error ? holder.createErrorAnnotation(place, message) : holder.createWarningAnnotation(place, message);
  }
}
