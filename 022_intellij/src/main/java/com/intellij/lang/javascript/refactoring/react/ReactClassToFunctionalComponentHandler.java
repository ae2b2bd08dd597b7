/*
 * Turns a React class component into a function component. isAvailable gates the action: every
 * named member must be propTypes, defaultProps or render, no member may touch this.state or
 * this.setState, and the class must be neither abstract nor extended. invoke finds the class at
 * the caret and reads the static initializers before the class is removed. It then searches usages
 * under a progress dialog, collecting TypeScript type references and reporting JSX uses with a ref
 * attribute as conflicts. One write command expands a function-component template, fills its body
 * from render with this.props and this.context rewritten to parameters, swaps the result in for
 * the class and rewrites the collected type usages to typeof.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.refactoring.react.extractComponent.ReactExtractComponentHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.search.JSClassSearch;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactClassToFunctionalComponentHandler implements RefactoringActionHandler {
  /**
   * Used as the title of the name dialog, the error hints and the write command.
   */
  public static final String REFACTORING_TITLE = JSBundle.message("refactoring.react.class.to.functional.refactoring.title");

  /**
   * Any named member whose name is not in this array makes isAvailable return false; members that
   * are not named elements skip this test but are still checked for state access.
   */
  private static final String[] CONVERTIBLE_NAMES = {"propTypes", "defaultProps", "render"};

  /**
   * Returns false at the first failing check, and the inheritor search runs only for classes that
   * pass the checks on the class's own code.
   */
  public boolean isAvailable(@NotNull JSClass<?> clazz) {
    // Only a definite NO rejects the class; an UNSURE answer lets the remaining checks decide.
    if (ReactXmlExtension.isAcceptableClassComponent(clazz) == ThreeState.NO) return false;

    for (JSElement member : clazz.getMembers()) {
      if (member instanceof JSNamedElement &&
          ArrayUtil.indexOf(CONVERTIBLE_NAMES, ((JSNamedElement)member).getName()) < 0) {
        return false;
      }
      // Only this.props and this.context are rewritten later, so state access would have nothing
      // to map to in the function.
      if (referencesState(member)) return false;
    }

    if (JSPsiImplUtils.hasModifier(clazz, JSAttributeList.ModifierType.ABSTRACT)) return false;
    if (JSClassSearch.searchClassInheritors(clazz, false).findFirst() != null) return false;

    return true;
  }

  /**
   * The element-array entry point does nothing; conversion only runs from an editor caret.
   */
  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {

  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    invoke(project, editor, file);
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // strict is false, so a caret on the class element itself finds that class; otherwise the
    // innermost enclosing class is used.
    JSClass clazz = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), JSClass.class, false);
    if (clazz == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(JSBundle.message("react.class.to.function.caret.at.class"));
      showErrorHint(project, editor, message);
      return;
    }

    if (!JSRefactoringUtil.checkReadOnlyStatus(clazz, editor, REFACTORING_TITLE)) return;

    // Captured as text before any edit, because the class is deleted later; null when the field is
    // absent or has no initializer.
    String propTypesInitializer = getFieldInitializer(clazz, "propTypes");
    String defaultPropsInitializer = getFieldInitializer(clazz, "defaultProps");

    String introducedName = clazz.getName();
    // A name is needed only when static fields will be emitted and the class has none, e.g. an
    // anonymous class expression with propTypes; an empty or cancelled dialog aborts before any
    // change.
    if ((!StringUtil.isEmpty(propTypesInitializer) || !StringUtil.isEmpty(defaultPropsInitializer))
        && StringUtil.isEmpty(introducedName)) {
      introducedName = showNameDialog(project, clazz);
      if (StringUtil.isEmpty(introducedName)) return;
    }

    // Both collections are filled by the background search and read only after it finishes.
    final List<TypeScriptSingleType> typeUsages = new ArrayList<>();
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();

    // A cancelled progress dialog returns false, which aborts with the PSI untouched.
    boolean success = ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> ReadAction.run(() -> {
        SearchScope useScope = clazz.getUseScope();
        final String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(clazz, false));
        ReferencesSearch.search(clazz, useScope).forEach(psiReference -> {
          PsiElement refElement = psiReference.getElement();
          // A reference that is the name inside a type, e.g. let c: MyComp, is kept so it can
          // become typeof MyComp, since after conversion the name denotes a function value.
          if (refElement instanceof JSReferenceExpression &&
              refElement.getParent() instanceof TypeScriptSingleType) {
            typeUsages.add((TypeScriptSingleType)refElement.getParent());
          } else if (refElement instanceof JSXmlLiteralExpression &&
                     ((JSXmlLiteralExpression)refElement).getAttribute("ref") != null) {
            conflicts.putValue(refElement,
                               JSBundle.message("refactoring.react.class.to.functional.conflict.used.with.ref", elementDescription));
          }
        });
      }), JSBundle.message("javascript.refactoring.searching.usages"), true, project);
    if (!success) return;

    // Stops here if the user declines the conflicts dialog.
    if (!JSRefactoringUtil.showConflictsDialog(project, conflicts)) return;

    // Copied to an effectively final local so the lambda can capture it after the dialog may have
    // reassigned introducedName.
    final String finalIntroducedName = introducedName;
    WriteCommandAction.runWriteCommandAction(project, REFACTORING_TITLE, null,
                          () -> doRefactoringInWriteAction(finalIntroducedName, clazz, editor, propTypesInitializer, defaultPropsInitializer,
                                                           typeUsages), PsiFile.EMPTY_ARRAY);
  }

  /**
   * Runs inside the write command. It fails with a hint, before touching the class, when the
   * template yields no function, body or parameter list.
   */
  private static void doRefactoringInWriteAction(@Nullable String introducedName,
                                                 @NotNull JSClass clazz,
                                                 @NotNull Editor editor,
                                                 @Nullable String propTypesInitializer,
                                                 @Nullable String defaultPropsInitializer,
                                                 @NotNull List<TypeScriptSingleType> typeUsages) {
    // In a typed dialect props get their type from the class's generic argument, so PROP_TYPES is
    // not passed to the template.
    final boolean isTypedDialect = DialectDetector.hasFeature(clazz, JSLanguageFeature.TYPES);
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(clazz.getProject());
    Properties properties = fileTemplateManager.getDefaultProperties();

    if (!StringUtil.isEmpty(introducedName)) {
      properties.setProperty("NAME", introducedName);
    }
    if (!isTypedDialect && !StringUtil.isEmpty(propTypesInitializer)) {
      properties.setProperty("PROP_TYPES", propTypesInitializer);
    }
    if (!StringUtil.isEmpty(defaultPropsInitializer)) {
      properties.setProperty("DEFAULT_PROPS", defaultPropsInitializer);
    }

    String codeTemplateName =
      ReactExtractComponentHandler.getCodeTemplateName(ReactExtractComponentHandler.ComponentType.Function, isTypedDialect);

    // The template is expanded into its own file; its children are later moved next to the class.
    JSNamedElement createdNamedElement =
      ReactExtractComponentHandler.expandTemplate(clazz, properties, codeTemplateName, JSNamedElement.class);

    PsiFile createdFile = createdNamedElement != null ? createdNamedElement.getContainingFile() : null;
    JSFunction createdFunction = JSPsiImplUtils.getPossibleFunction(createdNamedElement);
    // A block body wins when present; otherwise the arrow function's expression body is used.
    JSElement createdFunctionBody = ObjectUtils.coalesce(ReactFunctionalToClassComponentHandler.findFunctionBlockBody(createdFunction),
                                                         JSPsiImplUtils.tryGetArrowFunctionReturnExpression(createdFunction));
    JSParameterList createdFunctionParameterList = createdFunction != null ? createdFunction.getParameterList() : null;

    if (createdFunctionBody == null || createdFunctionParameterList == null) {
      String message = JSBundle.message("refactoring.react.could.not.find.in.template", introducedName, codeTemplateName);
      showErrorHint(clazz.getProject(), editor, message);
      return;
    }

    JSFunction renderMethod = clazz.findFunctionByNameAndKind("render", JSFunction.FunctionKind.SIMPLE);
    JSBlockStatement renderMethodBody = ReactFunctionalToClassComponentHandler.findFunctionBlockBody(renderMethod);
    // Non-null only when render consists of a single return, and it is used only when the template
    // body is an expression.
    JSExpression renderReturnExpression = renderMethod != null ? JSPsiImplUtils.getReturnedExpressionIfSingle(renderMethod) : null;
    String typedDialectPropsType = getPropsTypeFromClassGenericArgument(clazz);
    // Parameter names follow the template's first and second parameters, falling back to props and
    // context.
    String propsParameterName = getParameterName(createdFunctionParameterList, 0, "props");
    String contextParameterName = getParameterName(createdFunctionParameterList, 1, "context");
    // The SFC type annotation the template may put on the created declaration, such as const X:
    // React.SFC.
    TypeScriptSingleType createdSfcTypeDeclaration = ReactFunctionalToClassComponentHandler.getSFCTypeDeclaration(createdNamedElement);

    ReactFunctionalToClassComponentHandler.copyExportStatus(clazz, createdFunction);
    ReactFunctionalToClassComponentHandler.copyReturnType(renderMethod, createdFunction);

    final boolean hasSfcTypeDeclaration = createdSfcTypeDeclaration != null;
    // For example class A extends Component<Props> with annotation React.SFC becomes
    // React.SFC<Props>; the props parameter then gets no type of its own.
    if (hasSfcTypeDeclaration && !StringUtil.isEmpty(typedDialectPropsType)) {
      String genericSfcText = createdSfcTypeDeclaration.getQualifiedTypeName() + "<" + typedDialectPropsType + ">";
      createdSfcTypeDeclaration.replace(JSChangeUtil.createTypeScriptType(genericSfcText, createdSfcTypeDeclaration));
    }

    // Set by processRenderMethod's callback when this.props or this.context is seen.
    Ref<Boolean> hasProps = new Ref<>(Boolean.FALSE);
    Ref<Boolean> hasContext = new Ref<>(Boolean.FALSE);

    JSElement replacementPsi;
    // A render of just return <div/> fills an expression body with <div/>. A multi-statement
    // render gives a block even for an expression template, and a missing render falls back to
    // null or {}.
    if (createdFunctionBody instanceof JSExpression && renderReturnExpression != null) {
      String replacementText = processRenderMethod(renderReturnExpression, propsParameterName, contextParameterName, hasProps, hasContext);
      replacementPsi = JSChangeUtil.createExpressionPsiWithContext(ObjectUtils.coalesce(replacementText, "null"), clazz, JSExpression.class);
    }
    else {
      String replacementText = processRenderMethod(renderMethodBody, propsParameterName, contextParameterName, hasProps, hasContext);
      replacementPsi = JSChangeUtil.createStatementPsiFromTextWithContext(ObjectUtils.coalesce(replacementText, "{}"), clazz,
                                                                           JSBlockStatement.class);
    }
    createdFunctionBody.replace(replacementPsi);

    // props is kept whenever context is used, because context is the second positional parameter:
    // only this.context used gives (props, context).
    createdFunctionParameterList.replace(
      createParameterList(hasProps.get() == Boolean.TRUE || hasContext.get() == Boolean.TRUE ? propsParameterName : null,
                          !hasSfcTypeDeclaration ? typedDialectPropsType : null,
                          hasContext.get() == Boolean.TRUE ? contextParameterName : null,
                          createdFunction));

    PsiElement resultElement = expressionAwareReplace(clazz, createdFile, createdFunction);

    ES6CreateImportUtil.optimizeImports(resultElement);

    // Type positions that named the class now refer to a value, so e.g. MyComp becomes typeof
    // MyComp.
    for (TypeScriptSingleType typeUsage : typeUsages) {
      typeUsage.replace(JSChangeUtil.createTypeScriptType("typeof " + typeUsage.getText(), typeUsage));
    }
  }

  /**
   * If the class is an expression, the created declaration is reparsed as an expression in the
   * class's context. Outside export default, when the template file holds more than one source
   * element (e.g. a declaration plus a propTypes assignment), all of them are inserted before the
   * enclosing statement and the class expression becomes a reference to the name. Every other case
   * goes through replaceSourceElement.
   */
  @NotNull
  public static PsiElement expressionAwareReplace(@NotNull JSNamedElement toReplace,
                                                  @NotNull PsiFile createdFile,
                                                  @NotNull JSNamedElement createdDeclaration) {
    if (toReplace instanceof JSExpression) {
      JSExpression functionExpression =
        JSChangeUtil.createExpressionPsiWithContext(createdDeclaration.getText(), toReplace, JSExpression.class);
      assert functionExpression != null;
      createdDeclaration.replace(functionExpression);
      if (!(toReplace.getParent() instanceof ES6ExportDefaultAssignment) &&
          ContainerUtil.filter(createdFile.getChildren(), child -> child instanceof JSSourceElement).size() > 1) {
        JSSourceElement sourceElement = (JSSourceElement)PsiTreeUtil.getParentOfType(toReplace, JSSourceElement.class);
        String name = createdDeclaration.getName();

        assert name != null;
        assert sourceElement != null;

        // Inserts every top-level child of the template file, from first to last, before the
        // statement that holds the class expression.
        JSChangeUtil.doAddRangeBefore(sourceElement.getParent(), createdFile.getFirstChild(), createdFile.getLastChild(), sourceElement);

        JSReferenceExpression reference =
          JSChangeUtil.createExpressionPsiWithContext(name, createdDeclaration, JSReferenceExpression.class);
        assert reference != null;
        return toReplace.replace(reference);
      }
    }
    return replaceSourceElement(toReplace, createdFile.getFirstChild(), createdFile.getLastChild());
  }

  @Nullable
  private static String getFieldInitializer(@NotNull JSClass clazz, @NotNull String name) {
    JSField field = clazz.findFieldByName(name);

    return field != null && field.getInitializer() != null ? field.getInitializer().getText() : null;
  }

  /**
   * For class A extends React.Component<Props, State> this returns Props; only the first extends
   * entry and its first type argument are read, and null means none exists.
   */
  @Nullable
  private static String getPropsTypeFromClassGenericArgument(@NotNull JSClass clazz) {
    JSReferenceList extendsList = clazz.getExtendsList();
    if (extendsList == null) return null;

    JSReferenceListMember[] extendsListMembers = extendsList.getMembers();
    if (extendsListMembers.length == 0) return null;

    JSTypeDeclaration[] typeArguments = extendsListMembers[0].getTypeArguments();
    if (typeArguments.length == 0) return null;

    return typeArguments[0].getText();
  }

  /**
   * Builds the text and parses it as a dummy function to get a real parameter list. For example
   * props, P and context give (props: P, context); all null gives ().
   */
  @NotNull
  private static JSParameterList createParameterList(@Nullable String propsParameterName,
                                                     @Nullable String propsTypeText,
                                                     @Nullable String contextParameterName,
                                                     @NotNull PsiElement context) {
    StringBuilder text = new StringBuilder("(");
    if (!StringUtil.isEmpty(propsParameterName)) {
      text.append(propsParameterName);
      if (!StringUtil.isEmpty(propsTypeText)) {
        text.append(": ").append(propsTypeText);
      }
    }
    if (!StringUtil.isEmpty(contextParameterName)) {
      text.append(", ").append(contextParameterName);
    }
    text.append(")");

    JSFunction function =
      JSChangeUtil.createStatementPsiFromTextWithContext("function dummy" + text + "{}", context, JSFunction.class);
    assert function != null && function.getParameterList() != null;
    return function.getParameterList();
  }

  /**
   * Replaces every this.props and this.context in the element's text with the parameter names,
   * e.g. this.props.name becomes props.name, and flags which were seen. Other this references are
   * left as they are, and a null element gives null.
   */
  @Nullable
  private static String processRenderMethod(@Nullable JSElement toProcess,
                                            @NotNull String propsParameterName,
                                            @NotNull String contextParameterName,
                                            @NotNull Ref<Boolean> hasProps,
                                            @NotNull Ref<Boolean> hasContext) {
    if (toProcess == null) return null;

    Map<JSReferenceExpression, String> referencesToReplace = new HashMap<>();
    processThisReferences(toProcess, element -> {
      if (StringUtil.equals(element.getReferenceName(), "props")) {
        referencesToReplace.put(element, propsParameterName);
        hasProps.set(Boolean.TRUE);
      }
      else if (StringUtil.equals(element.getReferenceName(), "context")) {
        referencesToReplace.put(element, contextParameterName);
        hasContext.set(Boolean.TRUE);
      }
      return true;
    });
    // Every key was put with a non-null name, so the lookup never triggers the assertion.
    return ReactExtractComponentHandler.replaceOccurrences(toProcess, toProcess.getTextRange(), referencesToReplace.keySet(),
                                                           expression -> ObjectUtils.assertNotNull(referencesToReplace.get(expression)));
  }

  /**
   * True when the walk was stopped early, i.e. some this.state or this.setState reference exists
   * in the member.
   */
  private static boolean referencesState(@NotNull JSElement member) {
    return !processThisReferences(member, (JSReferenceExpression referenceExpression) -> {
      if (StringUtil.equals(referenceExpression.getReferenceName(), "state") ||
          StringUtil.equals(referenceExpression.getReferenceName(), "setState")) {
        return false;
      }
      return true;
    });
  }

  /**
   * Visits the member and all its descendants, passing only references whose qualifier is this
   * itself. In this.props.x only the inner this.props matches. Returns false as soon as the
   * processor does.
   */
  private static boolean processThisReferences(@NotNull JSElement member, @NotNull Processor<JSReferenceExpression> processor) {
    return PsiTreeUtil.processElements(member, element -> {
      if (element instanceof JSReferenceExpression) {
        JSReferenceExpression referenceExpression = (JSReferenceExpression)element;
        if (referenceExpression.getQualifier() instanceof JSThisExpression) {
          if (!processor.process(referenceExpression)) return false;
        }
      }
      return true;
    });
  }

  /**
   * Inserts first through last before the nearest source element that encloses or is toReplace,
   * then deletes toReplace and returns the first inserted element.
   */
  @NotNull
  private static PsiElement replaceSourceElement(@NotNull PsiElement toReplace, @NotNull PsiElement first, @NotNull PsiElement last) {
    JSSourceElement sourceElement = (JSSourceElement)PsiTreeUtil.getParentOfType(toReplace, JSSourceElement.class, false);
    assert sourceElement != null;
    PsiElement resultElement = (PsiElement)JSChangeUtil.doAddRangeBefore(sourceElement.getParent(), first, last, sourceElement).first;
    toReplace.delete();
    return resultElement;
  }

  /**
   * For a template (p, ctx), index 1 gives ctx; with one parameter, or an unnamed one, the default
   * is returned.
   */
  @NotNull
  private static String getParameterName(@NotNull JSParameterList createdFunctionParameters,
                                         int index,
                                         String defaultName) {
    JSParameterListElement[] parameters = createdFunctionParameters.getParameters_2();
    if (parameters.length > index) {
      String name = parameters[index].getName();
      if (!StringUtil.isEmpty(name)) return name;
    }
    return defaultName;
  }

  /**
   * Unit test mode skips the dialog and returns a fixed name. Otherwise the name is validated
   * against the name scope or the containing file, and null is returned on cancel.
   */
  @Nullable
  public static String showNameDialog(@NotNull Project project, @NotNull JSNamedElement elementForName) {
    if (ApplicationManager.getApplication().isUnitTestMode()) return "Component";
    final PsiElement scope = ObjectUtils.coalesce(JSPsiImplUtils.getNameScope(elementForName), elementForName.getContainingFile());
    InputValidatorEx nameValidator = ReactExtractComponentHandler.createNameValidator(scope);
    return Messages.showInputDialog(project, "Component Name:", REFACTORING_TITLE, Messages.getQuestionIcon(), null, nameValidator);
  }

  /**
   * Every error hint uses the refactoring title.
   */
  private static void showErrorHint(@NotNull Project project, @NotNull Editor editor, String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_TITLE, null);
  }
}
