/*
 * Intention that turns an unresolved reference into a new parameter of the function that contains
 * it. applyFix finds the reference expression and a parameter inserter for it, then checks every
 * reference to that function. If any comes from outside the function, it selects the reference and
 * runs the introduce-parameter refactoring. Otherwise it builds the parameter text itself, adding
 * a guessed type in the ECMA_SCRIPT_L4 dialect and a default value when the parameter must be
 * optional, and inserts it in a write action before reformatting the list.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Template;
import com.intellij.ide.DataManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.introduceParameter.JSIntroduceParameterHandler;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class CreateJSParameterIntentionAction extends BaseCreateJSVariableIntentionAction {
  public CreateJSParameterIntentionAction(final String referencedName) {
    super(referencedName);
  }

  /**
   * False because applyFix either runs a refactoring handler or opens its own write action around
   * the insertion.
   */
  public boolean startInWriteAction() {
    return false;
  }

  @NotNull
  public String getName() {
    return JSBundle.message("javascript.fix.create.parameter");
  }


  /**
   * No template is built; the parameter is created in applyFix.
   */
  protected void buildTemplate(Template template, JSReferenceExpression referenceExpression, boolean switchToExpressionType,
                               boolean isStaticCall, final PsiFile file, PsiElement parentOfType) {
  }

  protected void applyFix(Project project, PsiElement referenceExpression, PsiFile file, Editor editor) {
    // The nearest enclosing JSReferenceExpression is looked up from the given element; without one
    // there is nothing to turn into a parameter.
    final JSReferenceExpression _referenceExpression =
    PsiTreeUtil.getParentOfType(referenceExpression, JSReferenceExpression.class);

    if (_referenceExpression == null) {
      return;
    }
    JSParameterInserter parameterInserter = JSParameterInserter.build(_referenceExpression);
    if (parameterInserter == null) return;

    // forEach returns true only if the processor accepts every reference, so this is true when
    // each reference to the function is a self reference or there are none, and false as soon as
    // one outside reference is met.
    final boolean validUseInScopeProhibitingOptionalParameters =
      ReferencesSearch.search(parameterInserter.getFunction()).forEach(
        new Processor<PsiReference>() {
          public boolean process(PsiReference reference) {
            if (JSResolveUtil.isSelfReference(reference.getElement())) return true;
            return false;
          }
        }
      );

    final JSLanguageDialect dialect = JSUtils.getDialect(file);
    String type = null;

    // The type is guessed only for ECMA_SCRIPT_L4; in other dialects it stays null.
    if (dialect == JavaScriptSupportLoader.ECMA_SCRIPT_L4) {
      type = BaseCreateFix.guessTypeForExpression(_referenceExpression, file, false);
    }
    if (!validUseInScopeProhibitingOptionalParameters) {
      final TextRange textRange = _referenceExpression.getTextRange();
      // Selecting the reference's exact range tells the handler which expression to introduce; the
      // editor is used without a null check here.
      editor.getSelectionModel().setSelection(textRange.getStartOffset(), textRange.getEndOffset());
      // Final copy so the anonymous handler can return it.
      final String finalType = type;

      // introduces the selected reference as a parameter, updating the callers
      new JSIntroduceParameterHandler() {
        @Override
        protected String getVariableName(JSExpression expression) {
          return _referenceExpression.getReferencedName();
        }

        @Override
        protected String getVariableType(JSExpression expression) {
          return finalType;
        }
      }.invoke(project, editor, file, DataManager.getInstance().getDataContext());
      return;
    }

    // the function is referenced only from itself, so the parameter is inserted directly
    String parameterDeclaration = "";
    // For name "count" and guessed type "int" the text becomes "count:int".
    if (dialect == JavaScriptSupportLoader.ECMA_SCRIPT_L4 && type != null) {
      parameterDeclaration += ":"+type;
    }
    final boolean optional = parameterInserter.mustBeOptional();

    String parameterText = _referenceExpression.getReferencedName() + parameterDeclaration;
    if (optional){
      // An optional parameter also gets "=" and the default value for its type, which may be null
      // here.
      parameterText += "=" + ImplementMethodsFix.defaultValueOfType(type);
    }
    final String finalParameterText = parameterText;
    // The token is finished in finally so the write action ends even if insertion or reformatting
    // throws.
    final AccessToken token = WriteAction.start();
    try {
      final JSParameterList parameterList = parameterInserter.doInsert(finalParameterText, optional, "");
      CodeStyleManager.getInstance(project).reformat(parameterList);
    }
    finally{
      token.finish();
    }
  }
}
