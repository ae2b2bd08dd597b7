/*
 * Implements the JSFixFactory operations with fix objects that change nothing, and no parameter of
 * any method is read. Most methods return the shared QuickFixes.EMPTY_FIX. The four methods typed
 * to FixAndIntentionAction, plus one typed to IntentionAction and one to LocalQuickFix, return the
 * shared EMPTY_FIX_AND_INTENTION_ACTION. renameFix builds a fresh anonymous InspectionJSFix on
 * each call, and addFixesForFields adds nothing. The TypeScript config and reference-path methods
 * return an empty list and the EMPTY validator. No state is kept apart from the one static
 * constant.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.QuickFixes;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSNamedElementKind;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.InspectionJSFix;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class EmptyJSFixFactory extends JSFixFactory {
  @Override
  public LocalQuickFix changeTypeFix(final JSNamedElement type, final String fieldName, final String fieldType) {
    // QuickFixes.EMPTY_FIX is a single shared instance, returned here and by most methods below
    // whatever the arguments.
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix changeSignatureFix(final JSFunction function,
                                          final Function<JSParameter, String> parameterStringFunction,
                                          final String name) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix createInheritanceFix(final JSClass aClass, final PsiElement addToElement) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix jsInsertCastFix(final String type, final DialectOptionHolder holder) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle") final String s,
                                                                      boolean removeOnlyNode,
                                                                      @NotNull ASTNode astNode,
                                                                      @NotNull ASTNode astNode2) {
    // The same EMPTY_FIX is returned where LocalQuickFixAndIntentionActionOnPsiElement is
    // required, so it serves as both a quick fix and an intention. The two-argument
    // removeASTNodeFix inherited from JSFixFactory also ends up here.
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix renameReferenceFix() {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix createJSVariableIntentionAction(String name, boolean isLocal, boolean isConstant) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix createJSParameterIntentionAction(String name) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix createJSFunctionIntentionAction(String name, boolean localScope) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix createJSFunctionFromArgumentIntentionAction(String name,
                                                                   JSExpression anchorArgumentOrReferenceExpressionOfRefExpr,
                                                                   boolean isNeedToPassUnknownValues) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix createClassOrInterfaceFix(JSReferenceExpression refExpr,
                                                 boolean isClass,
                                                 JSArgumentList constructorArgDeclaration,
                                                 JSType relatedType) {
    return QuickFixes.EMPTY_FIX;
  }

  /**
   * Here EMPTY_FIX is handed out as an IntentionAction.
   */
  public IntentionAction addSuperInvocationFix(JSReferenceExpression superExprAnchor, final JSFunction containingFun) {
    return QuickFixes.EMPTY_FIX;
  }

  public IntentionAction addConstructorAndSuperInvocationFix(JSReferenceExpression superExprAnchor, final JSFunction containingFun) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix changeSignatureFix(PsiElement badElement, JSExpression[] arguments) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix createJSNamespaceIntentionAction(String refName) {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix makeMethodStaticFix() {
    return QuickFixes.EMPTY_FIX;
  }

  /**
   * Shared by every FixAndIntentionAction-returning method below and by two methods with wider
   * return types; applyFix changes nothing and the name is an empty string.
   */
  public static final FixAndIntentionAction EMPTY_FIX_AND_INTENTION_ACTION = new FixAndIntentionAction() {
    @Override
    protected void applyFix(Project project, PsiElement descriptor, PsiFile file, Editor editor) {
    }

    @Override
    @NotNull
    public String getName() {
      return "";
    }
  };

  /**
   * No field is created; the shared constant is returned for any parameter name.
   */
  public FixAndIntentionAction createFieldFromParameterAction(String parameterName) {
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  @NotNull
  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createMakeFunctionAsyncFix(@NotNull JSFunction function) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createForEachToForOfFix() {
    return QuickFixes.EMPTY_FIX;
  }

  public FixAndIntentionAction assignParameterToFieldAction(FixAndIntentionAction action,
                                                            String proposedFieldName,
                                                            String proposedParam,
                                                            String itemsAsString) {
    // The action passed in is neither returned nor wrapped; the result is the shared empty
    // constant.
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  public LocalQuickFix downloadLibraryQuickFix() {
    return QuickFixes.EMPTY_FIX;
  }

  public LocalQuickFix jsMoveToScopeStartIntentionAction(boolean isVar) {
    return QuickFixes.EMPTY_FIX;
  }

  public FixAndIntentionAction removeElementLocalQuickFix(JSNamedElementKind kind, String name) {
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  /**
   * Leaves the fixes list exactly as it was passed, so callers collecting fixes get none from this
   * factory.
   */
  public void addFixesForFields(JSFunction constructor, PsiElement nameExpr, String constructorText, List<LocalQuickFix> fixes) {
  }

  public IntentionAction typeScriptImplementMethodsFix(JSClass clazzInProgress) {
    // The FixAndIntentionAction constant is returned as the IntentionAction here, rather than
    // EMPTY_FIX.
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  public LocalQuickFix createInsertTypeGuardFix(PsiElement element, String type) {
    // The constant is returned as a LocalQuickFix, so FixAndIntentionAction must be one.
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  public InspectionJSFix renameFix() {
    // Unlike the other methods, this one builds a new anonymous InspectionJSFix on each call.
    return new InspectionJSFix() {
      // doFix leaves the project and file unchanged.
      @Override
      protected void doFix(final Project project, final ProblemDescriptor descriptor) throws IncorrectOperationException {
      }

      @Override
      @NotNull
      public String getName() {
        // getName throws IncorrectOperationException instead of returning text, so anything that
        // asks this fix for its name gets that exception.
        throw new IncorrectOperationException();
      }
    };
  }

  public LocalQuickFix typeScriptAddImportStatementFix(@NotNull JSReferenceExpression referenceExpression) {
    return QuickFixes.EMPTY_FIX;
  }

  public FixAndIntentionAction replaceImplementsKeywordByExtendsFix(JSReferenceList referenceList) {
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  @Override
  @NotNull
  public List<LocalQuickFix> typeScriptConfigFixes(JSReferenceExpression referenceExpression, PsiElement element) {
    // Callers receive an empty list, so no TypeScript config fixes are offered.
    final List<LocalQuickFix> emptyList = ContainerUtil.emptyList();
    return emptyList;
  }

  @Override
  @NotNull
  public com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator typeScriptReferencePathValidator() {
    // The EMPTY validator meets the @NotNull contract without a separate implementation.
    return com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator.EMPTY;
  }
}
