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
  protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;


  // Explicit type in element type declaration
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  private static void addDefaultExportNamespaces(@NotNull PsiElement source, @NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    final PsiFile file = source.getContainingFile();
    JSNamespace ns;
    ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(ns, context, source, processor);

    ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(ns, context, source, processor);
  }

  @NotNull
  protected JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  protected boolean processFunction(@NotNull final JSFunction function) {
    // Without AST access, the top apply element decides the result. A call gives the hierarchy
    // return type, `new` gives the constructor name type, and anything else gives the function's
    // own type. The call or new element is consumed while adding.
    if (!isAstAccessAllowed(function, true)) {
      final JSApplyContextElement peek = getEvaluationContext().peekJSElementToApply();
      if (peek instanceof JSApplyCallElement) {
        JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);
        if (type != null) getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
      } else if (peek instanceof JSApplyInstanceContextElement) {
        JSType type = getTypeFromConstructorName(function);
        if (type != null) getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
      } else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      return true;
    }
    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // Both calls and `new` take the branch that computes a return value rather than the function's
    // own type.
    boolean inCall = elementToApply instanceof JSApplyCallElement || elementToApply instanceof JSApplyInstanceContextElement;

    if (function.isGetProperty()) {
      final JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());
      if (returnType != null) {
        addType(returnType, null);
      }
    }
    else if (function.isSetProperty()) {
      final JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);
      if (parameterType != null) addType(parameterType, null);
    }
    else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      if (source.isTypeScript()) {
        JSType type = TypeScriptTypeParser.buildFunctionType(function);
        // Optional TypeScript members may be absent, so their type also admits undefined.
        if (function instanceof JSOptionalOwner && ((JSOptionalOwner)function).isOptional()) {
          type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
        }
        addType(type, function);
      } else {
        JSExpression returnedExpressionIfSingle;

        // A function in the current file whose body returns a single expression gets a function
        // type whose return type is the lazily evaluated type of that expression. Tree loading is
        // forced because the body is needed.
        if (isFromCurrentFile(function) && (returnedExpressionIfSingle = JSStubBasedPsiTreeUtil.forceAllowTreeLoading(
          function.getContainingFile(), () -> JSPsiImplUtils.getReturnedExpressionIfSingle(function))) != null) {
          final List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();
          for (JSParameterListElement parameter : function.getParameters()) {
            parameterTypes.add(parameter.getTypeDecorator());
          }
          final JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
          addType(new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes, new JSPsiBasedTypeOfType(returnedExpressionIfSingle, isContextualOverloadEvaluation())), function);
        }
        else {
          final JSType functionType;

          // In plain JavaScript a named function is typed by its qualified name in static context.
          // Other languages, or an unnamed function, get a generic function type.
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            final String name = function.getQualifiedName();
            functionType = name != null ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC):JSNamedTypeFactory.createFunctionType(source);
          }
          else {
            functionType = JSNamedTypeFactory.createFunctionType(source);
          }
          addType(functionType, function);
        }
      }
    }
    else {
      myContext.processWithoutTopJSElementToApply(contextElement -> {
        JSExpression methodExpression = null;
        final boolean isNew = contextElement instanceof JSApplyInstanceContextElement;

        if (contextElement instanceof JSApplyCallElement) {
          methodExpression = ((JSApplyCallElement)contextElement).getMethodExpression();
        }
        else if (contextElement instanceof JSApplyInstanceContextElement){
          final JSNewExpression newExpression = ((JSApplyInstanceContextElement)contextElement).getNewExpression();
          methodExpression = newExpression != null ? newExpression.getMethodExpression() : null;
        }

        JSType type = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());
        if (isNew) { // process constructors here
          JSType fromName = getTypeFromConstructorName(function);
          // From here fromName is never null, so fromName.getSource() below cannot fail.
          if (fromName == null) fromName = JSAnyType.get(function, false);

          final List<JSType> types =
            type instanceof JSUnionType ? ((JSUnionType)type).getTypes():Collections.singletonList(type != null ? type : fromName);
          final List<JSType> newTypes = ContainerUtil.filter(types, candidate -> !(candidate instanceof JSAnyType));

          // If filtering dropped any `any` member, the constructor-name type takes its place at
          // the front. For example, a union of [any, Foo] becomes [fromName, Foo], so `new` never
          // yields a bare `any` while a better name is known.
          if (newTypes.size() < types.size()) newTypes.add(0, fromName);
          type = JSCompositeTypeImpl.getCommonType(newTypes, fromName.getSource(), false);
        }

        // jQuery namespace handling applies to calls only, not to `new`.
        if (!isNew) { // don't process qualified namespace for new
          final JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();
          if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) {
            addJQueryType(function);
          }
        }
        if (type != null) {
          type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, methodExpression, function);
          addType(type, null, true);
        }
      });
    }

    return true;
  }

  @Nullable
  private static JSType getTypeFromConstructorName(@NotNull JSFunction function) {
    JSClass aClass;
    if (function.isConstructor() && (aClass = JSUtils.getMemberContainingClass(function)) != null) {
      final String qName = aClass.getQualifiedName();
      if (qName != null) return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.INSTANCE);
    } else if (function instanceof JSFunctionExpression && function.getName() == null && function.getContext() instanceof ES6ExportDefaultAssignment) {
      // An unnamed function expression that is the default export has no other name to use.
      return JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function); // hack: "default"
    } else {
      String name = getElementQName(function);
      if (name != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource, JSTypeContext.INSTANCE, true, false);
      }
    }
    return null;
  }

  private void processRefExpr(@NotNull JSReferenceExpression qualifier) {
    final String referencedName = qualifier.getReferenceName();

    // Outside TypeScript, `X.prototype` is evaluated as an instance of X by evaluating the
    // qualifier under an instance apply element.
    if ("prototype".equals(referencedName) && !DialectDetector.isTypeScript(qualifier)) {
      final JSExpression exprQualifier = qualifier.getQualifier_2();

      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(
          JSApplyInstanceContextElement.INSTANCE,
          () -> processRefExpr((JSReferenceExpression)exprQualifier));

        return;
      }
    }
    // In JavaScript, `x.constructor` evaluates its qualifier in static context, giving the
    // constructor side of x's type.
    if ("constructor".equals(referencedName) && DialectDetector.isJavaScript(qualifier)) {
      final JSExpression qualifierOfConstructorReference = qualifier.getQualifier_2();
      if (qualifierOfConstructorReference != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifierOfConstructorReference));
        return;
      }
    }
    // Explicit export references add both the `module.exports` and `exports` namespaces and skip
    // normal resolution entirely.
    if (JSSymbolUtil.isExplicitExportReference(qualifier) && DialectDetector.isJavaScript(qualifier)) {
      addDefaultExportNamespaces(qualifier, myContext, myTypeProcessor);
      return;
    }

    final AtomicBoolean hasProcessedResult = new AtomicBoolean(false);

    final ResolveResult[] resultsFromQualifier = getResolveResultsFromQualifier(qualifier);

    if (resultsFromQualifier.length > 0 && !shouldSkipProcessing(resultsFromQualifier)) {
      hasProcessedResult.set(true);

      // The previous strictness is saved here and restored after all results, so strictness
      // derived from this reference does not leak to the caller.
      final boolean wasStrict = myContext.startEvaluationWithStrictness(JSResolveUtil.isResolveStrict(qualifier, resultsFromQualifier));
      myContext.processExpression(qualifier, getComplexityTracker(), Arrays.asList(resultsFromQualifier), result -> {
        // The flag is reset for each resolve result, so a result is marked unknown only when it
        // alone contributed no type.
        myTypeProcessor.mySomeResultAddedForCurrentResolveResult = false;
        addTypeFromResolveResult(referencedName, result);

        if (!myTypeProcessor.mySomeResultAddedForCurrentResolveResult) {
          final PsiElement resultElement = result.getElement();
          myTypeProcessor.setUnknownElement(resultElement != null ? resultElement : qualifier);
        }
      });

      myContext.finishEvaluationWithStrictness(wasStrict);

    }

    if (!DialectDetector.isActionScript(qualifier)) {
      final JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(qualifier);

      if (addAdditionalTypes(localQualifier, qualifier)) {
        hasProcessedResult.set(true);
      }

    }

    // This runs only if neither resolution nor additional types produced anything. A type built
    // from the reference text is accepted only under `new`; otherwise the reference is reported as
    // unknown.
    if (!hasProcessedResult.get() ) {
      final JSType type = JSSymbolUtil.createTypeFromReferenceExpression(qualifier, JSTypeContext.STATIC);

      if (type != null && (myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement)) {
        addType(type, qualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(qualifier);
      }
    }
  }

  protected boolean addTypeFromResolveResult(String referencedName, ResolveResult resolveResult) {
    final PsiElement resultElement = resolveResult.getElement();
    // A result with no element is still reported as handled.
    if (resultElement == null) return true;

    addLocalNamespaceFromImport(referencedName, resolveResult);
    addTypeFromResolveResult(resultElement);
    return true;
  }

  protected void addLocalNamespaceFromImport(String referencedName, ResolveResult result) {
    if (result instanceof JSResolveResult) {
      final ES6ImportExportDeclarationPart anImport = ((JSResolveResult)result).getES6Import();
      if (anImport instanceof ES6ImportExportSpecifier && Objects.equals(referencedName, anImport.getDeclaredName())) {
        final JSNamespace nsFromImport = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(referencedName, null), JSContext.STATIC, anImport, true, true, true);
        addNamespace(nsFromImport, anImport);
      }
    }
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    final ResolveResult[] results = qualifier.multiResolve(false);
    return results;
  }

  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resultsFromQualifier) {
    // Resolving to 20 or more targets is treated as too ambiguous to evaluate, unless the results
    // are TypeScript declaration merging, where many declarations form one entity. With 19 results
    // processing goes ahead; with 20 non-merged results it is skipped and the fallback below
    // applies.
    return resultsFromQualifier.length >= 20 && !JSResolveUtil.isTypeScriptDeclarationMerging(resultsFromQualifier);
  }

  protected final void addTypeFromResolveResult(@NotNull PsiElement resultElement) {
    myContext.setSource(resultElement);

    if (resultElement instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resultElement = ((TypeScriptProxyImplicitElementWithBackingItem)(resultElement)).getBackingElement();
    }
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // The non-short-circuit `|` makes both handler overloads run even when the first reports
      // success. Any handler claiming the element ends all further processing, including doc
      // aliases and variable handling.
      if (handler.addTypeFromResolveResult(this, myContext, resultElement) | handler.addTypeFromResolveResult(this, resultElement, false)) return;
    }

    final JSDocComment docComment = JSStubBasedPsiTreeUtil.findOwnDocComment(resultElement);
    if (docComment != null) {
      final String alias = docComment.getAlias_2();

      if (alias != null) {
        addType(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(alias), JSContext.STATIC, docComment), docComment);
      }
    }

    if (resultElement instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)resultElement);
    }
    else {
      addTypeFromElementResolveResult(resultElement);
    }
  }

  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    addTypeFromVariableResolveResult(jsVariable, jsVariable.getJSType());
  }

  private void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    // Strictness is restored at the end because the initializer path may switch strictness off
    // without restoring it.
    boolean wasStrict = myContext.isStrict();

    // The apply stack size is recorded so that elements pushed during destructuring or initializer
    // evaluation are dropped at the end.
    final int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    if (jsVariable instanceof JSParameter) {
      // An untyped parameter that resolves as an AMD module reference is fully handled there, and
      // processing stops early.
      if (variableType == null && isAstAccessAllowed(jsVariable) && addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;
      variableType = processParameterType((JSParameter)jsVariable, variableType);
    }

    boolean useVariableType = useVariableType(variableType);
    // A JavaScript-derived type that is not acceptable as an initializer type is discarded in
    // favour of re-evaluating the initializer, but only when the AST can be read.
    if (useVariableType && variableType.isJavaScript() && !isAcceptableInitializerType(variableType) && isAstAccessAllowed(jsVariable)) {
      useVariableType = false;
    }

    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else if (isAstAccessAllowed(jsVariable)) {
      variableType = addTypeFromVariableInitializer(jsVariable, variableType);
    } else {
      // Without AST access, the stubbed initializer is still evaluated, with AST access kept
      // forbidden for everything it reaches.
      final JSExpression initializer = jsVariable.getInitializerOrStub();

      if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
      }
    }

    // The variable's namespace is added when its declared type was not used, when the type comes
    // from JavaScript code, or when the type allows new properties. This lets members assigned
    // later through the variable's name still be found.
    if (!useVariableType || variableType instanceof JSCodeBasedType && variableType.isJavaScript() ||
        JSTypeUtils.isNewPropertiesDefinitionAllowed(variableType, false)) {

      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }
    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);

    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  @Nullable
  private JSType addTypeFromVariableInitializer(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {

    final JSInitializerOwner owner = pushDestructuringContext(jsVariable);
    final JSExpression initializer =
      owner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), () -> owner.getInitializer()) : null;
    final JSReferenceExpression expression = myContext.getProcessedExpression();

    final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
    // For a TypeScript owner with a declared type, that declared type wins over the initializer.
    if (isTypeScript && owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getJSType(), owner);
    }
    else if (initializer != null) {
      // A non-strict initializer lowers strictness. The caller restores it afterwards.
      if (jsVariable instanceof JSVariable && !JSVariableBaseImpl.isStrictVariableInitializer((JSVariable)jsVariable)) {
        myContext.startEvaluationWithStrictness(false);
      }

      addTypeFromInitializer(initializer);
    }
    else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {
      final PsiElement forOf = JSResolveUtil.findParent(jsVariable);
      variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
    }
    else if (expression != null && variableType == null) {
      // With no declared type or initializer, a type narrowed by guards in the current context is
      // tried. Strictness is switched off when that type is a strict type.
      variableType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);

      if (variableType != null) {
        myContext.startEvaluationWithStrictness(!JSTypeUtils.isStrictType(variableType));
        doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      else {
        // With nothing found, the variable itself is reported as the unknown element.
        myTypeProcessor.setUnknownElement(jsVariable);
      }
    }

    return variableType;
  }
}
