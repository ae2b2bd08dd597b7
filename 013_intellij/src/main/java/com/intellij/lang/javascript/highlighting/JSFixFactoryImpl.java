/*
 * Builds the concrete quick fixes and intentions that JavaScript, TypeScript and ActionScript
 * highlighting offers, by overriding each factory method of JSFixFactory. Most methods pass their
 * arguments straight to one fix constructor. A few choose the fix by the element's dialect and
 * return null or QuickFixes.EMPTY_FIX when no dialect applies. addFixesForFields works out which
 * field a constructor or setter parameter should be stored into and appends create-field and
 * assignment fixes to the caller's list. insertUseStrict defines its fix inline, inserting a
 * directive into the document.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.QuickFixes;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.JSReplaceImplementsExtendsKeyword;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.AssignParameterToFieldAction;
import com.intellij.lang.javascript.inspections.CreateFieldFromParameterAction;
import com.intellij.lang.javascript.inspections.DownloadLibraryQuickFix;
import com.intellij.lang.javascript.inspections.ES6CreateClassOrInterfaceFix;
import com.intellij.lang.javascript.inspections.ES6CreateConstructorFix;
import com.intellij.lang.javascript.inspections.JSMoveToScopeStartIntentionAction;
import com.intellij.lang.javascript.inspections.JSRemoveElementLocalQuickFix;
import com.intellij.lang.javascript.inspections.JSSuppressByCommentFix;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSNamedElementKind;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.changeSignature.JSMethodDescriptor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.ActionScriptCreateClassOrInterfaceFix;
import com.intellij.lang.javascript.validation.fixes.AddConstructorAndSuperInvocationFix;
import com.intellij.lang.javascript.validation.fixes.AddSuperInvocationFix;
import com.intellij.lang.javascript.validation.fixes.ChangeSignatureFix;
import com.intellij.lang.javascript.validation.fixes.ChangeTypeFix;
import com.intellij.lang.javascript.validation.fixes.CreateInheritanceFix;
import com.intellij.lang.javascript.validation.fixes.CreateJSFunctionFromArgumentIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSFunctionIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSNamespaceIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSParameterIntentionAction;
import com.intellij.lang.javascript.validation.fixes.CreateJSVariableIntentionAction;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.javascript.validation.fixes.ImplementJSDocMethodsFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix;
import com.intellij.lang.javascript.validation.fixes.JSInsertModifierFix;
import com.intellij.lang.javascript.validation.fixes.JSRemoveInitializerQuickFix;
import com.intellij.lang.javascript.validation.fixes.JSSetElementVisibilityFix;
import com.intellij.lang.javascript.validation.fixes.MakeMethodStaticFix;
import com.intellij.lang.javascript.validation.fixes.RemoveASTNodeFix;
import com.intellij.lang.javascript.validation.fixes.RenameReferenceFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementAllMembersFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptInsertTypeGuardFix;
import com.intellij.lang.typescript.intentions.TypeScriptAddFileToConfigFix;
import com.intellij.lang.typescript.intentions.TypeScriptAddImportStatementFix;
import com.intellij.lang.typescript.intentions.TypeScriptChangeConstructorAccessRightsFix;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidatorImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.InspectionJSFix;
import com.ixretro.inspectjs.fix.RenameFix;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Holds no state of its own, so each call returns a new fix object except
 * typeScriptReferencePathValidator, which hands out a shared instance.
 */
public class JSFixFactoryImpl extends JSFixFactory {
  /**
   * Offers an implement-all-members fix only for TypeScript elements and returns null for every
   * other dialect, so callers must check the result; the type argument is not used in choosing the
   * fix.
   */
  @Override
  public LocalQuickFix createImplementMembersFix(JSExpression expressions, JSType type) {
    if (DialectDetector.isTypeScript(expressions)) {
      return new TypeScriptImplementAllMembersFix(expressions, false);
    }
    else {
      return null;
    }
  }

  @Override
  public LocalQuickFix changeTypeFix(JSNamedElement parameter, String type, String category) {
    return new ChangeTypeFix(parameter, type, category);
  }

  @Override
  public LocalQuickFix changeSignatureFix(JSFunction function, Function<JSParameterListElement, String> type, String overriddenReturnType) {
    List<JSParameterInfo> parameters = JSMethodDescriptor.getParameters(function, type);
    final JSFunction topMethod = JSInheritanceUtil.findTopMethods(function).iterator().next();

    final ChangeSignatureFix fix = new ChangeSignatureFix(topMethod, parameters);
    fix.setOverriddenReturnType(overriddenReturnType);

    return fix;
  }

  @Override
  public LocalQuickFix createInheritanceFix(JSClass clazz, PsiElement parent) {
    return new CreateInheritanceFix(parent, clazz.getQualifiedName(), clazz.isInterface());
  }

  @Override
  public LocalQuickFix jsInsertCastFix(String type, @NotNull DialectOptionHolder holder) {
    return new JSInsertCastFix(type, holder);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String messageKey,
                                                                      boolean removeCStyleBody,
                                                                      @NotNull ASTNode elementToRemove,
                                                                      @NotNull ASTNode stopAt) {
    return new RemoveASTNodeFix(messageKey, removeCStyleBody, elementToRemove, stopAt);
  }

  @Override
  public LocalQuickFix renameReferenceFix() {
    return new RenameReferenceFix();
  }

  @Override
  public LocalQuickFix createJSVariableIntentionAction(String variableName, boolean exists, boolean openTemplate) {
    return new CreateJSVariableIntentionAction(variableName, exists, openTemplate);
  }

  @Override
  public LocalQuickFix createJSParameterIntentionAction(String name) {
    return new CreateJSParameterIntentionAction();
  }

  @Override
  public LocalQuickFix createJSFunctionIntentionAction(String name, boolean mxml) {
    return new CreateJSFunctionIntentionAction(name, mxml);
  }

  @Override
  public LocalQuickFix createJSFunctionFromArgumentIntentionAction(String name,
                                                                   JSExpression qualifier,
                                                                   boolean mxml) {
    return new CreateJSFunctionFromArgumentIntentionAction(name, qualifier, mxml);
  }

  @Override
  public LocalQuickFix createClassOrInterfaceFix(JSReferenceExpression referenceExpression,
                                                 boolean interfaceRequired,
                                                 @Nullable JSArgumentList argumentList,
                                                 @Nullable JSType expectedType) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(referenceExpression);
    if (dialect == null) return QuickFixes.EMPTY_FIX;
    if (dialect.isECMA4) {
      return new ActionScriptCreateClassOrInterfaceFix(referenceExpression, interfaceRequired, argumentList, expectedType);
    }
    else {
      return new ES6CreateClassOrInterfaceFix(referenceExpression, interfaceRequired, argumentList, expectedType);
    }
  }

  @Override
  public IntentionAction addSuperInvocationFix(JSFunction constructor, @Nullable JSFunction superConstructor) {
    return new AddSuperInvocationFix(constructor, superConstructor);
  }

  @Override
  public IntentionAction addConstructorAndSuperInvocationFix(JSClass aClass, JSFunction superConstructor) {
    return new AddConstructorAndSuperInvocationFix(aClass, superConstructor);
  }

  @Override
  public LocalQuickFix changeSignatureFix(JSFunction function,
                                          @Nullable JSArgumentList argumentList) {
    return new ChangeSignatureFix(function, argumentList);
  }

  @Override
  public LocalQuickFix createJSNamespaceIntentionAction(String name) {
    return new CreateJSNamespaceIntentionAction(name);
  }

  @Override
  public LocalQuickFix makeMethodStaticFix() {
    return new MakeMethodStaticFix();
  }

  @Override
  public FixAndIntentionAction assignParameterToFieldAction(FixAndIntentionAction fix, String fieldName, String parameterName, String className) {
    return new AssignParameterToFieldAction(fix, fieldName, parameterName, className);
  }

  @Override
  public LocalQuickFix downloadLibraryQuickFix() {
    return new DownloadLibraryQuickFix();
  }

  @Override
  public LocalQuickFix jsMoveToScopeStartIntentionAction(boolean requiresStrictMode) {
    return new JSMoveToScopeStartIntentionAction(requiresStrictMode);
  }

  @Override
  public FixAndIntentionAction removeElementLocalQuickFix(JSNamedElementKind kind, String reference) {
    return new JSRemoveElementLocalQuickFix(kind, reference);
  }

  @Override
  public void addFixesForFields(JSFunction function, PsiElement element, String parameterName, List<LocalQuickFix> fixes) {
    PsiElement parent = JSResolveUtil.findParent(function);
    if (parent instanceof JSClass) {
      // we have a method, like setImageSource(imageSource:Object) for accessor imageSource
      // or setButtonLabel(ButtonLabel:String) for accessor with another name like "label"
      String fieldName = JSRefactoringUtil.transformAccessorNameToPropertyName(function.isSetProperty() ? function.getName() : parameterName, function.getProject());
      String accessor2FieldName = function.isSetProperty() ? null : JSRefactoringUtil.transformVarNameToAccessorName(parameterName, function.getProject());
      if (StringUtil.equals(fieldName, accessor2FieldName)) accessor2FieldName = null;


      String className = ((JSClass)parent).getName();
      // Worked cases, with fieldName "a" and accessor2FieldName "b": if the class has "a", one
      // assignment to "a" is added; if it has "b" but not "a", one assignment to "b" is added; if
      // it has neither, an assignment that first creates "b" is added, then one that first creates
      // "a".
      boolean nonExistFieldName;

      nonExistFieldName = (((JSClass)parent).findFieldByName(fieldName)) == null;
      String existingFieldName = fieldName;
      // The second name is checked only when the first is missing, so existingFieldName ends on
      // whichever name was found, or on the second name when neither exists.
      if (nonExistFieldName && accessor2FieldName != null) {
        nonExistFieldName = (((JSClass)parent).findFieldByName(accessor2FieldName)) == null;
        existingFieldName = accessor2FieldName;
      }
      FixAndIntentionAction newField = null;

      if (nonExistFieldName) {
        // When both names are missing, the fix for the accessor-derived name is added first, ahead
        // of the fix for fieldName below.
        if (accessor2FieldName != null) {
          newField = new CreateFieldFromParameterAction(accessor2FieldName);
          // Each fix registers the same element, so all the fixes added here refer to the element
          // that was passed in.
          newField.registerElementRefForFix(element, null);
          FixAndIntentionAction assignmentOfAccessor2Field = assignParameterToFieldAction(parameterName, accessor2FieldName, className, newField);
          assignmentOfAccessor2Field.registerElementRefForFix(element, null);
          fixes.add(assignmentOfAccessor2Field);
        }

        // newField is overwritten here, so the final assignment wraps the create action for
        // fieldName, not for the accessor-derived name.
        newField  = new CreateFieldFromParameterAction(fieldName);
        newField.registerElementRefForFix(element, null);
      }
      
      // When no field exists the final assignment targets fieldName, whose create action newField
      // holds; when a field was found it targets that field and newField is still null, so no
      // field is created.
      FixAndIntentionAction assignment = assignParameterToFieldAction(parameterName, nonExistFieldName ? fieldName : existingFieldName, className, newField);
      assignment.registerElementRefForFix(element, null);
      fixes.add(assignment);
    }
  }
  
  /**
   * Reorders the arguments to match the factory's signature and routes the call through
   * JSFixFactory.getInstance(), so the assignment action comes from whichever factory instance
   * that returns.
   */
  private static FixAndIntentionAction assignParameterToFieldAction(String parameterName, String fieldName, String className, FixAndIntentionAction newField) {
    return JSFixFactory.getInstance().assignParameterToFieldAction(newField, fieldName, parameterName, className);
  }

  @Override
  public IntentionAction typeScriptImplementMembersFix(JSClass clazz) {
    return new TypeScriptImplementAllMembersFix(clazz, false);
  }

  @Override
  public IntentionAction typeScriptImplementMembersAbstractFix(JSClass clazz) {
    return new TypeScriptImplementAllMembersFix(clazz, true);
  }

  @Override
  public LocalQuickFix createInsertTypeGuardFix(@NotNull final PsiElement element,
                                                @NotNull JSType type,
                                                @NotNull TypeGuardSurroundKind surroundKind,
                                                String discriminatedPropertyTestName,
                                                boolean isValue, boolean allowSimplifyForNullable) {
    return new TypeScriptInsertTypeGuardFix(element, type, surroundKind, discriminatedPropertyTestName, isValue, allowSimplifyForNullable);
  }

  @Override
  public InspectionJSFix renameFix() {
    return new RenameFix();
  }

  @Override
  public LocalQuickFix typeScriptAddImportStatementFix(String qualifiedName, @NotNull PsiElement contextElement) {
    return new TypeScriptAddImportStatementFix(qualifiedName, contextElement);
  }

  @Override
  public FixAndIntentionAction replaceImplementsKeywordByExtendsFix(@NotNull JSReferenceList extendsList) {
    return new JSReplaceImplementsExtendsKeyword(extendsList);
  }

  @NotNull
  @Override
  public List<LocalQuickFix> typeScriptConfigFixes(JSElement element, PsiElement referencedElement) {
    return ContainerUtil.newArrayList(new TypeScriptAddFileToConfigFix(element, referencedElement));
  }

  @NotNull
  @Override
  public TypeScriptReferencePathValidator typeScriptReferencePathValidator() {
    // Returns the shared validator instance rather than a new object on each call.
    return TypeScriptReferencePathValidatorImpl.INSTANCE;
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement createChangeVisibilityFix(@NotNull final JSAttributeListOwner owner, @Nullable final JSAttributeList.AccessType accessType, @Nullable final String namespace) {
    return new JSSetElementVisibilityFix(owner, accessType, namespace);
  }

  @Override
  public LocalQuickFixAndIntentionActionOnPsiElement insertModifier(@NotNull final JSAttributeListOwner owner,
                                                                    @NotNull final JSAttributeList.ModifierType modifierType) {
    return new JSInsertModifierFix(owner, modifierType);
  }

  @Override
  public SuppressQuickFix suppressByCommentFix(final HighlightDisplayKey key, final Class<? extends JSSuppressionHolder> ignoreDeclarationClass) {
    return new JSSuppressByCommentFix(key, ignoreDeclarationClass);
  }

  @Override
  public LocalQuickFix createConstructorFix(@NotNull final JSCallExpression callExpression, @NotNull final JSClass clazz) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
    if (dialect == null) return QuickFixes.EMPTY_FIX;
    return new ES6CreateConstructorFix(callExpression, clazz);
  }

  @Override
  public LocalQuickFix insertUseStrict(@NotNull JSExecutionScope scope) {
    return new LocalQuickFixOnPsiElement(scope) {
      @Override
      @NotNull
      public String getFamilyName() {
        return JSBundle.message("js.strict.mode.inspection.fix");
      }

      @NotNull
      @Override
      public String getText() {
        // The text shown to the user is the same bundle message as the family name.
        return getFamilyName();
      }

      @Override
      public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {

        // The quote and semicolon follow the file's code style. With a single quote and ";" the
        // inserted text is 'use strict'; followed by a newline, so the code that was there moves
        // to the next line.
        final String singleQuote = JSCodeStyleSettings.getQuote(file);
        String statement = "use strict";
        final String semicolon = JSCodeStyleSettings.getSemicolon(file);
        String text = singleQuote + statement + singleQuote + semicolon + "\n";
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        // The edit goes straight into the document rather than through the PSI tree, so it depends
        // on the file having a document attached; the assert checks that when assertions are
        // enabled.
        assert document != null;
        document.insertString(startElement.getTextOffset(), text);
      }
    };
  }

  @Override
  @NotNull
  public LocalQuickFix implementJSDocMethodsFix(@NotNull String classFqn, @NotNull Map<String, String> workingMethods) {
    return new ImplementJSDocMethodsFix(classFqn, workingMethods);
  }

  @Override
  @NotNull
  public LocalQuickFix removeInitializerFix() {
    return new JSRemoveInitializerQuickFix();
  }

  @Override
  @NotNull
  public LocalQuickFix changeConstructorAccessRightsFix(@NotNull JSFunction constructor, @NotNull JSAttributeList.AccessType newAccessType) {
    return new TypeScriptChangeConstructorAccessRightsFix(constructor, newAccessType);
  }
}
