package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonFile;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.SmartList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Upper bound on modules one require call may resolve to. It defaults to 10 and can be
   * overridden by the system property.
   */
  private static final int MAX_MODULES_TO_EVALUATE =
    JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);
  /** Provides information about context we are in */
  protected final JSEvaluateContext myContext;
  /** Callback to perform some action with evaluated type */
  protected final JSTypeProcessor myTypeProcessor;

  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @Nullable JSReferenceExpression invoked, boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    // Beyond the limit, the call is marked unknown rather than evaluated module by module.
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class)
        .warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }
    else if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        final JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
        boolean result = false;
        for (PsiElement module : modules) {
          // "|=" keeps the loop going, so each AMD module adds its type and the result is true if
          // any one succeeded.
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      else {
        // The processed expression is swapped for the module lookups and always restored in the
        // finally block. The guessed flag is restored only on normal exit.
        final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
        try {
          final boolean oldIsTypeGuessed = myContext.isTypeGuessed();
          // For TypeScript, the guessed flag is set for the duration of the loop and put back
          // afterwards.
          if (isTypeScript) {
            // in TypeScript, types taken from required modules are marked as guessed
            myContext.setTypeIsGuessed(true);
          }
          myContext.setProcessedExpression(invoked);
          for (PsiElement module : modules) {
            addModuleFromRequire(module, callExpression);
          }
          if (isTypeScript) {
            myContext.setTypeIsGuessed(oldIsTypeGuessed);
          }
        }
        finally {
          myContext.setProcessedExpression(previousProcessedExpression);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * For "[a, b].reduce(...)", the type is taken from "a". An empty array literal or any other
   * qualifier falls back to the method expression.
   */
  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      final Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();
      if (first.isPresent()) {
        return first.get();
      }
    }
    return methodExpression;
  }

  /**
   * For "f.call(x)" or "f.apply(x)", the qualifier "f" is evaluated instead, but only when
   * "call"/"apply" resolves into an ECMAScript library file. The early return leaves only the
   * lambda; the Ref carries the result out of it.
   */
  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      Ref<Boolean> referencesLib = Ref.create(false);
      processItem(qualifier, JSEvaluateContext.JSEvaluationPlace.CALL_FUNCTION, ref -> {
        final ResolveResult[] results = invoked.multiResolve(false);
        for (ResolveResult result : results) {
          final PsiElement element = result.getElement();
          if (element != null) {
            final String fileName = element.getContainingFile().getName();
            if ("ECMAScript.js2".equals(fileName) || JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
              referencesLib.set(true);
              return;
            }
          }
        }
      });
      if (referencesLib.get()) {
        return qualifier;
      }
    }
    return methodExpression;
  }

  /**
   * "create('a.B')" or "create(a.B)" yields the named type "a.B", unless the resolved function
   * already declares a strict return type. The call counts as processed even when the string value
   * is null.
   */
  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION, ref -> {
      boolean hasExplicitReturnType = false;
      PsiElement resolve = ref.resolve();
      if (resolve != null) {
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, ref, true);

        if (functionItem != null) {
          JSType type = functionItem.getReturnType();
          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }
      final JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;
      if (!hasExplicitReturnType &&
          (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
           firstArgument instanceof JSReferenceExpression)) {
        final String typeString = firstArgument instanceof JSReferenceExpression
                                  ? JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument))
                                  : ((JSLiteralExpression)firstArgument).getStringValue();
        if (typeString != null) {
          final JSType type = JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  protected void addModuleFromRequire(PsiElement element, JSCallExpression callExpression) {
    processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE, module -> addTypeFromExternalModuleReferenceResolveResult(module));
  }

  /**
   * Dispatch on what the module reference resolved to. Null adds nothing, and stylesheets go to
   * the processor without the context applied.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable final PsiElement resolve) {
    if (resolve == null) {
      return;
    }

    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolve);
    }
    else if (resolve instanceof JsonFile) {
      applyContextAndProcessResolvedElement(resolve);
    }
    else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve);
    }
  }

  private void addTypeFromModuleFile(@NotNull JSFile jsFile) {
    JSReferenceExpression place = myContext.getProcessedExpression();

    PsiFile placeFile = place != null ? place.getContainingFile() : null;
    // The flag is true only when the requiring file is a JSFile without ES6 syntax, so a legacy
    // require of an ES6 module can fall back to its default export. It is false when there is no
    // processed expression.
    boolean isEs6Module = placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax();
    addTypeFromModuleFile(jsFile, place, isEs6Module);
  }

  protected void addTypeFromModuleFile(@NotNull JSFile jsFile, @Nullable PsiElement source, boolean processDefaultExportForLegacyCompatibility) {
    applyContextAndProcessResolvedElement(jsFile);
    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));
    // The default export is used only if all of these hold: the module has no other exports, the
    // requesting place is JavaScript, the module uses ES6 syntax, and the caller asked for it. If
    // any one fails, the exported elements stay as collected.
    if (exportedElements.isEmpty() &&
        source != null &&
        DialectDetector.isJavaScript(source) &&
        jsFile.hasES6Syntax() &&
        processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        // If the local resolve fails, the exported elements stay empty and nothing is added.
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport);
        if (resolvedExportAssignment != null) {
          exportedElements = Collections.singleton(resolvedExportAssignment);
        }
      }
      else if (defaultExport != null) {
        exportedElements = Collections.singleton(defaultExport);
      }
    }
    for (PsiElement exportedElement : exportedElements) {
      processWithEvaluationGuard(exportedElement, JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT, this::addTypeFromResolveResult);
    }
  }

  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    final String reference = defaultExport.getInitializerReference();
    if (reference != null) {
      final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) {
        return localResolve;
      }
    }
    else {
      final JSElement element = defaultExport.getStubSafeElement();
      if (element != null) {
        return element;
      }
    }
    return null;
  }

  /**
   * Both "module.exports" and "exports" are added, in that order, so either CommonJS export form
   * contributes members.
   */
  private static void addDefaultExportNamespaces(@NotNull PsiElement source,
                                                 @NotNull JSEvaluateContext context,
                                                 @NotNull JSTypeProcessor processor) {
    PsiFile file = source.getContainingFile();
    JSNamespace moduleExports =
      JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(moduleExports, context, source, processor);
    JSNamespace exports =
      JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  @NotNull
  protected JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  protected boolean processFunction(@NotNull final JSFunction function) {
    // Without AST access, only hierarchy or stub information is used, and this branch always
    // reports a type.
    if (!isAstAccessAllowed(function, true)) {
      final JSApplyContextElement peek = getEvaluationContext().peekJSElementToApply();
      if (peek instanceof JSApplyCallElement) {
        final JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);

        if (type != null) {
          // The call element is taken off the stack while adding, so the return type is not
          // applied as a call a second time.
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
        }
      } else if (peek instanceof JSApplyInstanceContextElement) {
        final JSType type = getTypeFromConstructorName(function);

        if (type != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
        }
      } else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      return true;
    }

    boolean hasSomeType = true;
    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    final boolean inCall = elementToApply instanceof JSApplyCallElement || elementToApply instanceof JSApplyInstanceContextElement;

    // Accessors give the getter's return type or the setter's parameter type. Having neither means
    // no type.
    if (function.isGetProperty()) {
      final JSType returnType = JSFunctionImpl.getReturnTypeInContext(function,
                                                                           myContext.getProcessedExpression(),
                                                                           getContextualExpectedTypeKind());
      if (returnType != null) {
        addType(returnType, null);
      }
      hasSomeType = returnType != null;
    }
    else if (function.isSetProperty()) {
      final JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);
      if (parameterType != null) {
        addType(parameterType, null);
      }
      hasSomeType = parameterType != null;
    }
    else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
      } else {
        JSExpression returned;
        if (isFromCurrentFile(function) &&
            (returned = JSStubBasedPsiTreeUtil.forceAllowTreeLoading(function.getContainingFile(),
                                                                    () -> JSPsiImplUtils.getReturnedExpressionIfSingle(function))) != null) {
          final List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();

          for (JSParameterListElement parameter : function.getParameters()) {
            parameterTypes.add(parameter.getTypeDecorator());
          }
          final JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
          final JSFunctionTypeImpl type =
            new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes, getExpressionTypeInContext(returned));
          addType(type, function);
        } else {
          final JSType functionType;
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            final String name = function.getQualifiedName();
            functionType = name != null ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC)
                                        : JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
          } else {
            functionType = JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
          }
          addType(functionType, function);
        }
      }
    }
    else {
      // In a call, the top apply element is consumed here. A static context uses the local name,
      // and an instance context uses the constructor-derived type or reports no type. A plain call
      // element adds nothing and still counts as typed.
      hasSomeType = myContext.processWithoutTopJSElementToApply(
        topElement -> {
          if (topElement instanceof JSApplyStaticContextElement) {
            addTypeFromLocalName(function);
          }
          else if (topElement instanceof JSApplyInstanceContextElement) {
            final JSType type = getTypeFromConstructorName(function);
            if (type != null) {
              addType(type, function, true);
            }
            else {
              return false;
            }
          }
          return true;
        });
    }
    return hasSomeType;
  }

  @Nullable
  private static JSType getTypeFromConstructorName(@NotNull JSFunction function) {
    JSClass parentClass;
    if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
      final String qName = parentClass.getQualifiedName();
      if (qName != null) return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(parentClass, false), JSContext.INSTANCE);
    }
    else {
      if (function instanceof JSFunctionExpression && function.getName() == null && function.getContext() instanceof ES6ExportDefaultAssignment) {
        return JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function);
      }
      final String name = getElementQName(function);

      if (name != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource, JSTypeContext.INSTANCE, true, false);
      }
    }
    return null;
  }

  private void processRefExpr(@NotNull JSReferenceExpression expression) {
    String referenceName = expression.getReferenceName();
    // Outside TypeScript, "Foo.prototype" is evaluated as an instance of "Foo".
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      JSExpression exprQualifier = expression.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    }

    // In JavaScript, "x.constructor" is evaluated as the static side of "x".
    if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      JSExpression qualifier = expression.getQualifier();
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE,
                                              () -> evaluateTypes(qualifier, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
        return;
      }
    }

    // Explicit export references in JavaScript skip resolving and take the CommonJS export
    // namespaces directly.
    if (JSSymbolUtil.isExplicitExportReference(expression) &&
        DialectDetector.isJavaScript(expression)) {
      addDefaultExportNamespaces(expression, myContext, myTypeProcessor);
      return;
    }

    boolean hasSomeType = myContext.processExpression(expression, () -> {
      boolean _hasSomeType = false;
      final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
      if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
        // The guessed flag only ever turns on here. One non-strict resolve marks the whole
        // evaluation as guessed, and later strict results cannot clear it.
        myContext.setTypeIsGuessed(
          myContext.isTypeGuessed() || !JSResolveUtil.isResolveStrict(expression, resolveResults));
          for (ResolveResult r : resolveResults) {
            // "|=" does not short-circuit, so every resolve result adds its type even after one
            // has succeeded.
            _hasSomeType |= addTypeFromResolveResult(referenceName, r);
          }
        }
      return _hasSomeType;
    });

    // ActionScript takes no types from call chaining.
    if (!DialectDetector.isActionScript(expression)) {
      final JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);

      hasSomeType |= addAdditionalTypes(localQualifier, expression);
    }

    // With nothing found, a name-based type is used only in instance context; otherwise the
    // expression is reported unknown.
    if (!hasSomeType) {
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);
      if (typeFromReferenceExpression != null &&
          myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(typeFromReferenceExpression, expression);
      }
      else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  protected boolean addTypeFromResolveResult(String referenceName, ResolveResult resolveResult) {
    PsiElement element = resolveResult.getElement();
    if (element == null) {
      return false;
    }
    // The import's local namespace is added before the resolved element's own type.
    addLocalNamespaceFromImport(referenceName, resolveResult);
    return addTypeFromResolveResult(element);
  }

  protected void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      // Only named specifiers whose declared name matches the reference add a namespace. A null
      // reference name matches only a null declared name.
      if (anImport instanceof ES6ImportExportSpecifier &&
          Objects.equals(referenceName, anImport.getDeclaredName())) {
        final JSNamespace nsFromImport =
          JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(referenceName, null), JSContext.STATIC, anImport, true, true, true);
        addNamespace(nsFromImport, anImport);
      }
    }
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    // Hook for subclasses to resolve differently. Incomplete code is not included in the results.
    ResolveResult[] results = qualifier.multiResolve(false);
    return results;
  }

}
