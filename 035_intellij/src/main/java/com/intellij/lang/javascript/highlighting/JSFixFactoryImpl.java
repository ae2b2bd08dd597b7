/*
 * Builds the JavaScript and TypeScript quick fixes and intentions that JSFixFactory declares,
 * mostly by passing the arguments straight into one fix class per method. A few methods pick a fix
 * by dialect: createImplementMembersFix, createClassOrInterfaceFix and createConstructorFix look
 * up the element's dialect first and return null or QuickFixes.EMPTY_FIX when none applies.
 * addFixesForFields is the one method that assembles several actions, chaining create-field and
 * assign-parameter actions into a list the caller supplies. insertUseStrict defines its fix inline
 * and edits the document text directly. The class keeps no state, and each fix-returning call
 * builds a new object except where it returns EMPTY_FIX or the shared path validator.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.QuickFixes;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.ecmascript6.JSReplaceImplementsExtendsKeyword;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeGuardFixHelper;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.AssignParameterToFieldAction;
import com.intellij.lang.javascript.inspections.CreateJSFieldFromParameterAction;
import com.intellij.lang.javascript.inspections.DownloadLibraryQuickFix;
import com.intellij.lang.javascript.inspections.ES6CreateClassOrInterfaceFix;
import com.intellij.lang.javascript.inspections.ES6CreateConstructorFix;
import com.intellij.lang.javascript.inspections.ES6MakeFunctionAsyncFix;
import com.intellij.lang.javascript.inspections.JSMoveToScopeStartIntentionAction;
import com.intellij.lang.javascript.inspections.JSRemoveElementLocalQuickFix;
import com.intellij.lang.javascript.inspections.JSReplaceForEachWithForOfFix;
import com.intellij.lang.javascript.inspections.JSSuppressByCommentFix;
import com.intellij.lang.javascript.intentions.TypeScriptDisableSmartCastIntention;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentsListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.ActionScriptCreateClassOrInterfaceFix;
import com.intellij.lang.javascript.validation.fixes.AddSuperInvocationFix;
import com.intellij.lang.javascript.validation.fixes.CreateInheritanceFix;
import com.intellij.lang.javascript.validation.fixes.CreateJSFunctionFromArgumentIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSFunctionIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSParameterIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSVariableIntentionAction;
import com.intellij.lang.javascript.validation.fixes.ES6InsertAwaitFix;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.javascript.validation.fixes.ImplementJSDocMethodsFix;
import com.intellij.lang.javascript.validation.fixes.JSAddRemoveSharpFix;
import com.intellij.lang.javascript.validation.fixes.JSChangeSignatureFix;
import com.intellij.lang.javascript.validation.fixes.JSChangeSignatureWithDelegationUpdateFix;
import com.intellij.lang.javascript.validation.fixes.JSChangeTypeFix;
import com.intellij.lang.javascript.validation.fixes.JSCreateArgumentStubsFix;
import com.intellij.lang.javascript.validation.fixes.JSInitializeParameterFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertModifierFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertPrimitiveWrapperFix;
import com.intellij.lang.javascript.validation.fixes.JSJoinDeclarationAndAssignmentFix;
import com.intellij.lang.javascript.validation.fixes.JSRemoveInitializerQuickFix;
import com.intellij.lang.javascript.validation.fixes.JSRemoveReadonlyModifierFix;
import com.intellij.lang.javascript.validation.fixes.JSSetElementVisibilityFix;
import com.intellij.lang.javascript.validation.fixes.MakeMethodStaticFix;
import com.intellij.lang.javascript.validation.fixes.RemoveASTNodeFix;
import com.intellij.lang.javascript.validation.fixes.RemoveUnusedAssignmentFix;
import com.intellij.lang.javascript.validation.fixes.RenameReferenceFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptAddGenericArgumentsFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementAllMembersFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptInsertTypeGuardFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptRemoveGenericArgumentsFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptWrapWithGenericTypeFix;
import com.intellij.lang.typescript.intentions.TypeScriptAddFileToConfigFix;
import com.intellij.lang.typescript.intentions.TypeScriptAddImportStatementFix;
import com.intellij.lang.typescript.intentions.TypeScriptChangeConstructorAccessRightsFix;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidatorImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.InspectionJSFix;
import com.ixretro.inspectjs.fix.RenameFix;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Holds no fields, so its methods can be called in any order and from any caller without setup.
 */
public class JSFixFactoryImpl extends JSFixFactory {

  /**
   * Callers must handle a null result, which comes back for any expression outside TypeScript.
   */
  public LocalQuickFix createImplementMembersFix(final JSExpression expression, final boolean selfDelegation) {
    if (DialectDetector.isTypeScript(expression)) {
      // Passes false for the same flag that typeScriptImplementMembersAbstractFix sets to true,
      // and forwards selfDelegation unchanged.
      return new TypeScriptImplementAllMembersFix(expression, false, selfDelegation);
    }
    return null;
  }

  public LocalQuickFixAndIntentionActionOnPsiElement changeTypeFix(final JSNamedElement element, final String actualType, final String expectedType) {
    return new JSChangeTypeFix(element, actualType, expectedType);
  }

  /**
   * The argument list may be null, and the fix is built with its third flag set to true.
   */
  public LocalQuickFix changeSignatureFix(final JSFunction function, @Nullable final JSArgumentList argumentList) {
    return new JSChangeSignatureFix(function, argumentList, true);
  }

  public LocalQuickFix createArgumentStubsFix(@NotNull JSCallExpression callExpression) {
    return new JSCreateArgumentStubsFix(callExpression);
  }

  /**
   * Unlike the overload above, this one passes no argument list and sets the extra constructor
   * flag, then fills in the suggested types after construction.
   */
  public LocalQuickFix changeSignatureFix(final JSFunction function, @NotNull final Map<String, String> nameToTypeMap,
                                          @Nullable final String suggestedReturnType) {
    final JSChangeSignatureFix fix = new JSChangeSignatureFix(function, null, true, true);
    // A null suggestedReturnType is passed through as is; the parameter types are keyed by
    // parameter name.
    fix.setReturnType(suggestedReturnType);
    fix.setParameterTypes(nameToTypeMap);
    return fix;
  }

  public LocalQuickFix createInheritanceFix(JSClass superClass, PsiElement expressionParent) {
    // Only the superclass's qualified name and its interface flag reach the fix, not the JSClass
    // element itself.
    return new CreateInheritanceFix(expressionParent, superClass.getQualifiedName(), superClass.isInterface());
  }

  public LocalQuickFix jsInsertCastFix(final String toType, @NotNull final JSExpression expression) {
    return new JSInsertCastFix(toType, expression);
  }

  public LocalQuickFix jsInsertPrimitiveWrapperFix(final String newType, @NotNull final JSExpression reference) {
    return new JSInsertPrimitiveWrapperFix(newType, reference);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement removeUnusedAssignmentFix(PsiElement element, boolean nested) {
    return new RemoveUnusedAssignmentFix(element, nested);
  }

  /**
   * msgKey must be a key in the JavaScriptBundle messages, and startElement and endElement mark
   * the range that the fix receives.
   */
  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String msgKey,
                                                                      final boolean removeReformat,
                                                                      @NotNull PsiElement startElement,
                                                                      @NotNull PsiElement endElement) {
    return new RemoveASTNodeFix(msgKey, removeReformat, startElement, endElement);
  }

  public LocalQuickFix renameReferenceFix() {
    return new RenameReferenceFix();
  }

  public LocalQuickFix createJSVariableIntentionAction(final String referencedName, boolean enforceVarStatement, final boolean isConst, boolean openInEditor) {
    return new CreateJSVariableIntentionAction(referencedName, enforceVarStatement, isConst, openInEditor);
  }

  public LocalQuickFix createJSParameterIntentionAction(String referencedName) {
    return new CreateJSParameterIntentionAction(referencedName);
  }

  public LocalQuickFix createJSFunctionIntentionAction(String name, boolean enforceJSStatement, boolean isConst, boolean openInEditor) {
    return new CreateJSFunctionIntentionAction(name, enforceJSStatement, isConst, openInEditor);
  }

  public LocalQuickFix createJSFunctionFromArgumentIntentionAction(String methodName,
                                                                   JSExpression qualifier,
                                                                   final boolean optional) {
    return new CreateJSFunctionFromArgumentIntentionAction(methodName, qualifier, optional);
  }

  /**
   * Returns a placeholder rather than null when nothing can be created, so callers can add the
   * result to a fix list without checking it.
   */
  public LocalQuickFix createClassOrInterfaceFix(final PsiElement expression,
                                                 final boolean isInterface,
                                                 final @Nullable JSArgumentList argumentList,
                                                 final @Nullable JSType expectedType) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(expression);

    // Without a detected dialect there is no way to choose between the two fix families, so the
    // shared empty fix is returned.
    if (holder == null) return QuickFixes.EMPTY_FIX;

    // ECMA4 dialects take the ActionScript fix, which accepts only reference expressions; any
    // other element type there yields the empty fix.
    if(holder.isECMA4) {
      return expression instanceof JSReferenceExpression ?
           new ActionScriptCreateClassOrInterfaceFix((JSReferenceExpression)expression, isInterface, argumentList, expectedType) :
           QuickFixes.EMPTY_FIX;
    } else {
      // When the parent owns type arguments, they are handed to the ES6 fix so that generic
      // arguments written at the use site reach it; otherwise null is passed.
      final PsiElement parent = expression.getParent();
      return new ES6CreateClassOrInterfaceFix(expression, isInterface, argumentList,
                                              parent instanceof TypeScriptTypeArgumentsListOwner ?
                                              ((TypeScriptTypeArgumentsListOwner)parent).getTypeArgumentList():null,
                                              expectedType);
    }
  }

  public IntentionAction addSuperInvocationFix(final JSFunction constructor, @Nullable final JSFunction superConstructor) {
    return new AddSuperInvocationFix(constructor, superConstructor);
  }

  public LocalQuickFix changeSignatureWithDelegationUpdateFix(JSFunction function,
                                                              @NotNull JSFunction surroundingFunction,
                                                              @NotNull JSCallExpression callExpression) {
    return new JSChangeSignatureWithDelegationUpdateFix(function, surroundingFunction, callExpression);
  }

  public LocalQuickFix makeMethodStaticFix() {
    return new MakeMethodStaticFix();
  }

  /**
   * Parameter order here is (fix, _var, parameterName, className), which differs from the private
   * static helper further down.
   */
  public FixAndIntentionAction assignParameterToFieldAction(FixAndIntentionAction fix, String _var, String parameterName, String className) {
    return new AssignParameterToFieldAction(fix,_var,parameterName,className);
  }

  public LocalQuickFix downloadLibraryQuickFix() {
    return new DownloadLibraryQuickFix();
  }

  public LocalQuickFix jsMoveToScopeStartIntentionAction(boolean use) {
    return new JSMoveToScopeStartIntentionAction(use);
  }

  public FixAndIntentionAction removeElementLocalQuickFix(String elementText) {
    return new JSRemoveElementLocalQuickFix(elementText);
  }

  /**
   * Adds nothing unless the function's parent, as found by JSResolveUtil, is a class. When it is,
   * it appends either one or two actions that assign the parameter to a field. When the target
   * field is missing, those actions also create the field.
   */
  public void addFixesForFields(final JSFunction function,
                                final PsiElement elementToHighlight,
                                final String parameterReferenceName,
                                final List<LocalQuickFix> fixes) {
    final PsiElement parent = JSResolveUtil.findParent(function);
    if (parent instanceof JSClass) {
      // For a setter the field name comes from the setter's own name; for any other function it
      // comes from the parameter name.
      final String _var = JSRefactoringUtil.transformAccessorNameToPropertyName(
        function.isSetProperty() ? function.getName() : parameterReferenceName,
        function
      );
      // Setters get no alternative name. A candidate identical to _var is dropped below, so the
      // same field is never offered twice.
      String anotherVar = function.isSetProperty() ? null : JSRefactoringUtil.transformVarNameToAccessorName(parameterReferenceName, function);
      if (StringUtil.equals(_var, anotherVar)) {
        anotherVar = null;
      }
      final String parameterName = parameterReferenceName;
      final String className = ((JSClass)parent).getName();

      // Prefers _var. The alternative name is consulted only when no field _var exists. Example:
      // if the class already has a field _var, the result is a single action assigning to _var
      // with no create step.
      boolean _varDoesntExist = ((JSClass)parent).findFieldByName(_var) == null;
      String varToUse = _var;
      // If the alternative field does exist, _varDoesntExist turns false and varToUse points at
      // it, so the final action assigns to that existing field.
      if (_varDoesntExist && anotherVar != null) {
        _varDoesntExist = ((JSClass)parent).findFieldByName(anotherVar) == null;
        varToUse = anotherVar;
      }
      // Stays null when a usable field exists; a null scopeFix means the final assign action wraps
      // no create-field step.
      FixAndIntentionAction scopeFix = null;
      // Reached only when neither candidate field exists. With a non-null anotherVar, two actions
      // are added in order: create and assign anotherVar, then create and assign _var.
      if (_varDoesntExist) {
        if (anotherVar != null) {
          scopeFix = new CreateJSFieldFromParameterAction(anotherVar);
          // Both the inner create action and the outer assign wrapper are registered on
          // elementToHighlight.
          scopeFix.registerElementRefForFix(elementToHighlight, null);
          scopeFix = assignParameterToFieldAction(parameterName, anotherVar, className, scopeFix);
          scopeFix.registerElementRefForFix(elementToHighlight, null);
          fixes.add(scopeFix);
        }
        scopeFix = new CreateJSFieldFromParameterAction(_var);
        scopeFix.registerElementRefForFix(elementToHighlight, null);
      }
      // When neither field exists this targets _var; otherwise it targets varToUse, which is _var
      // or the alternative field found above.
      scopeFix = assignParameterToFieldAction(parameterName, _varDoesntExist ? _var : varToUse, className, scopeFix);
      scopeFix.registerElementRefForFix(elementToHighlight, null);
      fixes.add(scopeFix);
    }
  }

  /**
   * Goes through getInstance() rather than this, so whichever factory getInstance() returns builds
   * the action; the arguments are reordered to match its signature.
   */
  private static FixAndIntentionAction assignParameterToFieldAction(String parameterName,
                                                                    String _var,
                                                                    String className,
                                                                    FixAndIntentionAction scopeFix) {
    return getInstance().assignParameterToFieldAction(scopeFix, _var, parameterName, className);
  }

  public LocalQuickFix typeScriptImplementMembersFix(JSClass jsClass, boolean includeSelf) {
    return new TypeScriptImplementAllMembersFix(jsClass, false, includeSelf);
  }

  public LocalQuickFix typeScriptImplementMembersAbstractFix(JSClass jsClass) {
    // Same fix class as typeScriptImplementMembersFix, but with the second flag true and
    // includeSelf fixed to false.
    return new TypeScriptImplementAllMembersFix(jsClass, true, false);
  }

  public LocalQuickFix createInsertTypeGuardFix(@NotNull PsiElement element, @NotNull JSType type, @NotNull TypeScriptTypeGuardFixHelper.JSTypeGuardFixData data) {
    return new TypeScriptInsertTypeGuardFix(element, type, data);
  }

  public InspectionJSFix renameFix() {
    return new RenameFix();
  }

  /**
   * Returns two fixes built from one TypeScriptAddImportStatementFix: the plain import first, then
   * the import-all variant it derives.
   */
  @NotNull
  public List<LocalQuickFix> typeScriptAddImportStatementFix(String exportFileName, @NotNull PsiElement context) {
    final TypeScriptAddImportStatementFix addImportFix = new TypeScriptAddImportStatementFix(exportFileName, context);
    // ContainerUtil.newArrayList produces a mutable list, so callers can add more fixes to it.
    return ContainerUtil.newArrayList(new LocalQuickFix[]{addImportFix, addImportFix.createImportAllFix()});
  }

  @Override
  public FixAndIntentionAction replaceImplementsKeywordByExtendsFix(@NotNull JSReferenceList referenceList) {
    return new JSReplaceImplementsExtendsKeyword(referenceList);
  }

  @Override
  public LocalQuickFix createAddTypeMembersByLiteralFix(JSObjectLiteralExpression fieldLiteralOwner,
                                                        Collection<String> addedMembers,
                                                        JSClass aClass) {
    return new JSAddTypeMembersByLiteralFix(aClass, fieldLiteralOwner, addedMembers);
  }

  @NotNull
  public List<LocalQuickFix> typeScriptConfigFixes(JSElement elementToFix, PsiElement elementFixTo) {
    // Wraps the single config fix in a mutable list so callers can extend it.
    return ContainerUtil.newArrayList(new LocalQuickFix[]{new TypeScriptAddFileToConfigFix(elementToFix, elementFixTo)});
  }

  @NotNull
  public TypeScriptReferencePathValidator typeScriptReferencePathValidator() {
    // Returns the shared INSTANCE rather than a new object on each call.
    return TypeScriptReferencePathValidatorImpl.INSTANCE;
  }

  /**
   * accessType and jsNamespace may both be null and are forwarded unchanged.
   */
  public LocalQuickFixAndIntentionActionOnPsiElement createChangeVisibilityFix(@NotNull JSAttributeListOwner owner,
                                                                               @Nullable JSAttributeList.AccessType accessType,
                                                                               @Nullable String jsNamespace) {
    return new JSSetElementVisibilityFix(owner, accessType, jsNamespace);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createAddRemoveSharpFix(@NotNull JSReferenceExpression expression,
                                                                             boolean addSharp) {
    return new JSAddRemoveSharpFix(expression, addSharp);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement insertModifier(@NotNull JSAttributeListOwner element,
                                                                    @NotNull JSAttributeList.ModifierType modifierType) {
    return new JSInsertModifierFix(element, modifierType);
  }

  @Override
  @NotNull
  public SuppressQuickFix suppressByCommentFix(@NotNull HighlightDisplayKey key,
                                               @NotNull Class<? extends JSSuppressionHolder> scopeILocalInspectionHolder,
                                               @NotNull String message) {
    return new JSSuppressByCommentFix(key, scopeILocalInspectionHolder, message);
  }

  /**
   * The dialect is checked only for null. Any detected dialect, ActionScript included, gets the
   * ES6 constructor fix.
   */
  @Override
  public LocalQuickFix createConstructorFix(@NotNull JSCallExpression callExpression, @NotNull JSClass enclosingClass) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(callExpression);
    if (holder == null) return QuickFixes.EMPTY_FIX;

    return new ES6CreateConstructorFix(callExpression, enclosingClass);
  }

  @Override
  public LocalQuickFix insertUseStrict(@NotNull JSExecutionScope executionScope) {
    // Anonymous fix bound to the execution scope element; the framework passes that element back
    // as startElement when the fix runs.
    return new LocalQuickFixOnPsiElement(executionScope) {
      @NotNull
      @Override
      public String getText() {
        // The menu text and the family name are the same bundle message.
        return getFamilyName();
      }

      @NotNull
      @Override
      public String getFamilyName() {
        return JavaScriptBundle.message("js.strict.mode.inspection.fix");
      }

      @Override
      public void invoke(@NotNull Project project,
                         @NotNull PsiFile file,
                         @NotNull PsiElement startElement,
                         @NotNull PsiElement endElement) {
        // Quote character and semicolon follow the JavaScript code style in effect at the element.
        // For example, a single quote and ";" give 'use strict'; followed by a newline.
        final String quote = JSCodeStyleSettings.getQuote(startElement);
        final String semicolon = JSCodeStyleSettings.getSemicolon(startElement);
        final String text = quote + "use strict" + quote + semicolon + "\n";

        // The directive is inserted as raw text into the file's document rather than as a new PSI
        // element, so the trailing newline pushes the existing code down a line.
        final Document doc = PsiDocumentManager.getInstance(project).getDocument(file);
        // The fix relies on every file it runs on having a document; with assertions disabled, a
        // null document would fail on the next line.
        assert doc != null;
        // Inserted at startElement's text offset, ahead of the text already there.
        doc.insertString(startElement.getTextOffset(), text);
      }
    };
  }

  @Override
  @NotNull
  public LocalQuickFix implementJSDocMethodsFix(@NotNull String className,
                                                @NotNull Map<JSMethodToImplement.MethodKey, JSMethodToImplement> methods) {
    return new ImplementJSDocMethodsFix(className, methods);
  }

  @NotNull
  @Override
  public LocalQuickFix removeInitializerFix() {
    return new JSRemoveInitializerQuickFix();
  }

  @NotNull
  @Override
  public LocalQuickFix changeConstructorAccessRightsFix(@NotNull JSFunction node, @NotNull JSAttributeList.AccessType newAccessType) {
    return new TypeScriptChangeConstructorAccessRightsFix(node, newAccessType);
  }

  @NotNull
  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createMakeFunctionAsyncFix(@NotNull JSFunction node) {
    return new ES6MakeFunctionAsyncFix(node);
  }

  @Override
  public LocalQuickFix createForEachToForOfFix() {
    return new JSReplaceForEachWithForOfFix();
  }

  @NotNull
  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createInitializeParameterFix(JSParameterListElement node, String suggestedType) {
    return new JSInitializeParameterFix(node, suggestedType);
  }

  @Override
  public LocalQuickFix createJoinDeclarationAndAssignmentFix(JSVariable variable, JSReferenceExpression reference) {
    return new JSJoinDeclarationAndAssignmentFix(variable, reference);
  }

  @Override
  public LocalQuickFix createInsertAwaitFix(JSExpression expression, boolean addParens) {
    return new ES6InsertAwaitFix(expression, addParens);
  }

  @Override
  public LocalQuickFix createWrapWithGenericTypeFix(@NotNull String genericTypeName, @NotNull TypeScriptType element) {
    return new TypeScriptWrapWithGenericTypeFix(genericTypeName, element);
  }

  @Override
  public JSFixFactory.FixWithComponent disableSmartCastFix() {
    return new TypeScriptDisableSmartCastIntention();
  }

  @NotNull
  @Override
  public LocalQuickFix addGenericArgumentFix(@NotNull final TypeScriptTypeArgumentsListOwner element) {
    return new TypeScriptAddGenericArgumentsFix(element);
  }

  @NotNull
  @Override
  public LocalQuickFix removeGenericArgumentFix(@NotNull final JSElement element) {
    return new TypeScriptRemoveGenericArgumentsFix(element);
  }

  @NotNull
  @Override
  public LocalQuickFix removeReadonlyModifierFix(@NotNull JSAttributeListOwner element) {
    return new JSRemoveReadonlyModifierFix(element);
  }

  /**
   * True only when the editor setting to show quick documentation on mouse-over is turned off.
   */
  @Override
  public boolean isShowSmartCastText() {
    return !EditorSettingsExternalizable.getInstance().isShowQuickDocOnMouseOverElement();
  }
}
