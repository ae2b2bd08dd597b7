package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonFile;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.ReplaceWith;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Defaults to 10 unless the system property overrides it.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  protected final JSEvaluateContext myContext;

  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    // Returns null only when the part is absent; a present part whose type can't be evaluated
    // becomes any.
    JSType partType = null;
    if (part != null) {
      partType = getExpressionTypeInContext(part);
      if (partType == null) partType = JSAnyType.get(conditionalExpression, false);
    }
    return partType;
  }

  protected boolean isContextualOverloadEvaluation() {
    return myContext.isContextualOverloadEvaluation();
  }

  @Nullable
  protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  @Nullable
  protected JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) return null;
    // The expression is wrapped unevaluated; its type is computed only when the lazy type is
    // resolved.
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }

  @Nullable
  protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    // Providers are lazy, so element types are computed only when the common type asks for them.
    List<JSTypeUtils.TypeProvider> providers = expressions
      .map(el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, null)))
      .collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  @Nullable
  protected static JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      // A spread with an unknown operand type still yields a spread type, wrapping any.
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), (type == null ? JSAnyType.get(el, true) : type));
    }
    else {
      return type;
    }
  }

  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(
    @Nullable JSExpression arrayLiteralExpression,
    @Nullable JSExpression expression,
    @Nullable AtomicInteger typesToEvaluateLimit
  ) {
    // Spread elements take their operand's type eagerly, other expressions a constant type, and a
    // null element the null type.
    JSType exprType = expression instanceof JSSpreadExpression
                      ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                      : expression != null
                        ? getTypeFromConstant(expression)
                        : createNullType(arrayLiteralExpression);
    // The limit is consumed only when no constant or spread type was found; with a limit of 3, the
    // first three such elements get lazy types and later ones stay null. A null limit means no
    // cap.
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getLazyExpressionTypeInContext(expression);
    }
    return exprType;
  }

  @Nullable
  private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    return getExpressionTypeInContext(expression.getExpression());
  }

  @NotNull
  protected JSType createNullType(@Nullable JSExpression rawqualifier) {
    final JSType type =
      JSNamedTypeFactory.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    return type;
  }

  protected void addTypeFromLocalName(final PsiNamedElement resolveResult) {
    final String name = resolveResult.getName();
    // Only JavaScript elements with a name add a static namespace.
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      final JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true);
      addNamespace(ns, resolveResult);
    }
  }

  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    // The instance context makes the constructor reference evaluate to the instance type.
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> evaluateTypes(methodExpr));
  }

  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  @kotlin.Deprecated(message = "JSEvaluateContext.JSEvaluationPlace is deprecated",
                     replaceWith = @ReplaceWith(expression = "evaluateCallExpressionTypes(callExpression)"))
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    // The place argument is ignored.
    evaluateCallExpressionTypes(callExpression);
  }

  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // Without AST access only the stub-safe method expression is used, and the name-based handling
    // of create, apply, call, reduce and require is skipped.
    if (!isAstAccessAllowed(callExpression)) {
      JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
      if (methodExpression != null) {
        final JSApplyContextElement applyContextElement =
          callExpression instanceof JSNewExpression
          ? new JSApplyInstanceContextElement(callExpression)
          : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);
        getEvaluationContext().processWithJSElementToApply(applyContextElement, () -> evaluateTypes(methodExpression));
      }
      return;
    }

    JSExpression methodExpression = callExpression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferenceName();
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      boolean isTypeScript = dialect != null && dialect.isTypeScript;

      // When "create" matches, the later apply, call, reduce and require checks are not tried even
      // if nothing was processed; an unprocessed call falls through to the generic evaluation.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else if (processRequireMethodCall(callExpression, invoked, isTypeScript))  {
        return;
      }
      else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
        addTypeFromGclRequireCall(callExpression);
        return;
      }
    }

    // The enclosing class type is added, but evaluation still continues with the generic call
    // handling below.
    if (methodExpression instanceof JSSuperExpression && !DialectDetector.isTypeScript(callExpression)) {
      JSFunction parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(methodExpression);
      if (parentFunction != null && parentFunction.isConstructor()) {
        JSClass jsClass = JSResolveUtil.getClassOfContext(parentFunction);
        if (jsClass != null) {
          addType(jsClass.getJSType(), callExpression, true);
        }
      }
    }

    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression, methodExpression);
    // methodExpression may have been reassigned above, so the lambda needs this effectively final
    // copy.
    JSExpression finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(finalMethodExpression));
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    // Strictness follows the dialect here and is restored from wasStrict at the end; both calls
    // must stay paired on every path.
    boolean wasStrict = myContext.startEvaluationWithStrictness(DialectDetector.isTypeScript(callExpression));
    boolean resolvedToModule = false;

    final JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    if (reference != null) {
      final ResolveResult[] results = reference.multiResolve(false);
      for (final ResolveResult result : results) {
        final PsiElement element = result.getElement();
        if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
          final PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromExternalModuleReferenceResolveResult(file);

            final Collection<JSPsiElementBase> exportsList = JSClassResolver.getInstance()
              .findElementsByQNameIncludingImplicit("exports", file);
            // Exports are added only when exactly one element is found; none or several add
            // nothing.
            if (exportsList.size() == 1) {
              JSPsiElementBase exportElement = exportsList.iterator().next();
              processWithEvaluationGuard(exportElement, () -> { addTypeFromResolveResult(exportElement); return null; });
            }
          }
        }
      }
      // If no result resolved to a gcl module file, the qualified name is added as a static
      // namespace instead.
      if (!resolvedToModule) {
        final JSQualifiedName qName = reference.getQualifiedName();
        final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }
    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked, boolean isTypeScript) {
    final Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    // More modules than this limit is logged, the call is marked unknown and false is returned, so
    // the caller still tries the goog.require check and then the generic evaluation of the method
    // expression.
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size()  +") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }
    else if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        // Relies on the first argument being a literal whenever modules were found inside an AMD
        // module.
        final JSLiteralExpression amdModuleReference = (JSLiteralExpression) callExpression.getArguments()[0];
        boolean result = false;
        for (final PsiElement module : modules) {
          // The result is true if any module added a type; every module is still processed.
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      else {
        // Non-TypeScript require calls are evaluated strictly; the previous strictness is restored
        // right after.
        boolean wasStrict = myContext.startEvaluationWithStrictness(!isTypeScript);
        myContext.processExpression(invoked, getComplexityTracker(), modules, this::addModuleFromRequire);
        myContext.finishEvaluationWithStrictness(wasStrict);
        return true;
      }
    }
    else {
      return false;
    }
  }

  private static JSExpression processReduceMethodCall(final JSExpression methodExpression, final JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      final Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();
      if (first.isPresent()) {
        return first.get();
      }
    }
    return methodExpression;
  }

  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      Ref<Boolean> referencesLib = Ref.create(false);

      processItem(qualifier, () -> {
        ResolveResult[] results = invoked.multiResolve(false);
        for(ResolveResult result: results) {
          final PsiElement element = result.getElement();
          if (element != null) {
            // The first element resolving into an ECMAScript library file ends the scan.
            final String fileName = element.getContainingFile().getName();
            if ("ECMAScript.js2".equals(fileName) || JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
              referencesLib.set(true);
              return;
            }
          }
        }});
      if (referencesLib.get()) {
        return qualifier;
      }
    }
    return methodExpression;
  }

  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, () -> {
      final JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;

      // Object.create(proto) is typed from proto without strictness and always counts as
      // processed.
      if (JSSymbolUtil.isAccurateReferenceExpressionName(invoked, "Object", "create")) {
        boolean wasStrict = myContext.startEvaluationWithStrictness(false);
        evaluateTypes(firstArgument);
        myContext.finishEvaluationWithStrictness(wasStrict);
        processed.set(true);
        return;
      }

      boolean hasExplicitReturnType = false;

      final PsiElement resolve = invoked.resolve();

      if (resolve != null) {
        final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
        if (functionItem != null) {
          final JSType type = functionItem.getReturnType();
          // A strict declared return type leaves the call unprocessed, so the generic evaluation
          // uses that return type.
          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }

      if (!hasExplicitReturnType &&
          (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
           firstArgument instanceof JSReferenceExpression)
        ) {
        // A reference argument yields its qualified name and a quoted literal its string value as
        // the type name.
        final String typeString = firstArgument instanceof JSReferenceExpression?
                                  JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument)):
                                  ((JSLiteralExpression)firstArgument).getStringValue();
        if (typeString != null) {
          JSType type =
            JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        // Marked processed even when no type name could be derived.
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  private void addModuleFromRequire(@NotNull final PsiElement element) {
    // fromRequire is true here so a require from a non-ES6 JavaScript file may use the module's
    // default export.
    processWithEvaluationGuard(element,  () -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    if (element == null) return;
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull final PsiElement resolve, boolean fromRequire) {
    if (resolve instanceof JSFile) {
      JSReferenceExpression place = myContext.getProcessedExpression();
      PsiFile placeFile = place != null ? place.getContainingFile() : null;
      // The value is true only when the place file is a JSFile without ES6 syntax; a null place
      // gives false.
      boolean isEs6Module = placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax();
      addTypeFromModuleFile((JSFile)resolve, isEs6Module && (DialectDetector.isJavaScript(place) || fromRequire));
    }
    else if (resolve instanceof JsonFile) {
      // JSON files go through context application, while stylesheets are passed to the processor
      // directly.
      applyContextAndProcessResolvedElement(resolve);
    }
    else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve);
    }
  }

  protected void addTypeFromModuleFile(@NotNull JSFile jsFile, boolean contextAllowsProcessingDefaultExport) {
    // The default export is considered only when the context allows it and the module file itself
    // has ES6 syntax.
    boolean processDefaultExportForLegacyCompatibility = contextAllowsProcessingDefaultExport;
    if (contextAllowsProcessingDefaultExport) {
      processDefaultExportForLegacyCompatibility = jsFile.hasES6Syntax();
    }

    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));
    // The default export is consulted only when the file has no other exported elements.
    if (exportedElements.isEmpty() && processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        // An export-default assignment counts only if its target resolves locally; if it doesn't
        // resolve, nothing is exported from it.
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport);
        if (resolvedExportAssignment != null) {
          exportedElements = Collections.singleton(resolvedExportAssignment);
        }
      }
      else if (defaultExport != null){
        exportedElements = Collections.singleton(defaultExport);
      }
    }

    // Each exported element runs under the complexity tracker and an evaluation guard.
    getComplexityTracker().runTasks(exportedElements, false, exportedElement -> processWithEvaluationGuard(exportedElement, () -> {
      addTypeFromResolveResult(exportedElement);
      return null;
    }));
  }

  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    String reference = defaultExport.getInitializerReference();
    // When a reference exists but does not resolve locally, the result is null; the stub element
    // is used only when there is no reference at all.
    if (reference != null) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) return localResolve;
    }
    else {
      final JSElement element = defaultExport.getStubSafeElement();
      if (element != null) {
        return element;
      }
    }
    return null;
  }

}
