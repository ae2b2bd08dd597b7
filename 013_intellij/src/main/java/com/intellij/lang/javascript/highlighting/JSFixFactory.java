/*
 * Declares a factory of quick fixes and intention actions for JavaScript and TypeScript code.
 * Callers obtain it as a service through getInstance. Nearly every method is abstract, so the
 * concrete fix objects come from whichever implementation is registered for the service. The only
 * concrete members are getInstance and the single-node overload of removeASTNodeFix.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectOptionHolder;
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
import com.intellij.lang.javascript.psi.resolve.JSNamedElementKind;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.lang.typescript.psi.TypeScriptReferencePathValidator;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.ixretro.inspectjs.InspectionJSFix;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public abstract class JSFixFactory {
  /**
   * Takes the expression being checked and the type it is checked against; how the missing members
   * are found is left to the implementation.
   */
  public abstract LocalQuickFix createImplementMembersFix(JSExpression myExpression, final JSType contextType);

  /**
   * Looks the factory up through ServiceManager on every call instead of caching it, so the
   * registered service implementation decides which subclass callers receive.
   */
  public static JSFixFactory getInstance() {
    return ServiceManager.getService(JSFixFactory.class);
  }

  public abstract LocalQuickFix changeTypeFix(JSNamedElement nameIdentifier, String type, String typeString);

  /**
   * This overload takes a function that turns each parameter-list element into its displayed text,
   * plus text describing the old signature; a second overload further down works from a call's
   * argument list instead.
   */
  public abstract LocalQuickFix changeSignatureFix(final JSFunction function,
                                                   Function<JSParameterListElement, String> parameterPresentationProducer,
                                                   String oldSignatureDescription);

  public abstract LocalQuickFix createInheritanceFix(JSClass aClass,
                                                     final PsiElement referenceToRemove);

  public abstract LocalQuickFix jsInsertCastFix(String typeString, DialectOptionHolder dialectHolder);

  public abstract LocalQuickFix jsInsertPrimitiveWrapperFix(String typeString);

  /**
   * Removes exactly one node by passing it as both the first and the last node of the range, with
   * ignoreComments set to false. The description here has no PropertyKey annotation and the node
   * has no NotNull annotation, yet both are forwarded to parameters that declare them.
   */
  public LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(String description,
                                                                      ASTNode action) {
    return removeASTNodeFix(description, false, action, action);
  }

  /**
   * The description must be a key into the messages.JavaScriptBundle resource bundle rather than
   * display text. The removed range runs from firstNodeToRemove through lastNodeToRemove, and both
   * ends must be non-null.
   */
  public abstract LocalQuickFixAndIntentionActionOnPsiElement removeASTNodeFix(@NotNull @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String description,
                                                                      final boolean ignoreComments,
                                                                      @NotNull ASTNode firstNodeToRemove,
                                                                      @NotNull ASTNode lastNodeToRemove);

  public abstract LocalQuickFix renameReferenceFix();

  /**
   * The flags are passed through unchanged to the implementation, which decides what const, static
   * and the ES6-directives setting mean for the created variable.
   */
  public abstract LocalQuickFix createJSVariableIntentionAction(String variableName, boolean isConst,
                                                                boolean isStatic, boolean isES6Directives);

  public abstract LocalQuickFix createJSParameterIntentionAction(String parameterName);

  public abstract LocalQuickFix createJSFunctionIntentionAction(String name, boolean isFunction,
                                                                final boolean isES6Directives);

  public abstract LocalQuickFix createJSFunctionFromArgumentIntentionAction(String name, JSExpression arg,
                                                                            final boolean es6Directives);

  /**
   * Both the argument list and the expected type may be null, so implementations must cope with a
   * bare reference and nothing else to go on.
   */
  public abstract LocalQuickFix createClassOrInterfaceFix(JSReferenceExpression reference, boolean isClass,
                                                          @Nullable JSArgumentList argumentList, @Nullable JSType expectedType);

  /**
   * The returned fix is an IntentionAction rather than a LocalQuickFix, and aSuperFun may be null,
   * so the implementation has to handle a missing super function.
   */
  public abstract IntentionAction addSuperInvocationFix(JSFunction function, @Nullable JSFunction aSuperFun);

  /**
   * Unlike addSuperInvocationFix, the super function carries no Nullable annotation here.
   */
  public abstract IntentionAction addConstructorAndSuperInvocationFix(JSClass jsClass, JSFunction aSuperFun);

  /**
   * The argument list may be null, in which case the implementation has no call to derive the new
   * signature from.
   */
  public abstract LocalQuickFix changeSignatureFix(final JSFunction function,
                                                   @Nullable final JSArgumentList argumentList);

  /**
   * The target function and the call to it are both required, unlike in the two plain
   * changeSignatureFix overloads.
   */
  public abstract LocalQuickFix changeSignatureWithDelegationUpdateFix(final JSFunction function,
                                                                       @NotNull final JSFunction targetFunction,
                                                                       @NotNull final JSCallExpression targetFunctionCall);

  public abstract LocalQuickFix createJSNamespaceIntentionAction(String namespaceToCreate);

  public abstract LocalQuickFix makeMethodStaticFix();

  /**
   * Takes an existing FixAndIntentionAction along with a name, a type and initializer text, and
   * returns another FixAndIntentionAction built from them.
   */
  public abstract FixAndIntentionAction assignParameterToFieldAction(final FixAndIntentionAction oldCreateFromUsage,
                                                                     final String variableName,
                                                                     final String type,
                                                                     final String initializerString);

  public abstract LocalQuickFix downloadLibraryQuickFix();

  public abstract LocalQuickFix jsMoveToScopeStartIntentionAction(boolean showMovingVarWarningOnly);

  /**
   * The returned object is a FixAndIntentionAction, keyed by the kind of named element and its
   * name.
   */
  public abstract FixAndIntentionAction removeElementLocalQuickFix(final JSNamedElementKind type, final String name);

  /**
   * Returns nothing; any fixes it creates are added to the caller-supplied patchers list, so that
   * list must be mutable.
   */
  public abstract void addFixesForFields(final JSFunction node, final PsiElement nodeToFix, final String myName,
                                         final List<LocalQuickFix> patchers);

  public abstract IntentionAction typeScriptImplementMembersFix(final JSClass jsClass);

  public abstract IntentionAction typeScriptImplementMembersAbstractFix(final JSClass jsClass);

  /**
   * Only equalityCheckString may be null. The two booleans select string equality and whether the
   * guarded value has to be an array.
   */
  public abstract LocalQuickFix createInsertTypeGuardFix(@NotNull final PsiElement typeGuardAnchor,
                                                         @NotNull final JSType alternativeType,
                                                         @NotNull final TypeGuardSurroundKind surroundKind,
                                                         @Nullable final String equalityCheckString,
                                                         final boolean isStringEquality,
                                                         final boolean hasToBeArray);

  /**
   * Returns an InspectionJSFix rather than the LocalQuickFix that most methods here produce.
   */
  public abstract InspectionJSFix renameFix();
  public abstract LocalQuickFix typeScriptAddImportStatementFix(String qualifiedName, @NotNull PsiElement realSearchScopeElement);

  public abstract FixAndIntentionAction replaceImplementsKeywordByExtendsFix(final JSReferenceList referenceList);

  /**
   * Declared never to return null, so an empty list is how an implementation signals that no fixes
   * apply.
   */
  @NotNull
  public abstract List<LocalQuickFix> typeScriptConfigFixes(final JSElement coreElement, final PsiElement element);

  /**
   * Returns a validator object rather than a fix, and is declared never to return null.
   */
  @NotNull
  public abstract TypeScriptReferencePathValidator typeScriptReferencePathValidator();

  /**
   * Both the requested access type and the target namespace are optional, while the element whose
   * visibility changes is required.
   */
  public abstract LocalQuickFixAndIntentionActionOnPsiElement createChangeVisibilityFix(@NotNull final JSAttributeListOwner namedElement,
                                                                                        @Nullable JSAttributeList.AccessType requestedAccessType,
                                                                                        @Nullable String namespaceToPutInto);

  public abstract LocalQuickFixAndIntentionActionOnPsiElement createAddRemoveSharpFix(@NotNull JSReferenceExpression reference,
                                                                                      boolean sharpNeed);

  public abstract LocalQuickFixAndIntentionActionOnPsiElement insertModifier(@NotNull final JSAttributeListOwner element,
                                                                             @NotNull final JSAttributeList.ModifierType modifierType);

  /**
   * The class argument must be a JSSuppressionHolder subtype and is paired with the inspection's
   * display key.
   */
  public abstract SuppressQuickFix suppressByCommentFix(final HighlightDisplayKey key,
                                                        final Class<? extends JSSuppressionHolder> suppressionHolderClass);

  public abstract LocalQuickFix createConstructorFix(@NotNull JSCallExpression callExpression, @NotNull JSClass ctorQualifier);


  public abstract LocalQuickFix insertUseStrict(@NotNull JSExecutionScope scope);

  /**
   * The map is keyed by JSMethodToImplement.MethodKey, so a getter, a setter and a plain method
   * sharing one name occupy separate entries.
   */
  @NotNull
  public abstract LocalQuickFix implementJSDocMethodsFix(@NotNull String implementingClassName,
                                                         @NotNull Map<JSMethodToImplement.MethodKey, JSMethodToImplement> notImplementedMembers);

  @NotNull
  public abstract LocalQuickFix removeInitializerFix();

  /**
   * Both the constructor and the target access type are required, and the result is declared
   * non-null.
   */
  @NotNull
  public abstract LocalQuickFix changeConstructorAccessRightsFix(@NotNull JSFunction constructor,
                                                                 @NotNull JSAttributeList.AccessType accessType);
}
