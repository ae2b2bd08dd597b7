/*
 * Implements JSFixFactory so that every factory method hands back a fix that does nothing, and
 * callers get an object rather than null. Most methods return QuickFixes.EMPTY_FIX, whatever the
 * declared return type. Those typed as FixAndIntentionAction, and a few others, return the shared
 * EMPTY_FIX_AND_INTENTION_ACTION. renameFix builds a new do-nothing InspectionJSFix on each call.
 * The list-returning method gives an empty list, the validator method gives
 * TypeScriptReferencePathValidator.EMPTY, and addFixesForFields leaves its list untouched. No
 * arguments are read, so results never depend on the input.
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
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSNamedElementKind;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator;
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
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class EmptyJSFixFactory extends JSFixFactory {
  /**
   * A single shared instance holds no state, so it can be returned from many methods and calls at
   * once. It is also returned where the declared type is IntentionAction or LocalQuickFix, since
   * FixAndIntentionAction is assignable to both.
   */
  public static final FixAndIntentionAction EMPTY_FIX_AND_INTENTION_ACTION = new FixAndIntentionAction() {
    @Override
    protected void applyFix(Project project, PsiElement elementAtAction, PsiFile file, Editor editor) {
    }

    @NotNull
    @Override
    public String getName() {
      // The display name is empty, so nothing meaningful is shown for this action.
      return "";
    }
  };

  @Override
  public LocalQuickFix changeTypeFix(JSNamedElement namedElement, String type, String typeToSet) {
    // The named element and type strings are ignored and not checked for null. Every LocalQuickFix
    // factory here follows the same pattern.
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix changeSignatureFix(JSFunction function, Function<JSParameter, String> newSignature, String forceStatic) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createInheritanceFix(JSClass jsClass, PsiElement lastClosingCurlyOfClassBody) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix jsInsertCastFix(String newExprText, DialectOptionHolder holder) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String propertyKey,
                                                                      final boolean removeSiblingComma,
                                                                      @NotNull final ASTNode astNode,
                                                                      @NotNull final ASTNode astNode2) {
    // The same EMPTY_FIX also serves the narrower LocalQuickFixAndIntentionActionOnPsiElement
    // return type. The property key, the comma flag and both AST nodes are ignored, so no node is
    // removed.
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix renameReferenceFix() {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createJSVariableIntentionAction(String varName, final boolean addRemoveVarFixes, boolean skipHintOfConstVariable) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createJSParameterIntentionAction(String paramName) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createJSFunctionIntentionAction(String funcName, final boolean addRemoveParenthesisFix) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createJSFunctionFromArgumentIntentionAction(String functionName, JSExpression refExpr, final boolean isConstructor) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createClassOrInterfaceFix(JSReferenceExpression referenceExpression,
                                                 boolean isConstructor,
                                                 JSArgumentList argumentList,
                                                 JSType expectedExpressionType) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public IntentionAction addSuperInvocationFix(JSFunction function, JSFunction superConstructor) {
    // EMPTY_FIX is returned here as an IntentionAction, so no super call is inserted into the
    // function.
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public IntentionAction addConstructorAndSuperInvocationFix(JSClass aClass, JSFunction superConstructor) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix changeSignatureFix(PsiElement functionOrClass, JSExpression[] actualExprs) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix createJSNamespaceIntentionAction(String func) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix makeMethodStaticFix() {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public FixAndIntentionAction assignParameterToFieldAction(final FixAndIntentionAction callback, String fieldName, String parameterName, String fieldType) {
    // The callback passed in is neither run nor wrapped. The shared no-op action comes back, and
    // no field is created or assigned.
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  @Override
  public LocalQuickFix downloadLibraryQuickFix() {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFix jsMoveToScopeStartIntentionAction(boolean isMove) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public FixAndIntentionAction removeElementLocalQuickFix(JSNamedElementKind propertyKind, String name) {
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  @Override
  public void addFixesForFields(final JSFunction method, final PsiElement nameIdentifier, final String name, final List<LocalQuickFix> lqf) {
  }

  @Override
  public IntentionAction typeScriptImplementMethodsFix(JSClass aClass) {
    // This returns the shared FixAndIntentionAction instead of EMPTY_FIX, though the declared type
    // is IntentionAction.
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  @Override
  public LocalQuickFix createInsertTypeGuardFix(PsiElement place, String typeGuardText) {
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  @Override
  public InspectionJSFix renameFix() {
    // A new anonymous instance is made on each call rather than a shared constant. Its doFix
    // ignores the descriptor and changes nothing.
    return new InspectionJSFix() {
      @Override
      protected void doFix(Project project, ProblemDescriptor descriptor) throws IncorrectOperationException {
      }

      @NotNull
      @Override
      public String getFamilyName() {
        // This fix has no family name, so an empty string is returned.
        return "";
      }
    };
  }

  @Override
  public LocalQuickFix typeScriptAddImportStatementFix(String nameOfModuleToImport, @NotNull PsiElement place) {
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public FixAndIntentionAction replaceImplementsKeywordByExtendsFix(JSReferenceList extendsList) {
    return EMPTY_FIX_AND_INTENTION_ACTION;
  }

  @Override
  @NotNull
  public List<LocalQuickFix> typeScriptConfigFixes(JSElement refExpr, PsiElement tsLintFileContainingFix) {
    // This returns an empty list rather than null, as the @NotNull contract requires, so callers
    // find no config fixes.
    return ContainerUtil.emptyList();
  }

  @Override
  @NotNull
  public TypeScriptReferencePathValidator typeScriptReferencePathValidator() {
    // The EMPTY validator constant comes from the TypeScript side, so callers get a validator
    // object without any path checking being set up here.
    return TypeScriptReferencePathValidator.EMPTY;
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createChangeVisibilityFix(@NotNull JSAttributeListOwner method,
                                                                               @Nullable JSAttributeList.AccessType visibility,
                                                                               @Nullable String name) {
    // Neither the visibility nor the name is applied to the method, so its attribute list stays as
    // it is.
    return QuickFixes.EMPTY_FIX;
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement insertModifier(@NotNull JSAttributeListOwner method, @NotNull JSAttributeList.ModifierType modifier) {
    // The requested modifier is not added to the method's attribute list.
    return QuickFixes.EMPTY_FIX;
  }
}
