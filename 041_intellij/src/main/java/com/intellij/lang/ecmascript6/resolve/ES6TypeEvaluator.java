/*
 * Extends the JavaScript type evaluator with ES6 rules, working out types through import and
 * export bindings, export assignments, spread operands, import.meta, class expressions,
 * do-expressions, dynamic import calls and tagged templates. Hook methods called by the base
 * evaluator return true when the ES6 rule fully handled an element, and false when the base rule
 * should run too. Each type passes through doAddType, which may join RegExpExecArray with a record
 * of the named capture groups of a regexp literal. Shared state is myContext, whose stack of
 * elements-to-apply steers how call and promise types are read, and myTypeProcessor, which
 * receives elements that get no direct type.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6DoExpression;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.FlowJSDeclareExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUniqueSymbolTypeImpl;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.NotNullFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6TypeEvaluator extends JSTypeEvaluator {

  /**
   * Matches a named type whose qualified name is RegExpExecArray. It decides whether an added type
   * needs group augmentation, and it is tested again on each member of a union or intersection.
   */
  private static final Predicate<JSType> IS_REG_EXP_EXEC_ARRAY = type ->
    type instanceof JSNamedType && "RegExpExecArray".equals(JSTypeUtils.getQualifiedNameMatchingType(type, false));

  /**
   * Deprecated form that passes no evaluation helper to the base evaluator.
   */
  @Deprecated
  public ES6TypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    super(context, processor);
  }

  public ES6TypeEvaluator(@NotNull JSEvaluateContext context,
                          @NotNull JSTypeProcessor processor,
                          @NotNull JSTypeEvaluationHelper helper) {
    super(context, processor, helper);
  }

  /**
   * Returning true stops the base class from handling the element again. An export assignment is
   * evaluated here and then still falls through to the base method.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    // The alias is only the name token, so the enclosing export specifier is resolved. Every valid
    // result with an element is read as an import target. True is returned even when the parent is
    // not a specifier, so nothing is added in that case.
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      resolveResult = resolveResult.getParent();

      if (resolveResult instanceof ES6ExportSpecifier) {
        ES6ExportSpecifier specifier = (ES6ExportSpecifier) resolveResult;
        processItem(specifier, () -> {
          ResolveResult[] exportSpecifierResults = specifier.multiResolve(false);
          for (ResolveResult result : exportSpecifierResults) {
            if (result.isValidResult()) {
              final PsiElement element = result.getElement();

              if (element != null) addTypeFromResolvedImport(element);
            }
          }
          return null;
        });
      }

      return true;
    }
    else if (resolveResult instanceof ES6ImportedExportedDefaultBinding) {
      final Collection<PsiElement> referencedElements = ((ES6ImportedExportedDefaultBinding)resolveResult).findReferencedElements();

      for (PsiElement referencedElement : referencedElements) {
        addTypeFromResolvedImport(referencedElement);
      }

      PsiElement parent = resolveResult.getParent();
      // With no named specifiers, as in import x from 'm', a JSDoc type on the declaration also
      // counts. In TypeScript this applies only when the binding refers to nothing.
      if (parent instanceof ES6ImportDeclaration && ((ES6ImportDeclaration)parent).getImportSpecifiers().length == 0 ) {
        if (!DialectDetector.isTypeScript(parent) || referencedElements.size() == 0) {
          final JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(parent);
          if (docComment != null) {
            String type = docComment.getType();
            if (type != null) {
              addType(JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(docComment, true)), resolveResult);
            }
          }
        }
      }

      // If nothing was referenced, the binding itself goes to the processor, so the result is not
      // left empty.
      if (referencedElements.isEmpty()) {
        myTypeProcessor.processResolvedElement(resolveResult, myContext);
      }

      addTypeFromLocalName((PsiNamedElement)resolveResult);
      return true;
    }
    else if (resolveResult instanceof ES6ImportSpecifierAlias) {
      addTypeFromES6ImportSpecifier((ES6ImportSpecifierAlias)resolveResult);
      return true;
    }
    else if (resolveResult instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)resolveResult);
    }

    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * Only a parameter that ES6PsiUtil ties to an import call adds the module type, for example mod
   * in import('m').then(mod => ...). Its AST must be loadable. The base handling runs afterwards
   * in every case.
   */
  @Override
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    if (jsVariable instanceof JSParameter && isAstAccessAllowed(jsVariable)) {
      ES6ImportCall possibleImportCall = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameter)jsVariable);

      if (possibleImportCall != null) {
        addTypeFromImportCall(possibleImportCall);
      }
    }

    super.addTypeFromVariableResolveResult(jsVariable);
  }

  /**
   * Types come from the aliased element, guarded by processItem, and then from the local name,
   * which runs even when no aliased element is found.
   */
  private void addTypeFromES6ImportSpecifier(ES6ImportSpecifierAlias resolveResult) {
    final PsiElement aliasedElement = resolveResult.findAliasedElement();
    if (aliasedElement != null) {
      processItem(aliasedElement, () -> addTypeFromResolveResult(aliasedElement));
    }
    addTypeFromLocalName(resolveResult);
  }

  /**
   * Routes an import target by kind. Export assignments are evaluated, modules go through the
   * external module path, stylesheets go straight to the processor, and any other element is
   * resolved as usual. A null target adds nothing.
   */
  protected void addTypeFromResolvedImport(PsiElement referencedElement) {
    if (referencedElement instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)referencedElement);
    }
    else if (referencedElement instanceof JSFile) {
      addTypeFromExternalModuleReferenceResolveResult(referencedElement);
    }
    else if (referencedElement instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(referencedElement, myContext);
    }
    else if (referencedElement != null) {
      addTypeFromResolveResult(referencedElement);
    }
  }

  /**
   * Reads what an export assignment exports, through its stub-safe element, so the AST is loaded
   * only in the TypeScript branch when the stub has no element.
   */
  protected void evaluateExportAssignment(@NotNull JSExportAssignment assignment) {
    final JSElement element = assignment.getStubSafeElement();

    // A Flow declare export carries a declared type. Its element is cast to a type declaration and
    // added as an explicit type, with no further checks.
    if (assignment instanceof FlowJSDeclareExportDeclaration) {
      if (element != null) {
        addType(((JSTypeDeclaration)element).getJSType(), EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      return;
    }

    if (element instanceof JSClass) {
      addTypeFromResolveResult(element);
    }
    else if (element == null || element instanceof JSExpression) {

      if (element instanceof JSFunction) {
        processFunction((JSFunction)element);
        return;
      }
      else if (element instanceof JSObjectLiteralExpression) {
        addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)element, false);
        return;
      }
      else if (DialectDetector.isTypeScript(assignment)) {
        // When the stub holds no expression, tree loading is forced on the containing file to get
        // it. The TypeScript branch does not return, so a default export may also add its own
        // declared type below.
        final JSExpression exportDefaultAssignmentExpression =
          element == null
          ? AstLoadingFilter.forceAllowTreeLoading(assignment.getContainingFile(), assignment::getExpression)
          : (JSExpression)element;

        if (exportDefaultAssignmentExpression != null) {
          evaluateTypes(exportDefaultAssignmentExpression);
        }
      }
      else if (element instanceof JSAssignmentExpression) {
        JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)element).getDefinitionExpression();
        if (definitionExpression != null) {
          addTypeFromDefExpr(definitionExpression);
          return;
        }
      }
      else if (element != null) {
        evaluateTypes((JSExpression)element);
        return;
      }

      // Reached for a null element outside TypeScript, for the TypeScript branch, and for an
      // assignment with no definition expression.
      if (assignment instanceof ES6ExportDefaultAssignment) {
        JSType type = ((ES6ExportDefaultAssignment)assignment).getJSType();
        if (type != null) addType(type, assignment);
      }
    }
    else {
      addTypeFromResolveResult(element);
    }
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    // A spread operand of type T gets a spread type wrapping T. If T is unknown, nothing is added
    // and the base method decides.
    if (rawqualifier instanceof JSSpreadExpression) {
      JSType expressionType = getExpressionTypeInContext(((JSSpreadExpression)rawqualifier).getExpression());

      if (expressionType != null) {
        addType(new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(rawqualifier, true), expressionType), rawqualifier);
        return true;
      }
    }
    else if (rawqualifier instanceof Es6MetaProperty &&
             ((Es6MetaProperty)rawqualifier).getKind() == Es6MetaProperty.Kind.ImportMeta) {
      // The ImportMeta type source is marked explicit only in TypeScript files.
      addType(JSNamedTypeFactory.createType("ImportMeta",
                                            JSTypeSourceFactory.createTypeSource(rawqualifier,
                                                                                 DialectDetector.isTypeScript(rawqualifier)),
                                            JSTypeContext.INSTANCE),
              rawqualifier);
    }
    else if (rawqualifier instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)rawqualifier);
      return true;
    }
    else if (rawqualifier instanceof ES6DoExpression) {
      // A do-expression takes the type of its last statement only when that statement is an
      // expression statement, so do { f(); let x; } adds nothing.
      ES6DoExpression doExpression = (ES6DoExpression)rawqualifier;
      JSSourceElement lastStatement = ArrayUtil.getLastElement(doExpression.getStatementListItems());
      JSExpressionStatement expressionStatement =
        lastStatement instanceof JSExpressionStatement ? (JSExpressionStatement)lastStatement : null;
      if (expressionStatement != null) {
        JSExpression expression = expressionStatement.getExpression();
        if (expression != null) evaluateTypes(expression);
      }
    } else if (rawqualifier instanceof ES6ImportCall) {
      ES6ImportCall importCall = (ES6ImportCall)rawqualifier;

      // An import call is a type import when its grandparent context is a single TypeScript type,
      // as in let m: import('m').
      boolean isImportType = importCall.getContext() != null && importCall.getContext().getContext() instanceof TypeScriptSingleType;

      // In type position the module type is evaluated inside an unwrap-promise context. If the
      // caller already has an unwrap-promise element on top, that element is set aside while the
      // module type is added. Otherwise the call only gets Promise of any.
      if (isImportType) {
        myContext.processWithJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE,
                                              () -> myContext.processWithoutTopJSElementToApply(() -> addTypeFromImportCall(importCall)));
      }
      else if (myContext.peekJSElementToApply() instanceof JSUnwrapPromiseTypeElement) {
        myContext.processWithoutTopJSElementToApply(() -> addTypeFromImportCall(importCall));
      } else {
        addType(JSTypeUtils.wrapInPromiseType(JSAnyType.get(importCall, true)), importCall);
      }
    } else if (rawqualifier instanceof ES6TaggedTemplateExpression) {
      // The tag is evaluated as if called with the template's arguments, so its call result is
      // used as the expression type.
      ES6TaggedTemplateExpression taggedTemplate = (ES6TaggedTemplateExpression)rawqualifier;
      final JSApplyCallElement elementToApply = JSApplyCallElement.fromTaggedTemplateExpression(taggedTemplate);
      myContext.processWithJSElementToApply(elementToApply,
                               () -> evaluateTypes(elementToApply.getMethodExpression()));
      return true;
    }

    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  @Override
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // In TypeScript, const k = Symbol() is given a unique symbol type in place of the return type
    // of the Symbol call.
    if (DialectDetector.isTypeScript(callExpression) && addUniqueSymbolForConst(callExpression)) {
      return;
    }
    super.evaluateCallExpressionTypes(callExpression);
  }

  /**
   * The enclosing variable must be const and be initialized by this very call. In const k =
   * f(Symbol()) the inner call is not the initializer, so it returns false. Only the reference
   * name is compared, so a qualified x.Symbol() also qualifies.
   */
  private boolean addUniqueSymbolForConst(@NotNull JSCallExpression callExpression) {
    JSFieldVariable variable = PsiTreeUtil.getContextOfType(callExpression, JSFieldVariable.class);
    if (variable == null || !variable.isConst() || variable.getInitializerOrStub() != callExpression) return false;
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) return false;
    JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
    String referencedName = invoked.getReferenceName();
    if (!"Symbol".equals(referencedName)) {
      return false;
    }
    addType(
      new JSUniqueSymbolTypeImpl(JSTypeSourceFactory.createTypeSource(variable, true), JSTypeContext.INSTANCE, true),
      variable);
    return true;
  }

  @Override
  protected void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    type = addTypeFromRegexpExecCall(type);
    super.doAddType(type, source);
  }

  @NotNull
  private static NotNullFunction<JSType, JSType> createRegExpGroupsAdder(@NotNull JSLiteralExpression regexp) {
    NotNullFunction<JSType, JSType> function = type -> {
      if (IS_REG_EXP_EXEC_ARRAY.test(type)) {
        final RegExpFile injectedRegexpFile = findInjectedRegexpFile(regexp);

        if (injectedRegexpFile != null) {
          final JSType typeForRegexpGroups = getTypeForRegexpGroups(regexp, injectedRegexpFile);

          return JSIntersectionTypeImpl.getIntersectionType(Arrays.asList(type, typeForRegexpGroups), type.getSource());
        }
      }
      return type;
    };
    return function;
  }

  @NotNull
  private JSType addTypeFromRegexpExecCall(@NotNull JSType targetJSType) {
    JSReferenceExpression processedExpression = myContext.getProcessedExpression();

    // Applies only to ES6 code whose AST may be read, because the injected regexp file must be
    // parsed.
    if (processedExpression == null || !DialectDetector.isES6(processedExpression) || !isAstAccessAllowed(processedExpression)) {
      return targetJSType;
    }

    if (!(targetJSType instanceof JSNamedType && IS_REG_EXP_EXEC_ARRAY.test(targetJSType)) &&
        !(targetJSType instanceof JSUnionOrIntersectionType &&
          ((JSUnionOrIntersectionType)targetJSType).getTypes().stream().anyMatch(IS_REG_EXP_EXEC_ARRAY))) {
      return targetJSType;
    }

    final JSExpression regexp = processedExpression.getQualifier();
    if (regexp == null) return targetJSType;

    final JSType regexpType = JSResolveUtil.getExpressionJSType(regexp);
    if (regexpType == null) return targetJSType;

    // The qualifier's type must come from a regexp literal. A RegExp built by a constructor call
    // has no literal to read groups from.
    final PsiElement regexType = regexpType.getSourceElement();
    if (!(regexType instanceof JSLiteralExpression) || !(((JSLiteralExpression)regexType).isRegExpLiteral())) {
        return targetJSType;
    }

    NotNullFunction<JSType, JSType> transformer = createRegExpGroupsAdder((JSLiteralExpression)regexType);

    // A union or intersection is transformed member by member, so only its RegExpExecArray parts
    // change.
    JSType type = targetJSType instanceof JSNamedType
                  ? transformer.fun(targetJSType)
                  : ((JSUnionOrIntersectionType)targetJSType).transformTypes(transformer);

    return type;
  }

  @NotNull
  private static JSType getTypeForRegexpGroups(@NotNull PsiElement context,
                                               @NotNull RegExpFile injectedFile) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, true);
    final List<JSRecordType.TypeMember> properties = ContainerUtil.mapNotNull(injectedFile.getGroups(), (RegExpGroup group) -> {
      String name = group.isAnyNamedGroup() ? group.getGroupName() : null;
      final JSType jsStringType = JSNamedTypeFactory.createType("string", typeSource, JSTypeContext.INSTANCE);

      if (name == null) return null;

      final JSElement groupElement = new JSLocalImplicitElementImpl(name, jsStringType, context, JSImplicitElement.Type.Property);

      return new JSRecordTypeImpl.PropertySignatureImpl(name, jsStringType, true, groupElement);
    });

    JSRecordTypeImpl groupsType = new JSSimpleRecordTypeImpl(typeSource, properties);

    final JSElement groupsElement = new JSLocalImplicitElementImpl("groups", groupsType, context, JSImplicitElement.Type.Property);
    final JSSimpleRecordTypeImpl impl = new JSSimpleRecordTypeImpl(typeSource,
                                                Collections.singletonList(new JSRecordTypeImpl.PropertySignatureImpl("groups", groupsType, false, groupsElement)));

    return impl;
  }

  @Nullable
  private static RegExpFile findInjectedRegexpFile(@NotNull PsiElement expression) {
    // Only the first injected file is used. There is no result when nothing is injected or when
    // that file is not a regexp file.
    final List<Pair<PsiElement, TextRange>> files = InjectedLanguageManager.getInstance(expression.getProject()).getInjectedPsiFiles(expression);
    return files == null || files.isEmpty() ? null : ObjectUtils.tryCast(files.get(0).first, RegExpFile.class);
  }

  @Override
  public void addTypeFromClassExpression(@NotNull JSClassExpression classExpression) {
    final String qualifiedName = classExpression.getQualifiedName();
    if (qualifiedName == null || ES6PsiUtil.isLocalClass(classExpression)) {
      myTypeProcessor.processResolvedElement(classExpression, myContext);
    }
    else {
      addTypeFromClassWithQName(classExpression);
    }
  }

  /**
   * True when the element on top of the context stack is an instance context element.
   */
  protected boolean isPrototypeOrNewExpression() {
    return myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement;
  }

  @Override
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    if (resolveResult instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)resolveResult);
    } else {
      addTypeFromClassWithQName(resolveResult);
    }
  }

  protected void addTypeFromClassWithQName(@NotNull JSClass resolveResult) {
    // The namespace is added only when it has a qualified name. Otherwise this class adds nothing.
    @SuppressWarnings("deprecation") final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(resolveResult, true);

    if (namespace.getQualifiedName() != null) addType(namespace, resolveResult);
  }

  @Override
  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    if (jsClass != null) {
      for (JSClass aClass : jsClass.getSuperClasses()) {
        addTypeFromClassCandidate(aClass);
      }
    }
  }

  @Override
  protected void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement resolve, boolean fromRequire) {
    // An export assignment reached while resolving a module reference is evaluated directly,
    // whatever the fromRequire flag is. Other results use the base handling.
    if (resolve instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment) resolve);
      return;
    }

    super.addTypeFromExternalModuleReferenceResolveResult(resolve, fromRequire);
  }
}
