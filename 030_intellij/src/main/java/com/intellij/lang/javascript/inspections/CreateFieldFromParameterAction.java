/*
 * Offers a fix that declares a field named after the referenced name, adding the type of the
 * enclosing parameter when that type is known. calculateAnchors records the element under the
 * caret in myAnchor and builds a standalone reference expression from the name. buildTemplate
 * later reads myAnchor, so it depends on calculateAnchors having run first on the same instance.
 * When the anchor is not inside a parameter, anchor calculation falls back to the superclass.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.template.Template;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.fixes.CreateJSVariableIntentionAction;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CreateFieldFromParameterAction extends CreateJSVariableIntentionAction {
  /**
   * Element under the caret, recorded by calculateAnchors when it lies in a parameter; the
   * superclass path leaves it unchanged.
   */
  private PsiElement myAnchor;

  public CreateFieldFromParameterAction(String referencedName) {
    super(referencedName, true, false);
  }

  @Override
  protected void buildTemplate(final Template template,
                               final JSReferenceExpression referenceExpression,
                               boolean staticContext,
                               final PsiFile curFile,
                               PsiElement anchorFunctionLikeScope) {
    addAccessModifier(template, referenceExpression, curFile, staticContext, findClass(anchorFunctionLikeScope));
    // ES6 class members are declared without a keyword; everywhere else the declaration starts
    // with "var ".
    template.addTextSegment(JSClassUtils.isES6ClassImplementation(referenceExpression) ? "" : "var ");
    template.addTextSegment(referenceExpression.getReferencedName());

    // add the parameter's type to the field declaration if it is known
    JSParameter parameter = PsiTreeUtil.getNonStrictParentOfType(myAnchor, JSParameter.class);
    if (parameter != null) {
      JSType jsType = parameter.getType();
      // The type is rendered as code text. A null type gives null, and both null and empty text
      // skip the ':' part. For a parameter of type Number the segments are the name, ':' and
      // Number.
      String parameterType =  jsType == null ? null : jsType.getTypeText( JSType.TypeTextFormat.CODE);
      if (!StringUtil.isEmpty(parameterType)) {
        template.addTextSegment(":");
        template.addTextSegment(parameterType);
      }
    }

    // The semicolon segment is added last, after the optional type.
    addSemicolonSegment(template, curFile);
  }

  @Override
  @NotNull
  protected Pair<JSReferenceExpression, PsiElement> calculateAnchors(PsiElement anchor) {
    JSParameter parameter = PsiTreeUtil.getNonStrictParentOfType(anchor, JSParameter.class);
    if (parameter != null) {
      // Kept for buildTemplate, which finds the parameter again from this element.
      myAnchor = anchor;
      String text = myReferencedName;
      // Parses the bare name as a statement in the file's dialect to get a reference expression
      // that stands apart from the caret's tree.
      final JSExpressionStatement statement = (JSExpressionStatement)JSChangeUtil.createStatementFromText(anchor.getProject(), text, JSUtils.getDialect(anchor.getContainingFile())).getPsi();
      final JSReferenceExpression refExpr = (JSReferenceExpression)statement.getExpression();
      // The caret element itself is the insertion anchor.
      return Pair.create(refExpr, anchor);
    }
    return super.calculateAnchors(anchor);
  }
}
