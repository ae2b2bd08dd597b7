/*
 * Works out the JavaScript, TypeScript and ActionScript types of expressions and of the elements
 * that references resolve to, and hands each type it finds to a JSTypeProcessor. The static entry
 * points build an evaluator for the file's dialect through JSDialectSpecificHandlersFactory and
 * run it under a recursion guard shared by all threads; getElementType also caches each result in
 * the element's user data until the PSI changes. doEvaluateTypesImpl dispatches on the kind of
 * expression, references are resolved, and each resolved element is turned into types by
 * addTypeFromResolveResult. Callers push apply-context elements (call, new, property, index,
 * promise unwrapping) onto a stack in JSEvaluateContext before they evaluate an inner expression,
 * and applyContextAndProcess applies them to every type found, so `a.b()` becomes "evaluate a,
 * then take b, then call it". Nested evaluations save and restore the strictness and the stack
 * size around their work.
 */
package com.intellij.lang.javascript.psi.resolve;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSLocalTypeEvaluatorBase;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyElvisContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSWrapInPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSBestChoiceTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSNumericIndexerAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSThisType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.psi.util.ReentrantRecursionGuard;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kotlin.ReplaceWith;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialect evaluators extend this class and override its hooks. evaluateDialectSpecificTypes,
 * addTypeFromDialectSpecificElements, addTypeFromClassCandidate and addTypeFromClassExpression do
 * nothing here, and substituteThisType and useVariableType are pass-throughs.
 */
public class JSTypeEvaluator {
  /**
   * Used as the source of a type that comes from an explicit declaration, a module name or a type
   * guard rather than from a real PSI element. It is the platform's null PSI element constant, so
   * it never stands for actual code.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Each thread gets its own tracker. runTask and runTasks go through it to limit how much nested
   * work one evaluation may do, so evaluations running at the same time on other threads do not
   * share or exhaust each other's budget.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker =
    ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);
  /**
   * Shared by every evaluator. Keys combine the element, the contextual flag and a class, so a
   * nested request with the same key is refused instead of recursing forever. This is what lets
   * cyclic definitions such as `a = b; b = a` finish. getElementType also uses it to compute and
   * cache results.
   */
  private static final ReentrantRecursionGuard<JSEvaluationKey> ourRecursionGuard = new ReentrantRecursionGuard<>("js.type.evaluator");

  /**
   * Public limit on how many resolve results are worth evaluating, kept for callers outside this
   * class.
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * Read from the system property "idea.javascript.max.modules.to.process", defaulting to 10. When
   * a require call resolves to more modules than this, processRequireMethodCall logs a warning and
   * reports the call as unknown instead of evaluating every module.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  /**
   * Every method of this evaluator reads and changes this context: the target file, the stack of
   * apply-context elements, the strictness, the current source element and the processed
   * reference. Any push or strictness change has to be undone before control returns to the
   * caller.
   */
  protected final JSEvaluateContext myContext;
  /**
   * Wraps the caller's processor so that processRefExpr can read and reset
   * mySomeResultAddedForCurrentResolveResult around each resolve result.
   */
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;
  /**
   * Provides type-guard narrowing (getGuardedTypeByEvaluateContext) and generic evaluation, both
   * of which are applied to types before they reach the processor.
   */
  protected final JSTypeEvaluationHelper myHelper;

  /**
   * True only for a JSTypeDeclarationOwner that has a type element written in the source. A null
   * owner fails the instanceof test, so the predicate is safe to call on a missing destructuring
   * parent.
   */
  private final static Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE = owner -> owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  /**
   * Uses JSTypeEvaluationHelper.DEFAULT as the helper, so no dialect-specific guard or generic
   * logic is applied.
   */
  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    this(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  /**
   * The caller's processor is wrapped once here; the evaluator only ever talks to the wrapper.
   */
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    myTypeProcessor = new JSTypeProcessorWrapper(processor);
    myHelper = helper;
  }

  /**
   * Evaluates directly through doEvaluateExpressionOrElementTypes and never goes through the
   * getElementType cache, so it works even when a cached value exists. Returns null when nothing
   * was found or when the guard refused the call because the same expression is already being
   * evaluated.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement target, @NotNull final JSExpression expr, @NotNull final PsiFile targetFile) {
    JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(target);
    processWithEvaluationGuard(expr, () -> {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
      return null;
    });
    return typeProcessor.getType();
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(expr.getContainingFile(), typeProcessor, expr);
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
  }

  /**
   * Expressions go through the instance evaluateTypes, which can reuse the cached result when the
   * apply stack is empty. Any other element is evaluated directly. Both paths run inside
   * processWithEvaluationGuard, so re-entering for the same element does nothing.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile,
                                                      @NotNull final JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      if (element instanceof JSExpression) {
        JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      } else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }

  /**
   * Builds a fresh non-contextual evaluator and chooses by element kind: expressions are evaluated
   * without the cache, destructuring containers through their owner, and anything else is treated
   * as a resolve result, for example a variable or a function declaration.
   */
  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element) {
    JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);

    if (element instanceof JSExpression) {
      typeEvaluator.doEvaluateTypes((JSExpression)element);
    }
    else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer((JSDestructuringContainer)element);
    }
    else {
      typeEvaluator.addTypeFromResolveResult(element);
    }
  }

  /**
   * Each call gets a new JSEvaluateContext, so stacks and strictness never leak between top-level
   * evaluations. Only the contextual cache provider passes true.
   */
  private static JSTypeEvaluator createEvaluator(@NotNull PsiFile targetFile,
                                                 @NotNull JSTypeProcessor typeProcessor,
                                                 @NotNull PsiElement element, boolean contextualOverrideEvaluation) {
    final JSEvaluateContext context = new JSEvaluateContext(targetFile, contextualOverrideEvaluation);
    return createEvaluator(targetFile, typeProcessor, element, context);
  }

  /**
   * The target file's language wins when it is a JavaScript dialect. Otherwise, for example in a
   * file whose language is not a dialect, the handlers factory is picked from the element's own
   * language.
   */
  @NotNull
  public static JSTypeEvaluator createEvaluator(@NotNull PsiFile targetFile,
                                                @NotNull final JSTypeProcessor typeProcessor,
                                                @NotNull final PsiElement element,
                                                @NotNull final JSEvaluateContext context) {
    Language fileLanguage = DialectDetector.languageOfElement(targetFile);
    JSTypeEvaluator evaluator = (fileLanguage instanceof JSLanguageDialect
                                 ? JSDialectSpecificHandlersFactory.forLanguage(fileLanguage)
                                 : JSDialectSpecificHandlersFactory.forElement(element)).newTypeEvaluator(context, typeProcessor);
    return evaluator;
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    return getElementType(element, false);
  }

  /**
   * Contextual and plain results use separate keys and providers so that neither overwrites the
   * other. A stored value is tied to PsiModificationTracker, so after any PSI change
   * getUpToDateOrNull returns null and the value is computed again. The computation runs through
   * the recursion guard, which calls cacheNewValue to store it.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, boolean isContextual) {
    Key<SoftlyCachedValue<JSTypeEvaluationResult>> key;
    Function<PsiElement, JSTypeEvaluationResult> provider;
    if (isContextual) {
      key = CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE;
    }
    else {
      key = CACHE_KEY_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_EXPRESSION_TYPE;
    }

    // The provider's class is part of the key, so a contextual and a plain computation of the same
    // element are separate guard entries and can nest without being refused.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());

    // Only a value that is still up to date is returned; a stale one falls through to
    // recomputation and is replaced.
    SoftlyCachedValue<JSTypeEvaluationResult> prevCachedValue = element.getUserData(key);
    if (prevCachedValue != null) {
      JSTypeEvaluationResult prevValue = prevCachedValue.getUpToDateOrNull();
      if (prevValue != null) return prevValue;
    }
    Consumer<JSTypeEvaluationResult> cacheNewValue = 
      it -> element.putUserData(key, new SoftlyCachedValue<>(it, PsiModificationTracker.SERVICE.getInstance(element.getProject())));
    // If the same key is already being computed higher up on this thread, the guard does not run
    // the provider again.
    return ourRecursionGuard.computeAndCache(node, cacheNewValue, p -> provider.apply(p.myElement));
  }

  @Nullable
  public static JSTypeEvaluationResult getContextualType(@NotNull JSExpression element) {
    return getElementType(element, true);
  }

  private static final String JQUERY_NS = "jQuery";

  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");
  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE =
    Key.create("js.contextual.evaluator.expression.type");

  /**
   * Evaluates the element in its own containing file and collects every result element into a
   * JSTypeEvaluationResult.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE = param -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    final PsiFile psiFile = param.getContainingFile();
    doEvaluateExpressionOrElementTypes(psiFile, typeProcessor, param);
    return typeProcessor.getResult();
  };

  /**
   * Uses a contextual evaluator. Only expressions are evaluated; any other element yields the
   * processor's result with nothing added to it.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE = param -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    final JSTypeEvaluator typeEvaluator = createEvaluator(param.getContainingFile(), typeProcessor, param, true);
    if (param instanceof JSExpression) {
      typeEvaluator.doEvaluateTypes((JSExpression)param);
    }
    return typeProcessor.getResult();
  };

  /**
   * Replays one element of a cached result into this evaluator. The processed expression and the
   * source are read before entering the combined context, because that context may replace them,
   * and the type guard needs the originals to narrow the type for the place where it is used. A
   * namespace is applied through the stack; a type is guarded and then applied; when there is
   * neither, the source is reported as unknown or processed as a resolved element.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    final JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    final PsiElement originalSource = myContext.getSource();
    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      final PsiElement source = element.getSource();
      if (element.getNamespace() != null) {
        JSTypeEvaluator.applyContextAndProcessNamespace(element.getNamespace(), myContext, source, myTypeProcessor);
      }
      else {
        JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
        if (guardedType != null) {
          applyContextAndProcess(guardedType, source);
        }
        else {
          // Reaching this point means the element carries no namespace and no type survived the
          // guard, so its source element is required.
          assert source != null;
          if (element.isForUnknownElement()) {
            myTypeProcessor.setUnknownElement(source);
          }
          else {
            applyContextAndProcessResolvedElement(source);
          }
        }
      }
    });
  }

  public void addType(@Nullable JSType type, @Nullable final PsiElement source) {
    addType(type, source, false);
  }

  /**
   * Unless skipGuard is set, the helper may narrow the type for the current place, or return null
   * to drop it completely. A null type, or a type the guard dropped, adds nothing.
   */
  public void addType(@Nullable JSType type, @Nullable final PsiElement source, boolean skipGuard) {
    type = skipGuard ? type : myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);

    if (type == null) return;

    doAddType(type, source);
  }

  /**
   * Decorations are removed only to recognise evaluable-only types, which are expanded by
   * evaluating again instead of being passed on. Any other type goes on with its decorations.
   * Modules named by a JSDoc reference inside the type also contribute their exports.
   */
  protected void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);

    if (addEvaluableOnlyType(unwrappedType, source)) return;

    // The second argument is null, so the lookup is based on the type alone.
    Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);

    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(module, () -> {
          addTypeFromExternalModuleReferenceResolveResult(module);
          return null;
        });
      }
    }

    applyContextAndProcess(type, source);
  }

  private void applyContextAndProcess(@NotNull JSType type, @Nullable PsiElement source) {
    // Evaluable types are substituted first so that each apply element works on a concrete type.
    if (type instanceof JSEvaluableType) {
      type = type.substitute();
    }
    // Each apply-context element is popped, applied, and the result is sent back through doAddType
    // so the remaining elements apply in turn. The stack is empty only at the innermost call. The
    // element is pushed back afterwards, so the stack is unchanged for the next type. A null
    // result from applying an element, or from the type guard, drops the type.
    if (!myContext.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = myContext.popJSElementToApply();
      JSType resultType = JSApplyContextUtil.applyContextElementToType(type, pop);
      if (resultType != null) {
        resultType = myHelper.getGuardedTypeByEvaluateContext(resultType, myContext, source);

        if (resultType != null) doAddType(resultType, source);
      }
      myContext.pushJSElementToApply(pop);
    }
    else {
      // This branch runs only once the stack is empty. Generics are resolved against the processed
      // reference, and composites are then optimised for that reference before the processor sees
      // the type.
      type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, myContext.getProcessedExpression(), null);
      // When the current evaluation is not strict, a strict type is copied with the flag cleared
      // throughout its nested types.
      if (!myContext.isStrict() && type.getSource().isStrict()) { // strict mode should be preserved
        type = JSTypeUtils.copyWithStrictRecursive(type, false);
      }

      type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, myContext.getProcessedExpression());

      // A variable that holds an object literal is typed as an ordinary record instead of a fresh
      // literal type.
      if (type instanceof JSFreshObjectLiteralType && myContext.getSource() instanceof JSVariable) {
        type = ((JSFreshObjectLiteralType)type).removeFreshness();
      }

      myTypeProcessor.process(type, myContext, source);
    }
  }

  /**
   * Returns true when the type was handled here by evaluating again. Otherwise it returns whether
   * the type is evaluable-only, and doAddType then stops without passing it on. For example, a
   * JSReturnedExpressionType evaluates its expression and then falls through to the final
   * instanceof check.
   */
  private boolean addEvaluableOnlyType(@NotNull JSType src, @Nullable PsiElement source) {
    // A require type whose module resolves to files adds each file's exports through the
    // complexity tracker, each under processItem so a module cannot recurse into itself. When
    // nothing resolves, the type falls through to the final check.
    if (src instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)src).resolveReferencedModule();

      PsiFile scope = ((JSRequireCallExpressionType)src).getScope();
      if (scope != null) {
        Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);

        if (!elements.isEmpty()) {
          // The second argument of runTasks is false in every call in this class.
          getComplexityTracker().runTasks(elements, false, element -> processItem(element, () -> addTypeFromExternalModuleReferenceResolveResult(element)));

          return true;
        }
      }
    } else if (src instanceof JSApplyNewType) {
      // For `new X()` the instance element is pushed while X's type is evaluated, so a class or
      // constructor yields its instance type.
      JSType baseType = ((JSApplyNewType)src).getBaseType();
      myContext.processWithJSElementToApply(new JSApplyInstanceContextElement((JSCallItem)src), () -> addType(baseType, source));
      return true;
    } else if (src instanceof JSApplyCallType) {
      // The return type is computed inside the complexity tracker. An evaluable-only base type is
      // substituted first so that getReturnType sees a real function type.
      getComplexityTracker().runTask(() -> {
        JSType type = ((JSApplyCallType)src).getBaseType();
        addReturnType(type instanceof JSEvaluableOnlyType ? type.substitute() : type, (JSApplyCallType)src, source);
        return true;
      });
      return true;
    } else if (src instanceof JSReferenceType) {
      // A reference type with a source element is expanded through its declarations. Several
      // declarations make the reference ambiguous, so its source is also reported as unknown. Past
      // MAX_RESULTS_COUNT_TO_KEEP, evaluation stops there and returns true without adding
      // anything.
      PsiElement sourceElement = src.getSource().getSourceElement();
      if (sourceElement != null) {
        Collection<PsiElement> resolveResults = ((JSReferenceType)src).getDeclarations();
        if (resolveResults.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);
          if (resolveResults.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) {
            return true;
          }
        }

        // Named elements add their types. Import/export specifiers are resolved to their targets
        // first. JSElementBase declarations may also add the namespace they provide. The flag
        // records whether any declaration contributed.
        AtomicBoolean addedFromResolveResult = new AtomicBoolean(false);
        getComplexityTracker().runTasks(resolveResults, false, resolveElement -> {
          boolean addedFromCurrentElement = false;
          if (resolveElement instanceof JSNamedElement ||
              resolveElement instanceof ES6ImportExportSpecifier) {

            if (resolveElement instanceof JSNamedElement) {
              addTypeFromResolveResult(resolveElement);
            }
            else {
              ResolveResult[] results = ObjectUtils.notNull(ResolveResultSink.resolveImportExportSpecifiers(resolveElement), ResolveResult.EMPTY_ARRAY);
              for(ResolveResult e:results) {
                PsiElement element = e.getElement();

                if (element != null) {
                  addTypeFromResolveResult(element);
                }
              }
            }
            addedFromCurrentElement = true;
          }

          if (resolveElement instanceof JSElementBase) {
            JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(
              (JSElementBase)resolveElement,
              false
            );

            if (namespace != null) {
              addedFromCurrentElement = true;
              addNamespace(namespace, sourceElement);
            }
          }

          if (addedFromCurrentElement) addedFromResolveResult.set(true);
        });

        // When no declaration produced anything, a static namespace named after the referenced
        // name is still added, so something like `Foo` still yields the named type Foo.
        if (!addedFromResolveResult.get()) {
          JSQualifiedNameImpl name = JSQualifiedNameImpl.create(((JSReferenceType)src).getReferencedName(), null);
          //noinspection ConstantConditions
          JSNamespace namespace = JSNamedTypeFactory.createNamespace(
            name,
            JSContext.STATIC,
            sourceElement,
            false,
            true,
            false
          );
          addNamespace(namespace, sourceElement);
        }
        return true;
      }
    } else if (src instanceof JSQualifiedReferenceType) {
      JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)src;
      // For `q.name`, a property element for name is pushed and the qualifier's type is added, so
      // the property is read from every type the qualifier has.
      myContext.processWithJSElementToApply(new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()), () -> addType(qualifiedReferenceType.getQualifierType(), source));
      return true;
    } else if (src instanceof JSNumericIndexerAccessType) {
      // Rewritten as an indexed access whose key is a number literal type. For example, index 2
      // becomes qualifier[2], which TypeScriptIndexedAccessJSTypeImpl then evaluates.
      doAddType(new TypeScriptIndexedAccessJSTypeImpl(
        ((JSNumericIndexerAccessType)src).getQualifierType(),
        new JSNumberLiteralTypeImpl(((JSNumericIndexerAccessType)src).getIndex(), false, src.getSource(), String.valueOf(((JSNumericIndexerAccessType)src).getIndex())),
        src.getSource()
      ), source);
      return true;
    } else if (src instanceof JSApplyIndexedAccessType) {
      // The argument type is pushed as an indexed-access element while the qualifier's type is
      // added, so the index is applied to each qualifier type.
      myContext.processWithJSElementToApply(new JSApplyIndexedAccessToTypeElement(((JSApplyIndexedAccessType)src).getArgumentType()), () -> {
        addType(((JSApplyIndexedAccessType)src).getQualifierType(), source);
      });
      return true;
    } else if (src instanceof JSReturnedExpressionType) {
      // Only evaluates the expression; the return value comes from the final instanceof check.
      JSExpression expression = ((JSReturnedExpressionType)src).findAssociatedExpression();
      if (expression != null) evaluateTypes(expression);
    }
    else if (src instanceof JSStubBasedExpressionType) {
      JSExpression expression = ((JSStubBasedExpressionType)src).findAssociatedExpression();
      if (expression != null) {
        // evaluation is strict unless the expression is an empty object literal
        boolean strict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(expression));
        evaluateTypes(expression);
        // Restores the strictness saved by startEvaluationWithStrictness. Every start in this
        // class is paired with a finish like this one, except where a caller restores it instead.
        myContext.finishEvaluationWithStrictness(strict);
      }
    }
    else if (src instanceof JSDestructuringTypeImpl) {
      // processItem keys the guard on the variable, so destructuring that leads back to the same
      // variable is cut off rather than recursing.
      JSVariable variable = ((JSDestructuringTypeImpl)src).getVariable();
      processItem(variable, () -> addTypeFromVariableResolveResult(variable, null));
    }
    else if (src instanceof JSUnionOrIntersectionType &&
             ((JSUnionOrIntersectionType)src).getTypes().stream().map(JSTypeUtils::unwrapDecorations).anyMatch(JSEvaluableOnlyType.class::isInstance)) {
      // add each option separately so that evaluable-only options get evaluated
      for (JSType type : ((JSUnionOrIntersectionType)src).getTypes()) {
        doAddType(type, source);
      }
      return true;
    }
    else if (src instanceof JSFunctionReturnWrapperType || src instanceof JSModuleTypeImpl || src instanceof JSBestChoiceTypeImpl) {
      // These wrapper types are substituted and sent through doAddType again, so whatever they
      // unwrap to is handled like any other type.
      doAddType(src.substitute(), source);
      return true;
    }
    else if (src instanceof JSThisType) {
      // If the processed reference is missing, is not the callee of a call, or is the callee of a
      // `new`, `this` is resolved from the context of the type's own source element. For a plain
      // call like `obj.setX(1)` whose declared result is `this`, the qualifier obj is evaluated
      // instead. An unqualified call gets an empty static namespace.
      JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      if (processedExpression == null || !(processedExpression.getParent() instanceof JSCallExpression) ||
          processedExpression.getParent() instanceof JSNewExpression) {
        PsiElement sourceElement = src.getSourceElement();
        if (sourceElement != null) {
          processItem(sourceElement, () -> getComplexityTracker().runTask(() -> {
            addType(JSContextResolver.resolveContext(sourceElement, isAstAccessAllowed(sourceElement)), sourceElement);
            return true;
          }));
        }
      }
      else {
        // The qualifier of the call reference is the receiver, so its types are the types of
        // `this`.
        JSExpression qualifier = processedExpression.getQualifier();
        if (qualifier == null) {
          addType(JSNamedTypeFactory.createNamespace(
            null,
            src.getSource(),
            JSTypeContext.STATIC,
            false,
            false
          ), source);
        }
        else {
          evaluateTypes(qualifier);
        }
      }
    }
    return src instanceof JSEvaluableOnlyType;
  }

  private void addReturnType(@NotNull JSType src, @NotNull JSApplyCallType jsApplyCallTypeItem, @Nullable PsiElement source) {
    JSType referenceType = JSTypeUtils.getReturnType(src, jsApplyCallTypeItem);
    if (referenceType != null) addType(referenceType, source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Walks the stack from the top and applies instance, static and property elements to the
   * namespace. For example, namespace a with property element b on top becomes static namespace
   * a.b. The source is cleared at that step because no element backs a.b. Any other kind of
   * element stops the walk.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                                      @NotNull JSEvaluateContext context,
                                                      @Nullable PsiElement source,
                                                      @NotNull JSTypeProcessor processor) {
    // apply contexts to namespace
    List<JSApplyContextElement> elementsToApply = context.isJSElementsToApplyEmpty()
                                                  ? ContainerUtil.emptyList()
                                                  : new SmartList<>();
    // Each element applied here is popped and remembered so that it can be put back afterwards.
    while (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement peek = context.peekJSElementToApply();
      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        // A property step always produces a static namespace that keeps the old namespace's
        // strictness.
        String name = ((JSApplyPropertyElement)peek).getName();
        source = null;
        namespace = JSNamedTypeFactory.createNamespace(
          JSQualifiedNameImpl.create(name, namespace.getQualifiedName()),
          JSContext.STATIC,
          null,
          namespace.isSourceStrict()
        );
      }
      else {
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }

    // The namespace is processed only when every element could be applied. If some other element
    // stays on top, such as a call, the namespace is dropped, because a namespace cannot be
    // called.
    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }

    // The elements go back in reverse order of removal, so the caller sees the stack exactly as it
    // was.
    for (int i = elementsToApply.size() - 1; i >= 0; --i) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  /**
   * When getElvisContext returns an element for the expression, it sits on the stack for the whole
   * evaluation and is popped afterwards.
   */
  private void doEvaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      JSApplyElvisContextElement applyElvisContextElement = JSApplyElvisContextElement.getElvisContext(rawqualifier);
      if (applyElvisContextElement != null) {
        myContext.processWithJSElementToApply(applyElvisContextElement, () -> doEvaluateTypesImpl(rawqualifier));
        return;
      }
    }
    doEvaluateTypesImpl(rawqualifier);
  }

  /**
   * Main dispatch on the kind of expression. Each branch either adds types, pushes apply elements
   * and evaluates a subexpression, or reports the expression as unknown. A null expression reaches
   * the final branch and adds nothing.
   */
  private void doEvaluateTypesImpl(@Nullable JSExpression expression) {
    // an inline type comment overrides any inferred type
    if (expression != null && this.isAstAccessAllowed(expression)) {
      JSType type = this.evaluateTypeFromInlineComment(expression);
      if (type != null) {
        this.addType(type, null);
        return;
      }
    }
    // A definition such as the `x` in `x = 1` is evaluated through its inner expression.
    if (expression instanceof JSDefinitionExpression) {
      expression = ((JSDefinitionExpression)expression).getExpression();
    }
    if (expression instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
      // An unqualified reference whose node holds the `undefined` keyword gets the undefined type
      // directly, without resolving.
      if (referenceExpression.getQualifier() == null && expression.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, true);
        this.addType(new JSUndefinedType(source), expression);
        return;
      }
      this.processRefExpr(referenceExpression);
    } else if (expression instanceof JSNewExpression) {
      this.evaluateNewExpressionTypes((JSNewExpression)expression);
    } else if (expression instanceof JSCallExpression) {
      JSCallExpression call = (JSCallExpression)expression;
      this.evaluateCallExpressionTypes(call);
    } else if (expression instanceof JSPrefixExpression) {
      JSPrefixExpression prefixExpression = (JSPrefixExpression)expression;
      IElementType sign = prefixExpression.getOperationSign();
      String resultTypeName = null;
      JSType resultType = null;
      // `!x` and `delete x` always give boolean, whatever x is.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        resultTypeName = "boolean";
      } else if (JSTokenTypes.PLUS == sign || JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.TILDE == sign || JSTokenTypes.MINUSMINUS == sign || JSTokenTypes.MINUS == sign) {
        // A literal with a sign, such as `-1`, gets its literal type, here the number literal -1.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          this.addTypeFromLiteralExpression(prefixExpression);
          return;
        }
        // Outside ActionScript, numeric prefix operators give number, or bigint when the operand
        // is bigint. ActionScript instead uses the name of the operand's type.
        if (!DialectDetector.isActionScript(expression)) {
          this.addNumericOperatorType(prefixExpression.getExpression(), prefixExpression);
          return;
        }
        JSType type = this.getExpressionTypeInContext(prefixExpression.getExpression());
        if (type != null) {
          resultTypeName = type.getTypeText();
        }
      } else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        if (!DialectDetector.isActionScript(expression)) {
          // union of all string literals that typeof can produce
          JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, true);
          resultType = JSCompositeTypeFactory.createUnionType(source, ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES, value -> new JSStringLiteralTypeImpl(value, source)));
        } else {
          resultTypeName = "string";
        }
      } else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The promise-unwrapping element is pushed before the operand is evaluated, so the
        // operand's type comes out already unwrapped; it is popped afterwards. No type is added for
        // the await itself.
        this.myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);
        // An `await` with no operand adds nothing, but the push and the pop still pair up.
        if (prefixExpression.getExpression() != null) {
          this.evaluateTypes(prefixExpression.getExpression());
        }
        this.myContext.popJSElementToApply();
        return;
      }
      // An explicit type wins, then a type built from a name. If neither was set, as with an
      // ActionScript operand whose type is unknown, the expression is reported as unknown.
      if (resultType != null) {
        this.addType(resultType, expression);
      } else if (resultTypeName != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, true);
        JSType type = JSNamedTypeFactory.createType(resultTypeName, source, JSContext.INSTANCE);
        this.addType(type, expression);
      } else {
        this.myTypeProcessor.setUnknownElement(expression);
      }
    } else if (expression instanceof JSPostfixExpression) {
      JSPostfixExpression postfixExpression = (JSPostfixExpression)expression;
      IElementType sign = postfixExpression.getOperationSign();
      // Only ++ and -- have a type here; any other postfix operator adds nothing. ActionScript
      // takes the operand's type, and other dialects take number or bigint.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(expression)) {
          this.simpleEvalType(expression, postfixExpression.getExpression());
        } else {
          this.addNumericOperatorType(postfixExpression.getExpression(), expression);
        }
      }
    } else if (expression instanceof JSBinaryExpression) {
      JSBinaryExpression binaryExpression = (JSBinaryExpression)expression;
      IElementType sign = binaryExpression.getOperationSign();
      JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();
      // A binary expression with a missing operand, for example one still being typed, adds
      // nothing.
      if (!(lOperand == null || rOperand == null)) {
        this.processBinaryOperantion(binaryExpression, sign, lOperand, rOperand);
      }
    } else if (expression instanceof JSLiteralExpression) {
      this.addTypeFromLiteralExpression(expression);
    } else if (expression instanceof JSArrayLiteralExpression) {
      JSType value;
      JSArrayLiteralExpression literal = (JSArrayLiteralExpression)expression;
      // A non-empty literal gives an array of the common element type. An empty one gives an array
      // of any, so `[]` does not fix the element type.
      if (!literal.isEmpty()) {
        value = this.getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      } else {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, true);
        value = new JSArrayTypeImpl(JSAnyType.get(expression, true), source);
      }
      this.addType(value, expression);
    } else if (expression instanceof JSIndexedPropertyAccessExpression) {
      this.addType(this.getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)expression), expression);
    } else if (expression instanceof JSObjectLiteralExpression) {
      // Property values are evaluated eagerly only when the AST of the current file may be loaded.
      this.addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, this.isAstAccessAllowed(expression));
    } else if (expression instanceof JSParenthesizedExpression) {
      this.evaluateTypes(((JSParenthesizedExpression)expression).getInnerExpression());
    } else if (expression instanceof JSThisExpression) {
      this.processThisQualifierExpression((JSThisExpression)expression);
    } else if (expression instanceof JSSuperExpression) {
      JSClass c = JSResolveUtil.getClassOfContext(expression);
      this.processSuperQualifierExpression((JSSuperExpression)expression, c);
    } else if (expression instanceof JSFunctionExpression) {
      this.processFunction((JSFunctionExpression)expression);
    } else if (expression instanceof JSConditionalExpression) {
      // A missing branch contributes null, and a branch whose type is unknown contributes any. The
      // best choice of both is added. For example, `c ? 1 : "a"` combines a number literal and a
      // string literal.
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)expression;
      JSExpression thenPart = conditionalExpression.getThen();
      JSExpression elsePart = conditionalExpression.getElse();
      JSType typeThen = this.getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType typeElse = this.getConditionalPartTypeOrAny(conditionalExpression, elsePart);
      if (typeThen != null || typeElse != null) {
        JSType bestType = TypeScriptTypeRelations.getBestChoiceType(typeThen, typeElse, conditionalExpression);
        this.addType(bestType, conditionalExpression);
      }
    } else if (expression instanceof JSEmptyExpression) {
      // An empty expression is undefined, with a non-strict source.
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, false);
      this.addType(new JSUndefinedType(source), expression);
    } else if (!(this.evaluateDialectSpecificTypes(expression) || expression == null)) {
      this.myTypeProcessor.setUnknownElement(expression);
    }
  }

  /**
   * Chooses by operator: `as` casts, operators with a boolean result, arithmetic and logical
   * operators, assignments, and shifts. Any other operator adds nothing.
   */
  private void processBinaryOperantion(@NotNull JSBinaryExpression binaryExpression, @Nullable IElementType sign, @Nullable JSExpression lOperand, @Nullable JSExpression rOperand) {
    if (sign == JSTokenTypes.AS_KEYWORD) {
      this.resolveAsBinaryOperationExpression(binaryExpression, rOperand);
    } else if (JSTokenTypes.BOOLEAN_RESULT_OPERATIONS.contains(sign)) {
      // The null source means no element is attached to this boolean type.
      this.addType(new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(binaryExpression, true), JSTypeContext.INSTANCE), null);
    } else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {
      // outside ActionScript, arithmetic and bitwise operators always yield a numeric type
      if (sign == JSTokenTypes.DIV || (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.MINUS || sign == JSTokenTypes.MULTMULT || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) && !DialectDetector.isActionScript(binaryExpression)) {
        this.addNumericOperatorType(lOperand, binaryExpression);
      } else {
        JSType lType = this.getExpressionTypeInContext(lOperand);
        JSType lProcType = JSTypeUtils.getValuableType(lType);
        JSType rType = this.getExpressionTypeInContext(rOperand);
        JSType rProcType = JSTypeUtils.getValuableType(rType);
        // `||`, `&&` and `??` may yield either operand, so both types are added. The rest,
        // including ActionScript's bitwise and non-division arithmetic operators, go through the
        // plus logic.
        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          this.evaluateAndOrOrType(binaryExpression, sign, lProcType, rProcType);
        } else {
          this.evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      }
    } else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
      // An assignment takes the right side's type. ActionScript first tries the left side's
      // declared type and falls back to the right side only when that gives no result.
      JSTypeEvaluationResult result = null;
      if (DialectDetector.isActionScript(binaryExpression)) {
        result = this.getTypeEvaluationResultInContext(lOperand);
      }
      if (result == null) {
        result = this.getTypeEvaluationResultInContext(rOperand);
      }
      if (result != null) {
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement resultElement : result.getResults()) {
          this.addTypeEvaluationResultElement(resultElement);
        }
      } else {
        this.myTypeProcessor.setUnknownElement(binaryExpression);
      }
    } else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
      // A shift takes the left operand's type.
      this.simpleEvalType(binaryExpression, lOperand);
    }
  }

  @Nullable
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression expression) {
    return JSDocumentationUtils.findTypeFromInlineComment(expression);
  }

  /**
   * The type is decided only by whether the operand evaluates to bigint; otherwise it is number.
   * The type source is the evaluated expression, but no element is passed as the added type's
   * source.
   */
  private void addNumericOperatorType(JSExpression expressionToGetType, JSExpression evaluatedExpression) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    JSType expressionType = this.getExpressionTypeInContext(expressionToGetType);
    if (expressionType instanceof JSBigIntType) {
      this.addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
    } else {
      this.addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), null);
    }
  }

  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = JSLocalTypeEvaluatorBase.evaluatePlusForExpandedTypes(binaryExpression, lProcType, rProcType);
    if (evaluatedType != null) {
      this.addType(evaluatedType, binaryExpression);
    } else {
      this.myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Each side with a known type is added separately. For example, `a || "x"` yields a's type and
   * the string literal "x". The expression is unknown only when both sides are.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression expression, @NotNull IElementType sign, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (lProcType != null) {
      this.addType(lProcType, expression);
    }
    if (rProcType != null) {
      this.addType(rProcType, expression);
    }
    if (lProcType == null && rProcType == null) {
      this.myTypeProcessor.setUnknownElement(expression);
    }
  }

  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression expression) {
    return this.addComponentTypeFromArrayExpression(expression, expression.getQualifier());
  }

  /**
   * In a class, `this` is the class type, static in a static context and an instance otherwise,
   * unless the function declares an explicit `this` parameter. Everywhere else the lexical scope
   * or file decides.
   */
  private void processThisQualifierExpression(@NotNull JSThisExpression expression) {
    JSClass c = JSResolveUtil.ownerHasExplicitThisParameter(expression) ? null : JSResolveUtil.getClassOfContext(expression, true);
    if (c != null) {
      JSContext context = JSResolveUtil.calculateStaticFromContext(expression) ? JSContext.STATIC : JSContext.INSTANCE;
      this.processThisQualifierExpression(expression, c, context);
    } else {
      PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(expression);
      this.processThisQualifierInExecutionScope(expression, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull JSThisExpression expression, @NotNull JSClass c, @NotNull JSContext context) {
    String name = c.getQualifiedName();
    if (name != null) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, true);
      JSType type = this.createTypeForThisExpression(context, c, source);
      this.addType(type, c);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext context, @NotNull JSClass c, @NotNull JSTypeSource source) {
    JSNamespace namespace = JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(c, source.isStrict()), context);
    return namespace;
  }

  /**
   * Tried in order: a JSDoc context type on the scope, the context resolver, and, for a function
   * expression passed as an argument, the `this` type of the function type expected there. If all
   * of them fail, `this` is unknown. When the JSDoc type is found, the other steps are skipped.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      this.addType(type, null);
    } else {
      JSType thisType;
      thisType = JSContextResolver.resolveContext(thisQualifier, this.isAstAccessAllowed(thisQualifier));
      if (thisType != null) {
        this.addType(thisType, thisQualifier);
      } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
        // a callback passed as an argument may get its 'this' type from the expected function type
        JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)thisScope, this.getContextualExpectedTypeKind());
        // The expected type is reduced to its valuable part before it is checked for a function
        // type that declares `this`.
        if ((funcType = JSTypeUtils.getValuableType(funcType)) instanceof JSFunctionTypeImpl && (thisType = ((JSFunctionTypeImpl)funcType).getThisType()) != null) {
          this.addType(thisType, thisQualifier);
        }
      }
      if (thisType == null) {
        this.myTypeProcessor.setUnknownElement(thisQualifier);
      }
    }
  }

  /**
   * When the right operand resolves to a variable whose type is named Class, the cast gives any.
   * Otherwise the type is parsed from the operand's text, so `x as String` yields String.
   */
  private void resolveAsBinaryOperationExpression(JSExpression expression, JSExpression rOperand) {
    boolean isClassCast = false;
    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
        // The comparison uses the simple type text, so only a type named exactly Class counts.
        if (type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
          isClassCast = true;
        }
      }
    }
    if (isClassCast) {
      this.addType(JSAnyType.get(expression, false), expression);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
      JSType type = JSTypeUtils.createType(rOperand.getText(), source);
      this.addType(type, null);
    }
  }

  /**
   * Only the first superclass is used, and only when it has a qualified name; the type's context
   * is left unknown.
   */
  protected void processSuperQualifierExpression(JSSuperExpression expression, @Nullable JSClass jsClass) {
    if (jsClass != null) {
      JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        JSClass aClass = classes[0];
        String name = aClass.getQualifiedName();
        if (name != null) {
          JSTypeSource source = JSTypeSourceFactory.createTypeSource(aClass, false);
          JSType type = JSNamedTypeFactory.createType(name, source, JSContext.UNKNOWN);
          this.addType(type, aClass);
        }
      }
    }
  }

  /**
   * Returns null only for a missing branch. A present branch whose type cannot be evaluated
   * becomes any, so a conditional with one known branch still has a type.
   */
  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = this.getExpressionTypeInContext(part);
      if (partType == null) {
        partType = JSAnyType.get(conditionalExpression, false);
      }
    }
    return partType;
  }

  protected boolean isContextualOverloadEvaluation() {
    return myContext.isContextualOverloadEvaluation();
  }

  
  /**
   * Evaluates eagerly, in the same contextual or overload mode as this evaluator.
   */
  @Nullable protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Wraps the expression in a type that is evaluated only when someone asks for it, so building a
   * larger type does not force this evaluation.
   */
  @Nullable
  protected JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) return null;
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }

  
  @Nullable protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Each element gets a provider that is called only when getCommonType needs it, and spread
   * elements are wrapped as spreads. For `[...xs, 1]` the common type combines the spread of xs's
   * type with the literal 1.
   */
  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    List<JSTypeUtils.TypeProvider> providers = expressions
      .map(el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, null)))
      .collect(Collectors.toList());
    final JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  @Nullable
  protected static JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), type == null ? JSAnyType.get(el, true) : type);
    }
    else {
      return type;
    }
  }

  /**
   * Constants are typed at once. A null element uses the null type of the array literal.
   * Everything else becomes a lazy type while the optional limit lasts: with a limit of 2, the
   * third non-constant element gets null.
   */
  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteralExpression,
                                                    @Nullable JSExpression expression,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    JSType exprType = expression instanceof JSSpreadExpression ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                                                               : expression != null ? JSTypeEvaluator.getTypeFromConstant(expression) : createNullType(arrayLiteralExpression);
    // The limit is decremented only for elements that are not constants, and a null limit means no
    // limit.
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getLazyExpressionTypeInContext(expression);
    }
    return exprType;
  }

  @Nullable private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    return getExpressionTypeInContext(expression.getExpression());
  }

  @NotNull
  protected JSType createNullType(@Nullable JSExpression rawqualifier) {
    final JSType objectType = JSNamedTypeFactory.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    return objectType;
  }

  /**
   * A JavaScript element with a name adds a static namespace of that simple name, backed by the
   * element.
   */
  protected void addTypeFromLocalName(PsiNamedElement resolveResult) {
    String name = resolveResult.getName();

    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      final JSNamespace ns =
        JSNamedTypeFactory.createNamespace(
          JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true
        );
      addNamespace(ns, resolveResult);
    }
  }

  protected boolean evaluateDialectSpecificTypes(final JSExpression rawqualifier) {
    return false;
  }

  /**
   * `new F(...)` evaluates F with the instance element on the stack, so a constructor or class
   * yields its instance type.
   */
  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> JSTypeEvaluator.this.evaluateTypes(methodExpr));
  }

  /**
   * Kept for callers that still pass a place; the place is ignored and the call goes to the
   * single-argument overload.
   */
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  @Deprecated
  @kotlin.Deprecated(
    message = "JSEvaluateContext.JSEvaluationPlace is deprecated",
    replaceWith = @ReplaceWith(expression = "evaluateCallExpressionTypes(callExpression)", imports = {})

  )
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateCallExpressionTypes(callExpression);
  }

  /**
   * Evaluates the callee with a call or instance element on the stack. Some names are handled
   * first: `create`, `apply`/`call`, `reduce`/`reduceRight`, require and goog.require calls. A
   * `super(...)` call inside a constructor also adds its class's type.
   */
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // Without AST access, only the stub-safe callee is used, and none of the special name handling
    // below applies.
    if (!isAstAccessAllowed(callExpression)) {
      final JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
      if (methodExpression != null) {
        final JSApplyContextElement applyContextElement = callExpression instanceof JSNewExpression
          ? new JSApplyInstanceContextElement(callExpression)
          : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);

        getEvaluationContext().processWithJSElementToApply(applyContextElement, () -> JSTypeEvaluator.this.evaluateTypes(methodExpression));
      }
      return;
    }
    // From here on the AST may be loaded.
    JSExpression methodExpression = callExpression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();

      final DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      final boolean isTypeScript = dialect != null && dialect.isTypeScript;
      // Only JavaScript `create` calls are special. If processCreateMethodCall did not handle one,
      // it is evaluated as an ordinary call.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        final boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // For non-TypeScript `f.apply(...)` or `f.call(...)`, f may replace the callee, so the
        // call evaluates as a call of f.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName)) ) {
        // For non-TypeScript `reduce` on an array literal, the first element may replace the
        // callee.
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else {
        final boolean processed = processRequireMethodCall(callExpression, invoked, isTypeScript);
        if (processed) return;

        if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
          addTypeFromGclRequireCall(callExpression);
          return;
        }
      }
    }

    // Outside TypeScript, `super(...)` in a constructor adds the enclosing class's type without
    // the guard. The generic call path below still runs afterwards.
    if (methodExpression instanceof JSSuperExpression && !DialectDetector.isTypeScript(callExpression)) {
      final JSFunction parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(methodExpression);
      if (parentFunction != null && parentFunction.isConstructor()) {
        final JSClass jsClass = JSResolveUtil.getClassOfContext(parentFunction);

        if (jsClass != null) {
          addType(jsClass.getJSType(), callExpression, true);
        }
      }
    }
    // A copy that can be captured by the lambda, because methodExpression may have been reassigned
    // above.
    JSExpression finalMethodExpression = methodExpression;

    // The apply element built from the call is pushed while the possibly replaced callee is
    // evaluated.
    final JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression, methodExpression);
    myContext.processWithJSElementToApply(elementToApply, () -> JSTypeEvaluator.this.evaluateTypes(finalMethodExpression));
  }

  /**
   * Strict only in TypeScript. Each "gcl" implicit element whose file is a JavaScript file adds
   * that file's exports, plus the single `exports` element when exactly one exists. If nothing
   * resolved to a module, a static namespace with the reference's qualified name is added instead.
   * Strictness is restored at the end on every path.
   */
  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    boolean wasStrict = myContext.startEvaluationWithStrictness(DialectDetector.isTypeScript(callExpression));

    boolean resolvedToModule = false;
    JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    if (reference != null) {
      final ResolveResult[] results = reference.multiResolve(false);

      for (ResolveResult result : results) {
        PsiElement element = result.getElement();
        // Only implicit elements whose user string is "gcl" are taken as module declarations.
        if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
          PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromExternalModuleReferenceResolveResult(file);
            Collection<JSPsiElementBase> exportsList = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit("exports", file);
            // Zero or several `exports` candidates add nothing beyond the module file itself.
            if (exportsList.size() == 1) {
              JSPsiElementBase exportElement = exportsList.iterator().next();
              processWithEvaluationGuard(exportElement, () -> {
                addTypeFromResolveResult(exportElement);
                return null;
              });
            }
          }
        }
      }

      // The reference still yields a namespace such as a.b.c even when no declaration was found.
      if (!resolvedToModule) {
        JSQualifiedName qName = reference.getQualifiedName();
        JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }

    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  /**
   * Returns true only when the modules were processed here. When there are too many, the call is
   * marked unknown but false is returned, so the caller still tries the goog.require path and the
   * generic call path.
   */
  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked, boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);

    // A single call can match many files; above MAX_MODULES_TO_EVALUATE none of them are
    // evaluated.
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }

    // No resolved modules means this is not a require call and the caller continues.
    if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        // Inside an AMD module, the first argument is cast to a literal, relying on the module
        // check above.
        final JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];

        boolean result = false;
        for (PsiElement module : modules) {
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }

      // Non-strict in TypeScript and strict elsewhere. Each module goes through
      // addModuleFromRequire with the call's reference as the processed expression.
      boolean wasStrict = myContext.startEvaluationWithStrictness(!isTypeScript);
      myContext.processExpression(invoked, getComplexityTracker(), modules, this::addModuleFromRequire);
      myContext.finishEvaluationWithStrictness(wasStrict);
      return true;
    }
    return false;
  }


  /**
   * `[a, b].reduce(f)` is typed by its first element a. An empty literal, or a qualifier that is
   * not an array literal, leaves the callee unchanged.
   */
  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();
      if (first.isPresent()) return first.get();
    }

    return methodExpression;
  }

  /**
   * The qualifier replaces the callee only when some resolve result of `apply` or `call` lives in
   * the predefined ECMAScript library files. So `fn.apply(null, args)` evaluates fn as called,
   * while a user-defined `call` method keeps the normal path.
   */
  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression,
                                                    @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      final Ref<Boolean> referencesLib = Ref.create(false);
      // processItem guards the qualifier. If the guard refuses, the flag stays false and the
      // callee is left as it is.
      processItem(qualifier, () -> {
        final ResolveResult[] results = invoked.multiResolve(false);

        for (ResolveResult result : results) {
          final PsiElement element = result.getElement();
          if (element != null) {
            final String fileName = element.getContainingFile().getName();
            // Matched by file name against the built-in library names.
            if ("ECMAScript.js2".equals(fileName) ||
                JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)
              ) {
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
   * `Object.create(proto)` is typed non-strictly by its first argument. Another `create` on a
   * function without a strict declared return type is typed by its first argument when that is a
   * quoted string or a reference. For example, `factory.create('My.Widget')` yields the named type
   * My.Widget.
   */
  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    final Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, () -> {
      JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;
      // The second argument may be null here, in which case evaluateTypes does nothing but the
      // call still counts as processed.
      if (JSSymbolUtil.isAccurateReferenceExpressionName(invoked, "Object", "create")) {
        final boolean wasStrict = myContext.startEvaluationWithStrictness(false);
        evaluateTypes(firstArgument);
        myContext.finishEvaluationWithStrictness(wasStrict);
        processed.set(true);
        return;
      }

      // A strict declared return type means the call is left to ordinary call evaluation.
      boolean hasExplicitReturnType = false;
      final PsiElement resolve = invoked.resolve();
      if (resolve != null) {
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
        if (functionItem != null) {
          final JSType type = functionItem.getReturnType();
          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }
      if (!hasExplicitReturnType &&
          ((firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() || firstArgument instanceof JSReferenceExpression))) {
        final String typeString = firstArgument instanceof JSReferenceExpression
                                  ? JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName(((JSReferenceExpression)firstArgument)))
                                  : ((JSLiteralExpression)firstArgument).getStringValue();
        if (typeString != null) {
          final JSType type =
            JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        // Marked as processed even when no type name could be read, so the generic call path is
        // skipped.
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  /**
   * Each module runs under the evaluation guard, with fromRequire set so that an ES6 default
   * export can still be used.
   */
  private void addModuleFromRequire(@NotNull PsiElement element) {
    processWithEvaluationGuard(element , () -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    if (element == null) return;
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  /**
   * A JavaScript file adds its exports; a JSON file is processed as a resolved element, so a
   * pending property step can reach into it; a stylesheet goes straight to the processor, without
   * the stack; anything else is a resolve result.
   */
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement resolve, boolean fromRequire) {
    if (resolve instanceof JSFile) {
      final JSReferenceExpression place = myContext.getProcessedExpression();
      final PsiFile placeFile = place != null ? place.getContainingFile() : null;
      // The flag passed below is true only when the referencing file has no ES6 syntax, the target
      // file has it, and the reference is JavaScript or comes from require.
      final boolean isEs6Module = placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax();

      final JSFile jsFile = (JSFile)resolve;
      addTypeFromModuleFile(jsFile, isEs6Module && (DialectDetector.isJavaScript(place) || fromRequire) && jsFile.hasES6Syntax());
    } else if (resolve instanceof JsonFile) {
      applyContextAndProcessResolvedElement(resolve);
    } else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    } else {
      addTypeFromResolveResult(resolve);
    }
  }

  /**
   * The file itself is processed first, then each exported element under the guard and the
   * complexity tracker. When there are no exports and the flag is set, the default export takes
   * their place. For `export default name`, name is first resolved inside the file.
   */
  protected void addTypeFromModuleFile(@NotNull JSFile jsFile, boolean processDefaultExportForLegacyCompatibility) {
    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));

    // The default export is used only when the file has no other exports.
    if (exportedElements.isEmpty() && processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);

      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally (((JSExportAssignment)defaultExport));
        if (resolvedExportAssignment != null) exportedElements = Collections.singleton(resolvedExportAssignment);
      } else if (defaultExport != null) {
        exportedElements = Collections.singleton(defaultExport);
      }
    }
    getComplexityTracker().runTasks(exportedElements, false, exportedElement -> processWithEvaluationGuard(exportedElement, () -> {
      addTypeFromResolveResult(exportedElement);
      return null;
    }));
  }

  /**
   * `export default name` resolves name within the file; `export default <expression>` gives that
   * expression; otherwise null.
   */
  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    String reference = defaultExport.getInitializerReference();
    if (reference != null) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) return localResolve;
    } else {
      JSElement element = defaultExport.getStubSafeElement();
      if (element != null) return element;
    }
    return null;
  }

  /**
   * An explicit export reference yields both the `module.exports` and the `exports` namespace of
   * its file, as strict static namespaces, each applied through the stack.
   */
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

  /**
   * Always returns true. Without AST access, the element on top of the stack decides: a call gives
   * the return type from the hierarchy, `new` gives the constructor-name type, and anything else
   * gives the function type plus a namespace from its name.
   */
  protected boolean processFunction(@NotNull final JSFunction function) {
    // Access to non-target files counts as allowed here, so a function in another loaded file
    // still takes the AST path.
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
    // With AST access: a getter gives its return type, a setter its parameter type, a function not
    // being called gives a function type, and a call or `new` gives its return type with the top
    // element consumed.
    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    boolean inCall = elementToApply instanceof JSApplyCallElement || elementToApply instanceof JSApplyInstanceContextElement;

    // A getter is typed by its return value, because reading the property runs it.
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
      // TypeScript functions get their declared signature; an optional one becomes `signature |
      // undefined`.
      if (source.isTypeScript()) {
        JSType type = TypeScriptTypeParser.buildFunctionType(function);
        if (function instanceof JSOptionalOwner && ((JSOptionalOwner)function).isOptional()) {
          type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
        }
        addType(type, function);
      } else {
        JSExpression returnedExpressionIfSingle;

        // A JavaScript function in the current file with a single return statement gets a function
        // type whose return type is evaluated lazily from that return expression. Tree loading is
        // forced for its file.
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
          // Otherwise, JavaScript names the function type after its qualified name, and an
          // anonymous function gets a plain function type.
          final JSType functionType;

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
      // The callback receives the removed call or instance element and uses it to find the callee
      // expression for generic evaluation.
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
        // For a constructor, the name type replaces any any members. A return type of any alone
        // gives [any], the filter leaves [] and the name type is put in front, so the result is
        // Foo. A missing return type uses the name type directly.
        if (isNew) { // process constructors here
          JSType fromName = getTypeFromConstructorName(function);
          if (fromName == null) fromName = JSAnyType.get(function, false);

          final List<JSType> types =
            type instanceof JSUnionType ? ((JSUnionType)type).getTypes():Collections.singletonList(type != null ? type : fromName);
          final List<JSType> newTypes = ContainerUtil.filter(types, candidate -> !(candidate instanceof JSAnyType));

          // Inserted only when some any member was removed; a constructor with no such member
          // keeps its types unchanged.
          if (newTypes.size() < types.size()) newTypes.add(0, fromName);
          type = JSCompositeTypeImpl.getCommonType(newTypes, fromName.getSource(), false);
        }

        // For a call, as opposed to `new`, a function in a namespace matching "jQuery" also adds
        // the jQuery type.
        if (!isNew) { // don't process qualified namespace for new
          final JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();
          if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) {
            addJQueryType(function);
          }
        }
        if (type != null) {
          // Generics are evaluated against the callee expression, and the guard is skipped because
          // the type is a call's result rather than the type of the function itself.
          type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, methodExpression, function);
          addType(type, null, true);
        }
      });
    }

    return true;
  }

  /**
   * A class constructor gives the class's instance type. An anonymous function expression used as
   * a default export gives the explicitly declared type named "default" in quotes. Anything else
   * gives an instance namespace of its qualified or simple name, or null when it has no name.
   */
  @Nullable
  private static JSType getTypeFromConstructorName(@NotNull JSFunction function) {
    JSClass aClass;
    if (function.isConstructor() && (aClass = JSUtils.getMemberContainingClass(function)) != null) {
      final String qName = aClass.getQualifiedName();
      if (qName != null) return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.INSTANCE);
    } else if (function instanceof JSFunctionExpression && function.getName() == null && function.getContext() instanceof ES6ExportDefaultAssignment) {
      // The quotes are part of the type name that is created.
      return JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function); // hack: "default"
    } else {
      // A function that is not a constructor but has a name is treated as a constructor of that
      // name.
      String name = getElementQName(function);
      if (name != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource, JSTypeContext.INSTANCE, true, false);
      }
    }
    return null;
  }

  /**
   * Handles a few reference forms first, then resolves the reference and adds a type for each
   * result. Non-ActionScript code then also checks jQuery-style chains. A reference that produced
   * nothing is typed from its own text, but only under `new`; otherwise it is unknown.
   */
  private void processRefExpr(@NotNull JSReferenceExpression qualifier) {
    final String referencedName = qualifier.getReferenceName();

    // Outside TypeScript, `X.prototype` is evaluated as X with the instance element, so
    // `Foo.prototype` gets Foo's instance type.
    if ("prototype".equals(referencedName) && !DialectDetector.isTypeScript(qualifier)) {
      final JSExpression exprQualifier = qualifier.getQualifier_2();

      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(
          JSApplyInstanceContextElement.INSTANCE,
          () -> processRefExpr((JSReferenceExpression)exprQualifier));

        return;
      }
    }
    // In JavaScript, `x.constructor` is evaluated as x with the static element, giving the type of
    // x's class rather than of an instance.
    if ("constructor".equals(referencedName) && DialectDetector.isJavaScript(qualifier)) {
      final JSExpression qualifierOfConstructorReference = qualifier.getQualifier_2();
      if (qualifierOfConstructorReference != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifierOfConstructorReference));
        return;
      }
    }
    // An explicit export reference in JavaScript is typed as the module's export namespaces and is
    // not resolved further.
    if (JSSymbolUtil.isExplicitExportReference(qualifier) && DialectDetector.isJavaScript(qualifier)) {
      addDefaultExportNamespaces(qualifier, myContext, myTypeProcessor);
      return;
    }

    final AtomicBoolean hasProcessedResult = new AtomicBoolean(false);

    // Nothing is evaluated when resolving returns no results, or 20 or more results that are not
    // TypeScript declaration merging.
    final ResolveResult[] resultsFromQualifier = getResolveResultsFromQualifier(qualifier);

    if (resultsFromQualifier.length > 0 && !shouldSkipProcessing(resultsFromQualifier)) {
      hasProcessedResult.set(true);

      // Strictness follows JSResolveUtil.isResolveStrict for this reference and its results, and
      // is restored once every result is done.
      final boolean wasStrict = myContext.startEvaluationWithStrictness(JSResolveUtil.isResolveStrict(qualifier, resultsFromQualifier));
      myContext.processExpression(qualifier, getComplexityTracker(), Arrays.asList(resultsFromQualifier), result -> {
        // Cleared before each result and read after it. If it is still false, the result's
        // element, or the reference when the result has no element, is reported as unknown.
        myTypeProcessor.mySomeResultAddedForCurrentResolveResult = false;
        addTypeFromResolveResult(referencedName, result);

        if (!myTypeProcessor.mySomeResultAddedForCurrentResolveResult) {
          final PsiElement resultElement = result.getElement();
          myTypeProcessor.setUnknownElement(resultElement != null ? resultElement : qualifier);
        }
      });

      myContext.finishEvaluationWithStrictness(wasStrict);

    }

    // Also applied after successful resolution, so `$`-style chains can add types on top of the
    // resolved ones.
    if (!DialectDetector.isActionScript(qualifier)) {
      final JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(qualifier);

      if (addAdditionalTypes(localQualifier, qualifier)) {
        hasProcessedResult.set(true);
      }

    }

    if (!hasProcessedResult.get() ) {
      final JSType type = JSSymbolUtil.createTypeFromReferenceExpression(qualifier, JSTypeContext.STATIC);

      // Only under `new` is an unresolved reference typed by its text. For example, `new Widget()`
      // with Widget unresolved still yields the type named Widget.
      if (type != null && (myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement)) {
        addType(type, qualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(qualifier);
      }
    }
  }

  /**
   * Always returns true. A result without an element is ignored, and one from an ES6 import may
   * also add a local namespace.
   */
  protected boolean addTypeFromResolveResult(String referencedName, ResolveResult resolveResult) {
    final PsiElement resultElement = resolveResult.getElement();
    if (resultElement == null) return true;

    addLocalNamespaceFromImport(referencedName, resolveResult);
    addTypeFromResolveResult(resultElement);
    return true;
  }

  /**
   * When the result came through an import specifier whose declared name equals the referenced
   * name, a static namespace of that name, backed by the specifier, is added as well.
   */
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

  /**
   * 20 or more results usually means an overloaded or heavily shared name. TypeScript declaration
   * merging is allowed through, because there many declarations together make one type.
   */
  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resultsFromQualifier) {
    return resultsFromQualifier.length >= 20 && !JSResolveUtil.isTypeScriptDeclarationMerging(resultsFromQualifier);
  }

  /**
   * Records the element as the current source and replaces a proxy with its backing element.
   * Framework handlers get the first chance. A JSDoc alias adds a namespace. Fields and variables
   * then take the variable path and everything else the element path.
   */
  protected final void addTypeFromResolveResult(@NotNull PsiElement resultElement) {
    // Set before anything else, because the type guard and later steps read the current source
    // from the context.
    myContext.setSource(resultElement);

    if (resultElement instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resultElement = ((TypeScriptProxyImplicitElementWithBackingItem)(resultElement)).getBackingElement();
    }
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // The non-short-circuit `|` calls both handler overloads for every handler; if either
      // returns true, nothing else is added for this element.
      if (handler.addTypeFromResolveResult(this, myContext, resultElement) | handler.addTypeFromResolveResult(this, resultElement, false)) return;
    }

    // An alias in the element's own doc comment adds a namespace of the alias name in addition to
    // the normal type, not instead of it.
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

  /**
   * Saves the strictness and the stack size first: the branches below may push destructuring steps
   * or lower strictness without undoing it, and both are restored at the end. A usable declared
   * type is added as explicit; otherwise the initializer is evaluated, through stubs when the AST
   * may not be loaded.
   */
  private void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    boolean wasStrict = myContext.isStrict();

    final int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    // A parameter without a type that stands for an AMD dependency is handled as that module and
    // the method returns there. Other parameters take their contextual or rest type.
    if (jsVariable instanceof JSParameter) {
      if (variableType == null && isAstAccessAllowed(jsVariable) && addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;
      variableType = processParameterType((JSParameter)jsVariable, variableType);
    }

    boolean useVariableType = useVariableType(variableType);
    // A JavaScript declared type that is code-based but not one of the accepted kinds is skipped
    // in favour of the initializer when the AST is available.
    if (useVariableType && variableType.isJavaScript() && !isAcceptableInitializerType(variableType) && isAstAccessAllowed(jsVariable)) {
      useVariableType = false;
    }

    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else if (isAstAccessAllowed(jsVariable)) {
      variableType = addTypeFromVariableInitializer(jsVariable, variableType);
    } else {
      // Without AST access, the stub's initializer is evaluated with AST access forbidden for the
      // whole nested evaluation.
      final JSExpression initializer = jsVariable.getInitializerOrStub();

      if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
      }
    }

    // The variable's own namespace is added when no declared type was used, when the type is a
    // JavaScript code-based type, or when the type allows new properties, so properties assigned
    // later to the variable can be found.
    if (!useVariableType || variableType instanceof JSCodeBasedType && variableType.isJavaScript() ||
        JSTypeUtils.isNewPropertiesDefinitionAllowed(variableType, false)) {

      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }
    // Drops only the steps pushed during this method and keeps the caller's.
    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);

    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  /**
   * Returns the variable type, possibly updated by a loop or the type guard. A TypeScript owner
   * with a declared type wins, then the initializer, then the loop variable of a for-in or for-of,
   * then a guard type for the processed reference; otherwise the variable is unknown.
   */
  @Nullable
  private JSType addTypeFromVariableInitializer(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {

    // This may push destructuring steps onto the stack. The caller restores the stack size
    // afterwards.
    final JSInitializerOwner owner = pushDestructuringContext(jsVariable);
    final JSExpression initializer =
      owner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), () -> owner.getInitializer()) : null;
    final JSReferenceExpression expression = myContext.getProcessedExpression();

    final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
    // The declared type belongs to the destructuring owner, for example `const {a}: T = x`, where
    // the pushed steps then pick a out of T.
    if (isTypeScript && owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getJSType(), owner);
    }
    else if (initializer != null) {
      // This strictness change is not undone here; the caller's finishEvaluationWithStrictness
      // restores it.
      if (jsVariable instanceof JSVariable && !JSVariableBaseImpl.isStrictVariableInitializer((JSVariable)jsVariable)) {
        myContext.startEvaluationWithStrictness(false);
      }

      addTypeFromInitializer(initializer);
    }
    else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {
      // isForStatementDeclaration has already checked this parent, so the cast holds.
      final PsiElement forOf = JSResolveUtil.findParent(jsVariable);
      variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
    }
    else if (expression != null && variableType == null) {
      // With no explicit type, the guard may still narrow the reference, for example after a
      // typeof check. Evaluation is non-strict unless the guarded type is strict.
      variableType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);

      if (variableType != null) {
        myContext.startEvaluationWithStrictness(!JSTypeUtils.isStrictType(variableType));
        doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      else {
        myTypeProcessor.setUnknownElement(jsVariable);
      }
    }

    return variableType;
  }

  /**
   * A parameter without a type takes its contextual type when the AST is available. A rest
   * parameter is then turned into an array of its element type, and dialects may substitute `this`
   * last.
   */
  @Nullable
  private JSType processParameterType(@NotNull final JSParameter jsVariable, JSType variableType) {
    if (variableType == null && isAstAccessAllowed(jsVariable)) {
      final JSType parameterType = JSContextTypeEvaluator.getParameterType(jsVariable, myContext, getContextualExpectedTypeKind());
      variableType = parameterType;
    }
    // For `...args` with element type number, the result is an array of number. A rest type
    // already carries its iterable form, which is used instead.
    if (jsVariable.isRest()) {
      if (!(variableType instanceof JSRestTypeImpl)) {
        final JSTypeSource typeSource = variableType == null || variableType.getSourceElement() == null
                                        ? JSTypeSourceFactory.createTypeSource(jsVariable, jsVariable.getTypeDecorator().isExplicitlyDeclared())
                                        : variableType.getSource();
        // When there is no type or it has no source element, the source comes from the parameter,
        // and is explicit only if the parameter's type is declared.
        variableType = new JSArrayTypeImpl(variableType, typeSource);
      }
      else {
        variableType = ((JSRestTypeImpl)variableType).getIterableType();
      }
    }
    return substituteThisType(variableType, jsVariable);
  }

  /**
   * True for any type that is not code-based, and for the four code-based kinds that stand for a
   * concrete initializer expression. False for null.
   */
  private static boolean isAcceptableInitializerType(@Nullable JSType variableType) {
    return variableType != null &&
           (!(variableType instanceof JSCodeBasedType) ||
            (variableType instanceof JSRequireCallExpressionType ||
             variableType instanceof JSStubBasedExpressionType ||
             variableType instanceof JSApplyIndexedAccessType ||
             variableType instanceof JSReferenceType));
  }

  /**
   * In TypeScript, a destructuring parent with a declared type is searched first in a scratch
   * context, and its path steps are copied onto this evaluator's stack. Otherwise the nearest
   * parent with its own initializer is found, pushing its steps straight onto this stack. Returns
   * the owner, or null.
   */
  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner initializerOwner = null;
    // The scratch context keeps this search from pushing onto the real stack.
    if (DialectDetector.isTypeScript(jsVariable)) {
      final JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
      final JSInitializerOwner parent = JSDestructuringUtil.findDestructuringParent(jsVariable, context, WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.test(parent)) {
        initializerOwner = parent;
        // The steps are copied in the scratch context's descending order.
        Iterator<JSApplyContextElement> iterator = context.getJSElementsToApply().descendingIterator();
        while (iterator.hasNext()) {
          final JSApplyContextElement next = iterator.next();
          final JSApplyContextElement element = myContext.peekJSElementToApply();
          // Stops when the top of the real stack is already the same destructuring property, so a
          // step that is already present is not pushed a second time.
          if (element instanceof JSApplyDestructuringPropertyElement && next instanceof JSApplyDestructuringPropertyElement &&
              ((JSApplyDestructuringPropertyElement)element).getProperty() == ((JSApplyDestructuringPropertyElement)next).getProperty()) {
            break;
          }
          myContext.pushJSElementToApply(next);
        }
      }
    }
    if (initializerOwner != null) return initializerOwner;
    // When no typed parent is found, the search below pushes the path onto this stack directly.
    return JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, JSInitializerOwner::hasOwnInitializer);
  }

  /**
   * True only when the variable sits inside the declaration part of a for-in or for-of header, not
   * in the loop body.
   */
  private static boolean isForStatementDeclaration(final @NotNull JSVariable jsVariable) {
    PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    if (forOfCandidate instanceof JSForInStatement &&
        PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getDeclarationStatement(), jsVariable, true)) {
      return true;
    }

    return false;
  }

  /**
   * Pops until the stack is back to the recorded size; a stack that is already smaller is left
   * unchanged.
   */
  protected void restoreEvaluationContextApplingElementsSize(int sizeBefore) {
    while (myContext.getJSElementsToApply().size() > sizeBefore) {
      myContext.popJSElementToApply();
    }
  }

  /**
   * Delegates to the type-evaluation helper of the named element's dialect.
   */
  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement namedElement,
                                            @Nullable JSReferenceExpression expression,
                                            @Nullable JSType preprocessedType,
                                            @Nullable PsiElement resolvedElement) {
    return JSDialectSpecificHandlersFactory.forElement(namedElement)
      .getTypeEvaluationHelper().getTypeFromTypeGuard(namedElement, expression, preprocessedType, resolvedElement);
  }

  /**
   * TypeScript initializers are typed eagerly and added as explicit. A JavaScript `= null` with
   * nothing pending gives any, because a later assignment decides the real type. Anything else is
   * evaluated, and an empty object literal is evaluated non-strictly.
   */
  private void addTypeFromInitializer(@Nullable final JSExpression initializer) {
    if (initializer == null) {
      return;
    }
    // A non-empty stack means the initializer's value is being called, indexed or accessed, so
    // `null` is not replaced by any.
    boolean inCall = !myContext.isJSElementsToApplyEmpty();
    if (DialectDetector.isTypeScript(initializer)) {
      JSType contextType = getExpressionTypeInContext(initializer);
      if (contextType != null) {
        addType(contextType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
    }
    else if (!inCall && JSSymbolUtil.isNullLiteral(initializer)) {
       addType(JSAnyType.get(initializer, false), initializer);
    }
    else {
      // `{}` in JavaScript is evaluated non-strictly, so properties assigned later can extend it;
      // any other initializer is strict.
      final boolean strict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(initializer));
      evaluateTypes(initializer);
      myContext.finishEvaluationWithStrictness(strict);
    }
  }

  private static boolean isEmptyJSObjectLiteral(@NotNull JSExpression initializer) {
    return DialectDetector.isJavaScript(initializer) && initializer instanceof JSObjectLiteralExpression &&
           ((JSObjectLiteralExpression)initializer).isEmpty();
  }

  /**
   * The owner may have an initializer, a declared or for-each type, or be a parameter. A for-each
   * loop gives the collection's component type and stops there. Otherwise a declared type, an
   * initializer type and an expected parameter type can each add types.
   */
  private void evaluateDestructuringContainer(@NotNull final JSDestructuringContainer destructuringContainer) {
    final JSInitializerOwner owner =
      JSDestructuringUtil.findDestructuringParent(destructuringContainer, myContext, e -> e.hasOwnInitializer() ||
                                                                                         isApplicableTypeDeclaration(e) ||
                                                                                         e instanceof JSParameterListElement);
    if (owner == null) {
      return;
    }

    // A declaration in a for-of or for-each header takes this path and nothing else.
    if (evaluateDestructuringInLoop(owner)) return;
    if (WITH_TYPE_DECLARATION_PREDICATE.test(owner)) {
      addType(((JSTypeDeclarationOwner)owner).getJSType(), owner);
    }
    // The initializer is strict only when the declared type is itself a destructuring type.
    if (owner.hasOwnInitializer()) {
      boolean wasStrict = myContext.startEvaluationWithStrictness(owner instanceof JSTypeDeclarationOwner &&
                                                                  ((JSTypeDeclarationOwner)owner).getJSType() instanceof JSDestructuringTypeImpl);
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), () -> owner.getInitializer()));
      myContext.finishEvaluationWithStrictness(wasStrict);
    }
    // Parameters add their expected type from the call site.
    if (owner instanceof JSParameterListElement) {
      addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
    }
  }

  /**
   * For `for (const {a} of list)` the owner's type is the iterable component of list. The pushed
   * destructuring steps then pick a out of it.
   */
  private boolean evaluateDestructuringInLoop(JSInitializerOwner owner) {
    final PsiElement parent = owner.getParent();
    if (!(parent instanceof JSVarStatement)) return false;
    final PsiElement grandParent = parent.getParent();
    if (grandParent instanceof JSForInStatement && ((JSForInStatement)grandParent).isForEach()) {
      final JSExpression expression = ((JSForInStatement)grandParent).getCollectionExpression();
      if (expression == null) return false;
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(owner, true);
      addType(new JSIterableComponentTypeImpl(new JSPsiBasedTypeOfType(expression, false), source), owner);
      return true;
    }
    return false;
  }

  /**
   * True when there is a declared type, or when the owner is declared in the header of a for-each
   * loop.
   */
  private static boolean isApplicableTypeDeclaration(JSInitializerOwner e) {
    if (!(e instanceof JSTypeDeclarationOwner)) return false;
    if (((JSTypeDeclarationOwner)e).getTypeElement() != null) return true;
    final PsiElement parent = e.getParent();
    if (!(parent instanceof JSVarStatement)) return false;
    final PsiElement grandParent = parent.getParent();
    return grandParent instanceof JSForInStatement && ((JSForInStatement)grandParent).isForEach();
  }

  protected JSType substituteThisType(@Nullable JSType type, @NotNull JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * Returns false without AST access, or when the parameter does not correspond to a require
   * argument. Otherwise each of the most likely modules for that argument is added, and the result
   * is true if any of them was handled.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;
    // AMD lookup reads the AST, so it is skipped in stub-only mode.
    if (!myContext.isAstAccessAllowed()) return false;

    JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);

    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);

      for (final PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(amdModuleReference, resolve);
      }
    }
    return result;
  }

  /**
   * A file with a default AMD module uses that module's function; any other file is added as an
   * external module. A function expression adds a static type named after the unified module name.
   * Each of these counts as handled.
   */
  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression amdModuleReference, @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;
    // Returns false only when the resolved element is neither a file nor a function expression.
    if (resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);
      if (amdModule != null) {
        moduleInitializer = amdModule;
      }
      else {
        addTypeFromExternalModuleReferenceResolveResult(resolve);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      // The type is named after the module reference's unified name and added as explicit.
      moduleInitializer = (JSFunctionExpression)resolve;
      final JSType type = JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(amdModuleReference),
                                                        JSTypeSourceFactory.createTypeSource(resolve, true),
                                                        JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }

    // The module function is evaluated as if called, so its return value becomes the module type,
    // and its static `exports` namespace is added as well.
    if (moduleInitializer != null) {
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      myContext.processWithJSElementToApply(
        JSApplyCallElement.fromContextStubSafe(moduleInitializer),
        () -> addTypeFromResolveResult(finalModuleInitializer)
      );
      final JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.create("exports", null),
        JSContext.STATIC, moduleInitializer, true, false, true
      );
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  @Contract("null->false")
  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  /**
   * Files are compared through their original files, so a working copy counts as the same file.
   * Without a processed reference the target file is used.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) {
      context = myContext.targetFile;
    }
    // Two different files with equal names are still different files here.
    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  /**
   * Null adds nothing. An element with a stub and no AST access goes the stub-safe way. With
   * nothing pending, the cached result is replayed. With steps pending, a fresh evaluation runs
   * under processItem, because a cached result does not include the pending steps.
   */
  public void evaluateTypes(@Nullable JSExpression expression) {
    if (expression == null) {
      return;
    }

    // Only stub-based elements that actually have a stub take this path; the others fall through.
    if (!isAstAccessAllowed(expression) && expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
    }
    else if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      // Non-target files are allowed here, so the cached result can be reused across files.
      final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(expression);
      if (result != null) {
        final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      // A re-entrant evaluation of the same expression with the same lambda is refused by
      // processItem.
      processItem(expression, () -> doEvaluateTypes(expression));
    }
  }

  /**
   * Only functions, calls, class expressions and object literals can be typed from stubs; any
   * other expression adds nothing.
   */
  private void doEvaluateTypesStubSafely(JSExpression expression) {
    if (expression instanceof JSFunction) {
      processFunction((JSFunction) expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression) expression);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression) expression);
    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, false);
    }
  }

  public void addTypeFromClassExpression(JSClassExpression classExpression) {}

  /**
   * Requires an instance element on top of the stack; addTypeFromElementResolveResult checks this
   * before calling.
   */
  protected void processInstanceContextForClass(@NotNull JSClass jsClass) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;

    addTypeFromClassCandidate(jsClass);
  }

  /**
   * Dispatch for a resolved element. The order matters: merged TypeScript elements are checked
   * before other implicit elements, and a class with an instance element on top before a plain
   * class. Dialect-specific elements are checked before the generic function, name, literal, JSON
   * and file cases.
   */
  protected void addTypeFromElementResolveResult(@Nullable final PsiElement resolveResult) {
    // Merged elements need their optional flag and call-site generics handled.
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
    }
    else if (resolveResult instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
    }
    else if (resolveResult instanceof JSProperty) {
      addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      // A class under `new` takes the instance path.
      processInstanceContextForClass((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
             resolveResult.getContext() instanceof JSClass) {
      // A constructor resolves to its class.
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      final PsiElement resolveResultParent;
      // For `for (x in o)` with an existing x, x is typed as the loop variable; only when that
      // gives nothing is it typed as a definition.
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }
      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
    }
    else if (!addTypeFromDialectSpecificElements(resolveResult)) {
        // Used only when no dialect handler took the element.
        if (resolveResult instanceof JSFunction) {
          processFunction((JSFunction)resolveResult);
        }
        else if (resolveResult instanceof JSNamedElement) {
          final String name = getElementQName((JSNamedElement)resolveResult);
          if (name != null) {
            final JSType jsType = JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
            addType(jsType, resolveResult);
          }
        }
        else if (resolveResult instanceof JSLiteralExpression) {
          addTypeFromLiteralExpression((JSExpression)resolveResult);
        } else if (resolveResult instanceof JsonElement) {
          applyContextAndProcessResolvedElement(resolveResult);
        }
        else if (resolveResult instanceof JSFile) {
          addTypeFromExternalModuleReferenceResolveResult(resolveResult);
        }
    }
  }

  /**
   * A local implicit element gives its own type, sourced from its parent, and nothing else.
   * Otherwise the type string is parsed. Then a namespace-providing element without a type string
   * gets its static named type; every other case gets a namespace.
   */
  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    // Returns at once, so no namespace is added for local implicit elements.
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      PsiElement owner = resolveResult.getParent();
      JSType jsType = ((JSTypeInfoOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }

    // The type string is parsed with an explicit source.
    String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }

    // With a type string, typeAdded is true, so this falls to the else branch and the namespace is
    // added alongside the parsed type.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {

      // The namespace is strict only if the element's namespace was declared explicitly.
      final JSNamespace namespace =
        JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult), JSContext.STATIC, resolveResult,
                                           resolveResult.isNamespaceExplicitlyDeclared());
      addNamespace(namespace, resolveResult);
    }
  }

  /**
   * An optional element becomes `T | undefined`. In a call, or in a `new` with an expression,
   * generics are evaluated against the call site. The source is the explicit element's parent, or
   * null when there is none.
   */
  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();

    JSType jsType = resolveResult.getJSType();
    // A null type stays null and is not wrapped.
    if (resolveResult.isOptional()) {
      if (jsType != null) jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
    }

    // An instance element without a new expression does not count as a call.
    JSApplyContextElement element = myContext.peekJSElementToApply();
    boolean inCall = element instanceof JSApplyCallElement ||
                  (element instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement) element).getNewExpression() != null);
    if (inCall && explicitElement instanceof JSFunction) {
      final JSExpression expr;
      if (element instanceof JSApplyCallElement) {
        expr = ((JSApplyCallElement) element).getMethodExpression();
      } else {
        expr = ((JSApplyInstanceContextElement) element).getNewExpression();
      }

      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, expr, explicitElement);
    }

    // The parent is used, so the source is the declaration that contains the explicit element.
    final PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  /**
   * A declared type is added. Unless that type forbids new properties, the initializer is examined
   * as well: function and object-literal initializers also provide a namespace in JavaScript, and
   * other values are evaluated, but only in the current file.
   */
  private void addTypeFromProperty(@NotNull JSProperty property) {
    boolean skipEvaluatingProps = false;
    JSType jsType = property.getJSType();

    if (jsType != null) {
      addType(jsType, property);
      // A type that does not allow new properties is taken as final, so the initializer is not
      // examined.
      skipEvaluatingProps = !JSTypeUtils.isNewPropertiesDefinitionAllowed(jsType, false);
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression =
        property.getObjectLiteralExpressionInitializer();

      // Getters and setters do not provide a namespace; ordinary function and object-literal
      // initializers do.
      boolean providesNamespace =
        (functionInitializer != null && !(functionInitializer.isGetProperty() || functionInitializer.isSetProperty())) ||
        objectLiteralExpression != null;

      boolean isTypeScript = DialectDetector.isTypeScript(property);

      // The namespace is strict only when the property's JSDoc marks it explicitly as a class.
      if (!isTypeScript && providesNamespace) {
        JSDocComment jsDoc = JSStubBasedPsiTreeUtil.findDocComment(property);
        boolean isStrict = jsDoc != null && jsDoc.isClassExplicitly();

        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, isStrict);
        if (type != null) addNamespace(type, property);
      }

      // With neither a function nor an object literal, the value is evaluated only in the current
      // file, which keeps other files' ASTs unloaded.
      if (functionInitializer == null && objectLiteralExpression == null) {
        JSExpression value;
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
          evaluateTypes(value);
        }
      }
      else {
        if (functionInitializer != null) {
          processFunction(functionInitializer);
        } else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
      }
    }
  }

  /**
   * Returns a static namespace for the element's qualified name, strictness as given. It is marked
   * local when the element has a lexical scope, that is, when it is not at top level.
   */
  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, final boolean isStrict) {
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true, isLocal);
    return namespace;
  }

  protected void addTypeFromClassCandidate(@NotNull final JSClass resolveResult) {
    // no-op by default; subclasses may override
  }

  /**
   * A for-of or for-each loop adds each component type of the collection and returns the first, or
   * null when there is none. A for-in loop adds the for-in string type to the key, so `for (k in
   * obj)` types k as a string key. A null statement returns null.
   */
  @Nullable
  private JSType addLoopVariable(@Nullable final JSReferenceExpression node, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;
    if (forInStatement.isForEach()) {
      List<JSType> commonTypes = getComponentTypeFromArrayExpression(node, forInStatement.getCollectionExpression());
      for (JSType commonType : commonTypes) {
        addType(commonType, node);
      }

      return ContainerUtil.getFirstItem(commonTypes);
    }
    else {
      final JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true), JSTypeContext.INSTANCE);
      addType(parameterType, element);

      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  /**
   * Adds every component type but returns one only when there is exactly one, so a union element
   * type returns null.
   */
  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression node, @Nullable JSExpression collectionExpression) {
    List<JSType> commonTypes = getComponentTypeFromArrayExpression(node, collectionExpression);

    for (JSType commonType : commonTypes) {
      addType(commonType, node);
    }

    return commonTypes.size() == 1 ? ContainerUtil.getFirstItem(commonTypes) : null;
  }

  /**
   * Evaluates the collection, then tries to find exact elements: a literal array index, a JSON
   * value at that index, or a JSON property. If that fails and the type is a tuple with that
   * index, the tuple's element type is used. Otherwise the indexable component of the collection's
   * type is used. Null or unevaluable collections give an empty list.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression node, @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();
    JSTypeEvaluationResult evaluationResult = getTypeEvaluationResultInContext(collectionExpression);
    if (evaluationResult == null) return ContainerUtil.emptyList();

    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> resultElements = evaluationResult.getResults();
    // The collection's types are merged into one type for the tuple and component fallbacks.
    final JSSimpleTypeProcessor collector = new JSSimpleTypeProcessor();
    evaluationResult.applyToProcessor(collector);
    JSType collectedType = collector.getType();

    JSType type = collectedType;
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    // -1 means there is no usable literal index.
    int index = -1;
    JSExpression expr = null;

    if (node instanceof JSIndexedPropertyAccessExpression) {
      expr = ((JSIndexedPropertyAccessExpression)node).getIndexExpression();

      if (expr instanceof JSLiteralExpression && ((JSLiteralExpression)expr).isNumericLiteral()) {
        Object value = ((JSLiteralExpression)expr).getValue_2();
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : expr.getText();
        // Only indexes from 0 to Integer.MAX_VALUE are used. `arr[2]` gives 2, while `arr[-1]` and
        // `arr[1.5]`, a Double, leave -1.
        if (value instanceof Long && ((Long)value) >= 0 && ((Long)value) <= Integer.MAX_VALUE) {
          index = Math.toIntExact((Long)value);
        } else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0
        && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }

    boolean processed = false;

    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : resultElements) {
      PsiElement source = element.getSource();

      // A JSON file is replaced by its top-level value, so `require('./data.json')[0]` can reach
      // into the array.
      if (source instanceof JsonFile) {
        JsonFile jsonFile = (JsonFile)source;
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, jsonFile::getTopLevelValue);
      }

      // An in-range index gives that element's type. An index that is out of range or missing
      // gives the types of every object-literal element; other elements are skipped.
      if (source instanceof JSArrayLiteralExpression) {
        final JSExpression[] resolveResults = ((JSArrayLiteralExpression)source).getExpressions();
        if (index < 0 || index >= resolveResults.length) {
          for (JSExpression singleResolveResult : resolveResults) {
            if (singleResolveResult instanceof JSObjectLiteralExpression) {
              addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)singleResolveResult, false);
              processed = true;
            }
          }
        } else {
          addTypeFromElementResolveResult(resolveResults[index]);
          processed = true;
        }
      }
      else if (source instanceof JsonArray) {
        // A JSON array is used only with an in-range index.
        List<JsonValue> values = ((JsonArray)source).getValueList();
        if (index >= 0 && index < values.size()) {
          applyContextAndProcessResolvedElement(values.get(index));
          processed = true;
        }
      } else if (source instanceof JsonObject && expr instanceof JSLiteralExpression) {
        // A JSON object is indexed by the literal's text as a property name, for example
        // `cfg["port"]`.
        String name = ((JSLiteralExpression)expr).getValueAsPropertyName();

        if (name != null) {
          JsonProperty property = ((JsonObject)source).findProperty(name);
          if (property != null) {
            applyContextAndProcessResolvedElement(property);
            processed = true;
          }
        }
      }
    }

    // Used only when no source gave an exact element. Otherwise the component types below are
    // still returned next to what was already added.
    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList( ((JSTupleType)type).getTypeByIndex(index));
    }

    return getComponentTypeFromProcessor(node, type);
  }

  /**
   * Adds each component type only for a non-null type. A null type gives the [any] fallback, which
   * is returned but not added.
   */
  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression node, @Nullable JSType type) {
    List<JSType> commonTypes = getComponentTypeFromProcessor(node, type);

    for (JSType commonType : commonTypes) {
      if (type != null) addType(commonType, node);
    }

    return commonTypes.size() == 1 ? ContainerUtil.getFirstItem(commonTypes) : null;
  }

  /**
   * An empty result becomes a single any, so callers always get at least one type.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression node, @Nullable JSType type) {
    final List<JSType> componentTypes = getComponentTypeWithExpandingComposite(node, type);
    return componentTypes.isEmpty() ? new SmartList<>(JSAnyType.get(node, false)) : componentTypes;
  }

  /**
   * Expands the type. A union is split and each option processed recursively, so string[] |
   * number[] gives [string, number]. Anything else gives its indexable component, or an empty list
   * when the type is null or cannot be indexed.
   */
  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression node, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type == null) {
      return ContainerUtil.emptyList();
    }
    else if (type instanceof JSUnionType) {
      ArrayList<JSType> variants = new ArrayList<>();

      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        final List<JSType> componentTypes = getComponentTypeFromProcessor(node, typeOption);
        variants.addAll(componentTypes);
      }
      return variants;
    }

    // The source is saved before the component is extracted, because the strict flag below depends
    // on it.
    final JSTypeSource prevSource = type.getSource();
    type = JSTypeUtils.getIndexableComponentType(type);

    if (type == null) {
      return ContainerUtil.emptyList();
    }

    // The component is strict only if both the collection and the component were strict.
    type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());

    return Collections.singletonList(type);
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression node) {
    final JSType constantType = getTypeFromConstant(node);
    if (constantType != null) {
      addType(constantType, node);
    }
    else {
      myTypeProcessor.setUnknownElement(node);
    }
  }

  /**
   * Null when no constant type applies, for example XML in TypeScript or JSX. In ActionScript,
   * null becomes any and a number without '.' becomes int. TypeScript string, number, boolean and
   * bigint constants, and strings in every dialect, get literal types; everything else gets a
   * named type.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression node) {
    // An empty expression is the constant undefined.
    if (node instanceof JSEmptyExpression) return createConstantNamedType("undefined", node);

    String type = detectTypeByExpression(node);

    // The `==` comparisons on strings rely on identity: detectTypeByExpression returns only string
    // literals, which Java interns, so the compared values are the same objects.
    if (type == "null" && DialectDetector.isActionScript(node)) {
      return JSAnyType.get(node, false);
    }
    else if (type == "number" && DialectDetector.isActionScript(node)) {
      // `3` becomes int and `3.5` becomes the named type number.
      final String text = getConstantLiteralText(node);

      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", node);
      }
      else {
        return createConstantNamedType(type, node);
      }
    }

    // A number whose literal is a bigint literal, such as `10n` with the feature enabled, becomes
    // bigint.
    if (type == "number" && isBigIntLiteral(node)) {
      type = "bigint";
    }

    if ((type == "XMLList" || type == "XML") &&
        (DialectDetector.isTypeScript(node) || DialectDetector.isJSX(node))) {
      return null; // no XML constant types in TypeScript and JSX
    }

    // Strings are literal types in every dialect; number, boolean and bigint only in TypeScript.
    if (type == "string" || (DialectDetector.isTypeScript(node) &&
                              (type == "number" || type == "boolean" || type == "bigint"))) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(node, true);
      // Outside TypeScript, a string expression longer than 4096 characters becomes the plain
      // string type instead of a literal.
      if (type == "string" &&
          !DialectDetector.isTypeScript(node) &&
          node.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }

      String literalText = getConstantLiteralText(node);

      // A string with readable text becomes a literal, for example "a" gives the literal type "a".
      if (type == "string" && literalText != null) {
        return new JSStringLiteralTypeImpl(literalText, true, typeSource);
      }

      // Unreadable text becomes empty, which fails the checks below and ends in the named type.
      if (literalText == null) {
        literalText = "";
      }

      if (type == "boolean" && (
        "true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }

      // Number text is parsed, so `-1` gives the literal -1. Text that cannot be parsed falls
      // through to the named type.
      if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);

        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal.doubleValue(), true, typeSource, literalText);
        }
      }

      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);

        if (literal != null) {
          return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
    }
    // null type text means the expression is not a constant.
    return type != null ? createConstantNamedType(type, node) : null;
  }

  /**
   * Looks through a single unary plus or minus, so `-10n` counts. The literal must be a bigint and
   * the dialect must support the BIG_INT feature.
   */
  private static boolean isBigIntLiteral(@NotNull JSExpression node) {
    if (node instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)node).getOperationSign();

      if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
        node = ((JSPrefixExpression)node).getExpression();
      }
    }
    return node instanceof JSLiteralExpression &&
           ((JSLiteralExpression)node).isBigInteger() &&
           DialectDetector.hasFeature(node, JSLanguageFeature.BIG_INT);
  }

  @NotNull
  private static JSType createConstantNamedType(@NotNull String type, @NotNull JSExpression node) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(node, true);
    final JSType jsType = JSNamedTypeFactory.createType(type, typeSource, JSContext.INSTANCE);
    return jsType;
  }

  /**
   * Returns a type name for a constant expression, or null. A signed literal is always "number",
   * and a signed bigint is corrected by the caller. The literal kind decides in most cases; XML
   * literals and the `undefined` keyword are recognised by their first token.
   */
  @Nullable
  private static String detectTypeByExpression(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) {
      $$$reportNull$$$0(121);
    }
    // Only prefix expressions accepted by isLiteralOrLiteralWithSign count, such as `-1` or `+2`.
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }
    // Only literal kinds that are neither handled above nor numeric reach the default; any of them
    // except XML gives null there.
    if (rawqualifier instanceof JSLiteralExpression) {
      final JSLiteralExpressionKind kind = ((JSLiteralExpression)rawqualifier).getExpressionKind(false);
      switch (kind) {
        case QUOTED:
        case TEMPLATE_NO_ARGS:
        case TEMPLATE_WITH_ARGS:
          return "string";
        case REGEXP:
          return "RegExp";
        case TRUE:
        case FALSE:
          return "boolean";
        case NULL:
          return "null";
        default:
          if (kind.isNumeric()) return "number";
          if (kind != JSLiteralExpressionKind.XML) return null;
      }
    }
    // The first child token tells XML, XMLList or, outside ActionScript, the `undefined` keyword
    // apart.
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    final IElementType constantType = childNode != null ? childNode.getElementType() : null;
    return constantType == JSTokenTypes.XML_START_TAG_START
           ? "XML"
           : constantType == JSTokenTypes.XML_START_TAG_LIST
             ? "XMLList"
             : constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)
               ? "undefined"
               : null;
  }

  /**
   * Returns the constant's text. A unary minus is kept as a prefix and a unary plus is dropped, so
   * `-5` gives "-5" and `+5` gives "5". A string literal gives its value, and a template with
   * arguments gives null.
   */
  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    if (jsExpression == null) {
      $$$reportNull$$$0(122);
    }
    String prefix = null;
    // Any prefix operator is unwrapped, but only minus adds to the text.
    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign == JSTokenTypes.MINUS) prefix = "-";
      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }

    if (jsExpression == null) {
      return null;
    }
    if (jsExpression instanceof JSLiteralExpression) {
      final String value = ((JSLiteralExpression)jsExpression).getStringValue();
      if (value != null) return value;
    }
    // A template with substitutions has no constant text.
    if (jsExpression instanceof JSStringTemplateExpression &&
        ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) {
      return null;
    }
    // The first child token's raw text is used, for example a number literal's digits.
    final ASTNode node = jsExpression.getNode();
    final ASTNode childNode = node.getFirstChildNode();
    final String text = childNode.getText();
    if (prefix != null && text.length() > 0) {
      return prefix + text;
    }

    return text;
  }

  /**
   * Not used for TypeScript. A call chain starting with `$`, `jQuery` or `jQuery.$` adds the
   * jQuery type. A reference that is itself `$` or `jQuery` adds HTMLElement. A `getComponentById`
   * call may add a tag type. Returns whether anything was added.
   */
  private boolean addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier, @NotNull final JSReferenceExpression qualifier) {
    if (localQualifier == null) {
      $$$reportNull$$$0(123);
    }
    if (qualifier == null) {
      $$$reportNull$$$0(124);
    }
    // TypeScript relies on declarations instead of these name rules.
    if (DialectDetector.isTypeScript(localQualifier)) return false;

    boolean hasSomeType = false;

    // localQualifier is the reference that starts the call chain, so `$(sel).find(x)` matches
    // through `$`.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")
       ) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> addJQueryType(localQualifier);

      // The type stands for the call's result, so the pending call element is removed first rather
      // than applied to it.
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    // This checks the reference itself, not the start of the chain; the added type's source is the
    // chain's starting reference.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(
          JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN),
          localQualifier
        );
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    } else if ("getComponentById".equals(qualifier.getReferenceName())) {
      // `|=` keeps an earlier true from the jQuery checks.
      hasSomeType |= tryAddBindowsType(qualifier);
    }

    return hasSomeType;
  }

  private void addJQueryType(@NotNull PsiElement source) {
    if (source == null) {
      $$$reportNull$$$0(125);
    }
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    // The guard is skipped, so narrowing never removes this type.
    addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source, true);
  }

  /**
   * Works only for a call whose first argument is a literal, in a file injected into a host file
   * that JSTagContextBuilder.isBindowsXml accepts. The unquoted literal is looked up among the
   * host's implicit elements. The first one lying inside an XML tag gives a type named by
   * JSTagContextBuilder.getTypeName. That type goes straight to the processor, skipping the guard
   * and the stack.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();

    if (!(element instanceof JSCallExpression)) return false;

    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;

    final JSExpression[] expressions = argumentList.getArguments();

    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) {
      return false;
    }
    // For `getComponentById('main')` the key is main.
    final String val = StringUtil.unquoteString(expressions[0].getText());
    final PsiElement context = qualifier.getContainingFile().getContext();

    if (context != null) {
      final PsiFile containingFile = context.getContainingFile();

      // Files without an injection context, or with a host that is not accepted, give false.
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        final JSIndexContent content = JSIndexContent.get(containingFile);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            // Proxies whose offset has no element are skipped.
            PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset == null) continue;
            final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
            if (tag != null) {
              final JSType type = JSNamedTypeFactory
                .createType(JSTagContextBuilder.getTypeName(tag), JSTypeSourceFactory.createTypeSource(elementAtOffset, false), JSContext.UNKNOWN);
              // Returns after the first tag found, so at most one type is added.
              myTypeProcessor.process(type, myContext, elementAtOffset);

              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Prefers the qualified name and falls back to the simple name; null only when both are null.
   */
  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
    String name = null;

    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }
    if (name == null) name = psiElement.getName();
    return name;
  }

  /**
   * With a property element on top, the element is consumed. A rest destructuring like `const {a,
   * ...rest} = obj` applies it to the literal's whole record type. Otherwise the named property is
   * looked up and typed, and a missing property adds nothing. With any other element on top, the
   * whole record type is added.
   */
  protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();

    // Destructuring elements are property elements too, so they also take this branch.
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(() -> {
        if (peek instanceof JSApplyDestructuringPropertyElement &&
            ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
          JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) ->
          addType(newType, newElement));
        } else {
          // Lookup is by the step's name, for example b for `o.b`.
          JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());

          if (property != null) {
            addTypeFromProperty(property);
          }
        }
      });
    }
    else {
      // Any other pending element, such as a call, is applied later to this record type by
      // applyContextAndProcess.
      JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      addType(recordType, expression);
    }
  }

  /**
   * ActionScript gives a plain object type. Otherwise a fresh record is built from properties and
   * spreads; TypeScript always evaluates property types. Computed properties add synthetic index
   * signatures. Spreads that cannot be expanded are intersected with the record at the end.
   */
  @NotNull
  protected JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // ActionScript object literals have no structural type here.
    if (DialectDetector.isActionScript(expression)) return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
    // TypeScript overrides the caller's choice and always evaluates property types.
    if (DialectDetector.isTypeScript(expression)) evaluatePropertyTypes = true;

    JSElement[] properties = expression.getPropertiesIncludingSpreads();
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);
    // Keyed by name, so a later property replaces an earlier one: `{a: 1, a: "x"}` keeps a's
    // second definition.
    Map<String, JSRecordType.PropertySignature> propertyMembers = new HashMap<>();
    ArrayList<JSRecordType.TypeMember> nonPropertyMembers = new ArrayList<>();
    List<JSType> syntheticStringIndexerTypes = new SmartList<>();
    List<JSType> syntheticNumericIndexerTypes = new SmartList<>();
    List<JSType> unexpandedTypes = new ArrayList<>();
    boolean hasComputedProps = false;

    for(JSElement property: properties) {
      if (property instanceof JSProperty) {
        JSRecordType.PropertySignature member = getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        // Properties without a valid name, for example some computed ones, contribute no named
        // member.
        if (member != null && member.hasValidName()) propertyMembers.put(member.getMemberName(), member);

        boolean hasComputedName = false;

        // A computed name is evaluated only when property types are evaluated. A string-typed key
        // feeds the string index signature; a number-typed key feeds both the number and the
        // string signature.
        if (property instanceof JSComputedPropertyNameOwner) {
          ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();

          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            if (evaluatePropertyTypes) {
              JSExpression jsExpression = computedPropertyName.getExpression();
              final JSType propNameType = getExpressionTypeInContext(jsExpression);
              final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
              if (propNameValuableType instanceof JSStringType) {
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
              }

              if (propNameValuableType instanceof JSNumberType) {
                JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);
                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
              }
            }
          }
        }
        // Named properties also feed the string index signature, but signatures are added only
        // when at least one computed property exists. For `{a: 1, [k]: true}` with k a string, the
        // signature's value is the widened number type united with the widened boolean type.
        if (!hasComputedName) ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
      }
      else if (property instanceof JSSpreadExpression) {
        JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());
        if (spreadType != null) {
          // A spread of any ends the whole computation. TypeScript returns any itself; JavaScript
          // returns a record whose only member is a string index signature to any, dropping every
          // other member.
          if (spreadType instanceof JSAnyType) {
            final JSTypeSource source = spreadType.getSource();

            if (spreadType.isTypeScript()) return spreadType; // in TS simply propagate any type
            PsiElement sourceElement = spreadType.getSourceElement();

            if (sourceElement == null) sourceElement = property;
            return new JSRecordTypeImpl(
              source,
              Collections
                .singletonList(
                  new JSRecordTypeImpl.IndexSignatureImpl(
                    new JSStringType(true, source, JSTypeContext.INSTANCE),
                    spreadType,
                    JSRecordMemberSourceFactory.createSource(sourceElement),
                    false
                  )
                )
            );
          }
          else if (JSTypeUtils.hasForeignGenericParameter(spreadType) ||
                   spreadType instanceof JSEvaluableOnlyType && spreadType.isJavaScript()) {
            // Spreads with foreign generic parameters, and JavaScript evaluable-only spreads,
            // cannot be expanded into members yet, so they are kept whole.
            unexpandedTypes.add(spreadType);
          }
          else {
            // An expandable spread contributes its members: properties are merged by name, and
            // other members go through addMember.
            for(JSRecordType.TypeMember member: spreadType.asRecordType().getTypeMembers()) {
              if (member instanceof JSRecordType.PropertySignature) {
                propertyMembers.put(
                  ((JSRecordType.PropertySignature)member).getMemberName(),
                  mergeIfOptional(typeSource, propertyMembers, (JSRecordType.PropertySignature)member)
                );
              } else if (!(spreadType.getSourceElement() instanceof TypeScriptEnum) || !(member instanceof JSRecordType.IndexSignature)){
                // Index signatures that come from an enum are not copied into the literal.
                addMember(nonPropertyMembers, member);
              }
            }
          }
        }
      }
    }

    // The string signature's value is the optimised union of all collected types.
    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE), JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticStringIndexerTypes)), (PsiElement)null, true));
    // The number signature exists only if some computed key was numeric.
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticNumericIndexerTypes)), (PsiElement)null, true));

    // Non-property members come first, then the properties in the map's order.
    JSFreshObjectLiteralTypeImpl literalType = new JSFreshObjectLiteralTypeImpl(
      typeSource,
      ContainerUtil.concat(nonPropertyMembers, new ArrayList<>(propertyMembers.values()))
    );

    // Without unexpanded spreads the fresh record is the result.
    if (unexpandedTypes.size() == 0) return literalType;

    // An empty record is left out of the intersection.
    if (literalType.hasMembers()) unexpandedTypes.add(literalType);
    return JSCompositeTypeFactory.createIntersectionType(unexpandedTypes, typeSource, true);
  }

  /**
   * A later optional property does not simply replace an earlier one. For `{...{a: 1}, ...{a?:
   * "x"}}`, a gets the common type of both, is optional only if both were optional, and is const
   * if either was.
   */
  @NotNull
  private static JSRecordType.PropertySignature mergeIfOptional(@NotNull JSTypeSource typeSource,
                                                                @NotNull Map<String, JSRecordType.PropertySignature> propertyMembers,
                                                                @NotNull JSRecordType.PropertySignature member) {
    if (typeSource == null) {
      $$$reportNull$$$0(129);
    }
    if (propertyMembers == null) {
      $$$reportNull$$$0(130);
    }
    if (member == null) {
      $$$reportNull$$$0(131);
    }
    String memberName = member.getMemberName();
    // A required later property, or a name seen for the first time, is returned unchanged and so
    // replaces the old entry.
    if (propertyMembers.containsKey(memberName) && member.isOptional()) {
      JSRecordType.PropertySignature oldMember = propertyMembers.get(memberName);

      // A missing type on either side counts as any.
      member = new JSRecordTypeImpl.PropertySignatureImpl(
        memberName,
        JSCompositeTypeImpl.getCommonType(
          ObjectUtils.coalesce(oldMember.getJSType(), JSAnyType.get(typeSource)),
          ObjectUtils.coalesce(member.getJSType(), JSAnyType.get(typeSource)), typeSource,
          true
        ),
        oldMember.isOptional() && member.isOptional(),
        oldMember.isConst() || member.isConst()
      );
    }

    JSRecordType.PropertySignature signature = member;
    if (signature == null) {
      $$$reportNull$$$0(132);
    }
    return signature;
  }

  /**
   * An index signature replaces every existing signature of the same kind, so a later string
   * signature wins. Other members, and signatures of a new kind, are appended.
   */
  private static void addMember(ArrayList<JSRecordType.TypeMember> nonPropertyMembers, JSRecordType.TypeMember member) {
    boolean memberSet = false;

    if (member instanceof JSRecordType.IndexSignature) {
      for(int i = 0; i < nonPropertyMembers.size(); i++) {
        JSRecordType.TypeMember propertyMember = nonPropertyMembers.get(i);

        if (propertyMember instanceof JSRecordType.IndexSignature &&
            ((JSRecordType.IndexSignature)propertyMember).getIndexSignatureKind() == ((JSRecordType.IndexSignature)member).getIndexSignatureKind()) {
          nonPropertyMembers.set(i, member);
          memberSet = true;
        }
      }
    }

    if (!memberSet) nonPropertyMembers.add(member);
  }

  /**
   * Literal types are widened, so a property declared `a: 1` contributes number rather than the
   * literal 1.
   */
  @Nullable
  protected JSType getWidenedPropertyType(@NotNull JSProperty property) {
    if (property == null) {
      $$$reportNull$$$0(133);
    }
    return JSTypeUtils.widenLiteralTypes(property.getJSType());
  }

  /**
   * Returns null when the property has neither a name nor a computed name that is a reference. A
   * method property uses its function type. Other properties use their widened type, and in
   * non-TypeScript code a missing or code-based type is replaced by evaluating the value when
   * evaluation is on. Getters and setters are then reduced to their value type.
   */
  @Nullable
  private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull final JSProperty property, boolean evaluatePropertyTypes) {
    String name = property.getName();

    // A computed property's name is read without its brackets.
    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(((JSComputedPropertyNameOwner)property));
    }
    // A property without a name that is not a computed-name owner has no member.
    if (name == null && !(property instanceof JSComputedPropertyNameOwner)) return null;

    JSType type;
    if (property instanceof ES6FunctionProperty) {
      type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
    }
    else {
      type = getWidenedPropertyType(property);
      // Evaluates eagerly only when the declared type is missing or not an accepted initializer
      // type, and only outside TypeScript.
      if (!DialectDetector.isTypeScript(property) && (type == null || !isAcceptableInitializerType(type)) && evaluatePropertyTypes) {
        type = getExpressionTypeInContext(property.getValue());
      }
    }
    type = modifyTypeIfAccessor(property, type);

    // With no name even after stripping brackets, only a computed name written as a reference
    // yields a member, as a computed signature.
    if (name == null) {
      ES6ComputedName propertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
      String referenceName = propertyName == null ? null : propertyName.getExpressionAsReferenceName();
      if (referenceName != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(
          referenceName, type, false, (property instanceof JSConstStatusOwner && ((JSConstStatusOwner)property).isConst()),
          JSRecordMemberSourceFactory.createSource(property)
        );
      }
      return null;
    }
    else {
      return new JSRecordTypeImpl.PropertySignatureImpl(
        name, type, false, (property instanceof JSConstStatusOwner && ((JSConstStatusOwner)property).isConst()), property
      );
    }
  }

  /**
   * A getter gives its function type's return type and a setter its first parameter's type. When
   * that is not possible, an accessor gets a non-strict any. Other properties keep their type.
   */
  @Nullable
  private static JSType modifyTypeIfAccessor(@NotNull final JSProperty property, @Nullable final JSType _type) {
    boolean isGetter = property.isGetProperty();
    boolean isSetter = property.isSetProperty();

    // The setter case needs at least one parameter; otherwise it falls through to any.
    if (isGetter || isSetter) {
      JSType type = _type;
      if (type instanceof JSFunctionTypeImpl) {
        if (isGetter) return ((JSFunctionTypeImpl)type).getReturnType();
        List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
        if (parameters.size() >= 1) return parameters.get(0).getSimpleType();
      }

      return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));// accessor properties
    }
    return _type;
  }

  /**
   * Adds the definition's own type, plus export aliases from framework handlers. A strict type
   * ends the method there. Otherwise the initializer is processed as a called function, or
   * evaluated. A JSDoc namespace may add a namespace, and a definition without any type is
   * unknown.
   */
  protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getJSType();
    // Treated as having no type, so the initializer below is evaluated directly instead.
    if (jsType instanceof JSStubBasedExpressionType) jsType = null;

    if (jsType != null) {
      addType(jsType, psiElement);

      // When the definition is an export namespace assigned a reference, each framework handler
      // may add the type of the referenced name seen as an alias inside the exports.
      if (jsType instanceof JSReferenceType &&
          CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
        String referencedName = ((JSReferenceType)jsType).getReferencedName();
        JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.create(referencedName, null);
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(psiElement, true);
        for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(psiElement)) {
          JSType exportsInnerAliasType = indexingHandler.getExportsInnerAliasType(qualifiedName, typeSource);
          if (exportsInnerAliasType != null) {
            addType(exportsInnerAliasType, psiElement);
          }
        }
      }

      // A strict type is final, so the initializer is not looked at.
      if (jsType.getSource().isStrict()) {
        return;
      }
    }

    final JSExpression initializer = psiElement.getInitializerOrStub();
    final JSFunctionExpression functionExpression = initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;
    // a function initializer with pending elements to apply is processed as a function
    if (functionExpression != null && !myContext.isJSElementsToApplyEmpty()) {
      // A pending call or `new` on a function-valued definition runs the function logic, so `x =
      // function(){...}; x()` yields the return type.
      processFunction(functionExpression);
      return;
    }

    // The initializer is evaluated only in strict mode or for export namespaces; otherwise the
    // definition's type stands alone.
    boolean evaluateInitializer = myContext.isStrict() ||
                                  CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
    if (evaluateInitializer) {
      // With AST access, the rightmost operand of a chain like `a = b = expr` is evaluated, which
      // gives expr.
      if (isAstAccessAllowed(psiElement)) {
        final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);

        if (expr != null) {
          evaluateTypes(expr);
        }
      }
      else if (initializer != null) {
        // Without AST access, the stub's initializer is evaluated with AST access forbidden for
        // the whole nested evaluation.
        getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
      }
    }

    boolean explicitType = false;
    // A JSDoc namespace tag makes the namespace explicit; without it the namespace is added as an
    // ordinary one.
    if (psiElement.isNamespaceExplicitlyDeclared()) {
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      explicitType = comment != null && comment.hasNamespaceTag();
      final JSNamespace providedNs = JSNamedTypeFactory.buildProvidedNamespace(psiElement, explicitType);

      if (providedNs != null) {
        if (explicitType) {
          addType(providedNs, EXPLICIT_TYPE_MARKER_ELEMENT);
        }
        else {
          addNamespace(providedNs, psiElement);
        }
      }
    }
    // Marked unknown only when neither a type nor an explicit namespace was found.
    if (jsType == null && !explicitType) {
      myTypeProcessor.setUnknownElement(psiElement);
    }
  }

  /**
   * Overload-aware evaluation asks for contextual types that include overloads.
   */
  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return isContextualOverloadEvaluation()
           ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS
           : JSExpectedTypeKind.CONTEXTUAL;
  }

  /**
   * Adds the operand's type as the expression's type, or reports the expression as unknown.
   */
  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    final JSType evaluatedType = getExpressionTypeInContext(lOperand);

    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    } else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Runs the work unless the same element with the same lambda class is already running on this
   * thread, in which case it is silently skipped. The flag from this evaluator's mode is part of
   * the key.
   */
  protected void processItem(@NotNull final PsiElement element, @NotNull final Runnable runnable) {
    // Different lambda sites on the same element get different keys, so only true re-entry is
    // blocked.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
      runnable.run();
      return null;
    });
  }

  /**
   * Like processItem but always keyed with a false flag, so it can be used from static code.
   */
  public static void processWithEvaluationGuard(@NotNull final PsiElement element, @NotNull final Computable<?> runnable) {
    JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, runnable);
  }

  /**
   * A pending property step looks the property up inside the element. A file with a
   * promise-wrapping step on top gives the file's module type. Anything else is processed as a
   * resolved element with the stack left as it is.
   */
  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    // The step is removed while the property is looked up and put back afterwards.
    if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(peek -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement) peek));
    }
    else if (resolve instanceof JSFile && myContext.peekJSElementToApply() instanceof JSWrapInPromiseTypeElement) {
      // The module type is added through addType, so the promise step is then applied to it.
      addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
    }
    else {
      // The processor receives the context too, so any steps still pending go with it.
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  /**
   * Finds the elements named like the property inside the resolved element and adds the type of
   * each.
   */
  private void applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve,
                                                                   @NotNull JSApplyPropertyElement property) {
    String name = property.getName();
    // Elements without a JS name are accepted as well. Returning true lets the search go on
    // through every candidate.
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Each candidate runs under the evaluation guard, which cuts off a property that refers
        // back to itself.
        if ((!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName()))) {
          processWithEvaluationGuard(element, () -> {
            JSTypeEvaluator.this.addTypeFromResolveResult(element);
            return null;
          });
        }
        return true;
      }
    };

    // The place is the processed reference, or the element itself when there is none.
    PsiElement place = myContext.getProcessedExpression();
    if (place == null) {
      place = resolve;
    }

    // A fresh context is used so that the lookup does not see this evaluator's stack.
    QualifiedItemProcessor.processResolvedElement(
      resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
  }

  @NotNull
  private static JSEvaluatorComplexityTracker getComplexityTracker() {
    return ourComplexityTracker.get();
  }

  /**
   * The non-target-file check applies: without the flag only the current file's AST may be loaded.
   */
  protected boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  /**
   * Requires both the context's permission and, unless allowAccessInNonTargetFile is set, the
   * element being in the current file.
   */
  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }

  /** Thrown by the null checks of parameters declared not null; the index names the check. */
  private static void $$$reportNull$$$0(int index) {
    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter of %s (check %d) must not be null",
                                                     "com/intellij/lang/javascript/psi/resolve/JSTypeEvaluator", index));
  }
}
