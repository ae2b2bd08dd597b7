/*
 * Supplies the handlers that JavaScript analysis uses: type and expected-type evaluators,
 * reference resolvers, resolve and completion processors, control flow, type guards, export scopes
 * and accessibility checks. Callers first get a factory from forElement or forLanguage. These look
 * up an extension registered for the element's detected dialect and fall back to one shared
 * default instance. The caller then invokes instance methods, which a dialect subclass may
 * override. The static findExpectedType helpers do that lookup themselves and run the evaluator
 * inside a type-evaluation location scope.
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
import com.intellij.lang.javascript.psi.JSReferenceExpression;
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
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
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
import com.intellij.lang.javascript.psi.types.guard.JSControlFlowTypeGuard;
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
 * A factory for creating different elements which may be customized for concrete js dialect
 * Dialect is determined by the PsiElement which is used as argument
 */
public class JSDialectSpecificHandlersFactory {

  /**
   * Extension point keyed by language; each registered subclass replaces this default for the
   * dialects it is registered on.
   */
  public static final LanguageExtension<JSDialectSpecificHandlersFactory> EP_NAME = new LanguageExtension<>("JavaScript.dialectSpecificHandlersFactory");

  /**
   * Fallback returned whenever no dialect is known or no extension is registered for it; the class
   * declares no instance fields, so one instance serves every caller.
   */
  private final static JSDialectSpecificHandlersFactory DEFAULT_INSTANCE = new JSDialectSpecificHandlersFactory();

  /**
   * A null element yields a null dialect and therefore the default factory; otherwise the dialect
   * comes from DialectDetector and is passed on to forLanguage.
   */
  @NotNull
  public static JSDialectSpecificHandlersFactory forElement(@Nullable PsiElement element) {
    // Only an XML token is redirected, so detection runs on its enclosing element, e.g. the
    // attribute or tag holding embedded script, rather than on the bare leaf.
    if (element instanceof LeafPsiElement && element instanceof XmlElement) {
      // XML leaf: detect the dialect from its parent
      element = element.getParent();
    }
    Language dialect = element != null ? DialectDetector.languageOfElement(element) : null;
    return forLanguage(dialect);
  }

  @NotNull
  public static JSDialectSpecificHandlersFactory forLanguage(@Nullable Language dialect) {
    // A null dialect skips the extension lookup entirely, and an unregistered dialect gives null
    // from the lookup; both cases end on DEFAULT_INSTANCE.
    final JSDialectSpecificHandlersFactory dialectSpecificFactory = dialect != null ? EP_NAME.forLanguage(dialect) : null;
    final JSDialectSpecificHandlersFactory factory = dialectSpecificFactory != null ? dialectSpecificFactory : DEFAULT_INSTANCE;
    // Holds by construction because DEFAULT_INSTANCE is never null; it backs the @NotNull
    // contract.
    assert factory != null;
    return factory;
  }

  /**
   * Even the default factory returns a TypeScriptTypeEvaluator, so plain JavaScript evaluation
   * goes through the same evaluator class unless a dialect overrides this method.
   */
  @NotNull
  public JSTypeEvaluator newTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    return new TypeScriptTypeEvaluator(context, processor);
  }

  /**
   * Protected hook used only through the static findExpectedType methods below; overriding it is
   * how a dialect changes expected-type inference.
   */
  @NotNull
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent,
                                                           @NotNull JSExpectedTypeKind expectedTypeKind) {
    return new ExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  /**
   * Shorthand for the EXPECTED kind, e.g. the type an argument or assigned expression is expected
   * to have.
   */
  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent) {
    return findExpectedType(parent, JSExpectedTypeKind.EXPECTED);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // The factory is looked up from parent inside the lambda, so a dialect's override of
    // newExpectedTypeEvaluator is honoured, and evaluation runs with parent set as the
    // type-evaluation location; the explicit Function0 cast selects the Kotlin function form that
    // withTypeEvaluationLocation takes.
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(parent,
                                                                       (Function0<JSType>)() -> JSDialectSpecificHandlersFactory
                                                                         .forElement(parent)
                                                                         .newExpectedTypeEvaluator(parent, expectedTypeKind)
                                                                         .findExpectedType());
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSProperty parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Same dispatch as the expression overload, for an object-literal property as the parent.
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(parent,
                                                                       (Function0<JSType>)() -> JSDialectSpecificHandlersFactory
                                                                         .forElement(parent)
                                                                         .newExpectedTypeEvaluator(parent, expectedTypeKind)
                                                                         .findExpectedType());
  }

  public boolean shouldForceBuiltInTypeEngine(@NotNull PsiElement element) {
    // The element parameter lets an overriding dialect decide per element; here the answer is the
    // same for every element.
    return true; // use built in type engine for usual js
  }

  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    // The evaluator fills the caller-supplied cached-data object rather than returning a new one.
    return new JSFileCachedDataEvaluator(outCachedData);
  }

  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(@NotNull JSReferenceExpressionImpl referenceExpression,
                                                                                                       boolean ignorePerformanceLimits) {
    // The resolver is built once here, bound to the expression and its containing file.
    final JSReferenceExpressionResolver resolver = new JSReferenceExpressionResolver(referenceExpression, referenceExpression.getContainingFile());
    // The returned lambda ignores its reference and incompleteCode arguments and always resolves
    // the expression given to this method, so each resolver instance belongs to exactly one
    // expression.
    return (reference, incompleteCode) -> resolver.doResolve();
  }

  @Nullable
  public JSLookupPriority getSpecificCompletionVariantPriority(@NotNull PsiElement element) {
    // Null means no dialect-specific priority, leaving completion ranking to its general rules.
    return null;
  }

  public com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor newCompletionKeywordsContributor() {
    // A new contributor is created on every call; nothing is cached by the factory.
    return new com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor();
  }

  public boolean shouldForceCompleteMatchesInCompletion(@NotNull PsiElement element) {
    // Default keeps normal completion matching; a dialect returns true to demand complete matches
    // at an element.
    return false;
  }

  @NotNull
  public JSClassResolver getClassResolver() {
    // The assert restates the @NotNull contract on the shared resolver; the same pattern repeats
    // for the import handler, type helper, PSI helper and other singletons below.
    final JSClassResolver instance = JSClassResolver.getInstance();
    assert instance != null;
    return instance;
  }

  public com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper getTypeEvaluationHelper() {
    // Shared default helper; dialects override this getter to supply their own.
    return com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper.DEFAULT;
  }

  @NotNull
  public JSImportHandler getImportHandler() {
    final JSImportHandler instance = JSImportHandler.getInstance();
    assert instance != null;
    return instance;
  }

  @NotNull
  public JSTypeHelper getTypeHelper() {
    final JavaScriptTypeHelper instance = JavaScriptTypeHelper.getInstance();
    assert instance != null;
    return instance;
  }

  @NotNull
  public JSCustomIndexer createCustomIndexer(@NotNull PsiFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    // A new indexer per file, writing into the given content builder.
    return new JSCustomIndexer(file, indexBuilder);
  }

  @NotNull
  public AccessibilityProcessingHandler createAccessibilityProcessingHandler(@Nullable PsiElement place) {
    // The place may be null, and it is passed straight to the handler.
    return new AccessibilityProcessingHandler(place);
  }

  @NotNull
  public JSPsiHelper getPsiHelper() {
    final JSPsiHelper helper = JSPsiHelper.INSTANCE;
    assert helper != null;
    return helper;
  }

  @NotNull
  public JSResolveProcessorEx createJSResolveProcessorEx(@Nullable String name,
                                                         @Nullable PsiElement place,
                                                         @NotNull BiFunction<
                                                           ? super @NotNull PsiElement,
                                                           ? super @NotNull ResolveState,
                                                           Boolean> executeHandler) {
    // Adapts a plain callback into a ResolveProcessor: each element and state visited during
    // resolution go to executeHandler, whose Boolean becomes the execute result; a null Boolean
    // would fail on unboxing with NullPointerException.
    return new ResolveProcessor(name, place) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        return executeHandler.apply(element, state);
      }
    };
  }

  @NotNull
  public JSSinkResolveProcessor createSinkResolveProcessor(@NotNull ResultSink resultSink) {
    // Wraps the sink so resolved results flow into it.
    return new SinkResolveProcessor<>(resultSink);
  }

  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(@NotNull T sink, @NotNull  PsiElement place) {
    // The type parameter keeps the caller's concrete sink type on the returned processor.
    return new JavaScriptQualifiedItemProcessor<>(sink, place);
  }

  /** The processor for completion: the qualified item processor of the dialect, with the file as its place. */
  public QualifiedItemProcessor<ResultSink> createCompletionItemProcessor(@NotNull ResultSink sink, @NotNull PsiFile file) {
    return createQualifiedItemProcessor(sink, file);
  }

  @NotNull
  public JSQualifiedItemProcessor createJSQualifiedItemProcessor(@NotNull ResultSink sink, @NotNull PsiElement place) {
    // Going through createQualifiedItemProcessor means a dialect override also applies here; the
    // raw QualifiedItemProcessor is returned as a JSQualifiedItemProcessor.
    QualifiedItemProcessor processor = createQualifiedItemProcessor(sink, place);
    assert processor != null;
    return processor;
  }

  @NotNull
  public ControlFlow getControlFlow(@NotNull JSControlFlowScope scope) {
    // Builds a fresh control-flow graph for the scope on every call; this method does no caching.
    final ControlFlow flow = new JSControlFlowBuilder().buildControlFlow(scope);
    assert flow != null;
    return flow;
  }

  @NotNull
  public JSDialectSpecificReadWriteAccessDetector getReadWriteAccessDetector() {
    // Default detector shared by all dialects that do not override it.
    final JSDialectSpecificReadWriteAccessDetector detector = JSDefaultReadWriteAccessDetector.INSTANCE;
    assert detector != null;
    return detector;
  }

  @NotNull
  public JSTypeGuardEvaluator getTypeGuardEvaluator() {
    // Default type-guard evaluator instance.
    final JSTypeGuardEvaluator evaluator = JSTypeGuardEvaluator.DEFAULT;
    assert evaluator != null;
    return evaluator;
  }

  /**
   * A non-JSReferenceExpression element fails the cast with ClassCastException, so callers must
   * pass a reference expression; both extra arguments are given as null.
   */
  @NotNull
  public JSControlFlowTypeGuard createTypeGuard(@NotNull PsiElement element) {
    // The guard is chosen per element, not per factory, so even the default factory hands out
    // TypeScript guards for TypeScript code. The element is the guarded reference.
    return DialectDetector.isTypeScript(element)
               ?
           TypeScriptTypeGuard.createTypeScriptTypeGuard((JSReferenceExpression)element, null, null)
           :
           new JavaScriptTypeGuard((JSReferenceExpression)element, null, null);
  }

  @NotNull
  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    // As with newTypeEvaluator, the default factory uses the TypeScript generic-types evaluator.
    final TypeScriptGenericTypesEvaluator instance = TypeScriptGenericTypesEvaluator.getInstance();
    assert instance != null;
    return instance;
  }

  /**
   * Handles ES6 non-strict export semantics
   */
  @Nullable
  public JSElement getExportScope(@NotNull PsiElement element) {
    // An element that defines its own export scope answers directly and is checked first.
    if (element instanceof JSExportScopeProvider) {
      return ((JSExportScopeProvider)element).getContextExportScope();
    }
    else if (!(element instanceof PsiFile) && !ES6PsiUtil.isEmbeddedBlock(element)) {
      // Other elements look upward from their context rather than from themselves, so the scope
      // found is the enclosing one, e.g. a statement inside a file asks about the file-level
      // scope.
      return ES6PsiUtil.getNonStrictExportScope(element.getContext());
    }
    else {
      // A file or an embedded block has no enclosing export scope, so it yields null.
      return null;
    }
  }

  @Nullable
  public PsiElement adjustStatementAnchor(@Nullable JSSourceElement currentAnchor,
                                          @NotNull PsiElement referenceExpression) {
    // Default leaves the statement anchor unchanged; dialects can move it relative to the
    // reference expression.
    return currentAnchor;
  }

  @Nullable
  public PsiElement adjustFunctionAnchor(@Nullable PsiElement currentAnchor,
                                         @NotNull PsiElement scope,
                                         @NotNull PsiElement originalAnchor) {
    // Default keeps the function anchor as computed; scope and original anchor are available to
    // overrides.
    return currentAnchor;
  }

  public boolean strictNullChecks(@NotNull PsiElement context) {
    // Non-TypeScript code never has strict null checks, whatever config exists.
    if (!DialectDetector.isTypeScript(context)) return false;
    // The config is found from the element's containing file. A TypeScript file with no config
    // gives false, and one whose config enables strictNullChecks gives true.
    final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
    return config != null && config.strictNullChecks();
  }

  public JSStubBasedScopeHandler getStubBasedScopeHandler() {
    // Shared stub-based scope handler instance.
    return JSStubBasedScopeHandler.INSTANCE;
  }

  @Nullable
  public PsiElement resolveLimited(@NotNull PsiPolyVariantReference reference,
                                   @NotNull String referenceName) {
    // Resolves by name with a local, stub-based lookup only, without the full resolve path.
    return JSStubBasedPsiTreeUtil.resolveReferenceLocally(reference, referenceName);
  }

  public boolean isAccessible(@NotNull PsiElement subject,
                              @NotNull JSAttributeList.AccessType accessType,
                              @Nullable JSClass subjectClass,
                              @NotNull PsiElement from,
                              @NotNull JSVisibilityUtil.Options options) {
    // Overload for a keyword access type; delegates unchanged to JSVisibilityUtil.
    return JSVisibilityUtil.isAccessibleImpl(subject, accessType, subjectClass, from, options);
  }

  public boolean isAccessible(@NotNull PsiElement subject,
                              @NotNull String namespace,
                              @Nullable JSClass subjectClass,
                              @NotNull PsiElement from,
                              @NotNull JSVisibilityUtil.Options options) {
    // Overload for a namespace given as a string, as opposed to an access-type keyword; also
    // delegates unchanged.
    return JSVisibilityUtil.isAccessibleImpl(subject, namespace, subjectClass, from, options);
  }
}
