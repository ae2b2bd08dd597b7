/*
 * Declares the factory operations through which callers obtain JavaScript and TypeScript quick
 * fixes and intention actions, and a static getInstance that looks up the registered
 * implementation as a service. Every method is abstract except getInstance and the two-argument
 * removeASTNodeFix, which forwards to the four-argument form. Results take several shapes:
 * LocalQuickFix, IntentionAction, FixAndIntentionAction, the combined
 * LocalQuickFixAndIntentionActionOnPsiElement, InspectionJSFix, a list of fixes, or a validator,
 * and one method returns nothing.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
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
import com.intellij.openapi.components.ServiceManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.ixretro.inspectjs.InspectionJSFix;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public abstract class JSFixFactory {
  /**
   * Each call asks ServiceManager for the JSFixFactory service, so the object returned is
   * whichever subclass is registered, such as EmptyJSFixFactory; this class keeps no state of its
   * own.
   */
  public static JSFixFactory getInstance() {
    return ServiceManager.getService(JSFixFactory.class);
  }

  public abstract LocalQuickFix changeTypeFix(JSNamedElement type, final String fieldName, final String fieldType);

  /**
   * Takes the target function and a mapper from each JSParameter to a String; the other
   * changeSignatureFix overload works instead from an element and an array of argument
   * expressions.
   */
  public abstract LocalQuickFix changeSignatureFix(JSFunction function, Function<JSParameter, String> parameterStringFunction, final String name);

  public abstract LocalQuickFix createInheritanceFix(JSClass aClass, PsiElement addToElement);

  public abstract LocalQuickFix jsInsertCastFix(final String type, final DialectOptionHolder holder);

  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(final String s, final ASTNode astNode) {
    // Convenience form that passes false for removeOnlyNode and the single node as both node
    // arguments, so subclasses implement only the four-argument method.
    return removeASTNodeFix(s, false, astNode, astNode);
  }

  public abstract LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle") final String s,
                                                                               boolean removeOnlyNode,
                                                                               @NotNull ASTNode astNode,
                                                                               @NotNull ASTNode astNode2);

  public abstract LocalQuickFix renameReferenceFix();

  public abstract LocalQuickFix createJSVariableIntentionAction(String name, boolean isLocal, boolean isConstant);

  public abstract LocalQuickFix createJSParameterIntentionAction(final String name);

  public abstract LocalQuickFix createJSFunctionIntentionAction(final String name, final boolean localScope);

  public abstract LocalQuickFix createJSFunctionFromArgumentIntentionAction(final String name,
                                                                            final JSExpression anchorArgumentOrReferenceExpressionOfRefExpr,
                                                                            final boolean isNeedToPassUnknownValues);

  public abstract LocalQuickFix createClassOrInterfaceFix(JSReferenceExpression refExpr,
                                                          boolean isClass,
                                                          JSArgumentList constructorArgDeclaration,
                                                          JSType relatedType);

  public abstract IntentionAction addSuperInvocationFix(JSReferenceExpression superExprAnchor, final JSFunction containingFun);


  public abstract IntentionAction addConstructorAndSuperInvocationFix(JSReferenceExpression superExprAnchor, final JSFunction containingFun);

  public abstract LocalQuickFix changeSignatureFix(PsiElement badElement, final JSExpression[] arguments);

  public abstract LocalQuickFix createJSNamespaceIntentionAction(final String refName);

  public abstract LocalQuickFix makeMethodStaticFix();

  /**
   * The FixAndIntentionAction return type lets one object act both as a quick fix and as an
   * intention, as EmptyJSFixFactory shows by returning it under both types.
   */
  public abstract FixAndIntentionAction createFieldFromParameterAction(String parameterName);

  /**
   * Receives another FixAndIntentionAction as input, together with proposed field and parameter
   * names and a string of items.
   */
  public abstract FixAndIntentionAction assignParameterToFieldAction(FixAndIntentionAction action,
                                                                     String proposedFieldName, String proposedParam,
                                                                     final String itemsAsString);

  public abstract LocalQuickFix downloadLibraryQuickFix();

  public abstract LocalQuickFix jsMoveToScopeStartIntentionAction(boolean isVar);

  public abstract FixAndIntentionAction removeElementLocalQuickFix(JSNamedElementKind kind, String name);

  /**
   * Returns void, so any fixes an implementation produces can reach the caller only through the
   * supplied list.
   */
  public abstract void addFixesForFields(JSFunction constructor, PsiElement nameExpr, String constructorText, List<LocalQuickFix> fixes);

  public abstract IntentionAction typeScriptImplementMethodsFix(JSClass clazzInProgress);

  public abstract LocalQuickFix createInsertTypeGuardFix(PsiElement element, String type);

  /**
   * The only method that returns an InspectionJSFix rather than a platform fix type.
   */
  public abstract InspectionJSFix renameFix();

  public abstract LocalQuickFix typeScriptAddImportStatementFix(@NotNull JSReferenceExpression referenceExpression);

  public abstract FixAndIntentionAction replaceImplementsKeywordByExtendsFix(JSReferenceList referenceList);

  /**
   * Implementations must return a list, possibly empty, and never null.
   */
  @NotNull
  public abstract List<LocalQuickFix> typeScriptConfigFixes(JSReferenceExpression referenceExpression, PsiElement element);

  /** Adds the async modifier to the function, so that await may be used in it. */
  @NotNull
  public abstract LocalQuickFixAndIntentionActionOnPsiElement createMakeFunctionAsyncFix(@NotNull JSFunction function);

  /** Turns an array.forEach(callback) call into a for..of loop. */
  public abstract LocalQuickFix createForEachToForOfFix();

  /** Checks the reference-path comments of TypeScript files. */
  @NotNull
  public abstract com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator typeScriptReferencePathValidator();
}
