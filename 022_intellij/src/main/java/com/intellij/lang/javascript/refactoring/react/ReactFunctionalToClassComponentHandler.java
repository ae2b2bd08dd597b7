/*
 * Converts a React function component at the caret into a class component built from the class
 * code template. invoke checks the caret target and read-only status, searches usages for direct
 * or new calls as conflicts, and shows them. It infers props from a destructured first parameter
 * and may ask for a name, then runs doRefactoringInWriteAction in one write command. That method
 * fills the NAME, HAS_PROPS, PROP_TYPES and DEFAULT_PROPS template properties and expands the
 * template. It swaps the template's render statements for the rewritten original body and hands
 * the original element and new class to expressionAwareReplace. getRenderFunctionBody and
 * replaceParameterReferences rewrite parameter uses into this.props and this.context reads.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.refactoring.react.extractComponent.ReactExtractComponentHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refactoring handler for the function-to-class conversion; isAvailable decides whether the action
 * applies, and only the editor-based invoke does work.
 */
public class ReactFunctionalToClassComponentHandler implements RefactoringActionHandler {

  /**
   * Shared title for the read-only check, the write command name and every error hint shown by
   * this handler.
   */
  public static final String REFACTORING_TITLE = JSBundle.message("refactoring.react.function.to.class.refactoring.title");

  /**
   * True only when the element resolves to a function whose name passes isComponentName (or is
   * null while allowAnonymous is set), whose signature is a function component, and which has no
   * instance members recorded in its file; because && binds tighter than ||, allowAnonymous only
   * matters for a null name.
   */
  public boolean isAvailable(@NotNull JSNamedElement element, boolean allowAnonymous) {
    JSFunction function = JSPsiImplUtils.getPossibleFunction(element);
    return function != null &&
           (ReactXmlExtension.isComponentName(function.getName()) || allowAnonymous && function.getName() == null) &&
           ReactXmlExtension.isFunctionComponentBySignature(function) &&
           !hasInstanceProperties(element);
  }

  /**
   * The element-array entry point does nothing, so the refactoring runs only from an editor caret.
   */
  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
  }

  @Override
  public void invoke(@NotNull Project project,
                     Editor editor,
                     PsiFile file,
                     DataContext dataContext) {
    // Delegates to the three-argument overload, dropping the data context.
    invoke(project, editor, file);
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // Passing false makes the element at the caret itself count, so a caret on a named element's
    // own leaf still finds it.
    JSNamedElement namedElement = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), JSNamedElement.class, false);
    JSFunction function = JSPsiImplUtils.getPossibleFunction(namedElement);
    // Both are needed: the named element drives usage search and replacement, and the function
    // supplies the body and parameters.
    if (namedElement == null || function == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(JSBundle.message("react.function.to.class.caret.at.function"));
      showErrorHint(project, editor, message);
      return;
    }
    // Stops silently when the file cannot be made writable; the utility reports the problem
    // itself.
    if (!JSRefactoringUtil.checkReadOnlyStatus(namedElement, editor, REFACTORING_TITLE)) return;

    // Conflicts are keyed by the offending reference element so the dialog can point at each
    // usage.
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // The description is computed here, before the background task, and captured by the search
    // lambda.
    String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(namedElement, false));
    // The search runs under a cancellable modal progress; a false result means the user cancelled,
    // and the refactoring stops with no changes.
    if (!ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> {
        // Reading the use scope touches PSI from the progress thread, so it is wrapped in a read
        // action.
        SearchScope useScope = ReadAction.compute(() -> namedElement.getUseScope());
        //noinspection CodeBlock2Expr
        ReferencesSearch.search(namedElement, useScope).forEach(reference -> {
          PsiElement refElement = reference.getElement();
          PsiElement parentElement = refElement.getParent();
          // Only references that are the direct callee of a call are flagged, since the parent
          // must be the call itself; a reference passed as an argument has a different parent and
          // is not reported. A new-expression gets its own message, checked first because it is
          // also a call.
          if (refElement instanceof JSReferenceExpression && parentElement instanceof JSCallExpression) {
            String message = parentElement instanceof JSNewExpression ?
                             JSBundle.message("refactoring.react.function.to.class.used.in.new.conflict", elementDescription) :
                             JSBundle.message("refactoring.react.function.to.class.used.in.call.conflict", elementDescription);
            conflicts.putValue(refElement, message);
          }
          // Returning true keeps the search going so every usage is examined.
          return true;
        });
      }, JSBundle.message("javascript.refactoring.searching.usages"), true, project)) {
      return;
    }

    // A false result means the user declined to proceed past the listed conflicts.
    if (!JSRefactoringUtil.showConflictsDialog(project, conflicts)) return;

    JSLanguageDialect languageDialect = DialectDetector.languageDialectOfElement(function);
    // A dialect that declares the TYPES feature gets typed prop text; without a detected dialect
    // the code treats the file as untyped.
    boolean isTypedDialect = languageDialect != null && languageDialect.getOptionHolder().hasFeature(JSLanguageFeature.TYPES);
    // getFirstElement yields null for a parameterless function; inferPropsFromDestructuring then
    // returns an empty list.
    List<ReactExtractComponentHandler.Prop> inferredProps = inferPropsFromDestructuring(ArrayUtil.getFirstElement(function.getParameterVariables()));

    String introducedName = namedElement.getName();
    // A name is asked for only in an untyped dialect with inferred props and an anonymous
    // component; otherwise an empty name simply leaves NAME unset in the template.
    if (!isTypedDialect && !inferredProps.isEmpty() && StringUtil.isEmpty(introducedName)) {
      introducedName = ReactClassToFunctionalComponentHandler.showNameDialog(function.getProject(), function);
      // An empty answer or a cancelled dialog aborts the whole refactoring.
      if (StringUtil.isEmpty(introducedName)) return;
    }

    // Copies the possibly reassigned name into an effectively final local for the write-command
    // lambda.
    String finalIntroducedName = introducedName;
    WriteCommandAction.runWriteCommandAction(
      project, REFACTORING_TITLE, null, () -> doRefactoringInWriteAction(finalIntroducedName, namedElement, function, editor,
                                                            inferredProps), new PsiFile[0]);
  }

  /**
   * Performs the PSI edits; must run inside a write command, as invoke arranges. On a template
   * without a usable render body it changes nothing and shows an error hint.
   */
  private static void doRefactoringInWriteAction(@Nullable String introducedName,
                                                 @NotNull JSNamedElement namedElement,
                                                 @NotNull JSFunction function,
                                                 @NotNull Editor editor,
                                                 @NotNull List<ReactExtractComponentHandler.Prop> inferredProps) {
    JSLanguageDialect languageDialect = DialectDetector.languageDialectOfElement(function);
    boolean isTypedDialect = languageDialect != null && languageDialect.getOptionHolder().hasFeature(JSLanguageFeature.TYPES);
    JSParameterListElement propsParameter = ArrayUtil.getFirstElement(function.getParameterVariables());
    // The new render body is built from the original function before anything is replaced, so it
    // still resolves against the original parameters.
    List<JSStatement> replacement = getRenderFunctionBody(function);

    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(function.getProject());
    String codeTemplateName = ReactExtractComponentHandler.getCodeTemplateName(ReactExtractComponentHandler.ComponentType.Class, isTypedDialect);
    // Looks up an existing Name.defaultProps definition in the same file; it feeds DEFAULT_PROPS
    // and, in typed dialects, is deleted afterwards.
    JSPsiElementBase defaultPropsProperty = findDefinedProperty(namedElement, "defaultProps");
    Properties properties = fileTemplateManager.getDefaultProperties();
    if (!StringUtil.isEmpty(introducedName)) {
      properties.setProperty("NAME", introducedName);
    }
    // HAS_PROPS is the string "true" or "false" depending on whether the function declares any
    // parameter.
    properties.setProperty("HAS_PROPS", Boolean.valueOf(propsParameter != null).toString());
    String propTypesText = getPropsText(namedElement, propsParameter, inferredProps, isTypedDialect);

    if (!StringUtil.isEmpty(propTypesText)) {
      properties.setProperty("PROP_TYPES", propTypesText);
    }
    String defaultValuesText = getDefaultPropsText(isTypedDialect, defaultPropsProperty, inferredProps);
    if (!StringUtil.isEmpty(defaultValuesText)) {
      properties.setProperty("DEFAULT_PROPS", defaultValuesText);
    }
    // Expands the chosen class template next to the original element; null means the template did
    // not produce a class.
    JSClass createdClass = ReactExtractComponentHandler.expandTemplate(namedElement, properties, codeTemplateName, JSClass.class);

    PsiFile createdFile = createdClass != null ? createdClass.getContainingFile() : null;
    JSFunction renderMethod = createdClass != null ? createdClass.findFunctionByNameAndKind("render", JSFunction.FunctionKind.SIMPLE) : null;
    JSBlockStatement templateBody = findFunctionBlockBody(renderMethod);
    JSStatement[] templateStatements = templateBody != null ? templateBody.getStatements() : JSStatement.EMPTY;

    // All three are required: a class, a render method with a block body, and at least one
    // statement in it to mark the range being replaced.
    if (createdClass != null && templateBody != null && templateStatements.length != 0) {
      copyExportStatus(namedElement, createdClass);
      ReactExtractComponentHandler.addRequiredImportsForClassComponent(createdClass, namedElement);

      copyReturnType(function, renderMethod);

      // Removes every template statement from render, keeping the braces; the first remaining
      // child is then the opening brace, used as the insertion anchor.
      templateBody.deleteChildRange(templateStatements[0], ArrayUtil.getLastElement(templateStatements));
      PsiElement anchor = templateBody.getFirstChild();
      for (JSStatement statement : replacement) {
        // Each statement is added after the previous one, so the replacement keeps its original
        // order.
        anchor = JSChangeUtil.doAddAfter(templateBody, statement, anchor);
      }

      ReactClassToFunctionalComponentHandler.expressionAwareReplace(namedElement, createdFile, createdClass);

      // in typed dialects the default props went into the class, so the old assignment is removed
      if (isTypedDialect && defaultPropsProperty != null) {
        // Passing false lets the property itself count if it is a statement; otherwise the nearest
        // enclosing statement, such as Name.defaultProps = {...};, is removed.
        JSSourceElement defaultPropsAssignmentStatement = PsiTreeUtil.getParentOfType(defaultPropsProperty, JSStatement.class, false);
        if (defaultPropsAssignmentStatement != null) {
          defaultPropsAssignmentStatement.delete();
        }
      }
    }
    else {
      // introducedName may be null here for an anonymous component, and the message is formatted
      // with it as is.
      String message = JSBundle.message("refactoring.react.could.not.find.in.template", introducedName, codeTemplateName);
      showErrorHint(namedElement.getProject(), editor, message);
    }
  }

  /**
   * Builds one Prop per named, non-rest property of an object-destructured first parameter; for
   * ({title, count = 1, ...rest}) it yields title with no value and count with value text "1", and
   * skips rest. Any other parameter shape gives an empty list.
   */
  @NotNull
  private static List<ReactExtractComponentHandler.Prop> inferPropsFromDestructuring(@Nullable JSParameterListElement propsParameter) {
    JSDestructuringContainer target = propsParameter instanceof JSDestructuringParameter
                                      ? ((JSDestructuringParameter)propsParameter).getTarget()
                                      : null;
    if (!(target instanceof JSDestructuringObject)) return ContainerUtil.emptyList();

    return ContainerUtil.mapNotNull(((JSDestructuringObject)target).getProperties(), property -> {
      String name = property.getName();
      if (StringUtil.isEmpty(name) || property.isRest()) {
        return null;
      }
      JSInitializerOwner initializerOwner = property.getDestructuringElement();
      JSExpression initializer = initializerOwner != null ? initializerOwner.getInitializer() : null;
      // The value is the default's source text, later used verbatim in the default props object.
      return new ReactExtractComponentHandler.Prop(name, ReactExtractComponentHandler.getUsableExpressionType(initializer, property),
                                                   initializer != null ? initializer.getText() : null);
    });
  }

  /**
   * Returns the variable's declared type only when it is a single type reference whose name
   * appears in REACT_SFC_TYPE_NAMES; any other declaration gives null.
   */
  @Nullable
  public static TypeScriptSingleType getSFCTypeDeclaration(@NotNull JSNamedElement namedElement) {
    if (namedElement instanceof JSTypeDeclarationOwner) {
      PsiElement typeElement = ((JSTypeDeclarationOwner)namedElement).getTypeElement();
      if (typeElement instanceof TypeScriptSingleType) {
        JSReferenceExpression typeReferenceExpression = ((TypeScriptSingleType)typeElement).getReferenceExpression();
        if (typeReferenceExpression != null &&
            TypeScriptReactComponentUtil.REACT_SFC_TYPE_NAMES.contains(typeReferenceExpression.getReferenceName())) {
          return (TypeScriptSingleType)typeElement;
        }
      }
    }
    return null;
  }

  /**
   * Chooses the props type text by precedence: the first type argument of an SFC-typed
   * declaration, then the props parameter's own type annotation, then text built from inferred
   * props, else "{}" for Flow or null. An SFC-typed declaration without type arguments returns
   * null at once, without falling through.
   */
  @Nullable
  private static String getPropsText(@NotNull JSNamedElement namedElement,
                                     @Nullable JSParameterListElement propsParameter,
                                     @NotNull List<ReactExtractComponentHandler.Prop> inferredProps,
                                     boolean isTypedDialect) {
    TypeScriptSingleType sfcTypeDeclaration = getSFCTypeDeclaration(namedElement);
    if (sfcTypeDeclaration != null) {
      // For a declaration typed with a generic SFC type, the first type argument's text becomes
      // the props type, e.g. Props.
      JSTypeDeclaration typeArg = sfcTypeDeclaration.getTypeArguments() == null ? null : ArrayUtil.getFirstElement(sfcTypeDeclaration.getTypeArguments().getTypeArguments());
      return typeArg != null ? typeArg.getText() : null;
    }
    PsiElement propsTypeElement = propsParameter != null ? propsParameter.getTypeElement() : null;
    if (propsTypeElement != null) return propsTypeElement.getText();

    // Flow files always get some props type, so an empty "{}" is the last resort there; Flow also
    // inverts the flag passed to buildTypedPropTypesText.
    boolean isPropsTypeParameterRequired = DialectDetector.isFlow(namedElement);
    if (!inferredProps.isEmpty()) {
      if (isTypedDialect) {
        return ReactExtractComponentHandler.buildTypedPropTypesText(inferredProps, !isPropsTypeParameterRequired);
      }
      else if (!hasDefinedProperty(namedElement, "propTypes")) {
        return ReactExtractComponentHandler.buildJSPropTypesText(inferredProps, namedElement);
      }
    }
    return isPropsTypeParameterRequired ? "{}" : null;
  }

  /**
   * The boolean receives isTypedDialect. An existing defaultProps definition is reused as its
   * initializer text only in typed dialects; untyped code gets null and keeps the old assignment,
   * which is deleted only in the typed case.
   */
  @Nullable
  private static String getDefaultPropsText(boolean dialectSupportsFieldInitializers,
                                            @Nullable JSPsiElementBase defaultPropsElement,
                                            @NotNull List<ReactExtractComponentHandler.Prop> propsToDefine) {
    if (defaultPropsElement != null) {
      if (dialectSupportsFieldInitializers) {
        JSExpression initializer = defaultPropsElement instanceof JSInitializerOwner ? ((JSInitializerOwner)defaultPropsElement).getInitializer() : null;
        return initializer != null ? initializer.getText() : null;
      }
      return null;
    }
    // Only props with a default value contribute; the parameter is reassigned to the filtered
    // list.
    propsToDefine = ContainerUtil.filter(propsToDefine, prop -> prop.value != null);
    if (propsToDefine.isEmpty()) {
      return null;
    }
    // For count = 1 and label = 'x' this produces {count: 1, label: 'x'}.
    return "{" + StringUtil.join(propsToDefine, prop -> prop.name + ": " + prop.value, ", ") + "}";
  }

  private static boolean hasDefinedProperty(@NotNull JSNamedElement namedElement, @NotNull String propName) {
    // True when a Name.propName definition exists in the component's file.
    return findDefinedProperty(namedElement, propName) != null;
  }

  @Nullable
  private static JSPsiElementBase findDefinedProperty(@NotNull JSNamedElement namedElement, @NotNull String propName) {
    // An anonymous component has no qualified name to look up.
    if (namedElement.getName() == null) return null;
    GlobalSearchScope scope = GlobalSearchScope.fileScope(namedElement.getContainingFile());
    // Searches the qualified name Name.propName within the containing file only, returning the
    // first match, or null when there is none.
    return (JSPsiElementBase)ContainerUtil.getFirstItem(JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(namedElement.getName() + "." + propName, scope));
  }

  /**
   * The processor stops at the first namespace member in instance context, so the negated result
   * is true exactly when such a member was found; anonymous components never count.
   */
  private static boolean hasInstanceProperties(@NotNull JSNamedElement namedElement) {
    if (namedElement.getName() == null) return false;
    GlobalSearchScope scope = GlobalSearchScope.fileScope(namedElement.getContainingFile());
    return !JSClassResolver.getInstance().processNamespaceMembers(namedElement.getName(),
                                                                  scope,
                                                                  item -> {
                                                                    JSPsiElementBase element = item;
                                                                    if (element.getJSContext() == JSContext.INSTANCE) {
                                                                      return false;
                                                                    }
                                                                    return true;
                                                                  });
  }

  /**
   * Produces the statements for the new render method: the original body with parameter references
   * rewritten, preceded by let-destructuring from this.props and this.context when those
   * parameters were destructured. Returns an empty list when there is no body or the text does not
   * parse.
   */
  @NotNull
  private static List<JSStatement> getRenderFunctionBody(@NotNull JSFunction function) {
    JSParameterListElement[] parameters = function.getParameterVariables();
    JSParameterListElement propsParameter = parameters.length > 0 ? parameters[0] : null;
    JSParameterListElement contextParameter = parameters.length > 1 ? parameters[1] : null;
    JSBlockStatement functionBody = findFunctionBlockBody(function);
    JSExpression arrowFunctionReturned = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
    String semicolon = JSCodeStyleSettings.getSemicolon(function);

    // A block body wins; an expression-bodied arrow falls back to its returned expression.
    JSElement toProcess = (JSElement)ObjectUtils.coalesce(functionBody, arrowFunctionReturned);
    if (toProcess == null) return ContainerUtil.emptyList();

    String replacementText = replaceParameterReferences(toProcess, propsParameter, contextParameter);
    if (arrowFunctionReturned != null) {
      // For props => <b>{props.a}</b> this gives "return <b>{this.props.a}</b>" plus the
      // code-style semicolon.
      replacementText = String.format("return %s%s", replacementText, semicolon);
    }
    JSStatement replacementStatement =
      JSChangeUtil.createStatementPsiFromTextWithContext(replacementText, function, JSStatement.class);
    if (replacementStatement == null) return ContainerUtil.emptyList();

    // A parsed block is unwrapped into its statements so render's braces are not nested inside
    // another block.
    List<JSStatement> result = ContainerUtil.newArrayList(replacementStatement instanceof JSBlockStatement
                                                          ? ((JSBlockStatement)replacementStatement).getStatements()
                                                          : new JSStatement[]{replacementStatement});
    // Context is inserted at index 0 first and props afterwards, so the props line ends up above
    // the context line.
    if (contextParameter instanceof JSDestructuringParameter) {
      result.add(0, JSChangeUtil.createStatementPsiFromTextWithContext(
        String.format("let %s = this.context%s", contextParameter.getText(), semicolon), propsParameter, JSStatement.class));
    }
    if (propsParameter instanceof JSDestructuringParameter) {
      // Works on a copy so the original parameter stays intact; defaults are stripped because they
      // move into default props, and the type annotation is dropped so the let statement is plain.
      JSDestructuringParameter parameterCopy = (JSDestructuringParameter)propsParameter.copy();
      JSDestructuringObject destructuringObject = ObjectUtils.tryCast(parameterCopy.getTarget(), JSDestructuringObject.class);
      if (destructuringObject != null) {
        for (JSDestructuringProperty property : destructuringObject.getProperties()) {
          JSInitializerOwner element = property.getDestructuringElement();
          if (element != null) {
            JSRefactoringUtil.removeInitializer(element);
          }
        }
      }
      JSRefactoringUtil.setType(parameterCopy, null);
      result.add(0, JSChangeUtil.createStatementPsiFromTextWithContext(
        String.format("let %s = this.props%s", parameterCopy.getText(), semicolon), propsParameter, JSStatement.class));
    }
    return result;
  }

  /**
   * Returns the text of toProcess with each reference to a plain first or second parameter
   * replaced by this.props or this.context; destructured parameters are left to the let statements
   * built by getRenderFunctionBody.
   */
  @NotNull
  private static String replaceParameterReferences(@NotNull JSElement toProcess,
                                                   @Nullable JSParameterListElement propsParameter,
                                                   @Nullable JSParameterListElement contextParameter) {
    List<JSReferenceExpression> paramReferencesToReplace = new ArrayList<>();
    PsiTreeUtil.processElements(toProcess, element -> {
      if (element instanceof JSReferenceExpression) {
        PsiElement resolved = ((JSReferenceExpression)element).resolve();
        // Only references that resolve to a non-destructured first or second parameter are
        // rewritten. Each one becomes this.props or this.context respectively.
        if (propsParameter instanceof JSParameter && propsParameter.isEquivalentTo(resolved) ||
            contextParameter instanceof JSParameter && contextParameter.isEquivalentTo(resolved)) {
          paramReferencesToReplace.add((JSReferenceExpression)element);
        }
      }
      return true;
    });

    // The linked map keeps references in document order for replaceOccurrences.
    java.util.Map<PsiElement, String> replacements = new java.util.LinkedHashMap<>();
    for (JSReferenceExpression expression : paramReferencesToReplace) {
      // Each collected reference is resolved again to decide whether it belongs to props or to
      // context.
      boolean isProps = propsParameter instanceof JSParameter && propsParameter.isEquivalentTo(expression.resolve());
      replacements.put(expression, isProps ? "this.props" : "this.context");
    }
    // Replacements are applied over the full text range of the processed element.
    return ReactExtractComponentHandler.replaceOccurrences(toProcess, toProcess.getTextRange(), replacements);
  }

  /**
   * Shared lookup of a function's block body, used for both the original function and the
   * template's render method.
   */
  @Nullable
  public static JSBlockStatement findFunctionBlockBody(@Nullable JSFunction function) {
    return JSPsiImplUtils.getFunctionBlockBody(function);
  }

  /**
   * Copies the owner's declared return type text onto the target; it does nothing unless both are
   * functions and the owner declares a return type.
   */
  public static void copyReturnType(@Nullable JSNamedElement owner, @Nullable JSNamedElement target) {
    if (!(owner instanceof JSFunction) || !(target instanceof JSFunction)) return;
    PsiElement typeElement = ((JSFunction)owner).getReturnTypeElement();
    if (typeElement != null) {
      JSRefactoringUtil.setFunctionReturnType((JSFunction)target, typeElement.getText());
    }
  }

  /**
   * Sets the target's export modifier to match the source, removing it when the source is not an
   * exported attribute-list owner.
   */
  public static void copyExportStatus(@NotNull JSNamedElement source, @NotNull JSAttributeListOwner target) {
    boolean isExported = source instanceof JSAttributeListOwner && JSPsiImplUtils.hasModifier((JSAttributeListOwner)source, JSAttributeList.ModifierType.EXPORT);
    JSAttributeListWrapper attributeListWrapper = new JSAttributeListWrapper(target);
    attributeListWrapper.overrideModifier(JSAttributeList.ModifierType.EXPORT, isExported);
    attributeListWrapper.applyTo(target);
  }

  /**
   * Shows the message as an editor hint under the refactoring title.
   */
  private static void showErrorHint(@NotNull Project project,
                                    @NotNull Editor editor,
                                    @NotNull String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_TITLE, null);
  }
}
