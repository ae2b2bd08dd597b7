/*
 * Supplies the JavaScript analysis services for one language dialect: type and expected-type
 * evaluators, reference resolvers, completion processors, indexers, control flow and read/write
 * access detection. Callers get an instance through forElement or forLanguage. These look up the
 * factory registered for the language under the extension key and otherwise use one shared default
 * instance. The default methods return the plain JavaScript handlers, and a subclass registered
 * for a language can override any of them. The static findExpectedType helpers go through the
 * element's own factory, so an overridden newExpectedTypeEvaluator takes effect there. The class
 * holds no mutable state.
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
import com.intellij.lang.javascript.psi.JSElement;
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
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.JavaScriptTypeHelper;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.util.JSPsiHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDialectSpecificHandlersFactory {

  /**
   * Registrations are keyed by Language and are read only through forLanguage.
   */
  public static final LanguageExtension<JSDialectSpecificHandlersFactory> EP_NAME =
    new LanguageExtension<JSDialectSpecificHandlersFactory>("JavaScript.dialectSpecificHandlersFactory");

  @NotNull
  public static JSDialectSpecificHandlersFactory forElement(@Nullable final PsiElement context) {
    // A null context gives a null language, which forLanguage turns into the default instance.
    Language language = context != null ? DialectDetector.languageOfElement(context) : null;
    return forLanguage(language);
  }

  @NotNull
  public static JSDialectSpecificHandlersFactory forLanguage(@Nullable final Language language) {
    // The registry is not consulted for a null language. When no factory is registered, the lookup
    // yields null and the default is used, so neither static accessor ever returns null.
    JSDialectSpecificHandlersFactory factory = language != null ? EP_NAME.forLanguage(language) : null;
    JSDialectSpecificHandlersFactory temp = factory != null ? factory : DEFAULT_INSTANCE;
    return temp;
  }

  /**
   * This is initialized during class initialization, before any static method can run, so the
   * fallback above is never null.
   */
  private static final JSDialectSpecificHandlersFactory DEFAULT_INSTANCE = new JSDialectSpecificHandlersFactory();

  @NotNull
  public JSTypeEvaluator newTypeEvaluator(@NotNull final JSEvaluateContext context, @NotNull final JSTypeProcessor processor) {
    // This passes JSTypeEvaluationHelper.DEFAULT directly rather than calling
    // getTypeEvaluationHelper(), so a subclass that overrides only the helper does not change the
    // evaluators built here.
    return new TypeScriptTypeEvaluator(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  public JSTypeEvaluationHelper getTypeEvaluationHelper() {
    return JSTypeEvaluationHelper.DEFAULT;
  }

  /**
   * @deprecated use {@link #getTypeEvaluationHelper()}
   */
  @Deprecated
  @NotNull
  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    // The call goes through getTypeEvaluationHelper(), so an override of that method also changes
    // what this returns.
    JSGenericTypesEvaluator genericTypeEvaluator = getTypeEvaluationHelper().getGenericTypeEvaluator();
    return genericTypeEvaluator;
  }

  @NotNull
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    return new ExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent) {
    // The expected-type kind defaults to EXPECTED.
    return findExpectedType(parent, JSExpectedTypeKind.EXPECTED);
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSExpression parent, JSExpectedTypeKind expectedTypeKind) {
    // The factory is chosen from the expression's own dialect. A null result means no expected
    // type was found.
    return forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType();
  }

  @Nullable
  public static JSType findExpectedType(@NotNull JSProperty parent, JSExpectedTypeKind expectedTypeKind) {
    // Same routing as the expression overload, for object literal properties.
    return forElement(parent).newExpectedTypeEvaluator(parent, expectedTypeKind).findExpectedType();
  }

  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(JSFileCachedData cachedData) {
    return new JSFileCachedDataEvaluator(cachedData);
  }

  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl>
  createReferenceExpressionResolver(JSReferenceExpressionImpl referenceExpression, boolean ignorePerformanceLimits) {
    // ignorePerformanceLimits is passed to the resolver unchanged.
    return new JSReferenceExpressionResolver(referenceExpression, ignorePerformanceLimits);
  }

  @Nullable
  public JSLookupPriority getSpecificCompletionVariantPriority(PsiElement element) {
    // The base factory reports no dialect-specific priority, so completion variants keep their
    // default ranking.
    return null;
  }

  @NotNull
  public JSClassResolver getClassResolver() {
    JSClassResolver resolver = JSClassResolver.getInstance();
    return resolver;
  }

  @NotNull
  public JSImportHandler getImportHandler() {
    JSImportHandler importHandler = JSImportHandler.getInstance();
    return importHandler;
  }

  @NotNull
  public QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(ResultSink base, PsiFile file) {
    // The caller's sink is wrapped together with the file the completion runs in.
    return new QualifiedItemProcessor<>(base, file);
  }

  @NotNull
  public JSTypeHelper getTypeHelper() {
    JSTypeHelper typeHelper = JavaScriptTypeHelper.getInstance();
    return typeHelper;
  }

  @NotNull
  public JSCustomIndexer createCustomIndexer(@NotNull PsiFile file, @NotNull final JSIndexContentBuilder indexBuilder) {
    return new JSCustomIndexer(file, indexBuilder);
  }

  @NotNull
  public AccessibilityProcessingHandler createAccessibilityProcessingHandler(@Nullable final PsiElement from, boolean ignoreCategories) {
    // The default handler is built from the origin element alone, which may be null.
    return new AccessibilityProcessingHandler(from);
  }

  @NotNull
  public JSPsiHelper getPsiHelper() {
    JSPsiHelper psiHelper = JSPsiHelper.INSTANCE;
    return psiHelper;
  }

  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(@NotNull T sink,
                                                                                       @NotNull final PsiElement place) {
    // The result is typed by the caller's sink type, so the caller gets its own sink type back
    // without a cast.
    return new JavaScriptQualifiedItemProcessor<T>(sink, place);
  }

  @NotNull
  public ControlFlow getControlFlow(@NotNull JSElement scope) {
    // A new builder runs on every call, so each request recomputes the flow for the scope.
    ControlFlow controlFlow = new JSControlFlowBuilder(scope).getControlFlow();
    return controlFlow;
  }

  @NotNull
  public JSDialectSpecificReadWriteAccessDetector getReadWriteAccessDetector() {
    // Every caller of the base factory receives the same shared detector instance.
    JSDialectSpecificReadWriteAccessDetector result = JSDefaultReadWriteAccessDetector.INSTANCE;
    return result;
  }
}
