/*
 * Extracts a selected JSX expression into a new React component and replaces the selection with a
 * self-closing usage tag of that component. The new component is declared just before the
 * top-level statement that holds the selection. The editor entry point finds the JSX and the
 * export scope, then asks for a name and a component kind (class or function). It then walks the
 * JSX and turns context-dependent expressions into props: this-accesses, locally defined
 * references, inline functions and calls on such values. The rewritten body and a prop types text
 * fill a code template, whose parsed result gets any needed imports and is inserted and
 * reformatted in one write command together with the usage replacement.
 */
package com.intellij.lang.javascript.refactoring.react.extractComponent;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.JSXPropTypesUtil;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.frameworks.jsx.references.JSXResolveUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.refactoring.introduce.JSIntroducedExpressionUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no working state of its own: everything lives in locals of invoke and its static helpers.
 * Only the last chosen component kind persists, through the application PropertiesComponent under
 * COMPONENT_TYPE_PROPERTY_KEY.
 */
public class ReactExtractComponentHandler implements RefactoringActionHandler {
  /**
   * Help topic attached to the error hints shown by error.
   */
  public static final String HELP_ID = "javascript.refactoring.extractComponent";

  /**
   * In unit-test mode getUserSettings reads the component name and kind from the data context
   * under these two keys instead of showing the dialog.
   */
  public static final DataKey<String> TEST_NAME_KEY = DataKey.create("javascript.refactoring.extractComponent.test.name");
  public static final DataKey<ComponentType> TEST_COMPONENT_TYPE_KEY = DataKey.create("javascript.refactoring.extractComponent.test.component.type");
  /**
   * setLastComponentType stores the enum constant name under this key, and getLastComponentType
   * reads it back.
   */
  public static final String COMPONENT_TYPE_PROPERTY_KEY = "javascript.refactoring.extractComponent.property.key";

  /**
   * Namespace name given to a newly inserted prop-types import when the file has no import from
   * that module with a binding.
   */
  private static final String PROP_TYPES_NAMESPACE = "PropTypes";

  /**
   * Template property keys; NAME is also what expandTemplate uses to pick the declaration whose
   * name equals the component name.
   */
  public static final String NAME_TEMPLATE_PROPERTY = "NAME"; // Component name
  private static final String BODY_TEMPLATE_PROPERTY = "COMPONENT_BODY";
  public static final String PROP_TYPES_TEMPLATE_PROPERTY = "PROP_TYPES";
  public static final String DEFAULT_PROPS_TEMPLATE_PROPERTY = "DEFAULT_PROPS";
  /**
   * Set to "true" only when at least one prop was collected, and absent from the properties
   * otherwise.
   */
  public static final String HAS_PROPS_TEMPLATE_PROPERTY = "HAS_PROPS";

  /**
   * Orders elements by start offset, last first. replaceOccurrences can then splice text from the
   * end backwards, so earlier offsets stay valid after each replacement.
   */
  private static final Comparator<PsiElement> REVERSE_RANGE_COMPARATOR =
    Comparator.comparingInt((PsiElement t) -> t.getTextRange().getStartOffset()).reversed();

  /**
   * The action is offered exactly when getSourceExpression finds a JSX literal for the current
   * selection.
   */
  public boolean isAvailable(@NotNull Editor editor, @NotNull PsiFile file) {
    return getSourceExpression(editor, file) != null;
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) { }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // Support only JSX expressions for now
    Pair<JSXmlLiteralExpression, TextRange> sourceExpressionDescriptor = getSourceExpression(editor, file);
    // No JSX literal under the selection: an error hint is shown and nothing changes.
    if (sourceExpressionDescriptor == null) {
      error(project, editor, JavaScriptBundle.message("refactoring.extract.react.component.no.expression"));
      return;
    }

    final JSExpression sourceExpression = sourceExpressionDescriptor.first;
    // Aborts when the file cannot be made writable, before any dialog is shown or any PSI is
    // touched.
    if (!JSRefactoringUtil.checkReadOnlyStatus(sourceExpression, editor, getRefactoringTitle())) {
      return;
    }
    // May be null when the JSX is not inside a recognised class or function component;
    // isContextDependant then skips its function-parameter rule.
    JSPsiElementBase sourceComponent = getContainingComponent(sourceExpression);
    JSElement introductionScope = getIntroductionScope(sourceExpression);
    // Finds the ancestor of the JSX that is a direct child of the export scope, that is, the
    // top-level statement the new component is inserted before.
    PsiElement parent = PsiTreeUtil.findFirstParent(sourceExpression, element -> element.getParent() == introductionScope);
    if (introductionScope == null || parent == null) {
      error(project, editor, JavaScriptBundle.message("refactoring.extract.react.component.no.scope"));
      return;
    }

    // Inserting before the statement's leading comment keeps that comment attached to the original
    // statement rather than to the new component.
    PsiElement anchorBefore = JSPsiImplUtils.findLeadingCommentOrSelf(parent);

    // Null means the dialog was cancelled; at this point nothing has been modified.
    Pair<String, ComponentType> userSettings = getUserSettings(introductionScope, dataContext);
    if (userSettings == null) return;
    ComponentType type = userSettings.second;
    String name = userSettings.first;

    // result.first holds the props, with key first if present; result.second is the component body
    // text with prop expressions rewritten.
    Pair<Collection<Prop>, String> result = buildPropsAndReplacement(sourceExpressionDescriptor, sourceComponent, introductionScope, type);

    Collection<Prop> props = result.first;
    ComponentToExtract component = new ComponentToExtract(name, props, type);

    // Created before any PSI change so that it captures the original expression and its optional
    // sub-range.
    JSIntroducedExpressionUtil.Replacer replacer = JSIntroducedExpressionUtil.createReplacer(sourceExpressionDescriptor);
    // Each prop passes its original expression text as the attribute value, e.g. one prop count
    // taken from this.state.count gives <Counter count={this.state.count}/>.
    final String usageReplacementText =
      String.format("<%s %s/>", component.name, StringUtil.join(props, prop -> prop.name + "={" + prop.value + "}", ""));
    // Declaration insertion and usage replacement share one write command, so a single undo
    // reverts both.
    WriteCommandAction.runWriteCommandAction(sourceExpression.getProject(), getRefactoringTitle(), null, () -> {
      // The declaration goes before anchorBefore, which is a top-level statement and so is never
      // inside the replaced JSX.
      addDeclarations(component, editor, anchorBefore, result.second);
      JSExpression replacementExpression =
        JSChangeUtil.createExpressionPsiWithContext(usageReplacementText, sourceExpression, JSExpression.class);
      assert replacementExpression != null;
      replacer.replaceExpression(replacementExpression);
    });
  }

  /**
   * Returns the chosen name and kind, or null when the dialog is cancelled. In unit-test mode both
   * values come from the data context instead.
   */
  @Nullable
  private static Pair<String, ComponentType> getUserSettings(@NotNull JSElement introductionScope,
                                                             @NotNull DataContext dataContext) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return Pair.create(dataContext.getData(TEST_NAME_KEY), dataContext.getData(TEST_COMPONENT_TYPE_KEY));
    }
    else {
      InputValidatorEx inputValidator = createNameValidator(introductionScope);
      final ReactExtractComponentDialog dialog =
        new ReactExtractComponentDialog(introductionScope.getProject(), inputValidator, "NewComponent");
      if (!dialog.showAndGet()) return null;

      return Pair.create(dialog.getSelectedName(), dialog.getSelectedType());
    }
  }

  @NotNull
  public static InputValidatorEx createNameValidator(@NotNull PsiElement introductionScope) {
    return new InputValidatorEx() {
      @Nullable
      @Override
      public String getErrorText(String inputString) {
        final boolean isIdentifier = JSNamesValidation.isIdentifier(inputString, introductionScope);
        if (!isIdentifier) {
          return JavaScriptBundle.message("invalid.identifier.value.0", inputString);
        }
        final List<PsiElement> existing = JSRefactoringUtil.findExistingInScope(inputString, introductionScope, false);
        if (!existing.isEmpty()) {
          // Reports the first clashing element only.
          return JSRefactoringUtil.getMemberAlreadyExistsMessage(existing.get(0));
        }
        return null;
      }

      @Override
      public boolean checkInput(String inputString) {
        return getErrorText(inputString) == null;
      }

      @Override
      public boolean canClose(String inputString) {
        return true;
      }
    };
  }

  @Nullable
  private static JSPsiElementBase getContainingComponent(@Nullable JSExpression sourceExpression) {
    return (JSPsiElementBase)PsiTreeUtil.findFirstParent(sourceExpression, element -> {
      if (element instanceof JSClass && ReactXmlExtension.isAcceptableClassComponent((JSClass)element) == ThreeState.YES) return true;
      if (element instanceof JSFunction
          && ReactXmlExtension.isFunctionComponentBySignature(((JSFunction)element))
          && JSXResolveUtil.isComponentName(((JSFunction)element).getName())) return true;

      return false;
    });
  }

  @Nullable
  private static JSElement getIntroductionScope(@Nullable JSExpression sourceExpression) {
    return sourceExpression != null ? ES6PsiUtil.getExportScope(sourceExpression) : null;
  }

  @Nullable
  private static Pair<JSXmlLiteralExpression, TextRange> getSourceExpression(@NotNull Editor editor, @NotNull PsiFile file) {
    int selectionStart = editor.getSelectionModel().getSelectionStart();
    int selectionEnd = editor.getSelectionModel().getSelectionEnd();

    List<Pair<JSExpression, TextRange>> expressionCandidates =
      JSIntroducedExpressionUtil.findExpressionsInRange(file, selectionStart, selectionEnd);
    // No expression under the selection means the action is unavailable.
    if (expressionCandidates == null || expressionCandidates.isEmpty()) return null;

    // With several candidates only a JSX literal matched in full (no range) is accepted. A single
    // candidate is taken as is and checked below.
    Pair<JSExpression, TextRange> candidate = expressionCandidates.size() > 1
                                              ? ContainerUtil.find(expressionCandidates,
                                                                   pair -> pair.first instanceof JSXmlLiteralExpression &&
                                                                           pair.second == null)
                                              : expressionCandidates.get(0);

    if (candidate != null) {
      if (candidate.first instanceof JSXmlLiteralExpression) {
        return Pair.create((JSXmlLiteralExpression)candidate.first, candidate.second);
      }
      else if (candidate.second == null) {  // if not JSX, can extract only parenthesized JSX
        JSExpression withoutPars = JSUtils.unparenthesize(candidate.first);
        if (withoutPars instanceof JSXmlLiteralExpression) return Pair.create((JSXmlLiteralExpression)withoutPars, null);
      }
    }
    return null;
  }

  @NotNull
  private static Pair<Collection<Prop>, String> buildPropsAndReplacement(@NotNull final Pair<JSXmlLiteralExpression, TextRange> expressionDescriptor,
                                                                         @Nullable final JSPsiElementBase sourceComponent,
                                                                         @NotNull final PsiElement introductionScope,
                                                                         @NotNull final ComponentType componentType) {
    JSXmlLiteralExpression sourceExpression = expressionDescriptor.first;
    // Without a sub-range the whole literal is processed.
    TextRange rangeToProcess = expressionDescriptor.second != null ? expressionDescriptor.second : sourceExpression.getTextRange();
    // The key attribute's prop is held apart so that it can be listed first among the props.
    Ref<Prop> keyProp = new Ref<>();
    Map<PsiElement, String> expressionReplacements = new LinkedHashMap<>();
    // Keyed by expression text, so identical expressions share one prop; insertion order keeps
    // props in first-seen order.
    HashMap<String, Prop> propsByValue = new LinkedHashMap<>();
    // Names already handed out; propFromExpression consults and extends this set so each prop name
    // is unique.
    HashSet<String> propNames = new HashSet<>();
    sourceExpression.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        // Do not recurse into key expression, and add it as a prop.
        if (embeddedContent.getParent() instanceof XmlAttributeValue
            && embeddedContent.getParent().getParent() instanceof XmlAttribute
            && StringUtil.equals("key", ((XmlAttribute)embeddedContent.getParent().getParent()).getName())) {
          JSExpression expression = PsiTreeUtil.findChildOfType(embeddedContent, JSExpression.class);
          if (expression != null) {
            // Created with no type, so both prop types builders leave key out of the generated
            // prop types.
            Prop prop = new Prop("key", null, expression.getText());
            // The whole key attribute is cut from the body; its expression is passed as the key
            // prop on the usage tag instead.
            expressionReplacements.put(embeddedContent.getParent().getParent(), "");
            keyProp.set(prop);
          }
        }
        else {
          super.visitJSEmbeddedContent(embeddedContent);
        }
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // Nodes outside the selected sub-range are neither replaced nor descended into.
        if (!rangeToProcess.contains(node.getTextRange())) return;
        // A context-dependent reference is replaced as a whole and its qualifiers are not visited.
        // For example, this.state.count becomes one prop because its qualifier is this.state;
        // other references have their children visited.
        if (ReactExtractComponentHandler.isContextDependant(node, sourceComponent, introductionScope)) {
          processPropCandidate(node);
        }
        else {
          super.visitJSReferenceExpression(node);
        }
      }

      // A this that no enclosing replaced reference or call has already covered becomes a prop of
      // its own.
      public void visitJSThisExpression(JSThisExpression node) {
        if (!rangeToProcess.contains(node.getTextRange())) return;
        processPropCandidate(node);
      }

      @Override
      public void visitJSCallExpression(JSCallExpression node) {
        if (!rangeToProcess.contains(node.getTextRange())) return;
        // We assume that if a function call uses 'this', it is a method call.
        JSExpression[] arguments = node.getArguments();
        JSReferenceExpression methodExpression = ObjectUtils.tryCast(node.getMethodExpression(), JSReferenceExpression.class);
        // A call is lifted whole when it passes this directly as an argument or when its callee is
        // context-dependent, e.g. this.handle(x) or helper(x) with helper declared inside the
        // scope.
        if (ContainerUtil.or(arguments, argument -> argument instanceof JSThisExpression)
            || methodExpression != null && isContextDependant(methodExpression, sourceComponent, introductionScope)) {
          processPropCandidate(node);
        }
        else {
          super.visitJSCallExpression(node);
        }
      }

      @Override
      public void visitJSFunctionExpression(JSFunctionExpression node) {
        if (!rangeToProcess.contains(node.getTextRange())) return;
        // Every inline function in range becomes a prop as a whole, without looking inside it.
        processPropCandidate(node);
      }

      private void processPropCandidate(@NotNull JSExpression node) {
        // Later occurrences of the same text reuse the first occurrence's prop. Only the first one
        // creates a prop and reserves its name, but every occurrence gets a replacement.
        Prop prop = propsByValue.get(node.getText());
        if (prop == null) {
          prop = propFromExpression(node, propNames);
          propsByValue.put(node.getText(), prop);
        }
        expressionReplacements.put(node, getReplacementForProp(node, prop));
      }

      @NotNull
      private String getReplacementForProp(@NotNull JSExpression expression, @NotNull Prop prop) {
        // Class components read this.props.name and function components read props.name.
        final String text = (componentType != ComponentType.Function ? "this." : "") +
               "props" + "." + prop.name;
        if (expression.getParent() instanceof ES6Property) {
          ES6Property property = (ES6Property)expression.getParent();
          // A shorthand object property such as {count} is expanded to count: props.count, so the
          // object keeps its original key.
          if (property.isShorthanded()) return property.getName() + ": " + text;
        }
        return text;
      }
    });

    // Runs after the walk because replaceOccurrences needs every replaced element's range from the
    // original, unmodified tree.
    String result = replaceOccurrences(sourceExpression, rangeToProcess, expressionReplacements);
    Collection<Prop> resultProps = new ArrayList<>();
    // Key prop first, then the others in first-seen order.
    ContainerUtil.addIfNotNull(resultProps, keyProp.get());
    resultProps.addAll(propsByValue.values());
    // A partial selection is wrapped in a fragment, e.g. two selected sibling elements become <>
    // ... </>. Newlines around the body are added only when the text spans several lines; a whole
    // literal is used unchanged.
    String replacementText =
      expressionDescriptor.second == null ? result : "<>" + (StringUtil.contains(result, "\n") ? "\n" + result + "\n" : result) + "</>";
    return Pair.create(resultProps, replacementText);
  }

  @NotNull
  public static String replaceOccurrences(@NotNull JSElement toProcess,
                                          @NotNull TextRange textRange,
                                          @NotNull Map<? extends PsiElement, String> replacements) {
    TextRange expressionRelativeRange = textRange.shiftLeft(toProcess.getTextRange().getStartOffset());
    StringBuilder result = new StringBuilder(expressionRelativeRange.substring(toProcess.getText()));

    Collection<PsiElement> allElements = ContainerUtil.sorted(replacements.keySet(), REVERSE_RANGE_COMPARATOR);
    for (PsiElement entry : allElements) {
      TextRange rangeInFragment = entry.getTextRange().shiftLeft(textRange.getStartOffset());
      result.replace(rangeInFragment.getStartOffset(), rangeInFragment.getEndOffset(), replacements.get(entry));
    }
    return result.toString();
  }

  /**
   * Decides whether a reference depends on the component or scope and so must be passed in as a
   * prop. Qualified by this, super, this.props or this.state: always true. Qualified by a plain
   * name: true for a parameter of the source function component, or for a non-static or
   * private/protected member reached through the enclosing class name. Longer chains are false.
   */
  private static boolean isContextDependant(@NotNull JSReferenceExpression referenceExpression,
                                            @Nullable JSPsiElementBase sourceComponent,
                                            @NotNull PsiElement introductionScope) {
    JSExpression qualifier = referenceExpression.getQualifier();
    if (qualifier == null) {
      List<PsiElement> resolveResults = JSResolveResult.toElements(referenceExpression.multiResolve(false));
      // An unresolved name also counts, so it becomes a prop instead of being copied into the new
      // component unbound.
      return resolveResults.isEmpty() ||
             ContainerUtil.or(resolveResults, element -> isLocallyDefined(introductionScope, element));
    }
    else if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
      return true;
    }
    else if (isThisMemberAccess(qualifier, "props") || isThisMemberAccess(qualifier, "state")) {
      return true;
    }
    else if (qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).getQualifier() == null) {
      List<PsiElement> qualifierResolveResults = JSResolveResult.toElements(((JSReferenceExpression)qualifier).multiResolve(false));
      // function parameter or a module with enclosing class name
      if (sourceComponent instanceof JSFunction &&
          ContainerUtil.or(qualifierResolveResults,
                           element -> element instanceof JSParameter &&
                                      sourceComponent.isEquivalentTo(((JSParameter)element).getDeclaringFunction()))) {
        return true;
      }
      JSClass contextClass = JSResolveUtil.getClassOfContext(referenceExpression);
      if (contextClass != null && isStaticClassAccess(qualifierResolveResults, contextClass)) {
        // Static access counts only for members that are non-static or that are private or
        // protected.
        for (PsiElement resolved : JSResolveResult.toElements(referenceExpression.multiResolve(false))) {
          if (resolved instanceof JSPsiElementBase) {
            if (((JSPsiElementBase)resolved).getJSContext() != JSContext.STATIC) return true;
            JSAttributeList.AccessType accessType = ((JSPsiElementBase)resolved).getAccessType();
            if (accessType == JSAttributeList.AccessType.PRIVATE || accessType == JSAttributeList.AccessType.PROTECTED)
              return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * A declaration counts as local when its use-scope element lies strictly below the introduction
   * scope, e.g. a const inside a render method. A module-level declaration, whose scope is the
   * introduction scope itself, does not.
   */
  private static boolean isLocallyDefined(@NotNull PsiElement introductionScope, @Nullable PsiElement resolved) {
    if (!(resolved instanceof JSNamedElement)) return false;
    PsiElement declarationScope = JSUseScopeProvider.getUseScopeElement((JSNamedElement)resolved);
    return declarationScope != null && PsiTreeUtil.isAncestor(introductionScope, declarationScope, true);
  }

  private static boolean isStaticClassAccess(@NotNull List<PsiElement> qualifierResolveResults,
                                             @NotNull JSClass contextClass) {
    // True if the qualifier resolves to the class that encloses the reference, as in Foo.bar
    // written inside class Foo.
    return ContainerUtil.or(qualifierResolveResults, element -> contextClass.isEquivalentTo(element));
  }

  /**
   * Matches exactly this.<memberName> or super.<memberName>, e.g. this.state, but not this.state.x
   * or foo.state.
   */
  private static boolean isThisMemberAccess(@Nullable JSExpression expression, @NotNull String memberName) {
    if (!(expression instanceof JSReferenceExpression)) return false;
    JSReferenceExpression refExpr = (JSReferenceExpression)expression;
    JSExpression qualifier = refExpr.getQualifier();
    return (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) &&
           StringUtil.equals(refExpr.getReferenceName(), memberName);
  }

  @NotNull
  private static Prop propFromExpression(@NotNull JSExpression e, @NotNull Set<String> existingNames) {
    String propName = ContainerUtil.getFirstItem(JSNameSuggestionsUtil.generateVariableNamesFromExpression(e, null, existingNames));
    if (propName != null) {
      propName = JSNameSuggestionsUtil.ensureUniqueVariableName(propName, null, existingNames, true);
    }
    if (propName == null) {
      propName = "prop" + (existingNames.isEmpty() ? "" : existingNames.size());
    }
    existingNames.add(propName);
    return new Prop(propName, getUsableExpressionType(e, e), e.getText());
  }

  @NotNull
  public static JSType getUsableExpressionType(@Nullable JSExpression e, @NotNull final PsiElement context) {
    JSType type = JSResolveUtil.getExpressionJSType(e);
    DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(context);
    boolean isJavaScriptResolve = dialectOptionHolder != null && dialectOptionHolder.isJavaScript();
    // Only named types in files that resolve as JavaScript are reshaped.
    if (type instanceof JSTypeImpl && isJavaScriptResolve) {
      // findAny takes one function shape when the type offers several.
      JSType functionType = JSTypeUtils.getFunctionType(type, false, context).findAny().orElse(null);
      if (functionType != null) {
        PsiElement functionSource = type.getSource().getSourceElement();
        if (functionSource instanceof JSFunctionItem) {
          // A function source yields a parsed signature; any other source gets a generic function
          // type.
          type = TypeScriptTypeParser.buildFunctionType((JSFunctionItem)functionSource);
        }
        else {
          type = JSNamedTypeFactory.createFunctionType(type.getSource());
        }
      }
      // Types that are neither functions nor classes become 'any'
      else if (!(type.getSource().getSourceElement() instanceof JSClass)) {
        // e.g. a value typed by an object literal becomes any, while a class-sourced type is kept.
        type = JSAnyType.get(type.getSource());
      }
    }
    if (type == null) type = JSAnyType.get(context, false);

    type =
      dialectOptionHolder != null && dialectOptionHolder.isFlow ? JSTypeUtils.copyWithLanguageRecursive(type, JSTypeSource.SourceLanguage.TS)
                                                                : type;
    return type;
  }

  private static void addDeclarations(@NotNull ComponentToExtract component,
                                      Editor editor,
                                      @NotNull PsiElement anchorBefore,
                                      @NotNull String componentBody) {
    final JSLanguageDialect languageDialect = DialectDetector.languageDialectOfElement(anchorBefore);
    final DialectOptionHolder optionHolder = languageDialect != null ? languageDialect.getOptionHolder() : null;
    // Dialects with the TYPES feature get an inline props type literal; the others get a PropTypes
    // object that relies on the prop-types import.
    boolean isTypedDialect = optionHolder != null && optionHolder.hasFeature(JSLanguageFeature.TYPES);

    // allowEmpty is false only for Flow class components, which then get {} even with no props. In
    // every other case, no props means no prop types text.
    final String propTypesText = isTypedDialect
                                 ? buildTypedPropTypesText(component.props, !optionHolder.isFlow ||
                                                                            component.componentType != ComponentType.Class)
                                 : buildJSPropTypesText(component.props, anchorBefore);
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(anchorBefore.getProject());
    Properties properties = fileTemplateManager.getDefaultProperties();
    properties.setProperty(NAME_TEMPLATE_PROPERTY, component.name);
    properties.setProperty(BODY_TEMPLATE_PROPERTY, componentBody);
    if (!component.props.isEmpty()) properties.setProperty(HAS_PROPS_TEMPLATE_PROPERTY, "true");
    // An empty string is treated like null here, e.g. when prop-types cannot be resolved for a
    // JavaScript component, so PROP_TYPES is then not set.
    if (!StringUtil.isEmpty(propTypesText)) properties.setProperty(PROP_TYPES_TEMPLATE_PROPERTY, propTypesText);

    String templateName = getCodeTemplateName(component.componentType, isTypedDialect);
    JSNamedElement createdDeclaration = expandTemplate(anchorBefore, properties, templateName, JSNamedElement.class);
    // Null when the expanded template contains no named declaration matching the component name;
    // an error hint is shown and no declaration is inserted.
    if (createdDeclaration == null) {
      String message =
        JavaScriptBundle.message("refactoring.react.could.not.find.in.template", component.name, templateName);
      error(anchorBefore.getProject(), editor, message);
      return;
    }

    PsiFile createdFile = createdDeclaration.getContainingFile();
    // Class components need the React base class imported
    if (component.componentType == ComponentType.Class) {
      // Runs on the parsed template copy before insertion, so the possibly rewritten extends
      // clause is what gets copied into the file. The cast expects the class templates to produce
      // a JSClass.
      addRequiredImportsForClassComponent((JSClass)createdDeclaration, anchorBefore);
    }
    // Copies every top-level child of the expanded file, not only the declaration, so any other
    // statements the template produces come along. firstAdded is the first copy inside the real
    // file.
    final PsiElement firstAdded = JSChangeUtil.doAddRangeBefore(anchorBefore.getParent(), createdFile.getFirstChild(),
                                                            createdFile.getLastChild(), anchorBefore).getFirst();
    // Without an editor there is no document to reformat, and the inserted code stays as the
    // template produced it.
    if (editor == null) return;

    JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(createdFile);
    boolean forceSemicolon = codeStyleSettings.FORCE_SEMICOLON_STYLE;
    boolean forceQuotes = codeStyleSettings.FORCE_QUOTE_STYlE;
    // Semicolon and quote style are forced only while the range from the first inserted element up
    // to the anchor is reformatted. They are restored in finally, so the user's settings survive
    // even if formatting throws.
    try {
      codeStyleSettings.FORCE_SEMICOLON_STYLE = true;
      codeStyleSettings.FORCE_QUOTE_STYlE = true;
      FormatFixer.create(firstAdded.getContainingFile(),
                         new TextRange(firstAdded.getTextRange().getStartOffset(), anchorBefore.getTextRange().getStartOffset()),
                         editor.getDocument(), FormatFixer.Mode.Reformat).fixFormat();
    }
    finally {
      codeStyleSettings.FORCE_SEMICOLON_STYLE = forceSemicolon;
      codeStyleSettings.FORCE_QUOTE_STYlE = forceQuotes;
    }
  }

  @Nullable
  public static <T extends JSNamedElement> T expandTemplate(@NotNull PsiElement context,
                                                            @NotNull Properties properties,
                                                            @NotNull String templateName,
                                                            @NotNull Class<T> resultClass) {
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(context.getProject());
    String componentName = properties.getProperty(NAME_TEMPLATE_PROPERTY); // May be used to distinguish between template components
    final FileTemplate fileTemplate = fileTemplateManager.getCodeTemplate(templateName);
    String text = TypeScriptImplementMemberUtil.getBodyTextFromTemplate(fileTemplate, properties).trim();
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(context);
    JSFile expandedTemplateFile = (JSFile)JSChangeUtil.createJSFileFromText(context.getProject(), text, dialect);
    Ref<T> result = new Ref<>();
    expandedTemplateFile.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (resultClass.isInstance(element)) {
          // With no NAME property every element of resultClass matches, and each later one
          // overwrites the earlier.
          if (StringUtil.isEmpty(componentName) || StringUtil.equals(((JSNamedElement)element).getName(), componentName)) {
            result.set(resultClass.cast(element));
          }
        }
        else super.visitElement(element);
      }
    });
    return result.get();
  }

  @Nullable
  public static String buildJSPropTypesText(@NotNull Collection<? extends Prop> props, @NotNull PsiElement context) {
    if (props.isEmpty()) return null;
    final String importedName = importModuleAsNamespace(context, "prop-types", PROP_TYPES_NAMESPACE);
    if (importedName == null) return "";
    return "{" + props.stream()
      .filter(prop -> prop.type != null)
      .map(prop -> {
        String propType = JSXPropTypesUtil.toPropType(importedName, prop.type, context);
        return String.format("%s: %s", prop.name, propType);
      })
      .collect(Collectors.joining(",\n")) +
           "}";
  }

  @Nullable
  public static String buildTypedPropTypesText(@NotNull Collection<? extends Prop> props, boolean allowEmpty) {
    if (allowEmpty && props.isEmpty()) return null;
    return "{" + props.stream()
      .filter(prop -> prop.type != null)
      .map(prop -> {
        String propTypeText = prop.type.getTypeText(JSType.TypeTextFormat.CODE);
        return String.format("%s: %s", prop.name, propTypeText);
      })
      .collect(Collectors.joining(",")) +
           "}";
  }

  /**
   * Handles each extends expression whose text is a known React component base name. The name is
   * made importable from react, and the expression is rewritten when the import yields a different
   * text, e.g. Component becoming React.Component when react is bound as React.
   */
  public static void addRequiredImportsForClassComponent(@NotNull JSClass jsClass, @NotNull PsiElement context) {
    final JSReferenceList extendsList = jsClass.getExtendsList();
    final JSExpression[] extendsExpressions = extendsList != null ? extendsList.getExpressions() : JSExpression.EMPTY_ARRAY;
    for (JSExpression expression : extendsExpressions) {
      String extendsExpressionText = expression.getText();
      if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(extendsExpressionText)) {
        String imported = importNamedElementIfNeeded(extendsExpressionText, context, "react");
        if (!StringUtil.equals(extendsExpressionText, imported)) {
          JSReferenceExpression replacement =
            JSChangeUtil.createExpressionPsiWithContext(imported, expression, JSReferenceExpression.class);
          if (replacement != null) {
            expression.replace(replacement);
          }
        }
      }
    }
  }

  @NotNull
  private static String importNamedElementIfNeeded(@NotNull String elementName, @NotNull PsiElement context,
                                                   @NotNull String targetModuleName) {
    // The module is the enclosing external module, or failing that the enclosing file or embedded
    // script block.
    final PsiElement module = ObjectUtils.coalesce(ES6PsiUtil.findExternalModule(context),
                                                   PsiTreeUtil.getParentOfType(context, JSFile.class, JSEmbeddedContent.class));
    if (module == null) return elementName;

    for (ES6ImportDeclaration declaration : getImportDeclarationsByModuleName(module, targetModuleName)) {
      // import {Component}
      for (ES6ImportSpecifier specifier : declaration.getImportSpecifiers()) {
        if (StringUtil.equals(specifier.getReferenceName(), elementName)) return elementName;
      }

      // import * as React
      for (ES6ImportedBinding binding : declaration.getImportedBindings()) {
        // Only the first binding matters, e.g. import React from "react" yields React.Component.
        return binding.getName() + "." + elementName;
      }
    }

    //create named import
    Collection<PsiElement> targetModules = JSFileReferencesUtil.resolveModuleReference(context.getContainingFile(), targetModuleName);
    // If react cannot be resolved from this file, no import is added and the bare name is kept.
    if (targetModules.isEmpty()) return elementName;


    final ES6ImportPsiUtil.CreateImportExportInfo info = new ES6ImportPsiUtil.CreateImportExportInfo(elementName, null,
                                                                                                     ES6ImportPsiUtil.ImportExportType.SPECIFIER);
    ES6ImportPsiUtil.insertJSImport(context, info, targetModules.iterator().next(), null);

    return elementName;
  }

  @Nullable
  private static String importModuleAsNamespace(@NotNull PsiElement context, @NotNull String moduleName, @NotNull String defaultName) {
    final PsiElement module = ObjectUtils.coalesce(ES6PsiUtil.findExternalModule(context),
                                                   PsiTreeUtil.getParentOfType(context, JSFile.class, JSEmbeddedContent.class));
    if (module == null) return null;

    for (ES6ImportDeclaration element : getImportDeclarationsByModuleName(module, moduleName)) {
      if (element.getImportedBindings().length > 0) {
        return element.getImportedBindings()[0].getDeclaredName();
      }
    }

    //create namespace import
    Collection<PsiElement> targetModules = JSFileReferencesUtil.resolveModuleReference(context.getContainingFile(), moduleName);
    if (targetModules.isEmpty()) return null;

    ES6ImportPsiUtil.CreateImportExportInfo importExportInfo =
      new ES6ImportPsiUtil.CreateImportExportInfo(defaultName, null,
                                                  ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL, true, false);
    ES6ImportPsiUtil.insertJSImport(context, importExportInfo, targetModules.iterator().next(), null);
    return defaultName;
  }

  @NotNull
  public static String getCodeTemplateName(ComponentType type, boolean useTypescript) {
    if (type == ComponentType.Class && useTypescript) return "Typed React Class Component.tsx";
    if (type == ComponentType.Function && useTypescript) return "Typed React Functional Component.tsx";

    return type == ComponentType.Class ? "React Class Component.jsx" : "React Functional Component.jsx";
  }

  @NotNull
  private static List<ES6ImportDeclaration> getImportDeclarationsByModuleName(@Nullable PsiElement context, @NotNull String moduleName) {
    ArrayList<ES6ImportDeclaration> results = new ArrayList<>();
    PsiElement[] declarations = JSResolveUtil.getStubbedChildren(context, ES6ImportPsiUtil.ES6_IMPORT_DECLARATION);
    for (PsiElement element : declarations) {
      if (!(element instanceof ES6ImportDeclaration)) continue;
      if (moduleName.equals(ES6ImportPsiUtil.getUnquotedFromClauseText((ES6ImportExportDeclaration)element))) {
        results.add((ES6ImportDeclaration)element);
      }
    }
    return results;
  }

  private static void error(Project project, Editor editor, String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, message, getRefactoringTitle(), HELP_ID);
  }

  public static ComponentType getLastComponentType() {
    // A missing stored value, or one that does not parse as a constant name, falls back to Class.
    final String strValue = PropertiesComponent.getInstance().getValue(COMPONENT_TYPE_PROPERTY_KEY);
    if (strValue == null) return ComponentType.Class;

    return StringUtil.parseEnum(strValue, ComponentType.Class, ComponentType.class);
  }

  public static void setLastComponentType(ComponentType componentType) {
    PropertiesComponent.getInstance().setValue(COMPONENT_TYPE_PROPERTY_KEY, componentType.toString());
  }

  public static String getRefactoringTitle() {
    return JavaScriptBundle.message("refactoring.extract.react.component.title");
  }

  /**
   * name is both the attribute on the usage tag and the member read through props; value is the
   * original expression text passed at the usage site. A null type, as for key, keeps the prop out
   * of the generated prop types.
   */
  public static class Prop {
    @NotNull public final String name;
    @Nullable public final String value;
    @Nullable public final JSType type;

    public Prop(@NotNull String name, @Nullable JSType type, @Nullable String value) {
      this.name = name;
      this.type = type;
      this.value = value;
    }
  }

  /**
   * setLastComponentType stores the constant name, while description holds a separate label text
   * that differs for Function.
   */
  public enum ComponentType {
    Class("Class"),
    Function("Functional");

    public final String description;

    ComponentType(String description) {this.description = description;}
  }

  /**
   * Bundles the dialog's choices with the collected props for addDeclarations; all fields are
   * final.
   */
  private static class ComponentToExtract {
    final String name;
    @NotNull final Collection<Prop> props;
    final ComponentType componentType;

    ComponentToExtract(@NotNull String name, @NotNull Collection<Prop> props, @NotNull ComponentType componentType) {
      this.name = name;
      this.props = props;
      this.componentType = componentType;
    }
  }
}
