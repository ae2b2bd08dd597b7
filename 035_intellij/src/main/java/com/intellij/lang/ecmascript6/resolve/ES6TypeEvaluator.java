/*
 * Extends the JavaScript type evaluator with ES6, TypeScript and Flow module and expression rules.
 * Import and export bindings (namespace exports, export specifiers, default bindings, import
 * specifier aliases, export assignments) are followed to the elements they refer to, and those
 * elements' types are added. Dialect expressions get their own handling: spread, import.meta,
 * class and do expressions, dynamic import calls, tagged templates, JSX literals and const
 * Symbol() initializers. Each non-null type passing through doAddType is also checked for a
 * RegExpExecArray produced from a regexp literal, which gains a record of its named groups. All of
 * this works through the inherited myContext (apply-element stack, processed expression) and
 * myTypeProcessor.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6DoExpression;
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
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.FlowJSDeclareExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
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
   * Matches named types whose qualified name is RegExpExecArray; used both to decide whether
   * augmentation applies and, inside the transformer, to pick which union or intersection members
   * get the groups record.
   */
  private static final Predicate<JSType> IS_REG_EXP_EXEC_ARRAY =
    type -> type instanceof JSNamedType && "RegExpExecArray".equals(JSTypeUtils.getQualifiedNameMatchingType(type, false));

  @Deprecated
  public ES6TypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    super(context, processor);
  }

  /**
   * Preferred constructor; passes the evaluation helper through to the base evaluator.
   */
  public ES6TypeEvaluator(@NotNull JSEvaluateContext context,
                          @NotNull JSTypeProcessor processor,
                          @NotNull JSTypeEvaluationHelper helper) {
    super(context, processor, helper);
  }

  /**
   * Returning true tells the base class the element was fully handled here. A namespace export and
   * an export assignment are processed but still fall through to the base handling at the end.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    // Each element the namespace export refers to is added as a resolved import; control then
    // continues down the checks instead of returning.
    if (resolveResult instanceof ES6NamespaceExport) {
      final Collection<PsiElement> elements = ((ES6NamespaceExport)resolveResult).findReferencedElements();
      for (PsiElement element : elements) {
        addTypeFromResolvedImport(element);
      }
    }

    // The alias itself carries no type, so evaluation steps up to its parent specifier. True is
    // returned even when the parent is not a specifier, so an alias never reaches the base
    // handling.
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      resolveResult = resolveResult.getParent();
      if (resolveResult instanceof ES6ExportSpecifier) {
        ES6ExportSpecifier specifier = (ES6ExportSpecifier)resolveResult;
        processItem(specifier, () -> {
          final ResolveResult[] exportSpecifierResults = specifier.multiResolve(false);

          for (ResolveResult result : exportSpecifierResults) {
            // Only valid results with a non-null element are followed; invalid resolve results are
            // skipped silently.
            if (result.isValidResult()) {
              final PsiElement element = result.getElement();

              if (element != null) {
                addTypeFromResolvedImport(element);
              }
            }
          }
        });
      }
      return true;
    }

    if (resolveResult instanceof ES6ImportedExportedDefaultBinding) {
      final Collection<PsiElement> referencedElements = ((ES6ImportedExportedDefaultBinding)resolveResult).findReferencedElements();

      for (PsiElement referencedElement : referencedElements) {
        addTypeFromResolvedImport(referencedElement);
      }

      PsiElement parent = resolveResult.getParent();
      // The JSDoc type on the import declaration is applied only when the declaration has no
      // import specifiers besides the default binding. In TypeScript it is applied only if nothing
      // was resolved, so a resolved import takes precedence there; in other dialects both types
      // are added.
      if ((parent instanceof ES6ImportDeclaration &&
          ((ES6ImportDeclaration)parent).getImportSpecifiers().length == 0) &&
          (!DialectDetector.isTypeScript(parent) || referencedElements.size() == 0)
        ) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(parent);

        if (docComment != null) {
          String type = docComment.getType();

          if (type != null) {
            addType(JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(docComment, true)), resolveResult);
          }
        }
      }

      // With no referenced elements the binding itself goes to the type processor, so the caller
      // still gets a resolved element.
      if (referencedElements.isEmpty()) {
        myTypeProcessor.processResolvedElement(resolveResult, myContext);
      }

      addTypeFromLocalName((PsiNamedElement)resolveResult);
      return true;
    }

    // Import specifier aliases are handled completely here and never reach the base class.
    if (resolveResult instanceof ES6ImportSpecifierAlias) {
      addTypeFromES6ImportSpecifier((ES6ImportSpecifierAlias)resolveResult);
      return true;
    }
    if (resolveResult instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)resolveResult);
    }

    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * Adds the aliased element's type, evaluated inside processItem keyed on that element, then
   * always adds the type derived from the alias's local name, even when no aliased element was
   * found.
   */
  private void addTypeFromES6ImportSpecifier(ES6ImportSpecifierAlias resolveResult) {
    final PsiElement aliasedElement = resolveResult.findAliasedElement();
    if (aliasedElement != null) {
      processItem(aliasedElement, () -> addTypeFromResolveResult(aliasedElement));
    }

    addTypeFromLocalName(resolveResult);
  }

  /**
   * Dispatches by element kind: export assignments are evaluated, JS files are treated as module
   * references, stylesheet files go unchanged to the type processor, and anything else is resolved
   * normally. A null element adds nothing.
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
   * Branch order matters. A Flow declare-export uses its declared type with the explicit marker. A
   * class, or any element that is not an expression, is resolved like a declaration. Because of
   * that earlier check, the function branch is reached only by functions that are also
   * expressions.
   */
  protected void evaluateExportAssignment(@NotNull JSExportAssignment assignment) {
    final JSElement element = assignment.getStubSafeElement();
    if (assignment instanceof FlowJSDeclareExportDeclaration) {
      JSType type = assignment.getJSType();
      if (type != null) {
        addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
    }
    else if (element instanceof JSClass || element != null && !(element instanceof JSExpression)) {
      addTypeFromResolveResult(element);
    }
    else if (element instanceof JSFunction) {
      processFunction((JSFunction)element);
    } else if (element instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)element, false);
    } else {
      // In TypeScript with an initializer reference, the name is resolved through the import
      // handler and each element's type is added; the method returns even when no elements come
      // back. Without a reference, TypeScript skips the two checks below and falls straight to the
      // declared type.
      if (DialectDetector.isTypeScript(assignment)) {
        String reference = assignment.getInitializerReference();
        if (reference != null) {
          JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveName(reference, assignment);
          Collection<? extends PsiElement> elements = result.getElements();
          for (PsiElement psiElement : elements) {
            final JSType type = JSResolveUtil.getElementJSType(psiElement, isContextualOverloadEvaluation());
            // Types from the resolved TypeScript name are added with no source element.
            addType(type, null);
          }
          return;
        }
      }
      else if (element instanceof JSAssignmentExpression) {
        // An assignment expression contributes the type of its left-hand definition; if it has
        // none, the declared type is used.
        final JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)element).getDefinitionExpression();

        if (definitionExpression != null) {
          addTypeFromDefExpr(definitionExpression);
          return;
        }
      }
      else if (element != null) {
        // Any other non-null export expression is evaluated directly, and the declared type is not
        // added.
        evaluateTypes(((JSExpression)element));
        return;
      }

      // fall back to the declared type of the export assignment itself
      JSType type = assignment.getJSType();
      if (type != null) {
        addType(type, assignment);
      }
    }
  }

  /**
   * Returns true when the expression is fully handled here. A spread whose operand has no type,
   * import.meta and do-expressions do not return true, so they also reach the base handling.
   */
  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    if (rawqualifier instanceof JSSpreadExpression) {
      final JSExpression expression = ((JSSpreadExpression)rawqualifier).getExpression();
      JSType expressionType = getExpressionTypeInContext(expression);
      if (expressionType != null) {
        // The spread type wraps the operand's type, so a spread over an array of strings yields a
        // spread of that array type.
        addType(new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(rawqualifier, true), expressionType), rawqualifier);
        return true;
      }
    }
    if (rawqualifier instanceof Es6MetaProperty && ((Es6MetaProperty)rawqualifier).getKind() == Es6MetaProperty.Kind.ImportMeta) {
      // import.meta is typed as the named type ImportMeta; the type source is marked explicit only
      // in TypeScript files.
      addType(JSNamedTypeFactory.createType("ImportMeta", JSTypeSourceFactory.createTypeSource(rawqualifier, DialectDetector.isTypeScript(rawqualifier)), JSTypeContext.INSTANCE), rawqualifier);
    }
    else if (rawqualifier instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)rawqualifier);
      return true;
    }
    else if (rawqualifier instanceof ES6DoExpression) {
      final ES6DoExpression doExpression = (ES6DoExpression)rawqualifier;
      // A do-expression takes the type of its last statement, and only when that statement is an
      // expression statement; otherwise nothing is added.
      final JSExpressionStatement expressionStatement =
        ObjectUtils.tryCast(ArrayUtil.getLastElement(doExpression.getStatementListItems()), JSExpressionStatement.class);

      if (expressionStatement != null) {
        final JSExpression expression = expressionStatement.getExpression();

        if (expression != null) {
          evaluateTypes(expression);
        }
      }
    }
    else if (rawqualifier instanceof ES6ImportCall) {
      final ES6ImportCall importCall = (ES6ImportCall)rawqualifier;

      // An import call whose context's context is a TypeScript single type sits in a type
      // position, as in import('module') used as a type. It therefore skips the promise wrapping
      // that a value-position dynamic import gets.
      final boolean isImportType =
        importCall.getContext() != null &&
        importCall.getContext().getContext() instanceof TypeScriptSingleType; // import('module')

      if(!isImportType) {
        // Pushed onto the context's apply stack before the module types are added, so it applies
        // to them.
        myContext.pushJSElementToApply(new JSWrapInPromiseTypeElement(importCall));
      }

      addTypeFromImportCall(importCall);
      return true;
    }
    else if (rawqualifier instanceof ES6TaggedTemplateExpression) {
      final ES6TaggedTemplateExpression taggedTemplate = (ES6TaggedTemplateExpression)rawqualifier;
      // A tagged template is evaluated like a call: the tag's method expression is evaluated with
      // a call element built from the template applied, so the result follows the tag function's
      // return type.
      final JSApplyCallElement elementToApply = JSApplyCallElement.fromTaggedTemplateExpression(taggedTemplate);
      myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(elementToApply.getMethodExpression()));

      return true;
    }

    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  @Override
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // In TypeScript a const initialized by Symbol() gets a unique symbol type instead of the
    // ordinary call evaluation.
    if (DialectDetector.isTypeScript(callExpression) && addUniqueSymbolForConst(callExpression)) {
      return;
    }
    super.evaluateCallExpressionTypes(callExpression);
  }

  /**
   * Succeeds only when the nearest enclosing field variable is const, its initializer is exactly
   * this call, and the callee is a reference named Symbol. For const k = Symbol('a') the unique
   * symbol type is sourced from k; for let k = Symbol() it returns false and the normal call path
   * runs.
   */
  private boolean addUniqueSymbolForConst(@NotNull JSCallExpression callExpression) {
    JSFieldVariable variable = PsiTreeUtil.getContextOfType(callExpression, JSFieldVariable.class);
    if (variable != null && variable.isConst() && variable.getInitializerOrStub() == callExpression) {
      JSExpression methodExpression = callExpression.getMethodExpression();
      if (!(methodExpression instanceof JSReferenceExpression)) return false;
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      if (!"Symbol".equals(referencedName)) return false;
      addType(new JSUniqueSymbolTypeImpl(JSTypeSourceFactory.createTypeSource(variable, true), JSTypeContext.INSTANCE, true), variable);
      return true;
    }
    return false;
  }

  @Override
  protected void doAddType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    if (type != null) {
      type = addTypeFromRegexpExecCall(type);
    }
    super.doAddType(type, source, skipGuard);
  }

  @NotNull
  private static NotNullFunction<JSType, JSType> createRegExpGroupsAdder(@NotNull JSLiteralExpression regexp) {
    NotNullFunction<JSType, JSType> function = type -> {
      if (IS_REG_EXP_EXEC_ARRAY.test(type)) {
        RegExpFile injectedRegexpFile = findInjectedRegexpFile(regexp);
        if (injectedRegexpFile != null) {
          JSType typeForRegexpGroups = getTypeForRegexpGroups(regexp, injectedRegexpFile);
          return JSCompositeTypeFactory.createIntersectionType(Arrays.asList(type, typeForRegexpGroups), type.getSource());
        }
      }
      return type;
    };
    return function;
  }

  /**
   * Augments a RegExpExecArray type with an additional {@code groups} property
   * built from the named groups of the regexp literal it was produced from.
   */
  @NotNull
  private JSType addTypeFromRegexpExecCall(@NotNull JSType targetJSType) {
    // Augmentation needs a processed reference expression in an ES6 file with AST access allowed;
    // otherwise the type passes through untouched.
    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    if (processedExpression == null || !DialectDetector.isES6(processedExpression) || !isAstAccessAllowed(processedExpression)) {
      return targetJSType;
    }

    // Applies to a RegExpExecArray named type, or to a union or intersection in which at least one
    // member is one.
    if ((targetJSType instanceof JSNamedType && IS_REG_EXP_EXEC_ARRAY.test(targetJSType)) ||
        (targetJSType instanceof JSUnionOrIntersectionType && ((JSUnionOrIntersectionType)targetJSType).getTypes().stream()
          .anyMatch(IS_REG_EXP_EXEC_ARRAY))) {
      // For /(?<year>\d+)/.exec(s) the processed expression is exec and its qualifier is the
      // literal. A missing qualifier, an untyped qualifier, or a qualifier type not sourced from a
      // regexp literal (such as a RegExp variable) leaves the type unchanged.
      JSExpression qualifier = processedExpression.getQualifier();
      if (qualifier == null) {
        return targetJSType;
      }
      JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
      if (qualifierType == null) {
        return targetJSType;
      }
      PsiElement sourceElement = qualifierType.getSourceElement();
      if (!(sourceElement instanceof JSLiteralExpression) || !((JSLiteralExpression)sourceElement).isRegExpLiteral()) {
        return targetJSType;
      }
      NotNullFunction<JSType, JSType> transformer = createRegExpGroupsAdder((JSLiteralExpression)sourceElement);
      // Named types are transformed directly; for unions and intersections each member goes
      // through the transformer, so only matching members are altered.
      JSType type = targetJSType instanceof JSNamedType
             ? transformer.fun(targetJSType)
             : ((JSUnionOrIntersectionType)targetJSType).transformTypes(transformer);
      return type;
    }
    return targetJSType;
  }

  @NotNull
  private static JSType getTypeForRegexpGroups(@NotNull PsiElement context, @NotNull RegExpFile injectedFile) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, true);
    List<JSRecordType.TypeMember> properties = ContainerUtil.mapNotNull(injectedFile.getGroups(), (RegExpGroup group) -> {
      String name = group.isAnyNamedGroup() ? group.getGroupName() : null;
      JSType jsStringType = JSNamedTypeFactory.createType("string", typeSource, JSTypeContext.INSTANCE);
      if (name == null) {
        return null;
      }
      // Each group property is backed by an implicit local element anchored at the literal, giving
      // navigation a target.
      JSElement groupElement = new JSLocalImplicitElementImpl(name, jsStringType, context, JSImplicitElement.Type.Property);
      return new JSRecordTypeImpl.PropertySignatureImpl(name, jsStringType, true, false, groupElement);
    });
    JSRecordTypeImpl groupsType = new JSSimpleRecordTypeImpl(typeSource, properties);
    JSElement groupsElement = new JSLocalImplicitElementImpl("groups", groupsType, context, JSImplicitElement.Type.Property);
    return new JSSimpleRecordTypeImpl(typeSource, Collections
      .singletonList(new JSRecordTypeImpl.PropertySignatureImpl("groups", groupsType, false, false, groupsElement)));
  }

  @Nullable
  private static RegExpFile findInjectedRegexpFile(@NotNull PsiElement expression) {
    // Only the first injected file is used; null is returned when there is no injection or when
    // that file is not a regexp file.
    List<Pair<PsiElement, TextRange>> files = InjectedLanguageManager.getInstance(expression.getProject()).getInjectedPsiFiles(expression);
    return files == null || files.isEmpty() ? null : ObjectUtils.tryCast(files.get(0).first, RegExpFile.class);
  }

  @Override
  public void addTypeFromClassExpression(@NotNull final JSClassExpression classExpression) {
    final String qualifiedName = classExpression.getQualifiedName();
    if (qualifiedName != null && !ES6PsiUtil.isLocalClass(classExpression)) {
      addTypeFromClassWithQName(classExpression);
    }
    else {
      myTypeProcessor.processResolvedElement(classExpression, myContext);
    }
  }

  /**
   * True when the innermost element to apply is an instance context element.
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

  protected void addTypeFromClassWithQName(@NotNull final JSClass resolveResult) {
    // When the namespace has no qualified name nothing is added; otherwise the namespace itself is
    // the type, with the class as its source.
    final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(resolveResult, true);
    if (namespace.getQualifiedName() == null) {
      return;
    }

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

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawQualifier) {
    // JSX literals are typed as the named type JSX.Element with an explicit source; every other
    // literal uses the base handling.
    if (rawQualifier instanceof JSXXmlLiteralExpressionImpl) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawQualifier, true);
      addType(JSNamedTypeFactory.createType("JSX.Element", source, JSTypeContext.INSTANCE), rawQualifier);
    }
    else {
      super.addTypeFromLiteralExpression(rawQualifier);
    }
  }

  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    // Each resolved module contributes: JS files are typed as module files (the false flag is
    // passed through), and other targets use external module reference handling.
    for (PsiElement module : importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) {
        addTypeFromModuleFile((JSFile)module, false);
      }
      else {
        addTypeFromExternalModuleReferenceResolveResult(module);
      }
    }
  }

  @Override
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement resolve, boolean fromRequire) {
    // Export assignments are evaluated here, so fromRequire has no effect on them; all other
    // targets use the base handling with the flag.
    if (resolve instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)resolve);
    } else {
      super.addTypeFromExternalModuleReferenceResolveResult(resolve, fromRequire);
    }
  }
}
