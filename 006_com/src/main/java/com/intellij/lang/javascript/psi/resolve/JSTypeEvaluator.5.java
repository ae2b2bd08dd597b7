package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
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
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.SmartList;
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
   * Passed as the source element when a declared type is added (lines 398 and 475), so those types
   * are not tied to any real PSI element.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  protected final JSEvaluateContext myContext;
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;

  private static void addDefaultExportNamespaces(@NotNull final PsiElement source,
                                                 @NotNull final JSEvaluateContext context,
                                                 @NotNull final JSTypeProcessor processor) {
    final PsiFile file = source.getContainingFile();
    final JSNamespace moduleExports =
      JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(moduleExports, context, source, processor);

    final JSNamespace exports =
      JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  protected @NotNull JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  protected boolean processFunction(@NotNull JSFunction function) {
    // Without AST access, only stub-derived types are used: the hierarchy return type for calls,
    // the constructor-name type for `new`, and otherwise the built function type plus the local
    // name.
    if (!isAstAccessAllowed(function, true)) {
      JSApplyContextElement peek = getEvaluationContext().peekJSElementToApply();
      if (peek instanceof JSApplyCallElement) {
        JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);

        if (type != null) {
          // The call element consumed here is taken off the stack so it is not applied again to
          // the returned type.
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
        }
      }
      else if (peek instanceof JSApplyInstanceContextElement) {
        JSType type = getTypeFromConstructorName(function);

        if (type != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
        }
      }
      else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      return true;
    }
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();

    // Plain calls and `new` both count as calls. Getters and setters below give their value type
    // even without a call.
    boolean inCall = elementToApply instanceof JSApplyCallElement ||
                     elementToApply instanceof JSApplyInstanceContextElement;
    if (function.isGetProperty()) {
      final JSType type = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

      if (type != null) {
        addType(type, null);
      }
    }
    else if (function.isSetProperty()) {
      final JSType funcParameterType = JSResolveUtil.getTypeFromSetAccessor(function);

      if (funcParameterType != null) {
        addType(funcParameterType, null);
      }
    }
    else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      if (source.isTypeScript()) {
        JSType type = TypeScriptTypeParser.buildFunctionType(function);
        // Optional TypeScript function members are widened with undefined.
        if (function instanceof JSOptionalOwner && ((JSOptionalOwner)function).isOptional()) {
          type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
        }
        addType(type, function);
      } else {
        JSExpression returned;
        // A JavaScript function with a single returned expression in the current file gets a
        // function type whose return type is evaluated from that expression. Reading it needs the
        // tree, so tree loading is forced.
        if (isFromCurrentFile(function) && (returned = JSStubBasedPsiTreeUtil.forceAllowTreeLoading(function.getContainingFile(), () -> JSPsiImplUtils.getReturnedExpressionIfSingle(function))) != null) {
          final List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();

          for (JSParameterListElement parameter : function.getParameters()) {
            parameterTypes.add(parameter.getTypeDecorator());
          }

          JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
          JSFunctionTypeImpl type = new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes, new JSPsiBasedTypeOfType(returned, isContextualOverloadEvaluation()));
          addType(type, function);
        }
        else {
          JSType functionType;
          final JSTypeSource.SourceLanguage sourceLanguage = source.getLanguage();
          // Only plain JavaScript functions with a qualified name get a named static type; every
          // other case gets a generic function type.
          if (sourceLanguage == JSTypeSource.SourceLanguage.JS) {
            String name = function.getQualifiedName();
            functionType = name != null 
                           ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC)
                           : JSNamedTypeFactory.createFunctionType(source);
          } else {
            functionType = JSNamedTypeFactory.createFunctionType(source);
          }
          addType(functionType, function);
        }
      }
    }
    else {
      // `pop` is the call or `new` element, removed from the stack while the result type is built.
      myContext.processWithoutTopJSElementToApply(pop -> {
        JSExpression methodExpression = null;
        boolean isNewCall = pop instanceof JSApplyInstanceContextElement;

        if (pop instanceof JSApplyCallElement) {
          methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
        }
        else if (pop instanceof JSApplyInstanceContextElement) {
          JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
          methodExpression = newExpression != null ? newExpression.getMethodExpression() : null;
        }

        JSType jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());
        if (isNewCall) {
          JSType typeFromConstructorName = getTypeFromConstructorName(function);
          if (typeFromConstructorName == null) {
            typeFromConstructorName = JSAnyType.get(function, false);
          }

          // For `new`, strict members of the return type are dropped and the constructor-name type
          // is put first instead. For example, with a return of `A | B` where only A is strict,
          // [A, B] becomes [B], then [Ctor, B]. With no return type, the only member is the
          // constructor-name type.
          List<JSType> types = jsType instanceof JSUnionType ? ((JSUnionType)jsType).getTypes() :
                               Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);

          List<JSType> newTypes = ContainerUtil.filter(types, type -> !type.isSourceStrict());

          if (newTypes.size() < types.size()) {
            newTypes.add(0, typeFromConstructorName);
          }

          // With no constructor name, the source is that of the any type created above.
          jsType = JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
        }

        if (!isNewCall) {
          JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();
          // Plain calls to functions in the jQuery namespace also add the jQuery type.
          if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) {
            addJQueryType(function);
          }
        }

        if (jsType != null) {
          // Generics are resolved against the call's method expression, which is null for a `new`
          // without a new expression.
          jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
          addType(jsType, null, true);
        }
      });
    }
    return true;
  }

  @Nullable
  private static JSType getTypeFromConstructorName(@NotNull JSFunction function) {
    JSClass parentClass;
    if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
      final String qName = parentClass.getQualifiedName();

      if (qName != null) {
        return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(parentClass, false), JSContext.INSTANCE);
      }
    } else if (function instanceof JSFunctionExpression &&
               function.getName() == null &&
               function.getContext() instanceof ES6ExportDefaultAssignment) {
      // An anonymous function that is the default export is typed by the explicit name "default".
      return JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function);
    } else {
      String name = getElementQName(function);

      if (name != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource, JSTypeContext.INSTANCE, true);
      }
    }
    return null;
  }

  private void processRefExpr(@NotNull final JSReferenceExpression expression) {
    final String referenceName = expression.getReferenceName();
    // Outside TypeScript, `X.prototype` is evaluated as an instance of X.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      final JSExpression exprQualifier = expression.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        // situation when we call qualifier.prototype
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    }
    if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      final JSExpression qualifier = expression.getQualifier();

      // situation when we call qualifier.constructor
      if (qualifier != null) {
        // `x.constructor` is evaluated as x in static context.
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier));
        return ;
      }
    }
    if (JSSymbolUtil.isExplicitExportReference(expression) &&
        DialectDetector.isJavaScript(expression)) {
         // is "module.exports" or "exports.?"
         addDefaultExportNamespaces(expression, myContext, myTypeProcessor);
         return;
    }

    AtomicBoolean hasProcessedResult = new AtomicBoolean(false);
    final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
    // Twenty or more results are evaluated only for TypeScript declaration merging. For example,
    // 19 results are always processed, but 20 unmerged results fall through to the fallback below.
    if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
      hasProcessedResult.set(true);

      // Strictness depends on how the reference resolved and is restored after all results are
      // processed.
      final boolean wasStrict = myContext.startEvaluationWithStrictness(JSResolveUtil.isResolveStrict(expression, resolveResults));
      myContext.processExpression(
        expression,
        getComplexityTracker(),
        Arrays.asList(resolveResults), r -> {
          // The flag is reset for each resolve result. A result that adds no type is reported as
          // unknown, using the expression when the result has no element.
          myTypeProcessor.mySomeResultAddedForCurrentResolveResult = false;
          addTypeFromResolveResult(referenceName, r);
          if (!myTypeProcessor.mySomeResultAddedForCurrentResolveResult) {
            final PsiElement resolvedElement = r.getElement();
            myTypeProcessor.setUnknownElement(resolvedElement != null ? resolvedElement : expression);
          }
        }
      );
      myContext.finishEvaluationWithStrictness(wasStrict);
    }

    // Call-chain types are added for every dialect except ActionScript and also count as a result.
    if (!DialectDetector.isActionScript(expression)) {
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);
      if (addAdditionalTypes(localQualifier, expression)) {
        hasProcessedResult.set(true);
      }
    }

    // Fallback: a type built from the reference text is used only when the reference is being
    // instantiated; otherwise the expression is unknown.
    if (!hasProcessedResult.get()) {
      final JSType type = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);

      if (type != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(type, expression);
      }
      else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  /**
   * Always returns true; a result without an element adds nothing.
   */
  protected boolean addTypeFromResolveResult(String referenceName, ResolveResult resolveResult) {
    PsiElement element = resolveResult.getElement();

    if (element == null) {
      return true;
    }

    addLocalNamespaceFromImport(referenceName, resolveResult);

    addTypeFromResolveResult(element);
    return true;
  }

  protected void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      // Only an import specifier whose declared name equals the referenced name adds a static
      // namespace of that name.
      if (anImport instanceof ES6ImportExportSpecifier &&
          Objects.equals(referenceName, anImport.getDeclaredName())) {
        JSNamespace nsFromImport = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(referenceName, null),
                                                                      JSContext.STATIC,
                                                                      anImport,
                                                                      true, true, true);
        addNamespace(nsFromImport, anImport);
      }
    }
  }

  protected ResolveResult @NotNull [] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    ResolveResult[] results = qualifier.multiResolve(false);

    return results;
  }

  private static boolean shouldSkipProcessing(ResolveResult @NotNull [] resolveResults) {
    if (resolveResults.length < 20) return false;
    return !JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults);
  }

  protected final void addTypeFromResolveResult(@NotNull PsiElement resolveResult) {
    // The source is set before unwrapping, so it stays the proxy element, not its backing element.
    myContext.setSource(resolveResult);
    if (resolveResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resolveResult = ((TypeScriptProxyImplicitElementWithBackingItem) resolveResult).getBackingElement();
    }

    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // The non-short-circuit `|` makes both handler overloads run. The first handler that reports
      // a type ends processing, which skips the JSDoc alias and the variable/element handling
      // below.
      if (handler.addTypeFromResolveResult(this, myContext, resolveResult)
          | handler.addTypeFromResolveResult(this, resolveResult, false)) return;
    }

    final JSDocComment docComment = JSStubBasedPsiTreeUtil.findOwnDocComment(resolveResult);
    if (docComment != null) {
      final String alias = docComment.getAlias();
      // A JSDoc alias adds a static namespace named by the alias.
      if (alias != null) {
        addType(JSNamedTypeFactory.createNamespace(
                  JSQualifiedNameImpl.fromQualifiedName(alias), JSContext.STATIC, docComment),
                docComment);
      }
    }

    if (resolveResult instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)resolveResult);
    }
    else {
      addTypeFromElementResolveResult(resolveResult);
    }
  }

  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    addTypeFromVariableResolveResult(jsVariable, jsVariable.getJSType());
  }

  private void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    final boolean wasStrict = myContext.isStrict();
    // The apply-stack size and strictness are saved so that elements pushed by the destructuring
    // context, and strictness changed by the initializer, are undone at the end.
    final int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    if (jsVariable instanceof JSParameter) {
      // An AMD module reference is tried only for parameters with no type and readable AST; on
      // success the method returns at once.
      if (variableType == null && isAstAccessAllowed(jsVariable)) {
        if (addTypeFromAmdModuleReference((JSParameter) jsVariable)) {
          return;
        }
      }
      variableType = processParameterType((JSParameter) jsVariable, variableType);
    }

    boolean useVariableType = useVariableType(variableType);
    // A JavaScript-inferred type that is not acceptable as an initializer type is dropped in
    // favour of evaluating the initializer, but only when the AST can be read.
    if (useVariableType && variableType.isJavaScript() && !isAcceptableInitializerType(variableType) && isAstAccessAllowed(jsVariable)) {
      useVariableType = false;
    }

    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else {

      if (isAstAccessAllowed(jsVariable)) {
        variableType = addTypeFromVariableInitializer(jsVariable, variableType);
      } else {
        // Without AST access, the stub initializer is evaluated with AST still forbidden, and
        // variableType stays unchanged.
        JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          // evaluate the initializer without AST access
          getEvaluationContext().withAstAccessForbidden(() -> {
            evaluateTypes(initializer);
          });
        }
      }
    }

    // process the variable's namespace unless its declared type is used instead of it
    if (!useVariableType ||
        (variableType instanceof JSCodeBasedType && variableType.isJavaScript()) ||
        JSTypeUtils.isNewPropertiesDefinitionAllowed(variableType, false) ||
        definesConstructor(jsVariable, variableType)) {
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  /**
   * @return true if the variable's strict type has a function type and the processed expression is JavaScript
   */
  private boolean definesConstructor(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    // Only strict types count, and only when the reference being evaluated is JavaScript.
    if (variableType != null && variableType.isSourceStrict()) {
      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      return 
        processedExpression != null && DialectDetector.isJavaScript(processedExpression) && 
        JSTypeUtils.hasFunctionType(variableType, true, jsVariable);
    }

    return false;
  }

  @Nullable
  private JSType addTypeFromVariableInitializer(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    // The destructuring context may return an owner other than the variable, whose initializer is
    // then used.
    final JSInitializerOwner initializerOwner = pushDestructuringContext(jsVariable);
    JSExpression initializer =
      initializerOwner != null
      ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(initializerOwner.getContainingFile(), initializerOwner::getInitializer)
      : null;
    final JSReferenceExpression expression = myContext.getProcessedExpression();

    final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
    // A TypeScript owner with a type annotation uses the declared type and ignores its
    // initializer.
    if (isTypeScript && initializerOwner instanceof JSTypeDeclarationOwner &&
        ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {

      addType(((JSTypeDeclarationOwner)initializerOwner).getJSType(), initializerOwner);
    }
    else if (initializer != null) {
      // A non-strict initializer switches evaluation to non-strict; the caller restores
      // strictness.
      if (jsVariable instanceof JSVariable && !JSVariableBaseImpl.isStrictVariableInitializer((JSVariable)jsVariable)) {
        myContext.startEvaluationWithStrictness(false);
      }

      addTypeFromInitializer(initializer);
    }
    else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {
      PsiElement forOf = JSResolveUtil.findParent(jsVariable);

      variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
    }
    else if (expression != null) {
      if (variableType == null) {
        // Last resort: a guarded type from the evaluation context, otherwise the variable is
        // unknown.
        variableType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);

        if (variableType != null) {
          myContext.startEvaluationWithStrictness(!JSTypeUtils.isStrictType(variableType));
          doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
        } else {
          myTypeProcessor.setUnknownElement(jsVariable);
        }
      }
    }
    // The possibly updated type feeds the caller's namespace check and definesConstructor.
    return variableType;
  }
}
