/*
 * Supplies the dialect-specific strategy objects that JavaScript analysis uses: type and
 * expected-type evaluators, reference resolvers, indexers, control flow builders, type guards,
 * read/write detection, export scopes and visibility checks. forElement and forLanguage look up
 * the factory registered for an element's language and fall back to one shared default instance,
 * whose methods return the base JavaScript implementations. Dialects subclass this class and
 * override the instance methods they need. The static findExpectedType helpers go through
 * forElement, so the dialect of the expression itself picks the evaluator. The shown instances
 * hold no fields, so one instance can serve every caller.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeEvaluator;
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider;
import com.intellij.lang.javascript.findUsages.JSDefaultReadWriteAccessDetector;
import com.intellij.lang.javascript.findUsages.JSDialectSpecificReadWriteAccessDetector;
import com.intellij.lang.javascript.index.JSCustomIndexer;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.index.JSIndexContentBuilder;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExportScopeProvider;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowBuilder;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorEx;
import com.intellij.lang.javascript.psi.resolve.JSSinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeGuardEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.JavaScriptTypeHelper;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.types.guard.JavaScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.util.JSPsiHelper;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedScopeHandler;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.xml.XmlElement;

import java.util.function.BiFunction;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base factory and also the fallback; each method here gives the behaviour a dialect gets unless
 * it registers a subclass that overrides it.
 */
public class JSDialectSpecificHandlersFactory {

  /**
   * Extension point keyed by language; dialects register their factory subclass under this name
   * and forLanguage reads it back.
   */
  public static final LanguageExtension<JSDialectSpecificHandlersFactory>
    EP_NAME = new LanguageExtension<>("JavaScript.dialectSpecificHandlersFactory");

  /**
   * Shared fallback returned whenever no factory is registered for the dialect, or the dialect is
   * unknown.
   */
  private static final JSDialectSpecificHandlersFactory DEFAULT_INSTANCE = new JSDialectSpecificHandlersFactory();

  @NotNull
  public static JSDialectSpecificHandlersFactory forElement(@Nullable PsiElement element) {
    // A leaf token that is also an XML element is swapped for its parent, so the dialect is
    // detected from the enclosing element rather than from the bare token.
    if (element instanceof LeafPsiElement && element instanceof XmlElement) {
      element = element.getParent();
    }

    // A null element yields a null dialect, which forLanguage maps to the default instance, so
    // this method never returns null.
    final Language dialect = element != null ? DialectDetector.languageOfElement(element) : null;
    return forLanguage(dialect);
  }

  @NotNull
  public static JSDialectSpecificHandlersFactory forLanguage(@Nullable Language dialect) {
    // Without a dialect the extension lookup is skipped; with one, an unregistered language gives
    // null and the next line falls back to DEFAULT_INSTANCE.
    final JSDialectSpecificHandlersFactory dialectSpecificFactory = (dialect != null) ? EP_NAME.forLanguage(dialect) : null;
    JSDialectSpecificHandlersFactory factory = (dialectSpecificFactory != null) ? dialectSpecificFactory : DEFAULT_INSTANCE;
    return factory;
  }

  @NotNull
  public JSTypeEvaluator newTypeEvaluator(@NotNull JSEvaluateContext context) {
    // The base factory hands out the TypeScript evaluator even for plain JavaScript dialects; a
    // subclass must override this to use another evaluator.
    return new TypeScriptTypeEvaluator(context);
  }

  @NotNull
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    return new ExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent) {
    // Convenience overload that asks for the EXPECTED kind.
    return findExpectedType(parent, JSExpectedTypeKind.EXPECTED);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // The cast turns the lambda into the Kotlin function type that withTypeEvaluationLocation
    // takes; the evaluator then runs with the expression registered as the current evaluation
    // location, and its result, possibly null, is passed back.
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(
      parent,
      (Function0<JSType>)() -> forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType());
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSProperty parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Same flow as the expression overload, for object literal properties; forElement picks the
    // factory from the property's own dialect.
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(
      parent,
      (Function0<JSType>)() -> forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType());
  }

  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    return new JSFileCachedDataEvaluator(outCachedData);
  }

  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(@NotNull JSReferenceExpressionImpl referenceExpression,
                                                                                                       boolean ignorePerformanceLimits) {
    // ignorePerformanceLimits is passed to the resolver unchanged; this factory does no caching of
    // its own.
    return new JSReferenceExpressionResolver(referenceExpression, ignorePerformanceLimits);
  }

  @Nullable
  public JSLookupPriority getSpecificCompletionVariantPriority(@NotNull PsiElement element) {
    // Null means the dialect gives no special completion priority, so callers keep their usual
    // ordering.
    return null;
  }

  @NotNull
  public JSClassResolver getClassResolver() {
    return JSClassResolver.getInstance();
  }

  @NotNull
  public JSImportHandler getImportHandler() {
    return JSImportHandler.getInstance();
  }

  @NotNull
  public JSTypeHelper getTypeHelper() {
    return JavaScriptTypeHelper.getInstance();
  }

  @NotNull
  public JSCustomIndexer createCustomIndexer(@NotNull PsiFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    return new JSCustomIndexer(file, indexBuilder);
  }

  @NotNull
  public AccessibilityProcessingHandler createAccessibilityProcessingHandler(@Nullable PsiElement place) {
    return new AccessibilityProcessingHandler(place);
  }

  @NotNull
  public JSPsiHelper getPsiHelper() {
    return JSPsiHelper.INSTANCE;
  }

  @NotNull
  @Deprecated(forRemoval = true)
  public QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(@NotNull ResultSink sink, @NotNull PsiFile file) {
    // Kept for older callers; it forwards with the file as the place, so an override of
    // createQualifiedItemProcessor also changes what this returns.
    return createQualifiedItemProcessor(sink, file);
  }

  @NotNull
  public JSResolveProcessorEx createJSResolveProcessorEx(@Nullable final String name, @Nullable PsiElement place,
                                                         final @NotNull BiFunction<? super @NotNull PsiElement, ? super @NotNull ResolveState, Boolean> executeHandler) {
    // Wraps the handler in an anonymous ResolveProcessor; the handler's Boolean is unboxed as the
    // result of execute, so the handler must not return null.
    return new ResolveProcessor(name, place) {
      @Override
      public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
        return executeHandler.apply(element, state);
      }
    };
  }

  public @NotNull JSSinkResolveProcessor createSinkResolveProcessor(@NotNull ResultSink resultSink) {
    return new SinkResolveProcessor<>(resultSink);
  }

  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(@NotNull T sink, @NotNull PsiElement place) {
    return new JavaScriptQualifiedItemProcessor<>(sink, place);
  }

  @NotNull
  public JSQualifiedItemProcessor createJSQualifiedItemProcessor(@NotNull ResultSink sink, @NotNull PsiElement place) {
    // Delegates to the generic method so that one override in a dialect changes both entry points.
    return createQualifiedItemProcessor(sink, place);
  }

  @NotNull
  public ControlFlow getControlFlow(@NotNull JSControlFlowScope scope) {
    // Builds a fresh control flow on every call, with a new builder; any caching is left to
    // callers.
    return new JSControlFlowBuilder().buildControlFlow(scope);
  }

  @NotNull
  public JSDialectSpecificReadWriteAccessDetector getReadWriteAccessDetector() {
    return JSDefaultReadWriteAccessDetector.INSTANCE;
  }

  @NotNull
  public JSTypeGuardEvaluator getTypeGuardEvaluator() {
    // Shared default evaluator; dialects with their own type guard rules override this.
    return JSTypeGuardEvaluator.DEFAULT;
  }

  @NotNull
  public TypeScriptTypeGuard createTypeGuard(@NotNull PsiElement element) {
    // The choice is made per element, not per factory: a TypeScript element gets a
    // TypeScriptTypeGuard, anything else a JavaScriptTypeGuard, which must therefore be assignable
    // to the declared return type.
    return DialectDetector.isTypeScript(element) ? new TypeScriptTypeGuard(element) : new JavaScriptTypeGuard(element);
  }

  @NotNull
  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    return TypeScriptGenericTypesEvaluator.getInstance();
  }

  @Nullable
  public JSElement getExportScope(@NotNull final PsiElement element) {
    // An element that provides its own export scope decides it directly, before the file and
    // embedded-block checks.
    if (element instanceof JSExportScopeProvider) {
      return ((JSExportScopeProvider)element).getContextExportScope();
    }
    // Files and embedded blocks have no enclosing export scope, so null is returned; any other
    // element searches upward from its context, not its parent, which lets embedded code follow
    // its host.
    return element instanceof PsiFile || ES6PsiUtil.isEmbeddedBlock(element)
           ? null
           : ES6PsiUtil.getNonStrictExportScope(element.getContext());
  }

  @Nullable
  public PsiElement adjustStatementAnchor(@Nullable JSSourceElement currentAnchor, @NotNull PsiElement referenceExpression) {
    // The base behaviour keeps the anchor as given; dialects can override to move where statements
    // are inserted.
    return currentAnchor;
  }

  @Nullable
  public PsiElement adjustFunctionAnchor(@Nullable PsiElement currentAnchor,
                                         @NotNull PsiElement scope,
                                         @NotNull PsiElement originalAnchor) {
    // Likewise leaves the function anchor unchanged; scope and originalAnchor are only there for
    // overrides.
    return currentAnchor;
  }

  public boolean strictNullChecks(@NotNull PsiElement context) {
    // Non-TypeScript code never has strict null checks, whatever config exists.
    if (!DialectDetector.isTypeScript(context)) {
      return false;
    }

    // The config is found from the containing file; a TypeScript file with no config returns
    // false, and one whose config enables strictNullChecks returns true.
    final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
    return config != null && config.strictNullChecks();
  }

  public JSStubBasedScopeHandler getStubBasedScopeHandler() {
    return JSStubBasedScopeHandler.INSTANCE;
  }

  @Nullable
  public PsiElement resolveLimited(@NotNull PsiPolyVariantReference reference, @NotNull String referenceName) {
    // Resolves through stub-based local lookup by name only, a cheaper path than a full resolve,
    // and may return null.
    return JSStubBasedPsiTreeUtil.resolveReferenceLocally(reference, referenceName);
  }

  public boolean isAccessible(@NotNull PsiElement subject,
                              @NotNull final JSAttributeList.AccessType accessType,
                              @Nullable final JSClass subjectClass,
                              @NotNull PsiElement from,
                              @NotNull JSVisibilityUtil.Options options) {
    // Overload for a fixed access type such as public or private; both overloads defer to
    // JSVisibilityUtil so dialects can change the rule in one place.
    return JSVisibilityUtil.isAccessibleImpl(subject, accessType, subjectClass, from, options);
  }

  public boolean isAccessible(@NotNull PsiElement subject,
                              @NotNull final String namespace,
                              @Nullable final JSClass subjectClass,
                              @NotNull PsiElement from,
                              @NotNull JSVisibilityUtil.Options options) {
    // Overload where visibility is given as a namespace string rather than an access type.
    return JSVisibilityUtil.isAccessibleImpl(subject, namespace, subjectClass, from, options);
  }
}
