/*
 * Picks, for each JavaScript dialect, the helpers that analysis code uses: type and expected-type
 * evaluators, reference resolvers, completion and resolve processors, indexers, control flow,
 * access detectors and type guards. Callers get a factory through forElement or forLanguage, which
 * look up the one registered for the language under the extension point and fall back to a shared
 * default instance. Dialect factories subclass this class and override the instance methods they
 * need. The static findExpectedType helpers go through forElement, so the element's own dialect
 * decides which expected-type evaluator runs. The base methods either build a new object per call
 * or hand back a shared singleton.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeEvaluator;
import com.intellij.lang.javascript.findUsages.JSDefaultReadWriteAccessDetector;
import com.intellij.lang.javascript.findUsages.JSDialectSpecificReadWriteAccessDetector;
import com.intellij.lang.javascript.index.JSCustomIndexer;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.index.JSIndexContentBuilder;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowBuilder;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeGuardEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.JavaScriptTypeHelper;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.types.guard.JavaScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.util.JSPsiHelper;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDialectSpecificHandlersFactory {
  /**
   * Dialect factories register here keyed by language; forLanguage reads this point before using
   * the fallback.
   */
  public static final LanguageExtension<JSDialectSpecificHandlersFactory> EP_NAME = new LanguageExtension<>("JavaScript.dialectSpecificHandlersFactory");

  @NotNull
  public static JSDialectSpecificHandlersFactory forElement(@Nullable PsiElement element) {
    // A null element gives a null language, which forLanguage maps to the default instance.
    final Language dialect = element != null ? DialectDetector.languageOfElement(element) : null;
    return forLanguage(dialect);
  }

  @NotNull
  public static JSDialectSpecificHandlersFactory forLanguage(@Nullable Language language) {
    // A null language skips the extension lookup entirely.
    final JSDialectSpecificHandlersFactory dialectSpecificFactory = language != null ? EP_NAME.forLanguage(language) : null;
    // A language with no registered factory also gets DEFAULT_INSTANCE, so the result is never
    // null.
    JSDialectSpecificHandlersFactory result = dialectSpecificFactory != null ? dialectSpecificFactory : DEFAULT_INSTANCE;
    return result;
  }

  /**
   * The base class has no fields, so one shared instance can serve every language without a
   * factory.
   */
  private static final JSDialectSpecificHandlersFactory DEFAULT_INSTANCE = new JSDialectSpecificHandlersFactory();

  @NotNull
  public JSTypeEvaluator newTypeEvaluator(@NotNull JSEvaluateContext evaluateContext) {
    // The base factory hands a TypeScript evaluator to every dialect that does not override this,
    // with a new one for each evaluate context.
    return new TypeScriptTypeEvaluator(evaluateContext);
  }

  @NotNull
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    return new ExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent) {
    // Shorthand for the EXPECTED kind; both overloads end in the same dialect dispatch.
    return findExpectedType(parent, JSExpectedTypeKind.EXPECTED);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent, JSExpectedTypeKind expectedTypeKind) {
    // Each call builds a one-off evaluator for the parent and asks it once for the expected type;
    // null means none was found.
    return JSDialectSpecificHandlersFactory.forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType();
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSProperty parent, JSExpectedTypeKind expectedTypeKind) {
    return forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType();
  }

  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(final JSFileCachedData outCachedData) {
    return new JSFileCachedDataEvaluator(outCachedData);
  }

  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(JSReferenceExpressionImpl referenceExpression, boolean ignorePerformanceLimits) {
    // ignorePerformanceLimits is handed to the resolver unchanged; ResolveCache drives the
    // returned resolver.
    return new JSReferenceExpressionResolver(referenceExpression, ignorePerformanceLimits);
  }

  @Nullable
  public JSLookupPriority getSpecificCompletionVariantPriority(PsiElement element) {
    // Null means this dialect adds no completion priority of its own.
    return null;
  }

  @NotNull
  public JSClassResolver getClassResolver() {
    JSClassResolver instance = JSClassResolver.getInstance();
    return instance;
  }

  @NotNull
  public JSImportHandler getImportHandler() {
    JSImportHandler instance = JSImportHandler.getInstance();
    return instance;
  }

  @NotNull
  public QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(
    ResultSink sink,
    PsiFile context) {
    // This path builds the plain QualifiedItemProcessor, unlike createQualifiedItemProcessor
    // below, which builds a JavaScriptQualifiedItemProcessor.
    return new QualifiedItemProcessor<>(sink, context);
  }

  @NotNull
  public JSTypeHelper getTypeHelper() {
    JavaScriptTypeHelper instance = JavaScriptTypeHelper.getInstance();
    return instance;
  }

  @NotNull
  public JSCustomIndexer createCustomIndexer(@NotNull PsiFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    return new JSCustomIndexer(file, indexBuilder);
  }


  @NotNull
  public AccessibilityProcessingHandler createAccessibilityProcessingHandler(@Nullable PsiElement context,
                                                                             boolean findAmongNsList) {
    return new AccessibilityProcessingHandler(context);
  }

  @NotNull
  public JSPsiHelper getPsiHelper() {
    JSPsiHelper instance = JSPsiHelper.INSTANCE;
    return instance;
  }

  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(@NotNull T sink, @NotNull final PsiElement place) {
    // Overridable hook; createResolveProcessor goes through it, so a dialect's processor type is
    // also used for resolve.
    return new JavaScriptQualifiedItemProcessor<>(sink, place);
  }

  @NotNull
  public QualifiedItemProcessor<ResolveResultSink> createResolveProcessor(@NotNull String what, @NotNull PsiElement place, boolean isJS) {
    // The sink gathers the results found for the name in what, seen from place; isJS is passed
    // straight into it.
    final ResolveResultSink sink = new ResolveResultSink(place, what, false, isJS);

    // Built through the overridable hook and not directly, so subclasses change the processor
    // without overriding this method.
    final QualifiedItemProcessor<ResolveResultSink> processor = createQualifiedItemProcessor(sink, place);
    // Flags are set after construction and override whatever the hook's processor started with:
    // type context on, ActionScript implicits off.
    processor.setTypeContext(true);
    processor.setToProcessActionScriptImplicits(false);
    return processor;
  }

  @NotNull
  public ControlFlow getControlFlow(@NotNull JSControlFlowScope scope) {
    // A fresh builder walks the scope on every call; nothing is cached here, so callers that need
    // reuse must keep the result.
    ControlFlow controlFlow = new JSControlFlowBuilder().buildControlFlow(scope);
    return controlFlow;
  }

  @NotNull
  public JSDialectSpecificReadWriteAccessDetector getReadWriteAccessDetector() {
    JSDialectSpecificReadWriteAccessDetector result = JSDefaultReadWriteAccessDetector.INSTANCE;
    return result;
  }

  @NotNull
  public JSTypeGuardEvaluator getTypeGuardEvaluator() {
    JSTypeGuardEvaluator result = JSTypeGuardEvaluator.DEFAULT;
    return result;
  }

  @NotNull
  public TypeScriptTypeGuard createTypeGuard(@NotNull PsiElement statement) {
    // The choice follows the statement's own dialect, not this factory, so a plain JavaScript
    // statement gets a JavaScriptTypeGuard even from the default instance.
    return DialectDetector.isTypeScript(statement) ? new TypeScriptTypeGuard(statement) : new JavaScriptTypeGuard(statement);
  }

  @NotNull
  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    TypeScriptGenericTypesEvaluator instance = TypeScriptGenericTypesEvaluator.getInstance();
    return instance;
  }
}
