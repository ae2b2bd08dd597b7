/*
 * Converts a React class component into a function component. It expands the function-component
 * file template into a separate file, moves the render body, props and context parameters, static
 * fields and export status into it, and then splices the result in place of the class. isAvailable
 * accepts only a non-abstract class component with no inheritors whose members are static fields,
 * a trivial constructor and a render that never touches state. The editor entry point finds the
 * class at the caret and settles the component name. It searches usages under a progress dialog,
 * gathering TypeScript type references and flagging JSX usages that carry a ref attribute as
 * conflicts. All PSI edits then run inside one write command.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.react.JSXPropTypesUtil;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.inspections.JSArrowFunctionBracesCanBeRemovedInspection;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.refactoring.FormatFixer;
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
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refactoring opposite to {@link ReactFunctionalToClassComponentHandler}
 */
public class ReactClassToFunctionalComponentHandler implements RefactoringActionHandler {

  /**
   * Used when an unnamed class has no static fields to attach, and returned by showNameDialog in
   * unit test mode.
   */
  private static final String DEFAULT_COMPONENT_NAME = "Component";

  /**
   * The checks run in order and the first failure returns false. Each member must then be a static
   * field, a trivial constructor or a state-free member named render; members that are not
   * JSElementBase are skipped.
   */
  public boolean isAvailable(@NotNull JSClass clazz) {
    if (ReactXmlExtension.isAcceptableClassComponent(clazz) != ThreeState.YES) {
      return false;
    }
    // Abstract classes are refused, since a function component cannot stand in for an unfinished
    // base.
    if (JSRefactoringUtil.isAbstract(clazz, clazz)) {
      return false;
    }
    // classes with inheritors are not converted
    if (JSClassSearch.searchClassInheritors(clazz, false).findFirst() != null) {
      return false;
    }
    for (JSElement member : ((JSClass<?>)clazz).getMembers()) {
      // Only JSElementBase exposes getJSContext, which the static test below needs.
      if (!(member instanceof JSElementBase)) continue;
      JSElementBase base = (JSElementBase)member;
      // Static fields are carried over later, either as template properties or as assignments made
      // by copyStaticFields.
      if (base.getJSContext() == JSContext.STATIC && (member instanceof JSField)) {
        continue;
      }
      // A constructor is accepted only when it holds nothing beyond super calls, nested functions
      // and state assignments; anything else would be lost.
      if (member instanceof JSFunction && ((JSFunction)member).isConstructor()) {
        if (!isTrivialConstructor((JSFunction)member)) return false;
        continue;
      }
      // The name test matches any named member called render, and it passes only when that member
      // never reads this.state or this.setState.
      if (member instanceof JSNamedElement && StringUtil.equals(((JSNamedElement)member).getName(), "render") && !referencesState(member)) {
        continue;
      }
      // Any other member, for example an instance method or instance field, blocks the conversion.
      return false;
    }
    return true;
  }

  /**
   * The element-array entry point does nothing, so this refactoring runs only through the editor
   * overload.
   */
  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // not supported yet
  }

  @Override
  public void invoke(@NotNull Project project,
                     Editor editor,
                     PsiFile file,
                     DataContext dataContext) {

    // The data context is ignored; everything needed comes from the caret and file.
    invoke(project, editor, file);
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // Passing false lets the element itself count, so the nearest class enclosing the caret is
    // chosen, including an inner class if there is one.
    JSClass clazz = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), JSClass.class, false);
    if (clazz == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(JavaScriptBundle.message("react.class.to.function.caret.at.class"));
      showErrorHint(project, editor, message);
      return;
    }

    // The refactoring stops here when the file cannot be made writable.
    if(!JSRefactoringUtil.checkReadOnlyStatus(clazz, editor, getRefactoringTitle())) return;

    // The name can be empty for an anonymous class such as "export default class extends Component
    // {}".
    String introducedName = clazz.getName();
    List<JSField> staticFields = getStaticFields(clazz);

    // A real name is needed only when static fields exist, because copyStaticFields writes
    // "Name.field=..." statements. If the dialog is cancelled it yields null and the refactoring
    // aborts.
    if (StringUtil.isEmpty(introducedName)) {
      if (staticFields.size() > 0) {
        introducedName = showNameDialog(project, clazz);
        if (StringUtil.isEmpty(introducedName)) {
          return;
        }
      } else {
        introducedName = DEFAULT_COMPONENT_NAME;
      }
    }

    // Both collections are filled inside the background read action and read afterwards on the
    // calling thread.
    List<TypeScriptSingleType> typeUsages = new ArrayList<>();
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // runProcessWithProgressSynchronously returns false when the user cancels, and in that case
    // nothing has been changed.
    if (!ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> ReadAction.run(() -> {
      SearchScope useScope = clazz.getUseScope();
      String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(clazz, false));
      ReferencesSearch.search(clazz, useScope).forEach(psiReference -> {
        PsiElement refElement = psiReference.getElement();
        // A reference used as a type, such as "x: Foo", is kept so it can later be rewritten to
        // "typeof Foo", because the new component is a value rather than a type.
        if (refElement instanceof JSReferenceExpression && refElement.getParent() instanceof TypeScriptSingleType) {
          typeUsages.add((TypeScriptSingleType)refElement.getParent());
        }
        else if (refElement instanceof JSXmlLiteralExpression && ((JSXmlLiteralExpression)refElement).getAttribute("ref") != null) {
          conflicts.putValue(refElement,
          JavaScriptBundle.message("refactoring.react.class.to.functional.conflict.used.with.ref", elementDescription));
        }
        // Returning true keeps the search going over every reference.
        return true;
      });
    }), JavaScriptBundle.message("javascript.refactoring.searching.usages"), true, project)) {
      return;
    }

    // With an empty map this passes straight through; otherwise the conflicts are shown and a
    // refusal aborts.
    if (!BaseRefactoringProcessor.processConflicts(project, conflicts)) return;

    // The lambda needs an effectively final copy because introducedName is reassigned above.
    String finalIntroducedName = introducedName;
    // Wrapping every edit in one command makes the whole conversion a single undo step.
    WriteCommandAction.runWriteCommandAction(project, getRefactoringTitle(), null,
                                             () -> doRefactoringInWriteAction(finalIntroducedName, clazz, editor, staticFields, typeUsages));
  }

  /**
   * Fills template properties from the class, expands the template into its own file, and rewrites
   * that function's body and parameters from render. It then appends static fields, splices the
   * result in place of the class, reformats, optimizes imports, and finally rewrites TypeScript
   * type usages. Until expressionAwareReplace runs, the class stays in place apart from "this"
   * rewrites inside static field initializers.
   */
  private static void doRefactoringInWriteAction(@NotNull String introducedName,
                                                 @NotNull JSClass clazz,
                                                 @NotNull Editor editor,
                                                 @NotNull List<JSField> staticFields,
                                                 @NotNull List<TypeScriptSingleType> typeUsages) {
    // The typed dialect decides which template is used, whether PROP_TYPES is supplied, and where
    // the props type goes.
    boolean isTypedDialect = DialectDetector.hasFeature(clazz, JSLanguageFeature.TYPES);
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(clazz.getProject());
    Properties properties = fileTemplateManager.getDefaultProperties();
    if (!StringUtil.isEmpty(introducedName)) {
      // NAME is the template variable that names the expanded component.
      properties.setProperty("NAME", introducedName);
    }
    // propTypes is passed only for untyped dialects; typed code takes its props type from the
    // class generic argument instead.
    JSField propTypesField = findByName(staticFields, "propTypes");
    if (!isTypedDialect &&
        propTypesField != null &&
        propTypesField.getInitializer() != null) {
      // The initializer text is copied verbatim into the template variable.
      properties.setProperty("PROP_TYPES", propTypesField.getInitializer().getText());
    }
    // defaultProps is passed to the template in both dialects.
    JSField defaultPropsField = findByName(staticFields, "defaultProps");
    if (defaultPropsField != null && defaultPropsField.getInitializer() != null) {
      properties.setProperty("DEFAULT_PROPS", defaultPropsField.getInitializer().getText());
    }

    // The template is chosen by component kind Function and by whether types are available.
    String codeTemplateName = ReactExtractComponentHandler.getCodeTemplateName(ReactExtractComponentHandler.ComponentType.Function, isTypedDialect);
    JSNamedElement createdNamedElement =
      ReactExtractComponentHandler.expandTemplate(clazz, properties, codeTemplateName, JSNamedElement.class);

    // The created file can hold more than the function, for example imports or comments, and all
    // of it is moved later.
    PsiFile createdFile = createdNamedElement != null ? createdNamedElement.getContainingFile() : null;
    JSFunction createdFunction = JSPsiImplUtils.getPossibleFunction(createdNamedElement);
    // coalesce takes the first non-null value: a block body when the function has one, otherwise
    // the return expression of an expression-bodied arrow such as "() => null".
    JSElement createdFunctionBody = ObjectUtils.coalesce(ReactFunctionalToClassComponentHandler.findFunctionBlockBody(createdFunction),
                                                         JSPsiImplUtils.tryGetArrowFunctionReturnExpression(createdFunction));
    JSParameterList createdFunctionParameterList = createdFunction != null ? createdFunction.getParameterList() : null;

    // Without a body or parameter list there is nothing to fill, so an error hint is shown and the
    // class is left untouched.
    if (createdFunctionBody == null || createdFunctionParameterList == null) {
      String message = JavaScriptBundle.message("refactoring.react.could.not.find.in.template", introducedName, codeTemplateName);
      showErrorHint(clazz.getProject(), editor, message);
      return;
    }

    // SIMPLE excludes getters and setters. When render is absent, the null flows through
    // processRenderMethod and the body falls back to "null" or "{}".
    JSFunction renderMethod = clazz.findFunctionByNameAndKind("render", JSFunction.FunctionKind.SIMPLE);
    JSBlockStatement renderMethodBody = ReactFunctionalToClassComponentHandler.findFunctionBlockBody(renderMethod);
    // This is non-null only when the render body reduces to a single expression, such as "return
    // <div/>;", which can then fill an expression-bodied template.
    JSExpression renderReturnExpression = JSArrowFunctionBracesCanBeRemovedInspection.getSingleExpression(renderMethodBody);
    //props type from class declaration
    String typedDialectPropsType = getPropsTypeFromClassGenericArgument(clazz);

    //name of props & context parameter from the template function
    String propsParameterName = getParameterName(createdFunctionParameterList, 0, "props");
    // The context name is taken from the template's second parameter and defaults to "context".
    String contextParameterName = getParameterName(createdFunctionParameterList, 1, "context");
    // When the template annotates the component with such a type, the props type is attached there
    // as a generic argument instead of on the parameter.
    TypeScriptSingleType createdSfcTypeDeclaration = ReactFunctionalToClassComponentHandler.getSFCTypeDeclaration(createdNamedElement);

    if (createdNamedElement instanceof JSAttributeListOwner) {
      // This keeps an "export" on the class so the new function is exported the same way.
      ReactFunctionalToClassComponentHandler.copyExportStatus(clazz, (JSAttributeListOwner)createdNamedElement);
    }
    // The return type annotated on render, if any, moves onto the new function.
    ReactFunctionalToClassComponentHandler.copyReturnType(renderMethod, createdFunction);

    boolean hasSfcTypeDeclaration = createdSfcTypeDeclaration != null;
    if (hasSfcTypeDeclaration &&
      !StringUtil.isEmpty(typedDialectPropsType)) {
      // For example, "React.FC" with class generic "Props" becomes "React.FC<Props>".
      String genericSfcText = createdSfcTypeDeclaration.getQualifiedTypeName() + "<" + typedDialectPropsType + ">";
      createdSfcTypeDeclaration.replace(JSPsiElementFactory.createTypeScriptType(genericSfcText, createdSfcTypeDeclaration));
    }

    // processRenderMethod sets these flags, and they decide which parameters the new function
    // declares.
    Ref<Boolean> hasProps = new Ref<>(false);
    Ref<Boolean> hasContext = new Ref<>(false);
    JSElement replacementPsi;
    // The expression form is used only when both the template body and render reduce to an
    // expression. Otherwise the whole render block is used, so an arrow's expression body becomes
    // a block.
    if (createdFunctionBody instanceof JSExpression && renderReturnExpression != null) {
      String replacementText = processRenderMethod(renderReturnExpression, propsParameterName, contextParameterName, hasProps, hasContext);
      replacementPsi = JSPsiElementFactory.createJSExpression(ObjectUtils.coalesce(replacementText, "null"), clazz);
    } else {
      String replacementText = processRenderMethod(renderMethodBody, propsParameterName, contextParameterName, hasProps, hasContext);
      replacementPsi = JSPsiElementFactory.createJSStatement(ObjectUtils.coalesce(replacementText, "{}"), clazz, JSBlockStatement.class);
    }

    createdFunctionBody.replace(replacementPsi);
    // props is declared when context is used too, because context is the second positional
    // parameter. For example, a render that reads only this.context yields "(props, context)", and
    // one that reads neither yields "()". The parameter gets a type only when there is no
    // component type annotation, so the props type never appears twice.
    createdFunctionParameterList.replace(createParameterList(hasProps.get() == Boolean.TRUE || hasContext.get() == Boolean.TRUE ? propsParameterName : null,
                                                            !hasSfcTypeDeclaration ? typedDialectPropsType : null,
                                                            hasContext.get() == Boolean.TRUE ? contextParameterName : null,
                                                            createdFunction));

    // propTypes and defaultProps already went through the template; the remaining static fields
    // are appended to the created file before it is spliced in.
    copyStaticFields(introducedName, createdFile, ContainerUtil.filter(staticFields, field -> field != defaultPropsField && field != propTypesField));
    PsiElement resultElement = expressionAwareReplace(clazz, createdFile, createdNamedElement);
    // The caret goes to the new component, which the result element points at.
    moveCaretToElement(editor, resultElement);
    FormatFixer.create(resultElement, FormatFixer.Mode.Reformat).fixFormat();

    // Optimizing imports here can remove imports that only the class needed.
    ES6CreateImportUtil.optimizeImports(resultElement);
    // This runs after the splice; each collected "Foo" type becomes "typeof Foo".
    for (TypeScriptSingleType typeUsage : typeUsages) {
      typeUsage.replace(JSPsiElementFactory.createTypeScriptType("typeof " + typeUsage.getText(), typeUsage));
    }
  }

  /**
   * Each field with an initializer becomes a "Name.field=init" statement at the end of the created
   * file; fields without an initializer are dropped. The statements keep the source order that
   * getStaticFields produced.
   */
  private static void copyStaticFields(@NotNull String introducedName,
                                       @NotNull PsiFile createdFile,
                                       @NotNull List<JSField> fields) {
    for (JSField field : fields) {
      JSExpression initializer = field.getInitializer();
      if (initializer == null) {
        continue;
      }
      //replace 'this' with function name
      SyntaxTraverser.psiTraverser(initializer)
        .filter(JSThisExpression.class)
        .forEach(thisExpr -> thisExpr.replace(JSPsiElementFactory.createJSExpression(introducedName, initializer)));

      // The doc comment is looked up on the class field before the statement exists, so it can be
      // moved onto the inserted copy.
      PsiComment docComment = JSDocumentationUtils.findDocComment(field);
      // The initializer text is read after the "this" rewrite. For example, name Button and field
      // displayName = this.x produce "Button.displayName=Button.x".
      JSStatement statement = JSPsiElementFactory.createJSStatement(introducedName + "." + field.getName() + "=" + initializer.getText(), field);
      // add returns the element actually inserted, and that element is the one the JSDoc must be
      // moved to.
      statement = (JSStatement) createdFile.add(statement);
      JSDocumentationUtils.moveJSDoc(docComment, statement);
    }
  }

  @Nullable
  private static JSField findByName(@NotNull List<JSField> staticFields, @NotNull String property) {
    // Returns the first field whose name matches, or null when none does.
    return ContainerUtil.find(staticFields, field -> StringUtil.equals(field.getName(), property));
  }

  /**
   * Replaces toReplace psi element with the created declaration, an expression made from it or a reference to it
   * @return psi element after replace
   */
  @NotNull
  public static PsiElement expressionAwareReplace(@NotNull JSNamedElement toReplace,
                                                  @NotNull PsiFile createdFile,
                                                  @NotNull JSNamedElement createdDeclaration) {
    // A count above one means the template produced something besides the declaration, and that
    // extra material must be moved as well.
    boolean templateHasMultipleTopLevelEntities = getFileLevelEntitiesCount(createdFile) > 1;
    // Only function declarations and classes have a textual expression form, namely a function or
    // class expression.
    boolean declarationCanBeConvertedToExpression =
      createdDeclaration instanceof JSFunctionDeclaration || createdDeclaration instanceof JSClass;
    // The doc comment is captured before toReplace leaves the tree.
    PsiComment docComment = JSDocumentationUtils.findDocComment(toReplace);

    // This branch covers class expressions, for example "const A = class extends Component {}" or
    // an anonymous default export.
    if (toReplace instanceof JSExpression) { //replace statement with expression
      JSSourceElement sourceElement = PsiTreeUtil.getParentOfType(toReplace, JSSourceElement.class);
      // An expression always lies inside some statement-level source element.
      assert sourceElement != null;

      if (declarationCanBeConvertedToExpression) {
        if (toReplace.getParent() instanceof ES6ExportDefaultAssignment) {
          //default exports have higher priority
          PsiElement result = toReplace.replace(convertToExpression(createdDeclaration));
          if (templateHasMultipleTopLevelEntities) { //move other stuff outside statement
            // Deleting the declaration from the template first means the range copy below inserts
            // only the other entities, not a second copy of the function.
            createdDeclaration.delete();
            JSChangeUtil.doAddRangeAfter(sourceElement.getParent(), createdFile.getFirstChild(), createdFile.getLastChild(), sourceElement);
          }
          return result;
        }
        if (!templateHasMultipleTopLevelEntities) { //do plain replacement without any side effects
          JSExpression expression = convertToExpression(createdDeclaration);
          PsiElement result = toReplace.replace(expression);
          // With nothing else to move, the class's doc comment goes straight onto the new
          // expression.
          JSDocumentationUtils.moveJSDoc(docComment, result);
          return result;
        }
      }

      //move before the source element
      PsiElement jsDocTarget = createdDeclaration instanceof JSVariable ? createdDeclaration.getParent() : createdDeclaration;
      // For a variable, the JSDoc goes on its parent var statement, where such comments sit.
      JSDocumentationUtils.moveJSDoc(docComment, jsDocTarget);
      // The whole template is inserted before the enclosing statement so that the name is defined
      // before it is used. For example, "const A = class {}" becomes the new declaration followed
      // by "const A = X;".
      JSChangeUtil.doAddRangeBefore(sourceElement.getParent(), createdFile.getFirstChild(), createdFile.getLastChild(), sourceElement);
      // The class expression is replaced by a plain reference to the new declaration's name.
      PsiElement element = toReplace.replace(createReferenceTo(createdDeclaration));
      return element;
    }
    // A class declaration is itself a statement, so it is replaced at statement level.
    return replaceSourceElement(toReplace, createdDeclaration, createdFile, docComment);
  }

  private static int getFileLevelEntitiesCount(@NotNull PsiFile createdFile) {
    // Only source elements and comments are counted; whitespace children are ignored.
    return (int) Arrays.stream(createdFile.getChildren()).filter(JSChangeUtil::isSourceElementOrComment).count();
  }

  public static void moveCaretToElement(@NotNull Editor editor, @NotNull PsiElement element) {
    // This moves the caret to the element's text offset.
    editor.getCaretModel().moveToOffset(element.getTextOffset());
  }

  private static JSExpression convertToExpression(@NotNull JSNamedElement declaration) {
    assert declaration instanceof JSFunctionDeclaration || declaration instanceof JSClass;
    // Reparsing the declaration text in expression position turns "function X(){}" into a function
    // expression.
    return JSPsiElementFactory.createJSExpression(declaration.getText(), declaration, JSExpression.class);
  }

  private static JSReferenceExpression createReferenceTo(@NotNull JSNamedElement createdDeclaration) {
    String name = createdDeclaration.getName();
    // The reference is built from the name, so the declaration must have one.
    assert name != null;
    return JSPsiElementFactory.createJSExpression(name, createdDeclaration, JSReferenceExpression.class);
  }

  @NotNull
  private static PsiElement replaceSourceElement(@NotNull PsiElement toReplace,
                                                 @NotNull JSNamedElement createdDeclaration,
                                                 @NotNull PsiFile createdFile, @Nullable PsiComment docComment) {
    // Passing false lets toReplace itself count, since a class declaration is already a source
    // element.
    JSSourceElement sourceElementToReplace = PsiTreeUtil.getParentOfType(toReplace, JSSourceElement.class, false);
    // A created variable resolves to its enclosing var statement, so the whole statement replaces
    // the class.
    JSSourceElement createdSourceElement = PsiTreeUtil.getParentOfType(createdDeclaration, JSSourceElement.class, false);
    assert sourceElementToReplace != null && createdSourceElement != null;

    // replace returns the inserted copy, while createdDeclaration still sits in the template file.
    PsiElement resultDeclaration = sourceElementToReplace.replace(createdSourceElement);
    PsiElement jsDocTarget = resultDeclaration instanceof JSVariable ? resultDeclaration.getParent() : resultDeclaration;
    JSDocumentationUtils.moveJSDoc(docComment, jsDocTarget);
    // The declaration is deleted from the template so the count below sees only the leftovers.
    createdDeclaration.delete();

    // For example, the Name.field assignments from copyStaticFields end up right after the new
    // component.
    if (getFileLevelEntitiesCount(createdFile) > 0) { //move the remaining template entities after the declaration
      JSChangeUtil.doAddRangeAfter(resultDeclaration.getParent(), createdFile.getFirstChild(), createdFile.getLastChild(), resultDeclaration);
    }
    // For a var statement, the first variable is returned so callers get the named component
    // rather than the statement.
    PsiElement element = resultDeclaration instanceof JSVarStatement ? ((JSVarStatement)resultDeclaration).getVariables()[0] : resultDeclaration;
    return element;
  }

  @NotNull
  private static List<JSField> getStaticFields(@NotNull JSClass jsClass) {
    // Sorting by text offset keeps the copied assignments in the same order as in the class.
    return Arrays.stream(jsClass.getFields())
      .filter(field -> field.getJSContext() == JSContext.STATIC)
      .sorted(Comparator.comparingInt(PsiElement::getTextOffset))
      .collect(Collectors.toList());
  }

  @Nullable
  private static String getPropsTypeFromClassGenericArgument(@NotNull JSClass clazz) {
    JSTypeDeclaration genericArgument = JSXPropTypesUtil.getClassComponentGenericDeclaration(clazz, false);
    // For "class A extends Component<Props>" this yields "Props", or null when there is no such
    // argument.
    return genericArgument != null ? genericArgument.getText() : null;
  }

  @NotNull
  private static JSParameterList createParameterList(@Nullable String propsParameterName,
                                                     @Nullable String propsTypeText,
                                                     @Nullable String contextParameterName,
                                                     @NotNull PsiElement context) {
    // Builds the parameter text, for example ("props","Props",null) gives "(props: Props)" and
    // (null,null,null) gives "()". Callers pass a props name whenever they pass a context name.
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
    // A throwaway function is parsed next to context so the parameter list gets that file's
    // dialect; only its parameter list is used.
    JSFunction function = (JSFunction)JSPsiElementFactory.createJSSourceElement("function dummy" + text + "{}", context);
    return Objects.requireNonNull(function.getParameterList());
  }

  @Nullable
  private static String processRenderMethod(@Nullable JSElement toProcess,
                                            @NotNull String propsParameterName,
                                            @NotNull String contextParameterName,
                                            @NotNull Ref<Boolean> hasProps,
                                            @NotNull Ref<Boolean> hasContext) {
    // A missing render yields null, and callers then substitute "null" or "{}".
    if (toProcess == null) return null;
    Map<JSReferenceExpression, String> referencesToReplace = new HashMap<>();
    // Every this.props and this.context reference is mapped to the matching parameter name, and
    // the flags record which of the two occur.
    processThisReferences(toProcess, element -> {
      if (StringUtil.equals(element.getReferenceName(), "props")) {
        referencesToReplace.put(element, propsParameterName);
        hasProps.set(Boolean.TRUE);
      }
      else if (StringUtil.equals(element.getReferenceName(), "context")) {
        referencesToReplace.put(element, contextParameterName);
        hasContext.set(Boolean.TRUE);
      }
      // Returning true ensures no reference is skipped.
      return true;
    });

    // The returned text, with those references swapped for the parameter names, becomes the new
    // body; for example, "this.props.title" turns into "props.title".
    return ReactExtractComponentHandler.replaceOccurrences(toProcess, toProcess.getTextRange(), referencesToReplace);
  }

  private static boolean referencesState(@NotNull JSElement member) {
    // The processor stops at the first this.state or this.setState, which makes the walk return
    // false; the negation turns that into true.
    return !processThisReferences(member, referenceExpression -> {
      if (StringUtil.equals(referenceExpression.getReferenceName(), "state") ||
          StringUtil.equals(referenceExpression.getReferenceName(), "setState")) {
        return false;
      }
      return true;
    });
  }

  /**
   * @param member - member to search info
   * @param processor - receives each matching expression, if returns false, exit immediately
   * @return true, if search finished normally, false, if interrupted some processor call
   */
  private static boolean processThisReferences(@NotNull JSElement member, @NotNull Processor<JSReferenceExpression> processor) {
    // Only references whose direct qualifier is "this" are passed on. For example, "this.props.x"
    // reports "this.props" but not ".x", and "self.state" is ignored.
    return PsiTreeUtil.processElements(member, element -> {
      if (element instanceof JSReferenceExpression) {
        JSReferenceExpression referenceExpression = (JSReferenceExpression)element;
        if (referenceExpression.getQualifier() instanceof JSThisExpression) {
          if (!processor.process(referenceExpression)) {
            return false;
          }
        }
      }
      return true;
    });
  }

  @NotNull
  private static String getParameterName(@NotNull JSParameterList createdFunctionParameters, int index, String defaultName) {
    // Index 0 is the props slot and index 1 the context slot; a missing parameter or an empty name
    // falls back to the default.
    JSParameterListElement[] parameters = createdFunctionParameters.getParameters();
    if (parameters.length > index) {
      String name = parameters[index].getName();
      if (!StringUtil.isEmpty(name)) {
        return name;
      }
    }
    return defaultName;
  }

  private static boolean isTrivialConstructor(@NotNull JSFunction member) {
    JSBlockStatement block = member.getBlock();
    // A constructor without a body has nothing to lose.
    if (block == null) return true;
    //allow only nested functions, super calls and state assignments
    for (JSSourceElement item : block.getStatementListItems()) {
      // Nested function statements are allowed.
      if (item instanceof JSFunction) continue;
      // A super call such as super(props) is allowed.
      if (JSRefactoringUtil.isSuperCall(item)) continue;
      // Setting up state is allowed, since render was already checked not to read it.
      if (isStateAssignment(item)) continue;
      return false;
    }
    return true;
  }

  private static boolean isStateAssignment(@NotNull JSSourceElement item) {
    // Only statements of the form "x = ..." qualify.
    if (!(item instanceof JSExpressionStatement)) return false;
    JSExpression expression = ((JSExpressionStatement)item).getExpression();
    if (!(expression instanceof JSAssignmentExpression)) return false;
    JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)expression).getDefinitionExpression();
    // Only the defined name is compared, so the qualifier is not checked.
    return definitionExpression != null && StringUtil.equals(definitionExpression.getName(), "state");
  }

  @Nullable
  public static String showNameDialog(@NotNull Project project, @NotNull JSNamedElement elementForName) {
    // Tests skip the dialog and get the default name.
    if (ApplicationManager.getApplication().isUnitTestMode()) return DEFAULT_COMPONENT_NAME;
    // The validator is built for the element's use-scope element, or for its file when that is
    // null.
    PsiElement scope = ObjectUtils.coalesce(JSUseScopeProvider.getUseScopeElement(elementForName), elementForName.getContainingFile());
    InputValidatorEx nameValidator = ReactExtractComponentHandler.createNameValidator(scope);
    // This returns null on cancel, which invoke treats as an abort.
    return Messages.showInputDialog(project,
                                    "Component Name:",
                                    getRefactoringTitle(),
                                    Messages.getQuestionIcon(),
                                    null,
                                    nameValidator);
  }

  private static void showErrorHint(@NotNull Project project, @NotNull Editor editor, String message) {
    // Error hints share the refactoring title.
    CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringTitle(), null);
  }

  public static String getRefactoringTitle() {
    // The title is read from the message bundle each time.
    return JavaScriptBundle.message("refactoring.react.class.to.functional.refactoring.title");
  }
}
