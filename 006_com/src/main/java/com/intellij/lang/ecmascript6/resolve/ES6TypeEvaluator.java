/*
 * Works out JavaScript types for ES6-specific constructs by overriding hooks of JSTypeEvaluator.
 * These cover module bindings (imports, export specifiers, namespace exports, export assignments),
 * ES6 expressions (spread, import.meta, class and do expressions, dynamic import, tagged
 * templates), TypeScript `const x = Symbol()` and RegExp exec results. The base evaluator calls
 * the overridden hooks, which either add types through addType or hand elements to
 * myTypeProcessor. They share myContext, whose stack of elements to apply changes how later
 * results are read. Every type that reaches doAddType first passes through the regexp named-group
 * enrichment.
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
import com.intellij.lang.ecmascript6.psi.ES6NamespaceExport;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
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
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSWrapInPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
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
   * Matches a named type whose qualified name is exactly RegExpExecArray, the type of a regexp
   * exec result; both doAddType and the per-member transformer use it.
   */
  private static final Predicate<JSType> IS_REG_EXP_EXEC_ARRAY =
    t -> t instanceof JSNamedType && "RegExpExecArray".equals(JSTypeUtils.getQualifiedNameMatchingType(t, false));

  /**
   * Kept for callers that supply no JSTypeEvaluationHelper; the base constructor then decides
   * which helper to use.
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
   * Returns true when the element was fully handled here, so the base class skips its own
   * handling. A namespace export adds the types of all its referenced elements but does not
   * return, so the later checks and finally super still run. An export assignment is likewise
   * evaluated and then passed on to super.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(final PsiElement resolveResult) {
    if (resolveResult instanceof ES6NamespaceExport) {
      final Collection<PsiElement> elements = ((ES6NamespaceExport)resolveResult).findReferencedElements();
      for (PsiElement element : elements) {
        addTypeFromResolvedImport(element);
      }
    }
    // For `export { a as b }` the alias resolves through its parent specifier, and each valid
    // target is added as a resolved import inside processItem. True is returned even when the
    // parent is not a specifier.
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      PsiElement exportSpecifierCandidate = resolveResult.getParent();
      if (exportSpecifierCandidate instanceof ES6ExportSpecifier) {
        final ES6ExportSpecifier specifier = (ES6ExportSpecifier)exportSpecifierCandidate;
        processItem(specifier, () -> {
          final ResolveResult[] exportSpecifierResults = specifier.multiResolve(false);
          for (ResolveResult result : exportSpecifierResults) {
            if (result.isValidResult()) {
              final PsiElement element1 = result.getElement();
              if (element1 != null) {
                addTypeFromResolvedImport(element1);
              }
            }
          }
        });
      }
      return true;
    }

    if (resolveResult instanceof ES6ImportedExportedDefaultBinding) {
      final Collection<PsiElement> referencedElements =
        ((ES6ImportedExportedDefaultBinding)resolveResult).findReferencedElements();

      for (PsiElement referencedElement : referencedElements) {
        addTypeFromResolvedImport(referencedElement);
      }

      final PsiElement parent = resolveResult.getParent();
      if (parent instanceof ES6ImportDeclaration) {
        // The JSDoc type is used only when the declaration has no named specifiers. In TypeScript
        // it is also needed that the binding resolved to nothing.
        if (((ES6ImportDeclaration)parent).getImportSpecifiers().length == 0 &&
            (!DialectDetector.isTypeScript(parent) || referencedElements.size() == 0)) {
          final JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(parent);
          if (docComment != null) {
            final String type = docComment.getType();
            if (type != null) {
              addType(JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(docComment, true)), resolveResult);
            }
          }
        }
      }

      // With no referenced elements there is nothing to follow, so the processor is given the
      // binding itself.
      if (referencedElements.isEmpty()) {
        myTypeProcessor.processResolvedElement(resolveResult, myContext);
      }
      // The local name's type is added in every case; the cast relies on each default binding
      // being a named element.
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
   * Adds the type of the element the import alias points to, guarded by processItem, and then the
   * type known from the local name as well. A missing aliased element still yields the local-name
   * type.
   */
  private void addTypeFromES6ImportSpecifier(final ES6ImportSpecifierAlias resolveResult) {
    final PsiElement aliasedElement = resolveResult.findAliasedElement();
    if (aliasedElement != null) {
      processItem(aliasedElement, () -> addTypeFromResolveResult(aliasedElement));
    }
    addTypeFromLocalName(resolveResult);
  }

  /**
   * Sends an element reached through an import to the matching evaluator. Export assignments are
   * evaluated directly, JS files are treated as module references, and stylesheets go straight to
   * the processor. Anything else is handled as an ordinary resolve result, and null adds nothing.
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
    else {
      if (referencedElement != null) {
        addTypeFromResolveResult(referencedElement);
      }
    }
  }

  /**
   * Reads the type of `export default …` or `export = …`, using the stub-safe element so stubs are
   * used where possible. Flow `declare export` adds its declared type as explicit and stops. A
   * class becomes a resolve result. Any other non-expression element becomes a resolve result too.
   */
  protected void evaluateExportAssignment(@NotNull final JSExportAssignment resolveResult) {
    JSElement exportedType = resolveResult.getStubSafeElement();
    if (resolveResult instanceof FlowJSDeclareExportDeclaration) {
      if (exportedType != null) {
        addType(((JSTypeDeclaration)exportedType).getJSType(), EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      return;
    }
    if (exportedType instanceof JSClass) {
      addTypeFromResolveResult(exportedType);
    }
    else if (exportedType == null || exportedType instanceof JSExpression) {
      if (exportedType instanceof JSFunction) {
        processFunction((JSFunction)exportedType);
        return;
      }
      else if (exportedType instanceof JSObjectLiteralExpression) {
        addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)exportedType, false);
        return;
      }
      else if (DialectDetector.isTypeScript(resolveResult)) {
        String initializerReference = resolveResult.getInitializerReference();
        if (initializerReference != null) {
          final JSTypeResolveResult typeResolveResult =
            TypeScriptImportHandler.getInstance().resolveName(initializerReference, resolveResult);
          final Collection<? extends PsiElement> elements2 = typeResolveResult.getElements();
          for (PsiElement psiElement : elements2) {
            processItem(psiElement, () -> addTypeFromResolvedImport(psiElement));
          }
          return;
        }

        // When the stub has no element, the expression is read from the full tree, and
        // forceAllowTreeLoading permits loading the file's AST for that. The TypeScript path does
        // not return afterwards, so a default export's own declared type may still be added below.
        exportedType = exportedType == null
                      ? (JSExpression)AstLoadingFilter
                        .forceAllowTreeLoading(resolveResult.getContainingFile(), resolveResult::getExpression)
                      : exportedType;
        if (exportedType != null) {
          evaluateTypes((JSExpression)exportedType);
        }
      }
      else if (exportedType instanceof JSAssignmentExpression) {
        JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)exportedType).getDefinitionExpression();
        if (definitionExpression != null) {
          addTypeFromDefExpr(definitionExpression);
          return;
        }
      }
      else if (exportedType != null) {
        evaluateTypes((JSExpression)exportedType);
        return;
      }

      // Reached when no expression produced a type by the paths above, or after the TypeScript
      // path; a default export's own JSType is then added if present.
      if (resolveResult instanceof ES6ExportDefaultAssignment) {
        JSType type = ((ES6ExportDefaultAssignment)resolveResult).getJSType();
        if (type != null) {
          addType(type, resolveResult);
        }
      }
    }
    else {
      addTypeFromResolveResult(exportedType);
    }
  }

  /**
   * Returns true when the expression was handled here; other cases, and those that do not return,
   * fall through to super.
   */
  @Override
  protected boolean evaluateDialectSpecificTypes(final JSExpression rawqualifier) {
    // `...xs` becomes a spread type wrapping the type of `xs`. If `xs` has no type, nothing is
    // added here and the call falls through to super.
    if (rawqualifier instanceof JSSpreadExpression) {
      JSType wrapped = getExpressionTypeInContext(((JSSpreadExpression)rawqualifier).getExpression());
      if (wrapped != null) {
        addType(new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(rawqualifier, true), wrapped), rawqualifier);
        return true;
      }
    }
    // `import.meta` gets the named type ImportMeta. The type source is marked explicit only in
    // TypeScript files, and super still runs afterwards.
    if (rawqualifier instanceof Es6MetaProperty &&
        ((Es6MetaProperty)rawqualifier).getKind() == Es6MetaProperty.Kind.ImportMeta) {
      addType(JSNamedTypeFactory.createType("ImportMeta",
                                            JSTypeSourceFactory.createTypeSource(rawqualifier, DialectDetector.isTypeScript(rawqualifier)),
                                            JSTypeContext.INSTANCE), rawqualifier);
    }
    else if (rawqualifier instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)rawqualifier);
      return true;
    }
    else if (rawqualifier instanceof ES6DoExpression) {
      // A do expression takes the type of its last statement, and only when that statement is an
      // expression statement. For example, `do { let a = 1; a + 1 }` evaluates `a + 1`, while a
      // trailing declaration adds nothing.
      ES6DoExpression doExpression = (ES6DoExpression)rawqualifier;
      final JSSourceElement lastSourceElement =
        ArrayUtil.getLastElement(doExpression.getStatementListItems());

      final JSExpressionStatement expressionStatement =
        lastSourceElement instanceof JSExpressionStatement ? (JSExpressionStatement)lastSourceElement : null;
      if (expressionStatement != null) {
        final JSExpression expression = expressionStatement.getExpression();
        if (expression != null) {
          evaluateTypes(expression);
        }
      }
    }
    else if (rawqualifier instanceof ES6ImportCall) {
      ES6ImportCall importCall = (ES6ImportCall)rawqualifier;
      // A dynamic import whose context's context is a TypeScriptSingleType stands in type
      // position. Only other imports push a JSWrapInPromiseTypeElement, so the module's type is
      // applied through that element.
      boolean importType = importCall.getContext() != null && importCall.getContext().getContext() instanceof TypeScriptSingleType;
      if (!importType) {
        myContext.pushJSElementToApply(new JSWrapInPromiseTypeElement(importCall));
      }
      addTypeFromImportCall(importCall);
      return true;
    }
    else if (rawqualifier instanceof ES6TaggedTemplateExpression) {
      // A tagged template is treated as a call of its tag. The tag expression is evaluated while
      // the call element built from the template is applied.
      ES6TaggedTemplateExpression taggedTemplate = (ES6TaggedTemplateExpression)rawqualifier;
      JSApplyCallElement elementToApply = JSApplyCallElement.fromTaggedTemplateExpression(taggedTemplate);
      myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(elementToApply.getMethodExpression()));
      return true;
    }
    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  @Override
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // In TypeScript, `const key = Symbol("k")` gets a unique symbol type, and the general call
    // evaluation is skipped.
    if (DialectDetector.isTypeScript(callExpression) && addUniqueSymbolForConst(callExpression)) {
      return;
    }

    super.evaluateCallExpressionTypes(callExpression);
  }

  /**
   * Applies only when the call is itself the initializer of the nearest enclosing const field
   * variable, and the callee is a reference whose name is `Symbol`. The unique symbol type is
   * sourced from the variable, so each such const has its own symbol type.
   */
  private boolean addUniqueSymbolForConst(@NotNull JSCallExpression callExpression) {
    JSFieldVariable fieldVariable = PsiTreeUtil.getContextOfType(callExpression, JSFieldVariable.class);
    if (fieldVariable != null && fieldVariable.isConst() && fieldVariable.getInitializerOrStub() == callExpression) {
      JSExpression methodExpression = callExpression.getMethodExpression();
      if (!(methodExpression instanceof JSReferenceExpression)) {
        return false;
      }

      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      if (!"Symbol".equals(referencedName)) {
        return false;
      }

      addType(
        new JSUniqueSymbolTypeImpl(
          JSTypeSourceFactory.createTypeSource(fieldVariable, true),
          JSTypeContext.INSTANCE,
          true
        ),
        fieldVariable
      );
      return true;
    }
    return false;
  }

  @Override
  protected void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    type = addTypeFromRegexpExecCall(type);
    super.doAddType(type, source);
  }

  /**
   * Builds a function that turns a RegExpExecArray type into its intersection with a `{ groups:
   * {...} }` record. The record is read from the regexp injected into the literal. Other types, or
   * a literal without an injected regexp, are returned as they are.
   */
  @NotNull
  private static NotNullFunction<JSType, JSType> createRegExpGroupsAdder(@NotNull JSLiteralExpression regexp) {
    return regExpExec -> {
      if (IS_REG_EXP_EXEC_ARRAY.test(regExpExec)) {
        RegExpFile injectedRegexpFile = findInjectedRegexpFile(regexp);
        if (injectedRegexpFile != null) {
          JSType typeForRegexpGroups = getTypeForRegexpGroups(regexp, injectedRegexpFile);
          return JSCompositeTypeFactory.createIntersectionType(Arrays.asList(regExpExec, typeForRegexpGroups), regExpExec.getSource());
        }
      }
      return regExpExec;
    };
  }

  @NotNull
  private JSType addTypeFromRegexpExecCall(@NotNull JSType targetJSType) {
    JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    if (processedExpression != null && DialectDetector.isES6(processedExpression) && isAstAccessAllowed(processedExpression)) {
      if (targetJSType instanceof JSNamedType && IS_REG_EXP_EXEC_ARRAY.test(targetJSType) ||
          targetJSType instanceof JSUnionOrIntersectionType &&
          ((JSUnionOrIntersectionType)targetJSType).getTypes().stream().anyMatch(IS_REG_EXP_EXEC_ARRAY)) {
        JSExpression qualifier = processedExpression.getQualifier();
        if (qualifier == null) {
          return targetJSType;
        }
        JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
        if (qualifierType == null) {
          return targetJSType;
        }

        // Only a qualifier typed from a regexp literal can be enriched. A regexp held in a
        // variable or built at runtime leaves the type unchanged.
        PsiElement sourceElement = qualifierType.getSourceElement();
        if (sourceElement instanceof JSLiteralExpression && ((JSLiteralExpression)sourceElement).isRegExpLiteral()) {
          NotNullFunction<JSType, JSType> transformer = createRegExpGroupsAdder((JSLiteralExpression)sourceElement);

          // For a union or intersection, transformTypes runs the transformer on each member, and
          // only the RegExpExecArray members change.
          JSType type = targetJSType instanceof JSNamedType
                        ? transformer.fun(targetJSType)
                        : ((JSUnionOrIntersectionType)targetJSType).transformTypes(transformer);
          return type;
        }
        return targetJSType;
      }
      return targetJSType;
    }
    return targetJSType;
  }

  @NotNull
  private static JSType getTypeForRegexpGroups(@NotNull PsiElement context, @NotNull RegExpFile injectedFile) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, true);

    List<JSRecordType.TypeMember> properties = ContainerUtil.mapNotNull(injectedFile.getGroups(), element -> {
      RegExpGroup group = (RegExpGroup)element;
      String name = group.isAnyNamedGroup() ? group.getGroupName() : null;
      JSType jsStringType = JSNamedTypeFactory.createType("string", typeSource, JSTypeContext.INSTANCE);
      if (name == null) {
        return null;
      }

      JSElement groupElement = new JSLocalImplicitElementImpl(name, jsStringType, context, JSImplicitElement.Type.Property);
      return new JSRecordTypeImpl.PropertySignatureImpl(name, jsStringType, true, false, groupElement);
    });

    JSRecordTypeImpl groupsType = new JSSimpleRecordTypeImpl(typeSource, properties);
    JSElement groupsElement = new JSLocalImplicitElementImpl("groups", groupsType, context, JSImplicitElement.Type.Property);
    return new JSSimpleRecordTypeImpl(typeSource, Collections.singletonList(new JSRecordTypeImpl.PropertySignatureImpl("groups", groupsType, false, false, groupsElement)));
  }

  @Nullable
  private static RegExpFile findInjectedRegexpFile(@NotNull PsiElement expression) {
    List<Pair<PsiElement, TextRange>> files = InjectedLanguageManager.getInstance(expression.getProject()).getInjectedPsiFiles(expression);
    return files != null && !files.isEmpty() ? ObjectUtils.tryCast(files.get(0).first, RegExpFile.class) : null;
  }

  @Override
  public void addTypeFromClassExpression(@NotNull JSClassExpression classExpression) {
    final String qualifiedName = classExpression.getQualifiedName();
    if (qualifiedName != null && !ES6PsiUtil.isLocalClass(classExpression)) {
      addTypeFromClassWithQName(classExpression);
      return;
    }
    myTypeProcessor.processResolvedElement(classExpression, myContext);
  }

  /**
   * True when the innermost element being applied is an instance context, as for `new X()` or
   * prototype access.
   */
  protected boolean isPrototypeOrNewExpression() {
    return myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement;
  }

  @Override
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    if (resolveResult instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)resolveResult);
    }
    else {
      addTypeFromClassWithQName(resolveResult);
    }
  }

  /**
   * Adds the namespace for the class's qualified name. A namespace without a qualified name adds
   * nothing.
   */
  protected void addTypeFromClassWithQName(@NotNull JSClass resolveResult) {
    JSNamespace namespace = getNamespaceFromQualifiedNamedElement(resolveResult, true);
    if (namespace.getQualifiedName() == null) return;
    addType(namespace, resolveResult);
  }

  @Override
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    if (jsClass != null) {
      for (JSClass aClass : jsClass.getSuperClasses()) {
        addTypeFromClassCandidate(aClass);
      }
    }
  }

  /**
   * Each module a dynamic import resolves to is added. JS files are read as module files with the
   * flag false, and other targets are treated as external module references.
   */
  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    for (PsiElement module : importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) {
        addTypeFromModuleFile(((JSFile)module), false);
      } else {
        addTypeFromExternalModuleReferenceResolveResult(module);
      }
    }
  }

  @Override
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement resolve, boolean fromRequire) {
    if (resolve instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)resolve);
    } else {
      super.addTypeFromExternalModuleReferenceResolveResult(resolve, fromRequire);
    }
  }

}
