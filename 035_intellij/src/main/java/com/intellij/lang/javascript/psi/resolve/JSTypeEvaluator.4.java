package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Stands in as the source element for types that come from an explicit declaration or a type
   * guard rather than from a resolved element.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;
  protected final JSEvaluateContext myContext;

  /**
   * An explicit export reference maps to both the 'module.exports' and the 'exports' static
   * namespaces.
   */
  private void addDefaultExportNamespaces(@NotNull PsiElement source) {
    PsiFile file = source.getContainingFile();
    JSNamespace moduleExports = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true);
    addNamespace(moduleExports, source);
    JSNamespace exports = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    addNamespace(exports, source);
  }

  @NotNull
  protected JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  protected boolean processFunction(@NotNull final JSFunction function) {
    // Without AST access, the pending call or 'new' is consumed here. Calls use the return type
    // from the hierarchy, 'new' uses the constructor-name instance type, and a bare reference adds
    // the function type plus its local name.
    if (!isAstAccessAllowed(function, true)) {
      final JSApplyContextElement topJSElementToApply = getEvaluationContext().peekJSElementToApply();
      if (topJSElementToApply instanceof JSApplyCallElement) {
        final JSType returnType = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);
        if (returnType != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(returnType, function, true));
        }
      }
      else if (topJSElementToApply instanceof JSApplyInstanceContextElement) {
        final JSType returnType = getTypeFromConstructorName(function, true, true);
        if (returnType != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(returnType, function, true));
        }
      }
      else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      return true;
    }

    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // Only a pending call or 'new' evaluates the function's result. Otherwise the function itself
    // is the value.
    final boolean inCall = elementToApply instanceof JSApplyCallElement || elementToApply instanceof JSApplyInstanceContextElement;
    if (function.isGetProperty()) {
      final JSType returnType =
        JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

      if (returnType != null) addType(returnType, null);
    }
    else if (function.isSetProperty()) {
      final JSType writeType = JSResolveUtil.getTypeFromSetAccessor(function);
      if (writeType != null) addType(writeType, null);
    }
    else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      if (source.isTypeScript()) {
        JSType type = TypeScriptTypeParser.buildFunctionType(function);
        // An optional TypeScript member adds undefined to its function type.
        if (function instanceof JSOptionalOwner && ((JSOptionalOwner)function).isOptional()) {
          type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
        }
        addType(type, function);
      }
      else if (source.isJavaScript()) {
        // In JavaScript a function that looks like a constructor is typed by its name. Only when
        // that yields null is the plain function type used.
        JSType type = getTypeFromConstructorName(function, false, false);
        if (type == null) type = TypeScriptTypeParser.buildFunctionType(function);
        addType(type, function);
      }
      else {
        addType(JSNamedTypeFactory.createFunctionType(source), function);
      }
    }
    else {
      myContext.processWithoutTopJSElementToApply(topJSElementToApply -> {
        JSExpression functionNameExpr = null;
        final boolean isNewOperator = topJSElementToApply instanceof JSApplyInstanceContextElement;
        if (topJSElementToApply instanceof JSApplyCallElement) {
          functionNameExpr = ((JSApplyCallElement)topJSElementToApply).getMethodExpression();
        }
        else if (topJSElementToApply instanceof JSApplyInstanceContextElement) {
          final JSNewExpression newExpression = ((JSApplyInstanceContextElement)topJSElementToApply).getNewExpression();
          functionNameExpr = newExpression != null ? newExpression.getMethodExpression() : null;
        }
        JSType returnType =
          JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

        if (isNewOperator) {
          JSType constructedType = getTypeFromConstructorName(function, true, true);
          if (constructedType == null) {
            constructedType = JSAnyType.get(function, false);
          }
          List<JSType> returnTypes = returnType instanceof JSUnionType
                                           ? ((JSUnionType)returnType).getTypes()
                                           : Collections.singletonList(returnType != null ? returnType : constructedType);
          // The list keeps only types passing the predicate. For example, if
          // getReturnTypeInContext gives null, the list is just [constructedType], so the common
          // type is the constructed type unless the predicate drops it.
          List<JSType> filteredTypes = ContainerUtil.filter(returnTypes, type -> _lambda$processFunction$27(type));
          if (filteredTypes.size() < returnTypes.size()) {
            // some return types were filtered out, so the constructed type is added first
            filteredTypes.add(0, constructedType);
          }
          returnType = JSCompositeTypeImpl.getCommonType(filteredTypes, constructedType.getSource(), false);
        }

        // The jQuery special case applies only to calls, never to 'new'.
        if (!isNewOperator) {
          final JSQualifiedName namespaceQName = function.getJSNamespace().getQualifiedName();
          if (namespaceQName instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespaceQName).matches("jQuery")) {
            addJQueryType(function);
          }
        }

        if (returnType != null) {
          // Generics are resolved against the method expression of the pending call or 'new'. That
          // expression is null when a 'new' has no new-expression.
          returnType = myHelper.getGenericTypeEvaluator().evaluateGenerics(returnType, functionNameExpr, function);
          addType(returnType, null, true);
        }
      });
    }
    return true;
  }

  @Nullable
  private JSType getTypeFromConstructorName(@NotNull JSFunction function, boolean isConstructorByContext, boolean makeInstance) {
    // INSTANCE describes what 'new' produces. STATIC describes the function object itself.
    JSContext jsContext = makeInstance ? JSContext.INSTANCE : JSContext.STATIC;
    // When the context does not imply a constructor, a declared non-void return type means the
    // function is treated as a non-constructor and null is returned.
    if (!isConstructorByContext) {
      if (function.getReturnType() != null && !(function.getReturnType() instanceof JSVoidType)) {
        return null;
      }

      // searching for function names of JS function expressions
      if (function instanceof JSFunctionExpression && isAstAccessAllowed(function)) {
        PsiElement expressionNameIdentifier = ((JSFunctionExpression)function).getOwnNameIdentifier();
        if (expressionNameIdentifier != null) {
          // For a named function expression such as 'var A = function B() {}', the namespace comes
          // from the element it initializes.
          JSQualifiedNamedElement element = JSPsiImplUtils.getInitializedElement((JSFunctionExpression)function);
          if (element == null) return null;
          JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(element, false);
          if (namespace != null) {
            return JSNamedTypeFactory.copyWithJSContext(namespace, jsContext);
          }
        }
      }
    }

    JSClass jsClass;
    if (function.isConstructor() &&
        (jsClass = JSUtils.getMemberContainingClass(function)) != null) {
      String qName = jsClass.getQualifiedName();
      if (qName != null) {
        // A class constructor is typed by its class's qualified name. A class without a qualified
        // name yields null.
        return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(jsClass, isConstructorByContext), jsContext);
      }
    }
    else {
      // anonymous function in export default
      if (function instanceof JSFunctionExpression &&
          function.getName() == null &&
          function.getContext() instanceof ES6ExportDefaultAssignment) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, isConstructorByContext);
        return JSNamedTypeFactory.createType("\"default\"", typeSource, jsContext);
      }

      JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(function, isConstructorByContext);
      if (namespace != null) {
        return JSNamedTypeFactory.copyWithJSContext(namespace, jsContext);
      }
    }
    return null;
  }

  private void processRefExpr(@NotNull JSReferenceExpression expr) {

    final String referencedName = expr.getReferenceName();
    // Outside TypeScript, 'A.prototype' is evaluated as an instance of A by re-evaluating the
    // qualifier under an instance apply element.
    if ("prototype".equals(referencedName) && !DialectDetector.isTypeScript(expr)) {
      final JSExpression _qualifier = expr.getQualifier();

      if (_qualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)_qualifier));
        return;
      }
    }
    // In JavaScript, 'x.constructor' evaluates x in static context.
    if ("constructor".equals(referencedName) && DialectDetector.isJavaScript(expr)) {
      final JSExpression qualifier = expr.getQualifier();
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier));
        return;
      }
    }
    if (JSSymbolUtil.isExplicitExportReference(expr) && DialectDetector.isJavaScript(expr)) {
      addDefaultExportNamespaces(expr);
      return;
    }

    AtomicBoolean isTypeFromResolveAdded = new AtomicBoolean(false);
    // myTypeProcessed is cleared for this reference and restored afterwards. The guarded-type
    // fallback then depends only on whether resolving this expression added a type, not on earlier
    // work.
    boolean savedProcessed = myTypeProcessor.myTypeProcessed;
    myTypeProcessor.myTypeProcessed = false;
    ResolveResult[] results = getResolveResultsFromQualifier(expr);
    ResolveResult[] resultsToProcess =
      shouldSkipProcessing(results)
      ? ResolveResult.EMPTY_ARRAY
      : results;
    boolean isResolveStrict = JSResolveUtil.isResolveStrict(expr, results);
    myContext.processExpression(expr, getComplexityTracker(), Arrays.asList(resultsToProcess), isResolveStrict, r -> {
      isTypeFromResolveAdded.set(true);
      // The flag is tracked per result. A result that adds neither a type nor an element is
      // recorded as unknown, using expr when the result has no element.
      boolean savedOrProcessed = myTypeProcessor.myTypeOrElementProcessed;
      myTypeProcessor.myTypeOrElementProcessed = false;
      addTypeFromResolveResult(referencedName, r);
      if (!myTypeProcessor.myTypeOrElementProcessed) {
        PsiElement element = r.getElement();
        myTypeProcessor.setUnknownElement(element != null ? element : expr);
      }
      myTypeProcessor.myTypeOrElementProcessed = savedOrProcessed;
    }, () -> {
        if (!myTypeProcessor.myTypeProcessed) {
          final JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);
          if (guardedType != null) {
            // Strictness is set to the opposite of the guarded type's strictness for the added
            // type only, and the previous value is restored right after.
            boolean savedStrictness = myContext.startEvaluationWithStrictness(!JSTypeUtils.isStrictType(guardedType));
            doAddType(guardedType, EXPLICIT_TYPE_MARKER_ELEMENT, true);
            myContext.finishEvaluationWithStrictness(savedStrictness);
          }
        }
    });
    myTypeProcessor.myTypeProcessed = savedProcessed;

    if (!DialectDetector.isActionScript(expr)) {
      JSReferenceExpression expression = JSUtils.findRefExprThatStartCallChaining(expr);
      final boolean typeAdded = addAdditionalTypes(expression, expr);
      if (typeAdded) {
        isTypeFromResolveAdded.set(true);
      }
    }

    // No resolve result or additional type was added. A namespace built from the reference is used
    // only under a pending 'new'; otherwise the reference is marked unknown.
    if (!isTypeFromResolveAdded.get()) {
      JSNamespace namespace = JSSymbolUtil.createNamespaceFromReferenceExpression(expr, JSContext.STATIC, true, false);
      if (namespace != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(namespace, expr);
      }
      else {
        myTypeProcessor.setUnknownElement(expr);
      }
    }
  }

  protected boolean addTypeFromResolveResult(final String referencedName, final ResolveResult r) {
    final PsiElement element = r.getElement();
    if (element == null) return true;
    addTypeFromResolveResult(element);
    addLocalNamespaceFromImport(referencedName, r);
    return true;
  }

  protected void addLocalNamespaceFromImport(String referencedName, ResolveResult r) {
    // When local references are used we should do special processing to save some namespace context
    // For example, 'import {A} from "folder"; A.B.C.D();' usually don't need type parsing
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      // Supports only the case where the referenced name is the declared name of the import
      if (anImport instanceof ES6ImportExportSpecifier && Objects.equals(referencedName, anImport.getDeclaredName())) {
        // A static namespace is built from the local name and anchored at the specifier, so
        // qualified chains after it keep the import's context.
        JSNamespace nsFromImport = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(referencedName, null), JSContext.STATIC, anImport, true, true, true);
        addAdditionalType(nsFromImport, anImport);
      }
    }
  }

  protected ResolveResult @NotNull [] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    // This is an overridable hook; the base resolves the expression itself with incompleteCode set
    // to false.
    ResolveResult[] resolveResults = qualifier.multiResolve(false);
    return resolveResults;
  }

  private static boolean shouldSkipProcessing(ResolveResult @NotNull [] multiResolve) {
    // Fewer than 20 results are always processed. With 20 or more, they are processed only when
    // they form a TypeScript declaration merge. Otherwise none are, and the reference falls
    // through to the namespace or unknown-element handling below.
    if (multiResolve.length < 20) {
      return false;
    }

    if (!JSResolveUtil.isTypeScriptDeclarationMerging(multiResolve)) {
      return true;
    }

    return false;
  }

  public final void addTypeFromResolveResult(@NotNull final PsiElement element) {
    // Array literals never contribute a type here.
    if (element instanceof JSArrayLiteralExpression) {
      return;
    }

    // Pending apply elements, forbidden AST access or ActionScript force direct evaluation. Only
    // otherwise is the cached evaluation used.
    if (!myContext.isJSElementsToApplyEmpty() || !isAstAccessAllowed(element) || DialectDetector.isActionScript(element)) {
      doAddTypeFromResolveResult(element);
    }
    else {
      myContext.setSource(element);
      evaluateTypesFromCache(element);
    }
  }

  private void doAddTypeFromResolveResult(@NotNull PsiElement element) {
    myContext.setSource(element);
    // The source is set before the swap, so it stays the proxy while handlers see the backing
    // element.
    if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      element = ((TypeScriptProxyImplicitElementWithBackingItem)element).getBackingElement();
    }
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // The non-short-circuit '|' makes each handler run both overloads. The first handler for
      // which either returns true ends resolution, so later handlers and the JSDoc and variable
      // steps are skipped.
      if (handler.addTypeFromResolveResult(this, myContext, element) |
          handler.addTypeFromResolveResult(this, element, false) ) {
        return;
      }
    }

    JSDocComment docComment = JSStubBasedPsiTreeUtil.findOwnDocComment(element);
    if (docComment != null) {
      final String alias = docComment.getAlias();
      if (alias != null) {
        // A JSDoc alias adds its namespace in addition to the element's own type.
        addType(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(alias), JSContext.STATIC, docComment), docComment);
      }
    }

    if (element instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)element);
    }
    else {
      addTypeFromElementResolveResult(element);
    }
  }

  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    addTypeFromVariableResolveResult(jsVariable, jsVariable.getJSType());
  }

  public void addTypeFromVariableResolveResult(@NotNull final JSFieldVariable jsVariable, @Nullable JSType varType) {
    final boolean originalStrictness = myContext.isStrict();

    // The apply-element stack size and strictness are saved here and restored at the end. This
    // keeps entries or strictness changes made by nested evaluation from leaking to the caller.
    final int jsElementsToApplySize = getEvaluationContext().getJSElementsToApply().size();

    if (jsVariable instanceof JSParameter) {
      // An untyped parameter is first tried as an AMD module reference. On success that type alone
      // is used.
      if (varType == null &&
          isAstAccessAllowed(jsVariable) &&
          addTypeFromAmdModuleReference((JSParameter)jsVariable)) {
        return;
      }
      varType = processParameterType((JSParameter)jsVariable, varType);
    }
    boolean useVarType = useVariableType(varType);
    // A JavaScript-sourced type that is not acceptable as an initializer type is replaced by
    // evaluating the initializer, but only when the AST can be read.
    if (useVarType && varType.isJavaScript() && !isAcceptableInitializerType(varType) && isAstAccessAllowed(jsVariable)) {
      useVarType = false;
    }
    if (useVarType) {
      addType(varType, EXPLICIT_TYPE_MARKER_ELEMENT);
    } else if (isAstAccessAllowed(jsVariable)) {
      varType = addTypeFromVariableInitializer(jsVariable, varType);
    } else {
      // With AST access forbidden, the initializer or its stub is evaluated in that same mode, and
      // varType stays as it was.
      JSExpression initializer = jsVariable.getInitializerOrStub();
      if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
      }
    }

    // the variable's namespace is added unless an explicit type is used that doesn't allow new properties or constructors
    if (!useVarType ||
        (varType instanceof JSCodeBasedType && varType.isJavaScript()) ||
        JSTypeUtils.isNewPropertiesDefinitionAllowed(varType, false) ||
        definesConstructor(jsVariable, varType)) {
      // The namespace is added alongside any type added above.
      JSNamespace ns = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(ns, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.finishEvaluationWithStrictness(originalStrictness);
  }


  private boolean definesConstructor(@NotNull JSFieldVariable jsVariable, @Nullable JSType varType) {
    // a strict JavaScript variable type of function kind, e.g. 'let A = function() {};'
    if (varType != null && varType.isSourceStrict()) {
      JSReferenceExpression expr = myContext.getProcessedExpression();

      // Only JavaScript expressions qualify, and only when the strict type is a function type, so
      // a strictly typed non-function variable gets no namespace through this path.
      return expr != null &&
             DialectDetector.isJavaScript(expr) &&
             JSTypeUtils.hasFunctionType(varType, true, jsVariable);
    }
    return false;
  }
}
