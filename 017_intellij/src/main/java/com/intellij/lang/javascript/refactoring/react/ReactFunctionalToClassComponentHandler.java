/*
 * Converts a React function component under the caret into a class component built from the class
 * component file template. invoke finds the named element and its function, then searches all
 * usages in a cancellable progress task and reports direct calls and new-expressions as conflicts.
 * Still outside the write action, it infers props from a destructured first parameter and, for
 * untyped unnamed components with such props, asks for a name. doRefactoringInWriteAction rebuilds
 * the render body from the original function, fills template properties, patches the expanded
 * class and replaces the original element with it.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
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
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.refactoring.FormatFixer;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactFunctionalToClassComponentHandler implements RefactoringActionHandler {

  /**
   * Shared by the write command, the read-only check and every error hint shown by this handler.
   */
  public static final String REFACTORING_TITLE = JSBundle.message("refactoring.react.function.to.class.refactoring.title");

  /**
   * Passes only when the element maps to a function and the name test, the function-component
   * signature test and the instance-member test all succeed.
   */
  public boolean isAvailable(@NotNull JSNamedElement element, boolean allowAnonymous) {
    JSFunction function = JSPsiImplUtils.getPossibleFunction(element);
    if (function == null) return false;
    if (element instanceof JSVariable) {
      JSVarStatement statement = ((JSVariable)element).getStatement();
      // A variable whose var statement also declares other variables is rejected.
      if (statement != null && statement.getDeclarations().length > 1) return false;
    }
    // The parentheses group the name test, so an unnamed function passes it only when
    // allowAnonymous is true, and a named one only when its name is a component name.
    return (ReactXmlExtension.isComponentName(function.getName()) ||
           allowAnonymous && function.getName() == null) && 
           ReactXmlExtension.isFunctionComponentBySignature(function) &&
           !hasInstanceProperties(element);
  }

  /**
   * The element-array entry point does nothing, so conversion only starts from an editor.
   */
  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) { }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    invoke(project, editor, file);
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // With strict set to false, the element at the caret counts itself when it is a
    // JSNamedElement; otherwise its nearest named ancestor is used.
    JSNamedElement namedElement = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), JSNamedElement.class, false);
    JSFunction function = JSPsiImplUtils.getPossibleFunction(namedElement);
    if (namedElement == null || function == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(JSBundle.message("react.function.to.class.caret.at.function"));
      showErrorHint(project, editor, message);
      return;
    }
    if(!JSRefactoringUtil.checkReadOnlyStatus(namedElement, editor, REFACTORING_TITLE)) return;

    // Collects conflict messages keyed by the usage element, for the conflicts dialog below.
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(namedElement, false));
    // runProcessWithProgressSynchronously returns false when the user cancels, which is why its
    // result is negated. The use scope is read inside a ReadAction because the search task runs
    // off the dispatch thread.
    final boolean isCanceledBySearch = !ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      final SearchScope useScope = ReadAction.compute(() -> namedElement.getUseScope());
      ReferencesSearch.search(namedElement, useScope).forEach(ref -> {
        final PsiElement element = ref.getElement();
        final PsiElement parent = element.getParent();
        // Flags a reference whose direct parent is a call expression; JSNewExpression is checked
        // first, so new Name() gets the new-specific message and Name() gets the call message.
        if (element instanceof JSReferenceExpression && parent instanceof JSCallExpression) {
          String message = parent instanceof JSNewExpression
                           ? JSBundle.message("refactoring.react.function.to.class.used.in.new.conflict", elementDescription)
                           : JSBundle.message("refactoring.react.function.to.class.used.in.call.conflict", elementDescription);
          conflicts.putValue(element, message);
        }
        // Returning true keeps the search going, so every usage is checked rather than only the
        // first.
        return true;
      });
    }, JSBundle.message("javascript.refactoring.searching.usages"), true, project);
    // A cancelled search stops here, before any dialog or change.
    if (isCanceledBySearch) return;

    // Returns when the conflicts dialog reports that the user chose not to continue.
    if (!JSRefactoringUtil.showConflictsDialog(project, conflicts)) return;

    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(function);
    // A dialect with the TYPES feature (e.g. TypeScript or Flow) selects the typed class template
    // and typed props text later on.
    boolean isTyped = dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.TYPES);
    List<ReactExtractComponentHandler.Prop> inferredProps = inferPropsFromDestructuring(ArrayUtil.getFirstElement(function.getParameters()));
    String introducedName = namedElement.getName();
    // The name dialog appears only for untyped code that has inferred props and no name, e.g. an
    // anonymous arrow function with a destructured first parameter in plain JavaScript; an empty
    // answer cancels the refactoring.
    if (!isTyped && !inferredProps.isEmpty() && StringUtil.isEmpty(introducedName)) {
      introducedName = ReactClassToFunctionalComponentHandler.showNameDialog(function.getProject(), function);
      if(StringUtil.isEmpty(introducedName)) return;
    }

    // Copied into an effectively final local so the write-action lambda can capture it.
    String finalIntroducedName = introducedName;
    WriteCommandAction.runWriteCommandAction(project, REFACTORING_TITLE, null, () -> {
      doRefactoringInWriteAction(finalIntroducedName, namedElement, function, editor, inferredProps);
    });
  }

  /**
   * Order matters here: the render body is rebuilt first, while the original function is still in
   * the tree and its parameter references can be resolved. Any failure before the final
   * replacement leaves the original element in place.
   */
  private static void doRefactoringInWriteAction(@Nullable String introducedName,
                                                 @NotNull JSNamedElement namedElement,
                                                 @NotNull JSFunction function,
                                                 @NotNull Editor editor,
                                                 @NotNull List<ReactExtractComponentHandler.Prop> inferredProps) {
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(function);
    // Recomputed the same way as in invoke, since only the name and inferred props are passed in.
    boolean isTyped = dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.TYPES);
    JSParameterListElement propsParameter = ArrayUtil.getFirstElement(function.getParameters());
    JSBlockStatement convertedRenderFunctionBody = getConvertedRenderFunctionBody(function);
    // Null when the function has neither a block body nor an arrow-expression body; the
    // refactoring then ends without a hint.
    if (convertedRenderFunctionBody == null) return;
    FileTemplateManager templateManager = FileTemplateManager.getInstance(function.getProject());
    String templateName = ReactExtractComponentHandler.getCodeTemplateName(ReactExtractComponentHandler.ComponentType.Class, isTyped);

    // Finds top-level statements of the form Name.defaultProps = ... and Name.propTypes = ... in
    // the component's own file.
    JSExpression defaultProps = findPropertyInitializerInCurrentFile(namedElement, "defaultProps");
    JSExpression propTypes = findPropertyInitializerInCurrentFile(namedElement, "propTypes");
    Properties defaultProperties = templateManager.getDefaultProperties();
    if (!StringUtil.isEmpty(introducedName)) {
      defaultProperties.setProperty("NAME", introducedName);
    }
    // Set to the string true or false depending on whether the function has a first parameter at
    // all.
    defaultProperties.setProperty("HAS_PROPS", Boolean.valueOf(propsParameter != null).toString());
    // Props text is chosen by getPropsText's priority order; the property is left unset when no
    // text is produced.
    final String existingPropsText = getPropsText(namedElement, propsParameter, propTypes, inferredProps, isTyped);
    if (!StringUtil.isEmpty(existingPropsText)) {
      defaultProperties.setProperty("PROP_TYPES", existingPropsText);
    }
    final String existingDefaultPropsText = getDefaultPropsText(defaultProps, inferredProps);
    if (!StringUtil.isEmpty(existingDefaultPropsText)) {
      defaultProperties.setProperty("DEFAULT_PROPS", existingDefaultPropsText);
    }

    // Expands the chosen template against the original element and returns the class it contains,
    // or null.
    JSClass newClass = ReactExtractComponentHandler.expandTemplate(namedElement, defaultProperties, templateName, JSClass.class);

    PsiFile newFile = newClass != null ? newClass.getContainingFile() : null;
    JSFunction renderFunction = newClass != null ? newClass.findFunctionByNameAndKind("render", JSFunction.FunctionKind.SIMPLE) : null;
    JSBlockStatement renderFunctionBody = findFunctionBlockBody(renderFunction);
    JSStatement[] renderFunctionStatements = renderFunctionBody != null ? renderFunctionBody.getStatements() : JSStatement.EMPTY;

    // Guards against a template with no class, no simple render method, or a render method without
    // statements, since the converted body replaces that statement list.
    if (newClass == null || renderFunctionBody == null || renderFunctionStatements.length == 0) {
      String message = JSBundle.message("refactoring.react.could.not.find.in.template", introducedName, templateName);
      showErrorHint(namedElement.getProject(), editor, message);
      return;
    }

    // Export status is copied before the original is replaced, while its modifiers can still be
    // read.
    copyExportStatus(namedElement, newClass);
    ReactExtractComponentHandler.addRequiredImportsForClassComponent(newClass, namedElement);
    // The function's return type annotation, if any, becomes the return type of render.
    copyReturnType(function, renderFunction);
    JSChangeUtil.replaceStatement(renderFunctionBody, convertedRenderFunctionBody);
    // Removes duplicate propTypes and defaultProps assignments now that their text went into the
    // template.
    deletePropertyIfNeeded(propTypes, newClass, "propTypes");
    deletePropertyIfNeeded(defaultProps, newClass, "defaultProps");

    // Swaps the original element for the new class; the returned element is where the caret is
    // moved and what is reformatted.
    PsiElement resultElement = ReactClassToFunctionalComponentHandler.expressionAwareReplace(namedElement, newFile, newClass);
    ReactClassToFunctionalComponentHandler.moveCaretToElement(editor, resultElement);
    FormatFixer.create(resultElement, FormatFixer.Mode.Reformat).fixFormat();
  }

  /**
   * Does nothing unless the original had a Name.propName assignment. Then it deletes any such
   * assignment the template produced for the new class in its file, and deletes the original
   * assignment once the class has a field of that name, so the value is kept exactly once.
   */
  private static void deletePropertyIfNeeded(@Nullable JSExpression existingProp,
                                             @NotNull JSClass newComponent,
                                             @NotNull String propName) {
    if (existingProp == null) return;
    JSExpression createdPropType = findPropertyInitializerInCurrentFile(newComponent, propName);
    if (createdPropType != null) {
      deleteContainingStatement(createdPropType);
    }
    if (newComponent.findFieldByName(propName) != null) {
      deleteContainingStatement(existingProp);
    }
  }

  /**
   * Reads only an object-destructuring first parameter; any other parameter shape yields an empty
   * list. For ({title, size = 10}) the result is title with no value and size with value text 10
   * plus the type computed from the literal 10.
   */
  @NotNull
  private static List<ReactExtractComponentHandler.Prop> inferPropsFromDestructuring(@Nullable JSParameterListElement parameter) {
    JSDestructuringContainer target = parameter instanceof JSDestructuringParameter
                                      ? ((JSDestructuringParameter)parameter).getTarget() : null;
    if (!(target instanceof JSDestructuringObject)) return ContainerUtil.emptyList();
    List<ReactExtractComponentHandler.Prop> propList =  ContainerUtil.mapNotNull(
      ((JSDestructuringObject)target).getProperties(),
      p -> {
        String propName = p.getName();
        // Unnamed entries and rest elements such as ...other are skipped, since neither maps to a
        // single named prop.
        if (StringUtil.isEmpty(propName) || p.isRest()) return null;
        JSInitializerOwner destructuringElement = p.getDestructuringElement();
        JSExpression initializer = destructuringElement != null ?  destructuringElement.getInitializer() : null;
        String initializerType = ReactExtractComponentHandler.getUsableExpressionType(initializer, p);
        String initializerValue = initializer != null ?  initializer.getText() : null;
        return new ReactExtractComponentHandler.Prop(propName, initializerType, initializerValue);
    });
    return propList;
  }


  /**
   * Returns the element's type annotation when it is a single type whose reference name is in
   * REACT_SFC_TYPE_NAMES, e.g. const Comp: T<Props> = ... for such a T; otherwise null.
   */
  @Nullable
  public static TypeScriptSingleType getSFCTypeDeclaration(@NotNull JSNamedElement namedElement) {
    if (namedElement instanceof JSTypeDeclarationOwner) {
      PsiElement typeDeclaration = ((JSTypeDeclarationOwner)namedElement).getTypeElement();
      if (typeDeclaration instanceof TypeScriptSingleType) {
        JSReferenceExpression referenceExpression = ((TypeScriptSingleType)typeDeclaration).getReferenceExpression();
        if (referenceExpression != null &&
            TypeScriptReactComponentUtil.REACT_SFC_TYPE_NAMES.contains(referenceExpression.getReferenceName())) {
          return (TypeScriptSingleType)typeDeclaration;
        }
      }
    }
    return null;
  }

  /**
   * Sources are tried in order: the SFC type argument, the first parameter's type annotation, the
   * text of an existing propTypes assignment, then text built from the inferred props. In Flow it
   * falls back to {}, elsewhere to null.
   */
  @Nullable
  private static String getPropsText(@NotNull JSNamedElement namedElement,
                                     @Nullable JSParameterListElement propsParameter,
                                     @Nullable JSExpression propTypes,
                                     @NotNull List<ReactExtractComponentHandler.Prop> inferredProps,
                                     boolean isTyped) {
    TypeScriptSingleType sfcTypeDeclaration = getSFCTypeDeclaration(namedElement);
    if (sfcTypeDeclaration != null) {
      // Only the first type argument is taken; an SFC type with no arguments returns null without
      // trying the other sources.
      JSTypeDeclaration type = ArrayUtil.getFirstElement(sfcTypeDeclaration.getTypeArguments());
      return type != null ? type.getText() : null;
    }
    PsiElement firstParameterTypeDeclaration = propsParameter != null ? propsParameter.getTypeElement() : null;
    if (firstParameterTypeDeclaration != null) return firstParameterTypeDeclaration.getText();
    boolean isFlow = DialectDetector.isFlow(namedElement);
    if (propTypes != null) return propTypes.getText();
    if (!inferredProps.isEmpty()) {
      // For typed code the second argument is true unless the dialect is Flow, so the builder can
      // format for TypeScript or Flow.
      if (isTyped) {
        return ReactExtractComponentHandler.buildTypedPropTypesText(inferredProps, !isFlow);
      } else {
        return ReactExtractComponentHandler.buildJSPropTypesText(inferredProps, namedElement);
      }
    }
    return isFlow ? "{}" : null;
  }

  /**
   * An existing defaultProps assignment is copied verbatim; otherwise only inferred props that had
   * a default value are used.
   */
  @Nullable
  private static String getDefaultPropsText(@Nullable JSExpression defaultProps, @NotNull List<ReactExtractComponentHandler.Prop> inferredProps) {
    if (defaultProps != null) {
      return defaultProps.getText();
    }
    inferredProps = ContainerUtil.filter(inferredProps, p -> p.value != null);
    if (inferredProps.isEmpty()) return null;
    // Example: props title (no default) and size (default 10) produce {size: 10}; with no defaults
    // the result is null and DEFAULT_PROPS stays unset.
    return "{"
           + StringUtil.join(inferredProps, p -> p.name + ": " + p.value, ", ")
           + "}";
  }

  /**
   * Only direct children of the file are scanned, so assignments nested inside functions or blocks
   * are not found. The first match wins, and an unnamed element always gives null.
   */
  @Nullable
  private static JSExpression findPropertyInitializerInCurrentFile(@NotNull JSNamedElement namedElement, @NotNull String propertyName) {
    String namespace = namedElement.getName();
    if (namespace == null) return null;
    PsiFile file = namedElement.getContainingFile();
    for (PsiElement element : file.getChildren()) {
      JSExpression initializer = getInitializerIfProperty(element, namespace, propertyName);
      if (initializer != null) return initializer;
    }
    return null;
  }

  /**
   * Matches an expression statement namespace.propertyName = value and returns value; any other
   * statement shape gives null.
   */
  @Nullable
  private static JSExpression getInitializerIfProperty(@Nullable PsiElement element,
                                                       @NotNull String namespace,
                                                       @NotNull String propertyName) {
    if (!(element instanceof JSExpressionStatement)) return null;

    JSExpression expression = ((JSExpressionStatement)element).getExpression();
    if (!(expression instanceof JSAssignmentExpression)) return null;

    JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)expression).getDefinitionExpression();
    if (definitionExpression == null) return null;

    if (JSSymbolUtil.isAccurateReferenceExpressionName(definitionExpression.getExpression(), namespace, propertyName)) {
      return definitionExpression.getInitializer();
    }
    return null;
  }

  /**
   * processNamespaceMembers stops as soon as the callback returns false, which happens at the
   * first member in this file whose context is INSTANCE. The negated result is therefore true
   * exactly when such a member exists; an unnamed element gives false.
   */
  private static boolean hasInstanceProperties(@NotNull JSNamedElement namedElement) {
    if (namedElement.getName() == null) return false;
    GlobalSearchScope fileScope = GlobalSearchScope.fileScope(namedElement.getContainingFile());
    return !JSClassResolver.getInstance().processNamespaceMembers(
      namedElement.getName(), fileScope, member -> ((JSPsiElementBase)member).getJSContext() != JSContext.INSTANCE);
  }

  /**
   * Builds the render method's block as new PSI from text. References to the first and second
   * parameters become this.props and this.context. An arrow expression body is wrapped into a
   * return block, and destructured parameters become let declarations at the top of the block.
   */
  @Nullable
  private static JSBlockStatement getConvertedRenderFunctionBody(@NotNull JSFunction function) {
    JSParameterListElement[] parameters = function.getParameters();
    JSParameterListElement propsParameter = parameters.length > 0 ? parameters[0] : null;
    JSParameterListElement contextParameter = parameters.length > 1 ? parameters[1] : null;
    JSBlockStatement blockStatement = findFunctionBlockBody(function);
    JSExpression expression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
    // The semicolon text comes from code style settings and ends each generated statement.
    String statementBoundary = JSCodeStyleSettings.getSemicolon(function);
    // A block body is preferred; the arrow return expression is used only when there is no block.
    JSElement processedElement = ObjectUtils.coalesce(blockStatement, expression);
    if (processedElement == null) return null;
    String renderFunctionBodyText = replaceParameterReferences(processedElement, propsParameter, contextParameter);
    if (expression != null) {
      // Example: for (props) => <div>{props.x}</div> with semicolons enabled this yields {, return
      // <div>{this.props.x}</div>; and } on separate lines.
      renderFunctionBodyText = String.format("{\nreturn %s%s\n}", renderFunctionBodyText, statementBoundary);
    }

    JSBlockStatement rebuiltBlock = JSChangeUtil.createStatementPsiFromTextWithContext(renderFunctionBodyText, function, JSBlockStatement.class);
    assert rebuiltBlock != null;
    if (propsParameter instanceof JSDestructuringParameter) {
      // A copy is edited so the original parameter, still in the tree until replacement, stays
      // unchanged. Defaults and the type are stripped because defaults go to defaultProps and a
      // type annotation would not fit a let pattern.
      JSDestructuringParameter propsParamCopy = (JSDestructuringParameter)propsParameter.copy();
      JSDestructuringObject destructuringObject = ObjectUtils.tryCast(propsParamCopy.getTarget(), JSDestructuringObject.class);
      if (destructuringObject != null) {
        for (JSDestructuringProperty property : destructuringObject.getProperties()) {
          JSInitializerOwner element = property.getDestructuringElement();
          if (element != null) {
            JSRefactoringUtil.removeInitializer(element);
          }
        }
      }
      JSRefactoringUtil.setType(propsParamCopy, null);
      // Example: ({title, size = 10}) produces let {title, size} = this.props;.
      String initializeFromThis = String.format("let %s = this.props%s", propsParamCopy.getText(), statementBoundary);
      JSStatement initializationStatement = JSChangeUtil.createStatementPsiFromTextWithContext(initializeFromThis, propsParameter, JSStatement.class);
      assert initializationStatement != null;
      addStatementAtStart(rebuiltBlock, initializationStatement);
    }

    // The context destructuring is inserted after the props one and both go right after the
    // opening brace, so the context statement ends up first. Its text is copied unchanged, with no
    // stripping.
    if (contextParameter instanceof JSDestructuringParameter) {
      String initializeFromThis = String.format("let %s = this.context%s", contextParameter.getText(), statementBoundary);
      JSStatement initializationStatement = JSChangeUtil.createStatementPsiFromTextWithContext(initializeFromThis, propsParameter, JSStatement.class);
      assert initializationStatement != null;
      addStatementAtStart(rebuiltBlock, initializationStatement);
    }

    return rebuiltBlock;
  }

  /**
   * Inserts the statement directly after the block's opening brace, before any existing statement.
   */
  private static void addStatementAtStart(@NotNull JSBlockStatement block, @NotNull JSStatement toAdd) {
    ASTNode lBrace = block.getNode().findChildByType(JSTokenTypes.LBRACE);
    block.addAfter(toAdd, lBrace != null ? lBrace.getPsi() : null);
  }

  private static void deleteContainingStatement(@NotNull JSElement definition) {
    // With strict set to false, the element itself counts if it is a statement; otherwise the
    // nearest enclosing statement, e.g. the whole Comp.propTypes = {...} line, is deleted.
    JSSourceElement holder = PsiTreeUtil.getParentOfType(definition, JSStatement.class, false);
    if (holder != null) {
      holder.delete();
    }
  }

  /**
   * Only references resolving to the props or context parameter are mapped, and only when that
   * parameter is a JSParameter. The result is text, not PSI: for props.title, the reference props
   * is rewritten, giving this.props.title.
   */
  @NotNull
  private static String replaceParameterReferences(@NotNull JSElement renderFunctionExpression,
                                                   @Nullable JSParameterListElement propsParameter,
                                                   @Nullable JSParameterListElement contextParameter) {
    Map<JSReferenceExpression, String> paramReferencesToReplace = new HashMap<>();
    PsiTreeUtil.processElements(renderFunctionExpression, e -> {
      if (e instanceof JSReferenceExpression) {
        JSReferenceExpression reference = (JSReferenceExpression)e;
        final PsiElement resolved = reference.resolve();
        if (propsParameter instanceof JSParameter && ((JSParameter)propsParameter).isEquivalentTo(resolved)) {
          paramReferencesToReplace.put((JSReferenceExpression)e, "this.props");
        }
        else if (contextParameter instanceof JSParameter && ((JSParameter)contextParameter).isEquivalentTo(resolved)) {
          paramReferencesToReplace.put((JSReferenceExpression)e, "this.context");
        }
      }
      // Returning true makes the walk visit every element under the body.
      return true;
    });
    // Rewrites the element's whole text range, substituting each collected reference with its
    // mapped replacement.
    String modifiedText = ReactExtractComponentHandler.replaceOccurrences(renderFunctionExpression,
                                                                          renderFunctionExpression.getTextRange(),
                                                                          paramReferencesToReplace.keySet(),
                                                                          expr -> paramReferencesToReplace.get((JSReferenceExpression)expr));
    return modifiedText;
  }

  /**
   * Public wrapper over JSPsiImplUtils.getFunctionBlockBody; used for the original function and
   * for the template's render method.
   */
  @Nullable
  public static JSBlockStatement findFunctionBlockBody(@Nullable JSFunction function) {
    return JSPsiImplUtils.getFunctionBlockBody(function);
  }

  /**
   * Copies only the annotation text, and only when both sides are functions and the source has a
   * return type.
   */
  public static void copyReturnType(@Nullable JSNamedElement from, @Nullable JSNamedElement to) {
    if (from instanceof JSFunction && to instanceof JSFunction) {
      PsiElement returnTypeElement = ((JSFunction)from).getReturnTypeElement();
      if (returnTypeElement != null) {
        JSRefactoringUtil.setFunctionReturnType((JSFunction)to, returnTypeElement.getText());
      }
    }
  }

  /**
   * Sets EXPORT on the target to match the source, removing it when the source is not exported, so
   * the class's export state follows the original rather than the template.
   */
  public static void copyExportStatus(@NotNull JSNamedElement fromElement, @NotNull JSAttributeListOwner toElement) {
    boolean isExported = fromElement instanceof JSAttributeListOwner &&
                         JSPsiImplUtils.hasModifier(((JSAttributeListOwner)fromElement), JSAttributeList.ModifierType.EXPORT);
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(toElement);
    wrapper.overrideModifier(JSAttributeList.ModifierType.EXPORT, isExported);
    wrapper.applyTo(toElement);
  }

  /**
   * Every error hint shown by this handler carries REFACTORING_TITLE as its title.
   */
  private static void showErrorHint(@NotNull Project project, @NotNull Editor editor, @NotNull String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_TITLE, null);
  }
}
