/*
 * Computes the JavaScript, TypeScript and ActionScript types of expressions and resolved
 * declarations, and passes each type it finds to a JSTypeProcessor. The static entry points build
 * a dialect-specific evaluator with a fresh JSEvaluateContext for the target file. The evaluator
 * then dispatches on the expression kind in doEvaluateTypes, or on the resolved element kind in
 * addTypeFromResolveResult. The context holds shared mutable state: a stack of pending apply
 * elements (call, new, property, indexed access, promise unwrap), the guessed flag, the processed
 * reference expression and the source element; applyContextAndProcess applies the stack to each
 * type before the processor sees it. A thread-local JSRecursionGuard cuts off re-entrant
 * evaluation of the same element and place, and owns the complexity tracker. Plain expression
 * results are cached per element through CachedValuesManager.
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
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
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
import com.intellij.lang.javascript.psi.JSInitializedEntity;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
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
import com.intellij.lang.javascript.psi.JSTypedEntity;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSThisType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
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
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace.DEFAULT;
import static com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace.FORCE_EVALUATE_TYPE;

/**
 * Dialect factories return this class or a subclass; the protected hooks such as
 * evaluateDialectSpecificTypes, addTypeFromDialectSpecificElements, addTypeFromClassCandidate and
 * modifyTypeForEnumType do nothing or return their input here, so dialect behavior lives in
 * overrides.
 */
public class JSTypeEvaluator {

  /**
   * Passed as the source of types that come from explicit declarations;
   * getGuardedTypeByEvaluateContext never uses it as the element to narrow, and addTypeFromDefExpr
   * uses it for namespaces that carry a namespace doc tag.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * One guard per thread, null while no evaluation runs; runWithRecursionGuard creates it on the
   * outermost call and only that call clears it, so nested evaluations share one set of
   * in-progress items and one complexity tracker.
   */
  private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

  /**
   * Resolve result limit
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * Read once when the class loads, default 10; processRequireMethodCall logs a warning, marks the
   * call unknown and stops when a require call resolves to more modules than this.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process",
                                                                                     10);

  /**
   * User-data key for the per-element cached evaluation result used by getElementType.
   */
  private static final Key<ParameterizedCachedValue<JSTypeEvaluationResult, PsiElement>>
    CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");

  /**
   * The provider gets the element itself as its parameter, so one provider instance serves every
   * cached element.
   */
  private static final ParameterizedCachedValueProvider<JSTypeEvaluationResult, PsiElement>
    CACHE_PROVIDER_EXPRESSION_TYPE = JSTypeEvaluator::createExpressionTypeResult;

  private static final String JQUERY_NS = "jQuery";

  /**
   * Mutable state shared by every method of one evaluation: the apply stack, guessed flag,
   * processed expression and source; methods that change it temporarily restore it before
   * returning.
   */
  protected final JSEvaluateContext myContext;
  /**
   * Receives every type, namespace and resolved element found; whether it is a ResolveProcessor
   * decides between direct evaluation and the cached-result path.
   */
  protected final JSTypeProcessor myTypeProcessor;

  protected JSTypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor) {
    myContext = context;
    myTypeProcessor = processor;
  }

  /**
   * Wraps a simple processor for target in a resolve-result processor and evaluates with
   * FORCE_EVALUATE_TYPE; returns the processor's combined type, or null when nothing was found.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement target, @NotNull JSExpression expr, @NotNull PsiFile targetFile) {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor(target));

    evaluateTypes(expr, targetFile, typeProcessor, FORCE_EVALUATE_TYPE);

    JSTypeEvaluationResult result = typeProcessor.getResult();
    return result != null ? result.getType() : null;
  }

  /**
   * Uses the expression's own file as target and the DEFAULT place.
   */
  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, expr.getContainingFile(), typeProcessor, DEFAULT);
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, targetFile, typeProcessor, DEFAULT);
  }

  public static void evaluateTypes(@NotNull JSExpression expr,
                                   @NotNull PsiFile targetFile,
                                   @NotNull JSTypeProcessor typeProcessor,
                                   @NotNull JSEvaluationPlace place) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr, place);
  }

  /**
   * A ResolveProcessor evaluates directly, so the call is wrapped in the recursion guard keyed on
   * element and place and silently does nothing on re-entry; other processors go through
   * getElementType, which applies the same guard itself.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                      @NotNull JSTypeProcessor typeProcessor,
                                                      @NotNull PsiElement element,
                                                      @NotNull JSEvaluationPlace place) {
    if (typeProcessor instanceof ResolveProcessor) {
      processWithEvaluationGuard(
        element,
        place,
        el -> doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, el, place)
      );
    }
    else {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element, place);
    }
  }

  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                         @NotNull JSTypeProcessor typeProcessor,
                                                         @NotNull PsiElement element,
                                                         @NotNull JSEvaluationPlace place) {
    // Each call gets its own evaluator and context, so nothing leaks between top-level evaluations
    // except the thread-local guard.
    JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(targetFile)
      .newTypeEvaluator(new JSEvaluateContext(targetFile), typeProcessor);

    // Holding the guard for the whole evaluation guarantees getComplexityTracker finds it;
    // resetComplexity scopes complexity counting to this evaluation.
    runWithRecursionGuard(recursionGuard -> {
      typeEvaluator.getComplexityTracker().resetComplexity(() -> {
        if (element instanceof JSExpression) {
          // ResolveProcessor needs the resolved elements themselves, for example the array literal
          // executed in doEvaluateTypes, so it bypasses the cached result, which only keeps types,
          // namespaces and sources.
          if (typeEvaluator.myTypeProcessor instanceof ResolveProcessor) {
            typeEvaluator.doEvaluateTypes((JSExpression)element, place);
          }
          else {
            typeEvaluator.evaluateCachedTypes((JSExpression)element);
          }
        }
        else if (element instanceof JSDestructuringContainer) {
          // Destructuring containers have no type of their own and are typed from their
          // destructuring parent.
          typeEvaluator.evaluateDestructuringContainer((JSDestructuringContainer)element);
        }
        else {
          // Any other element, such as a declaration, is handled as if a reference had resolved to
          // it.
          typeEvaluator.addTypeFromResolveResult(element);
        }
      });

      // The guard function's result is not used by the callers of this method.
      return true;
    });
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    return getElementType(element, JSEvaluationPlace.DEFAULT);
  }

   /**
    * Returns null when this element and place are already being evaluated on the current thread,
    * which is how cycles such as a variable initialized from itself end; otherwise returns the
    * cached result, computing it on first use.
    */
   @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, @NotNull JSEvaluationPlace place) {
     if (!JSTypeEvaluator.canProcessWithEvaluationGuard(element, place)) {
       return null;
     }

     // A Ref lets the lambda hand its result out; it stays empty if the guard refuses to run the
     // lambda.
     Ref<JSTypeEvaluationResult> result = Ref.create();

     processWithEvaluationGuard(element, place, el -> {
       result.set(
         CachedValuesManager.getManager(element.getProject())
           .getParameterizedCachedValue(
             element,
             CACHE_KEY_EXPRESSION_TYPE,
             CACHE_PROVIDER_EXPRESSION_TYPE,
             false,
             element
           )
       );
     });

     return result.get();
   }

  /**
   * Replays one element of a cached result into this evaluator under its own saved evaluation
   * context combined with the current one. Type guards are re-applied, since narrowing depends on
   * the current processed expression. The type is used unless it is any and a namespace exists;
   * then the namespace is used; with neither, the source element is processed as a resolved
   * element. Example: a cached element holding any plus namespace foo reaches the processor as
   * namespace foo, not as any.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    JSType originalType = element.getType();
    JSNamespace namespace = element.getNamespace();
    PsiElement source = element.getSource();

    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      JSType type = getGuardedTypeByEvaluateContext(originalType, myContext, source);

      if (type != null && (namespace == null || !(type instanceof JSAnyType))) {
        applyContextAndProcess(type, myContext, source, myTypeProcessor);
      }
      else if (namespace != null) {
        applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
      }
      else {
        // Precondition: a cached element with neither type nor namespace must carry its source
        // element.
        assert source != null;
        applyContextAndProcessResolvedElement(source);
      }
    });
  }

  public void addType(@Nullable JSType type,
                      @Nullable PsiElement source) {
    addType(type, source, false);
  }

  /**
   * skipGuard is set by callers whose type is already a call or constructor result, where
   * narrowing the reference would be wrong. A type without a strict source marks the context as
   * guessed only while this one type is added; the previous flag is restored so later types are
   * not affected.
   */
  public void addType(@Nullable JSType type,
                      @Nullable PsiElement source, boolean skipGuard) {
    type = skipGuard ? type : getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) return;

    boolean wasGuessed = myContext.isTypeGuessed();
    if (!type.isSourceStrict()){
      myContext.setTypeIsGuessed(true);
    }
    doAddType(type, source);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  /**
   * The element to narrow is the context's source, else the given source unless it is the marker
   * or invalid. Narrowing only happens when there is a processed reference, the file is TypeScript
   * or AST access is allowed, and the apply stack is empty, since a guard on x says nothing about
   * x.prop or x(). When no narrowed type comes back, the input type is returned unchanged.
   */
  @Nullable
  public static JSType getGuardedTypeByEvaluateContext(@Nullable JSType type,
                                                       @NotNull JSEvaluateContext context,
                                                       @Nullable PsiElement source) {
    PsiElement resolvedElement = context.getSource();
    if (resolvedElement == null &&
        source != null &&
        source != EXPLICIT_TYPE_MARKER_ELEMENT &&
        source.isValid()) {
      resolvedElement = source;
    }

    if (resolvedElement != null) {
      JSReferenceExpression expression = context.getProcessedExpression();
      if (expression != null &&
          (DialectDetector.isTypeScript(expression) || context.isAstAccessAllowed()) &&
          context.isJSElementsToApplyEmpty()) {
        PsiElement namedCandidate = resolvedElement;
        // A merged TypeScript element is checked through its explicit declaration when it has one,
        // because the guard checker looks at that declaration.
        if (resolvedElement instanceof TypeScriptMergedTypeImplicitElement) {
          namedCandidate = ObjectUtils.coalesce(((TypeScriptMergedTypeImplicitElement)resolvedElement).getExplicitElement(),
                                                resolvedElement);
        }

        JSType guardType = getTypeFromTypeGuard(namedCandidate, expression, type, resolvedElement);
        return guardType == null ? type : guardType;
      }
    }

    return type;
  }

  /**
   * Unwraps decorations, lets evaluable-only types expand themselves, and resolves this-types
   * relative to the processed reference. It then evaluates modules named in JSDoc types, and
   * finally passes the original, still-decorated type to applyContextAndProcess.
   */
  private void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);

    if (addEvaluableOnlyType(unwrappedType, source)) {
      return;
    }

    if (unwrappedType instanceof JSThisType) {
      JSReferenceExpression processedExpression = myContext.getProcessedExpression();

      if (processedExpression != null) {
        JSExpression qualifier = processedExpression.getQualifier();

        // For an unqualified reference typed as this, the result is a static namespace with no
        // qualified name, built on the this-type's source.
        if (qualifier == null) {
          addType(
            JSNamedTypeFactory.createNamespace(
              null,
              unwrappedType.getSource(),
              JSTypeContext.STATIC,
              false,
              false
            ),
            source
          );
        }
        else {
          // For a.b whose type is this, the type of the qualifier a is reported instead, because
          // this refers to the object the member was read from.
          evaluateCachedTypes(qualifier);
        }

        return;
      }
    }

    // Each JS module referenced by a JSDoc type is also evaluated as an external module under its
    // own guard; the type itself still reaches the processor afterwards.
    Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (!(module instanceof JSFile)) continue;
      processWithEvaluationGuard(
        module,
        JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE,
        m -> addTypeFromExternalModuleReferenceResolveResult(m)
      );
    }

    applyContextAndProcess(type, myContext, source, myTypeProcessor);
  }

  /**
   * Returns true when the type was fully handled by expanding it, so doAddType must not process it
   * further. Branches that do not return reach the final check, so an evaluable-only type is never
   * passed on as is, even when expanding it added nothing.
   */
  private boolean addEvaluableOnlyType(@NotNull JSType type, @Nullable PsiElement source) {
    if (type instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)type).getReferencedModule();
      PsiFile scope = ((JSRequireCallExpressionType)type).getScope();

      // The module name is resolved relative to the type's scope file; the type counts as handled
      // only when at least one module resolved, and each module goes through the complexity check.
      if (scope != null) {
        Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);

        if (!elements.isEmpty()) {
          for (PsiElement element : elements) {
            evaluateWithComplexityCheck(
              element,
              JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE,
              module -> addTypeFromExternalModuleReferenceResolveResult(module)
            );
          }

          return true;
        }
      }
    }
    else if (type instanceof JSApplyNewType) {
      // The type acts as the call item of an instance context element, so the base type's
      // construct signature supplies the result; processWithJSElementToApply pops the element
      // again afterwards.
      JSType baseType = ((JSApplyNewType)type).getBaseType();
      myContext.processWithJSElementToApply(
        new JSApplyInstanceContextElement((JSCallItem)type),
        () -> addType(baseType, source)
      );
      return true;
    }
    else if (type instanceof JSApplyCallType) {
      // Counted toward complexity; an evaluable-only base type is substituted first so
      // JSTypeUtils.getReturnType sees a concrete function type.
      getComplexityTracker().accumulateComplexity(() -> {
        JSType baseType = ((JSApplyCallType)type).getBaseType();
        JSType substitute = baseType instanceof JSEvaluableOnlyType ? baseType.substitute() : baseType;
        addReturnType(substitute, ((JSApplyCallType)type), source);
      });
      return true;
    }
    else if (type instanceof JSReferenceType) {
      PsiElement sourceElement = type.getSource().getSourceElement();
      if (sourceElement != null) {
        Collection<PsiElement> declarations = ((JSReferenceType)type).getDeclarations();

        // Several declarations make the reference ambiguous, so the source is marked unknown;
        // above MAX_RESULTS_COUNT_TO_KEEP nothing is added, though the type still counts as
        // handled.
        if (declarations.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);

          if (declarations.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) return true;
        }

        boolean addedFromResolveResult = false;

        for (PsiElement resolvedElement : declarations) {
          boolean addedFromCurrentElement = false;

          if (resolvedElement instanceof JSNamedElement || resolvedElement instanceof ES6ImportExportSpecifier) {
            // This declaration counts as added only when evaluateWithComplexityCheck
            // returns true. When it returns false, the provided-namespace fallback below
            // is tried for the same declaration.
            addedFromCurrentElement = evaluateWithComplexityCheck(
              sourceElement,
              JSEvaluationPlace.TYPEOF_TYPE,
              it -> {
                // Named declarations go straight to addTypeFromResolveResult; import or export
                // specifiers are resolved first, a null resolution counts as empty, and each
                // resolved target is added.
                if (resolvedElement instanceof JSNamedElement) {
                  addTypeFromResolveResult(resolvedElement);
                }
                else {
                  ResolveResult[] specifierResults = ObjectUtils.notNull(
                    ResolveResultSink.resolveImportExportSpecifiers(resolvedElement),
                    ResolveResult.EMPTY_ARRAY
                  );

                  for (ResolveResult specifierResult : specifierResults) {
                    PsiElement element = specifierResult.getElement();
                    if (element != null) {
                      addTypeFromResolveResult(element);
                    }
                  }
                }
              }
            );
          }

          // Declarations that yielded nothing, including those rejected by the complexity check,
          // may still provide a namespace built from the element itself.
          if (!addedFromCurrentElement && resolvedElement instanceof JSElementBase) {
            JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)resolvedElement, false);

            if (namespace != null) {
              addedFromCurrentElement = true;
              addNamespace(namespace, sourceElement);
            }
          }

          addedFromResolveResult |= addedFromCurrentElement;
        }

        // When no declaration yields anything, a static namespace named after the referenced name
        // is added, so the processor still gets a result for the reference.
        if (!addedFromResolveResult) {
          JSQualifiedNameImpl name = JSQualifiedNameImpl.create(((JSReferenceType)type).getReferencedName(), null);
          JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, JSContext.STATIC, sourceElement, false, true, false);
          addNamespace(namespace, sourceElement);
        }

        return true;
      }
    }
    else if (type instanceof JSQualifiedReferenceType) {
      JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)type;

      // For a qualified reference type like A.b, property b is pushed and the qualifier type
      // evaluated; applyContextAndProcess then picks member b out of A's type.
      myContext.processWithJSElementToApply(
        new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()),
        () -> addType(qualifiedReferenceType.getQualifierType(), source)
      );

      return true;
    }
    else if (type instanceof JSReturnedExpressionType) {
      JSExpression expression = ((JSReturnedExpressionType)type).findAssociatedExpression();

      if (expression != null) {
        // The associated expression is evaluated in TYPEOF_TYPE place; if it cannot be found
        // nothing is added, and the final check still reports the type as handled.
        doEvaluateTypes(expression, JSEvaluationPlace.TYPEOF_TYPE);
      }
    }
    else if (type instanceof JSUnionOrIntersectionType) {
      // A union or intersection with at least one evaluable-only option is split so each option
      // can expand itself; unions of plain types go on unsplit.
      if (((JSUnionOrIntersectionType)type).getTypes().stream().map(JSTypeUtils::unwrapDecorations).anyMatch(JSEvaluableOnlyType.class::isInstance)) {
        for (JSType typeOption : ((JSUnionOrIntersectionType)type).getTypes()) {
          doAddType(typeOption, source);
        }
        return true;
      }
    }

    return type instanceof JSEvaluableOnlyType;
  }

  /**
   * Adds nothing when JSTypeUtils cannot compute a return type for this call item.
   */
  private void addReturnType(@NotNull JSType functionType, @NotNull JSApplyCallType callItem, @Nullable PsiElement source) {
    JSType returnType = JSTypeUtils.getReturnType(functionType, callItem);
    if (returnType != null) {
      addType(returnType, source);
    }
  }

  /**
   * Substitutes evaluable types and evaluates generics against the processed expression. If the
   * apply stack is non-empty, pops the top element, transforms the type by it, recurses with the
   * remaining stack, then pushes the element back, so callers see the stack unchanged. Example:
   * for await p the stack holds an unwrap element; Promise<string> becomes string, which reaches
   * the processor once the stack is empty.
   */
  public static void applyContextAndProcess(@NotNull JSType _type,
                                            @NotNull JSEvaluateContext context,
                                            @Nullable PsiElement source,
                                            @NotNull JSTypeProcessor processor) {
    if (_type instanceof JSEvaluableType) {
      _type = _type.substitute();
    }
    _type = JSDialectSpecificHandlersFactory.forElement(context.getProcessedExpression()).getGenericTypeEvaluator()
      .evaluateGenerics(_type, context.getProcessedExpression(), null);

    if (!context.isJSElementsToApplyEmpty()) {
      final JSApplyContextElement toApply = context.popJSElementToApply();
      if (toApply instanceof JSApplyCallElement) {
        // Calling a type without a usable signature gives never for a strict, non-any TypeScript
        // type, and any otherwise; both carry the method expression as source.
        JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyCallElement)toApply);
        if (returnType == null) {
          JSExpression expression = ((JSApplyCallElement)toApply).getMethodExpression();
          returnType = !(_type instanceof JSAnyType) && _type.isSourceStrict() && _type.isTypeScript() && expression != null
                       ? new TypeScriptNeverJSTypeImpl(expression)
                       : JSAnyType.get(expression, false);
        }
        // The source is dropped because a call result is not the element the reference resolved
        // to.
        applyContextAndProcess(returnType, context, null, processor);
      }
      else if (toApply instanceof JSApplyPropertyElement) {
        // Each member found for the property is narrowed by type guards and processed with the
        // member element as its new source.
        JSApplyContextUtil.processProperty((JSApplyPropertyElement)toApply, _type,
                                           (newType, element) -> applyContextAndProcess(
                                             getGuardedTypeByEvaluateContext(newType, context, source), context, element,
                                             processor));
      }
      else if (toApply instanceof JSApplyIndexedAccessElement) {
        JSApplyContextUtil.processDestructuringArray((JSApplyIndexedAccessElement)toApply, _type,
                                                     componentType -> applyContextAndProcess(componentType, context, null,
                                                                                             processor));
      }
      else if (toApply instanceof JSApplyInstanceContextElement) {
        JSCallItem callItem = ((JSApplyInstanceContextElement)toApply).getCallItem();
        boolean processed = false;
        if (callItem != null) {
          // A construct-signature result ends the instance handling; a void result counts as
          // handled but is not processed, so nothing is added for it.
          JSType returnType = JSTypeUtils.getReturnType(_type, callItem);
          if (returnType != null) {
            processed = true;
            if (!(returnType instanceof JSVoidType)) {
              applyContextAndProcess(returnType, context, source, processor);
            }
          }
        }
        // Without a construct result, a named type not yet in instance context is copied into
        // instance context, so new Foo() yields an instance of Foo; a named type already in
        // instance context adds nothing.
        if (!processed && _type instanceof JSNamedType &&
            ((JSNamedType)_type).isStaticOrInstance() != JSContext.INSTANCE) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.INSTANCE);
          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (toApply instanceof JSApplyStaticContextElement) {
        // Static context only changes named types that are not static yet; other types add
        // nothing.
        if (_type instanceof JSNamedType && ((JSNamedType)_type).isStaticOrInstance() != JSContext.STATIC) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.STATIC);
          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (toApply instanceof JSUnwrapPromiseTypeElement) {
        // await on a non-promise type adds nothing here.
        JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(_type);
        if (unwrapped != null) {
          applyContextAndProcess(unwrapped, context, source, processor);
        }
      }
      // The popped element must go back, because the caller, for example
      // processWithJSElementToApply, pops its own element again afterwards.
      context.pushJSElementToApply(toApply);
      return;
    }

    JSType type;
    // Inside a guessed context a strict type would look declared, so strictness is removed from it
    // and all nested types.
    if (context.isTypeGuessed() && _type.getSource().isStrict()) {
      type = JSTypeUtils.copyWithStrictRecursive(_type, false);
    }
    else {
      type = _type;
    }
    type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, context.getProcessedExpression());
    // An object literal stored in a variable loses its freshness, so it is no longer treated as a
    // fresh literal.
    if (type instanceof JSFreshObjectLiteralType && context.getSource() instanceof JSVariable) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }
    processor.process(type, context, source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Applies pending instance, static and property elements to a namespace, consuming them from the
   * top. It stops at the first other kind, such as a call, and in that case the processor is not
   * called at all. Example: namespace a with property b on top and an instance element below
   * becomes static a.b, then instance a.b, then is processed.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    // The list is only allocated when something may be popped; the empty-stack case keeps an
    // immutable empty list.
    final List<JSApplyContextElement> elementsToApply = context.isJSElementsToApplyEmpty()
                                                        ? ContainerUtil.emptyList()
                                                        : new SmartList<>();
    while (!context.isJSElementsToApplyEmpty()) {
      final JSApplyContextElement toApply = context.peekJSElementToApply();
      if (toApply instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (toApply instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (toApply instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)toApply).getName();

        // The source is cleared because the nested namespace no longer stands for the original
        // source element.
        source = null;
        namespace = JSNamedTypeFactory
          .createNamespace(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()), JSContext.STATIC, null,
                           namespace.isSourceStrict());
      }
      else {
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }
    // Only a fully consumed stack reaches the processor; a namespace cannot stand for a call or
    // index result.
    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }

    // restore the popped elements in their original order
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  /**
   * Null is a no-op. The ResolveProcessor path runs under processItem, so re-entry marks the
   * processor's state undefined; other processors take the cached-result path.
   */
  protected void evaluateTypes(@Nullable final JSExpression rawqualifier,
                               @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (rawqualifier == null) return;
    if (myTypeProcessor instanceof ResolveProcessor) {
      processItem(rawqualifier, place, expression -> doEvaluateTypes(rawqualifier, place));
    }
    else {
      evaluateCachedTypes(rawqualifier);
    }
  }

  /**
   * Central dispatch on the expression kind. Each branch either adds types, marks the expression
   * unknown, or does both through nested calls; a few branches silently add nothing, as noted
   * below.
   */
  private void doEvaluateTypes(@Nullable JSExpression rawqualifier,
                               @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    {
      // An inline type-cast comment overrides everything else, but it is only read when the
      // expression is in the current file with AST access.
      if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
        JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);

        if (typecast != null) {
          addType(typecast, null);
          return;
        }
      }
    }

    if (rawqualifier instanceof JSDefinitionExpression) {
      // A definition expression is typed by the expression it wraps.
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;

      // A bare undefined keyword gets the undefined type with a strict source, without resolving
      // anything.
      if (referenceExpression.getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }

      processRefExpr(referenceExpression);
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;

      boolean typeFound = false;
      JSType evaluatedJsType = null;
      // Logical not and delete always give boolean.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
        typeFound = true;
      }
      else if (JSTokenTypes.PLUS == sign || JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign || JSTokenTypes.MINUS == sign) {
        // A signed literal such as -3 gets the literal's own type through
        // addTypeFromLiteralExpression.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          // a signed literal such as "-3" gets the type of the literal itself
          addTypeFromLiteralExpression(prefixExpression);
          typeFound = true;
        }
        else if (!DialectDetector.isActionScript(rawqualifier)) {
          // Outside ActionScript numeric prefix operators give number, or bigint when the operand
          // is bigint.
          addNumericOperatorType(prefixExpression.getExpression(), prefixExpression);
          typeFound = true;
        }
        else {
          // In ActionScript the operand's type text is reused, so ++i on an int stays int.
          final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
          if (type != null) {
            evaluatedType = type.getTypeText();
            typeFound = true;
          }
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // typeof gives a union of string-literal types, one per entry of TYPEOF_VALUES, outside
        // ActionScript, and plain string inside it.
        if (!DialectDetector.isActionScript(rawqualifier)) {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
          evaluatedJsType = new JSCompositeTypeImpl(
            typeSource,
            ContainerUtil.map(
              JSCommonTypeNames.TYPEOF_VALUES, (typeofValue) -> new JSStringLiteralTypeImpl(typeofValue, true, typeSource)));
        } else {
          evaluatedType = "string";
        }
        typeFound = true;
      } else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element is pushed and popped by hand around the operand, so the operand's
        // promise type is unwrapped; with a non-empty stack evaluateCachedTypes evaluates directly
        // instead of reusing the cache.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);

        if (prefixExpression.getExpression() != null) {
          evaluateCachedTypes(prefixExpression.getExpression());
        }
        myContext.popJSElementToApply();
        return;
      }

      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      } else if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      // Any other prefix sign, or a failed ActionScript operand lookup, marks the expression
      // unknown.
      if (!typeFound) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = postfixExpression.getOperationSign();
      // Postfix ++ and -- are numeric outside ActionScript and keep the operand type inside it;
      // other postfix signs add nothing.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, postfixExpression.getExpression());
        }
        else {
          addNumericOperatorType(postfixExpression.getExpression(), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();

      // A binary expression missing an operand adds nothing and is not marked unknown.
      if (lOperand != null && rOperand != null) {
        if (sign ==  JSTokenTypes.AS_KEYWORD) {
          resolveAsBinaryOperationExpression(rawqualifier, rOperand);
        }
        else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
                 JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.IS_KEYWORD) {
          // Relational, equality and is operators always give boolean, with a non-strict source.
          addType(
            new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE),
            null);
        }
        else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                 sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {

          // Because && binds tighter than ||, division always takes the numeric path, while
          // bitwise or, and, xor, minus, ** and multiplicative operators do so only outside
          // ActionScript; the result is number, or bigint when the left operand is bigint.
          if (sign == JSTokenTypes.DIV || (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                                           sign == JSTokenTypes.MINUS || sign == JSTokenTypes.MULTMULT ||
                                           JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) &&
                                          !DialectDetector.isActionScript(rawqualifier)) {
            addNumericOperatorType(lOperand, rawqualifier);
          }
          else {
            // The remaining operators, such as plus and logical operators, need both operand
            // types, taken through the cache.
            JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
            JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));

            if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND ||
                sign == JSTokenTypes.QUEST_QUEST) {
              evaluateAndOrOrType(rawqualifier, sign, lProcType, rProcType);
            }
            else {
              evaluatePlusType(binaryExpression, lProcType, rProcType);
            }
          }
        }
        else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
          JSTypeEvaluationResult result = null;

          // ActionScript types an assignment by its left side first; otherwise, or when that
          // fails, the right side's cached result is replayed element by element.
          if (DialectDetector.isActionScript(rawqualifier)) {
            result = getTypeEvaluationResultInContext(lOperand);
          }
          if (result == null) {
            result = getTypeEvaluationResultInContext(rOperand);
          }

          if (result != null) {
            for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : result.getResults()) {
              addTypeEvaluationResultElement(element);
            }
          }
          else {
            myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
        else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
          // Shift operators take the left operand's type, or mark the expression unknown.
          simpleEvalType(rawqualifier, lOperand);
        }
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      final JSArrayLiteralExpression literal = (JSArrayLiteralExpression)rawqualifier;

      JSType type;
      // A non-empty array gets the common type of its elements; an empty one gets any[] in
      // TypeScript and the named type Array elsewhere.
      if (!literal.isEmpty()) {
        type = getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      }
      else {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        if (DialectDetector.isTypeScript(rawqualifier)) {
          type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
        }
        else {
          type = JSNamedTypeFactory.createType("Array", typeSource, JSContext.INSTANCE);
        }
      }
      addType(type, rawqualifier);
      // A ResolveProcessor also receives the array literal itself, which
      // getComponentTypeFromArrayExpression later uses to pick elements by index.
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property value types are only evaluated when the literal is in the current file with AST
      // access; otherwise only declared property types are used.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isAstAccessAllowed(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression(), place);
    }
    else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      // super uses the enclosing class; processSuperQualifierExpression adds nothing when there is
      // none.
      JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;
      JSExpression thenPart = conditionalExpression.getThen();
      JSExpression elsePart = conditionalExpression.getElse();
      // A missing branch gives null, while a branch whose type cannot be found gives any; the two
      // are combined by getBestChoiceType, and nothing is added only when both branches are
      // missing.
      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);
      if (thenType != null || elseType != null) {
        JSType common = TypeScriptTypeRelations.getBestChoiceType(
          thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (rawqualifier instanceof JSEmptyExpression) {
      // An empty expression is undefined, with a non-strict source.
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }

  /**
   * The result type depends only on expressionToGetType, while evaluatedExpression supplies the
   * source; for x / 2 with x a bigint the result is bigint, and with x a number it is number.
   */
  private void addNumericOperatorType(JSExpression expressionToGetType, JSExpression evaluatedExpression) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    final JSType expressionType = getExpressionTypeInContext(expressionToGetType);
    if (expressionType instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource,  JSTypeContext.INSTANCE), evaluatedExpression);
    }
    else {
      addType(new JSNumberType(true, typeSource,  JSTypeContext.INSTANCE), evaluatedExpression);
    }
  }

  /**
   * A string on either side gives string; int or uint on both sides gives int; any mix of number,
   * int and uint gives number; bigint on both gives bigint; anything else is unknown. Example: "a"
   * + 1 gives string, while a bigint plus a number is unknown. The source is strict only in
   * TypeScript.
   */
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = null;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression, DialectDetector.isTypeScript(binaryExpression));
    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
      evaluatedType =  new JSStringType(true, typeSource,  JSTypeContext.INSTANCE);
    } else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
               (rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType =  new JSIntType(true, typeSource,  JSTypeContext.INSTANCE);
    } else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
               (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType =  new JSNumberType(true, typeSource,  JSTypeContext.INSTANCE);
    } else if (lProcType instanceof JSBigIntType && rProcType instanceof JSBigIntType) {
      evaluatedType = new JSBigIntType(true, typeSource,  JSTypeContext.INSTANCE);
    }
    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Both operand types are added as separate results, without narrowing by the operator, so a || b
   * yields the types of a and b; the expression is unknown only when neither has a type.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression expression,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    if (lProcType != null) addType(lProcType, expression);
    if (rProcType != null) addType(rProcType, expression);
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(expression);
    }
  }

  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression indexedAccess) {
    return addComponentTypeFromArrayExpression(indexedAccess, indexedAccess.getQualifier());
  }

  /**
   * Each JS file a dynamic import resolves to is processed as a module, without the legacy
   * default-export fallback.
   */
  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    for (PsiElement module : importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) {
        addTypeFromModuleFile((JSFile)module, importCall, false);
      }
    }
  }

  private void processThisQualifierExpression(@NotNull JSThisExpression thisExpression) {
    // An explicit this parameter overrides the enclosing class, so then the class is not looked
    // up.
    final JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(thisExpression) ? null : JSResolveUtil.getClassOfContext(thisExpression, true);

    if (jsClass != null) {
      // this in a static member refers to the class itself, so the type is built in static
      // context.
      JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(thisExpression) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(thisExpression, jsClass, staticOrInstance);
    }
    else {
      PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(thisExpression);
      processThisQualifierInExecutionScope(thisExpression, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull JSThisExpression thisExpression, @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();
    // A class without a qualified name adds nothing and is not marked unknown.
    if (name != null) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(thisExpression, true);
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    return JSNamedTypeFactory.copyWithJSContext(
      getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()),
      staticOrInstance);
  }

  /**
   * Tries in order: the JSDoc context type on the enclosing scope, the resolved context, then, for
   * a function expression passed as an argument, the this type of its expected function type. It
   * marks this unknown only when all fail.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    JSType type;
    if ((type = JSDocumentationUtils.findContextType(thisScope)) != null) {
      addType(type, null);
    } else if ((type = JSContextResolver.resolveContext(thisQualifier)) != null) {
      addType(type, thisQualifier);
    } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList)  {
      JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType(((JSFunctionExpression)thisScope), getContextualExpectedTypeKind());
      funcType = JSTypeUtils.getValuableType(funcType);
      if (funcType instanceof JSFunctionTypeImpl) {
        type = ((JSFunctionTypeImpl)funcType).getThisType();
        if (type != null) {
          addType(type, thisQualifier);
        }
      }
    }
    if (type == null) {
      myTypeProcessor.setUnknownElement(thisQualifier);
    }
  }

  /**
   * In x as T, when T resolves to a variable declared with the named type Class, the result is
   * any; otherwise a type is parsed from the text of T with a non-strict source.
   */
  private void resolveAsBinaryOperationExpression(JSExpression expression, JSExpression rOperand) {
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      final PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();

      if (resolve instanceof JSVariable) {
        final JSType type = ((JSVariable)resolve).getJSType();

        if (type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) isClassCast = true;
      }
    }

    if (isClassCast) {
      addType(JSAnyType.get(expression, false), expression);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
      addType(JSTypeUtils.createType(rOperand.getText(), source), null);
    }
  }

  /**
   * Only the first superclass is used, as a named type in UNKNOWN context; a class without
   * superclasses adds nothing.
   */
  protected void processSuperQualifierExpression(JSSuperExpression superExpression,  @Nullable JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        final String name = aClass.getQualifiedName();

        if (name != null) {
          addType(
            JSNamedTypeFactory
              .createType(name, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.UNKNOWN),
            aClass);
        }
      }
    }
  }

  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = getExpressionTypeInContext(part);
      if (partType == null) {
        partType = JSAnyType.get(conditionalExpression, false);
      }
    }
    return partType;
  }

  @Nullable
  protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    // Goes through JSResolveUtil's element type lookup in DEFAULT place, and so through the cache
    // and the recursion guard.
    return JSResolveUtil.getElementJSType(toEvaluate, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  @Nullable
  protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    return toEvaluate == null ? null : getExpressionType(toEvaluate);
  }

  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression arrayLiteral,
                                               @NotNull Stream<JSExpression> expressions) {
    DialectOptionHolder dialectOfElement = DialectDetector.dialectOfElement(arrayLiteral);
    // Providers are lazy, so getCommonType evaluates element types only when it needs them; each
    // provider runs with no evaluation limit.
    List<JSTypeUtils.TypeProvider> providers =
      expressions.
        map(el -> () -> getExpressionTypeForArrayLiteral(arrayLiteral, el, dialectOfElement, null)).
        collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, arrayLiteral, true);

    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(arrayLiteral, true));
  }

  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteral,
                                                    @Nullable JSExpression expression,
                                                    @Nullable DialectOptionHolder holder,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    // Spread elements give their iterable component type, other elements are first tried as
    // constants, and a hole gives the named type null.
    JSType exprType = null;
    if (expression instanceof JSSpreadExpression) {
      exprType = getArrayElementTypeFromSpread((JSSpreadExpression)expression);
    } else if (expression != null) {
      exprType = getTypeFromConstant(expression);
    } else {
      // an array hole is typed as null
      exprType = createNullType(arrayLiteral);
    }

    // Full evaluation only happens when the cheap paths found nothing and the limit allows it;
    // decrementAndGet() >= 0 means a limit of 3 permits 3 full evaluations, and the fourth is
    // skipped.
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getExpressionTypeInContext(expression);
    }

    return widenExpressionTypeByContextualType(expression, holder != null && holder.isTypeScript, exprType);
  }

  @Nullable
  private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    JSType type = getExpressionTypeInContext(expression.getExpression());
    return type == null ? null : JSTypeUtils.getIndexableComponentType(type);
  }

  /**
   * This base version ignores the expression and dialect and only widens literal types and expands
   * enum literal types through JSTypeUtils; subclasses may use the other arguments.
   */
  @Nullable
  protected JSType widenExpressionTypeByContextualType(JSExpression expression, boolean isTypeScript, JSType exprType) {
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(exprType));
  }

  @NotNull
  protected JSType createNullType(@Nullable JSExpression expression) {
    return JSNamedTypeFactory.createType("null",
                                         JSTypeSourceFactory.createTypeSource(expression, true),
                                         JSContext.INSTANCE);
  }

  protected void addTypeFromLocalName(PsiNamedElement resolveResult) {
    final String name = resolveResult.getName();
    // Only named elements in plain JavaScript get a static namespace from their simple name.
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true);
      addNamespace(ns, resolveResult);
    }
  }

  protected boolean evaluateDialectSpecificTypes(JSExpression expression) {
    return false;
  }

  protected void evaluateNewExpressionTypes(JSNewExpression newExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSExpression methodExpr = newExpression.getMethodExpression();
    // new Foo() pushes an instance element carrying the new expression and evaluates Foo under it.
    myContext.processWithJSElementToApply(
      new JSApplyInstanceContextElement(newExpression),
      () -> evaluateTypes(methodExpr, place)
    );
  }

  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    // Without AST access the stub-safe method expression is used, with an instance element for new
    // and a stub-derived call element otherwise, and it is evaluated through the cache.
    if (!isAstAccessAllowed(callExpression)) {
      final JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
      if (methodExpression != null) {
        final JSApplyContextElement applyContextElement = callExpression instanceof JSNewExpression ?
                                                    new JSApplyInstanceContextElement(callExpression)
                                                    : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);
        getEvaluationContext().processWithJSElementToApply(applyContextElement,
                                                                          () -> evaluateCachedTypes(methodExpression));
      }
      return;
    }

    var methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      var dialect = DialectDetector.dialectOfElement(callExpression);
      var isTypeScript = dialect != null && dialect.isTypeScript;
      // In JavaScript, x.create(arg) may name the created type directly; if that is not handled,
      // evaluation continues as an ordinary call.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        final boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      } else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // Outside TypeScript, f.call(...) and f.apply(...) are evaluated as calls of f itself when
        // call or apply resolves into the ECMAScript library files.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        // Outside TypeScript, for [a, b].reduce(...) the first array element becomes the
        // expression evaluated under the call element.
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else if (processRequireMethodCall(callExpression, invoked, isTypeScript)) return;
      else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
        // goog.require calls are typed from the required module and end evaluation here.
        addTypeFromGclRequireCall(callExpression);
        return;
      }
    }

    // Every other call pushes the call element and evaluates the, possibly rewritten, method
    // expression; the local copy is needed because the lambda requires an effectively final
    // variable.
    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression);
    var finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(finalMethodExpression, place));
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    boolean typeGuessed = myContext.isTypeGuessed();
    // In TypeScript, types reached through goog.require are marked as guessed; the original flag
    // is restored at the end.
    if (!typeGuessed && DialectDetector.isTypeScript(callExpression)) {
      myContext.setTypeIsGuessed(true);
    }
    JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    boolean resolvedToModule = false;
    if (reference != null) {
      ResolveResult[] results = reference.multiResolve(false);
      for (ResolveResult result : results) {
        PsiElement element = result.getElement();
        // Only implicit elements with the gcl user string in a JS file count as modules; the file
        // is processed as a module, and its exports element too when exactly one exists.
        if (element instanceof JSImplicitElement &&
            "gcl".equals(((JSImplicitElement)element).getUserString())) {
          PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromModuleFile((JSFile)file);
            final Collection<JSPsiElementBase> exportsList =
              JSClassResolver.getInstance().findElementsByQNameIncludingImplicit("exports", file);
            if (exportsList.size() == 1) {
              processWithEvaluationGuard(exportsList.iterator().next(), JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT,
                                         this::addTypeFromResolveResult);
            }
          }
        }
      }
      // If no module matched, the reference's qualified name becomes a static namespace so the
      // reference is still typed.
      if (!resolvedToModule) {
        final JSQualifiedName qName = reference.getQualifiedName();
        final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }
    myContext.setTypeIsGuessed(typeGuessed);
  }

  /**
   * Returns true only when the call was handled as a require. Too many modules returns false after
   * marking the call unknown, so the caller goes on with ordinary call evaluation.
   */
  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @Nullable JSReferenceExpression invoked, boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class)
        .warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }
    else if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        // Inside an AMD module the first argument is the module reference literal; each resolved
        // module is added through addTypeFromAmdModule.
        final JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
        boolean result = false;
        for (PsiElement module : modules) {
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      else {
        final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
        try {
          final boolean oldIsTypeGuessed = myContext.isTypeGuessed();
          if (isTypeScript) {
            // in TypeScript, types taken from required modules are marked as guessed
            myContext.setTypeIsGuessed(true);
          }
          // The invoked reference becomes the processed expression while modules are added, so
          // type guards and place-dependent lookups see the require call; the finally block
          // restores the previous one even if adding throws.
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
   * Returns the first element of an array literal qualifier, or the method expression unchanged
   * when the qualifier is not an array literal or the array is empty.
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

  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      Ref<Boolean> referencesLib = Ref.create(false);
      // The qualifier is guarded in CALL_FUNCTION place; on re-entry the check does not run and
      // the original method expression is kept.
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
   * When the resolved create function has a strict return type, this returns false and the
   * ordinary call path uses that type. Otherwise a quoted first argument or a reference argument
   * names the type, so x.create('a.B') gives a.B in UNKNOWN context; the call counts as handled
   * even if no name could be read.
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

  /**
   * The module is guarded in EXTERNAL_MODULE place, so a module that ends up requiring itself
   * stops instead of recursing.
   */
  protected void addModuleFromRequire(PsiElement element, JSCallExpression callExpression) {
    processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE, module -> addTypeFromExternalModuleReferenceResolveResult(module));
  }

  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable final PsiElement resolve) {
    if (resolve == null) {
      return;
    }

    // JS files are processed as modules; JSON files as resolved elements, which lets a pending
    // property element select a member; stylesheets go straight to the processor, ignoring the
    // apply stack; anything else as a resolve result.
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
    // The flag is true when the processed expression sits in a JS file without ES6 syntax, and
    // false when there is no processed expression.
    boolean isEs6Module = placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax();
    addTypeFromModuleFile(jsFile, place, isEs6Module);
  }

  protected void addTypeFromModuleFile(@NotNull JSFile jsFile, @Nullable PsiElement source, boolean processDefaultExportForLegacyCompatibility) {
    // The file itself is processed first, then each exported element under the EXPORTED_ELEMENT
    // guard.
    applyContextAndProcessResolvedElement(jsFile);
    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));
    // With no exports, a JavaScript requester, an ES6 target file and the flag set, the default
    // export stands in; export default x is resolved locally, and if that fails nothing is
    // exported.
    if (exportedElements.isEmpty() &&
        source != null &&
        DialectDetector.isJavaScript(source) &&
        jsFile.hasES6Syntax() &&
        processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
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

  /**
   * Resolves export default name within the file by its reference text; without a reference text
   * it uses the stub-safe exported element; null when neither is available.
   */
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
   * A reference to the CommonJS exports object is typed as both module.exports and exports, so
   * members assigned through either form are found.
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

  /**
   * Returns whether a type was found. Without AST access (files other than the target are allowed)
   * the top apply element decides: a call gives the return type from the hierarchy, new gives the
   * constructor name type, anything else gives the signature type plus a local-name namespace, and
   * the result is always true.
   */
  protected boolean processFunction(@NotNull final JSFunction function) {
    if (!isAstAccessAllowed(function, true)) {
      final JSApplyContextElement peek = getEvaluationContext().peekJSElementToApply();
      if (peek instanceof JSApplyCallElement) {
        final JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);

        if (type != null) {
          // The top element is hidden because the type added is already the call's result;
          // skipGuard avoids narrowing it as if it were the reference.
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

    // Getters are typed by their return type and setters by their parameter type, because reading
    // the property yields the value, not the accessor.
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
      // A function written in TypeScript gets the function type parsed from its signature.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
      } else {
        JSExpression returned;
        // A function in the current file that returns a single expression gets a function type
        // built from its parameters and that expression's evaluated type; tree loading is forced
        // to find the returned expression.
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
            // Any other named JS function gives a static named type from its qualified name, so
            // Foo refers to the constructor; anonymous functions give a generic function type.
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
      // Under a call or new element the top element is hidden while the callback runs; under new,
      // a missing constructor name type makes the function report no type.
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

  /**
   * A class constructor gives an instance of its class, or null when the class has no qualified
   * name. An anonymous function that is the default export gives the explicitly declared type
   * "default". Any other named function gives an instance-context namespace of its qualified name.
   */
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
    // Outside TypeScript, X.prototype is evaluated as X under an instance element, so prototype
    // members are looked up on instances of X.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      JSExpression exprQualifier = expression.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    }

    // In JavaScript, x.constructor is evaluated as x under a static element, giving the class
    // rather than the instance.
    if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      JSExpression qualifier = expression.getQualifier();
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE,
                                              () -> evaluateTypes(qualifier, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
        return;
      }
    }

    // A reference to the exports object in JavaScript is typed by the module export namespaces and
    // resolves nothing else.
    if (JSSymbolUtil.isExplicitExportReference(expression) &&
        DialectDetector.isJavaScript(expression)) {
      addDefaultExportNamespaces(expression, myContext, myTypeProcessor);
      return;
    }

    boolean hasSomeType = myContext.processExpression(expression, () -> {
      boolean _hasSomeType = false;
      final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
      // A resolve that is not strict marks the result as guessed; the flag is only ever turned on
      // here, never off.
      if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
        myContext.setTypeIsGuessed(
          myContext.isTypeGuessed() || !JSResolveUtil.isResolveStrict(expression, resolveResults));
          for (ResolveResult r : resolveResults) {
            _hasSomeType |= addTypeFromResolveResult(referenceName, r);
          }
        }
      return _hasSomeType;
    });

    if (!DialectDetector.isActionScript(expression)) {
      // The reference at the start of a call chain decides the jQuery-based additional types;
      // ActionScript skips them.
      final JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);

      hasSomeType |= addAdditionalTypes(localQualifier, expression);
    }

    // An unresolved reference under an instance element still gets a type built from its name, so
    // new Foo() with Foo unresolved yields Foo; otherwise it is marked unknown.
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

  /**
   * A result with no element contributes nothing; otherwise the import namespace is added before
   * the element itself.
   */
  protected boolean addTypeFromResolveResult(String referenceName, ResolveResult resolveResult) {
    PsiElement element = resolveResult.getElement();
    if (element == null) {
      return false;
    }
    addLocalNamespaceFromImport(referenceName, resolveResult);
    return addTypeFromResolveResult(element);
  }

  /**
   * Adds a static namespace for an ES6 import specifier whose declared name equals the reference
   * name, with the import as its source.
   */
  protected void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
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
    ResolveResult[] results = qualifier.multiResolve(false);
    return results;
  }

  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] _refResults) {
    // Fewer than 20 results are always processed; 20 or more are skipped unless they are
    // TypeScript declaration merging.
    if (_refResults.length < 20) return false;
    return !JSResolveUtil.isTypeScriptDeclarationMerging(_refResults);
  }

  /**
   * The context source is set to the element as resolved, before any proxy is replaced, and type
   * guards later narrow against it. A proxy element is then replaced by its backing element for
   * all further checks.
   */
  protected final boolean addTypeFromResolveResult(@NotNull PsiElement _refResult) {
    myContext.setSource(_refResult);
    PsiElement refResult;

    if (_refResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      refResult = ((TypeScriptProxyImplicitElementWithBackingItem)_refResult).getBackingElement();
    }
    else {
      refResult = _refResult;
    }

    // Both handler methods run for every handler, and the first handler where either returns true
    // ends processing with nothing else added.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // important: avoid short-circuit here
      if (handler.addTypeFromResolveResult(this, myContext, refResult) |
          handler.addTypeFromResolveResult(this, refResult, false))
        return true;
    }

    // An alias doc tag adds a static namespace for the alias path, and processing continues with
    // the element itself.
    final JSDocComment alias = JSStubBasedPsiTreeUtil.findOwnDocComment(refResult);
    if (alias != null) {
      final String aliasPath = alias.getAlias_2();
      if (aliasPath != null) {
        addType(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(aliasPath), JSContext.STATIC, alias), alias);
      }
    }
    if (refResult instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)refResult);
      return true;
    }

    return addTypeFromElementResolveResult(refResult);
  }

  /**
   * The processed expression, guessed flag and apply stack size are recorded first; the end of the
   * method pops back to that size and restores the flag, because the destructuring branches push
   * elements and several branches change the flag.
   */
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {

    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    final boolean typeIsGuessed = myContext.isTypeGuessed();
    int jsElementsToApplySize = myContext.getJSElementsToApply().size();
    JSType t = jsVariable.getJSType();

    final boolean isDestructuringType = t instanceof JSDestructuringTypeImpl;
    if (isDestructuringType) {
      // will be resolved later
      t = null;
    }

    // An untyped parameter is first tried as an AMD require argument, which ends processing when
    // it yields a module, then given its contextual type; both need AST access.
    if (t == null && jsVariable instanceof JSParameter) {
      if (isAstAccessAllowed(jsVariable)) {

        if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;

        t = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable, myContext, getContextualExpectedTypeKind());
      }
    }

    JSFunctionExpression functionExpression = null;
    // A rest parameter ...xs declared as T becomes T[], with its source taken from T or from the
    // parameter's explicit declaration; a rest type gives its iterable type.
    if (jsVariable instanceof JSParameter && ((JSParameter)jsVariable).isRest()) {
      if (!(t instanceof JSRestTypeImpl)) {
        JSTypeSource source = t != null ? t.getSource() : JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
        t = new JSArrayTypeImpl(t, source);
      }
      else {
        t = ((JSRestTypeImpl)t).getIterableType();
      }
    }

    t = substituteThisType(t, jsVariable);

    // Enum types go through the modifyTypeForEnumType hook, which returns them unchanged in this
    // base class.
    if (t instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)t).resolveType(); // make proper enum modification
      if (resolvedTypeInfo.isEnum()) t = modifyTypeForEnumType((JSResolvableType)t, jsVariable);
    }

    JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t);
    // A static import type with exactly one declaration is evaluated as that module, and the
    // variable's own type is not added.
    if (expanded instanceof JSTypeImpl) {
      final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)expanded).resolveType();
      if (TypeScriptUtil.isImportType(expanded) &&
          resolvedTypeInfo.getDeclarations().size() == 1 &&
          ((JSTypeImpl)expanded).getTypeContext() == JSTypeContext.STATIC
      ) {
        addTypeFromExternalModuleReferenceResolveResult(resolvedTypeInfo.getDeclarations().iterator().next());
        return;
      }
    }

    // useVariableType is true for any non-null type here, and subclasses may narrow it.
    boolean useVariableType = useVariableType(t);
    if (useVariableType && t.isJavaScript() && t instanceof JSCodeBasedType && !(t instanceof JSRequireCallExpressionType)) {
      // in the current file, evaluate the variable from its AST instead
      if (isFromCurrentFile(jsVariable)) {
        useVariableType = false;
      }
    }
    // A usable declared type is added with the marker source and ends the lookup for the
    // variable's type.
    if (useVariableType) addType(t, EXPLICIT_TYPE_MARKER_ELEMENT);
    else {
      if (jsVariable instanceof JSVariable) {
        // The rightmost initializer is used, so in a = b = function() {} the function is found.
        JSExpression initializer = JSPsiImplUtils.getRightmostInitializer(jsVariable);
        if (initializer instanceof JSFunctionExpression) functionExpression = (JSFunctionExpression)initializer;
      }

      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isAstAccessAllowed(jsVariable)) {
        JSInitializerOwner initializerOwner = null;
        final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
        // In TypeScript a destructuring parent with a declared type is searched with a separate
        // context; if one is found, that context's apply elements, the path inside the parent, are
        // copied onto this context's stack so the path is applied to the parent's type.
        if (isTypeScript) {
          Condition<JSInitializerOwner> search = e -> {
            PsiElement e_ = e;

            final JSTypedEntity te = ObjectUtils.tryCast(e_, JSTypedEntity.class);

            return te != null && te.getJSType() != null;
          };

          final JSEvaluateContext evaluateContext = new JSEvaluateContext(myContext.targetFile);
          final JSInitializerOwner typed = JSDestructuringUtil.findDestructuringParent(jsVariable, evaluateContext, search);
          if (search.value(typed)) {
            initializerOwner = typed;

            StreamEx.of(evaluateContext.getJSElementsToApply().descendingIterator()).forEach(jsApplyContextElement -> {
              myContext.pushJSElementToApply(jsApplyContextElement);
            });
          }
        }

        // Otherwise the nearest destructuring parent with either a type or its own initializer is
        // searched in this context, which may push path elements too.
        if (initializerOwner == null) {
          Condition<JSInitializerOwner> search =
            e -> {
              PsiElement e_ = e;
              final JSTypedEntity te = ObjectUtils.tryCast(e_, JSTypedEntity.class);

              return te != null && te.getJSType() != null || e_ instanceof JSInitializedEntity && ((JSInitializedEntity)e_)
                .hasOwnInitializer();
            };
          initializerOwner = JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, search);
        }

        JSInitializerOwner _initializerOwner = initializerOwner;
        JSExpression initializer = initializerOwner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(initializerOwner.getContainingFile(), () -> _initializerOwner.getInitializer())
                                                            : null;

        // A TypeScript parent with a type annotation supplies the type; it is marked guessed
        // unless the variable's own type was a destructuring type.
        if (isTypeScript &&
            initializerOwner instanceof JSTypeDeclarationOwner &&
            ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          myContext.setTypeIsGuessed(!isDestructuringType);
          addType(((JSTypeDeclarationOwner)initializerOwner).getJSType(), initializerOwner);
        }
        else if (initializer != null) {
          // In JavaScript a non-const variable reassigned within its scope may hold other values,
          // so its initializer's type is marked as guessed.
          if (jsVariable instanceof JSVariable && !isTypeScript && !jsVariable.isConst() && JSTreeUtil.hasLocalReassignments(
            (TreeElement)jsVariable.getNode(), ((JSVariable)jsVariable).hasBlockScope())) {
            myContext.setTypeIsGuessed(true);
          }
          addTypeFromInitializer(initializer);
        }
        else if (t == null && jsVariable instanceof JSVariable && JSPsiImplUtils.isForStatementDeclaration((JSVariable)jsVariable)) {
          PsiElement forStatement = JSResolveUtil.findParent(jsVariable);
          t = addLoopVariable(processedExpression, jsVariable, (JSForInStatement)forStatement);
        }
        else if (processedExpression != null && t == null) {
          // With no known type, type guards on the processed expression may still supply one;
          // otherwise the variable is marked unknown.
          t = getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT); // variable type is not known
          if (t != null) {
            myContext.setTypeIsGuessed(JSTypeUtils.isStrictType(t));
            doAddType(t, EXPLICIT_TYPE_MARKER_ELEMENT);
          }
          else {
            myTypeProcessor.setUnknownElement(jsVariable);
          }
        }
      }
      else {
        // Without AST access the initializer is read from the stub and evaluated with AST access
        // forbidden.
        JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
        }
      }
    }

    // Unless the variable is destructured or had a strict declared type that was used, its own
    // namespace is added too, so var a = {} in JavaScript also yields namespace a.
    if (!isDestructuringType &&
        (!useVariableType ||
         !JSTypeUtils.isStrictType(t))
       ) {
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.setTypeIsGuessed(typeIsGuessed);
  }

  /**
   * Pops anything pushed since the size was recorded; elements already on the stack before are
   * kept.
   */
  private void restoreEvaluationContextApplingElementsSize(int jsElementsToApplySize) {
    while (myContext.getJSElementsToApply().size() > jsElementsToApplySize) {
      myContext.popJSElementToApply();
    }
  }

  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType type, @NotNull JSFieldVariable jsVariable) {
    return type;
  }

  /**
   * Returns the guard-narrowed type when the checker applies to this expression and element,
   * otherwise t unchanged, which may be null.
   */
  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement el, @Nullable final JSReferenceExpression processedExpression, @Nullable JSType t, @Nullable PsiElement source) {
    if (processedExpression != null &&
        JSTypeGuardChecker.isAvailable(processedExpression, el)) {

      t = JSTypeGuardChecker.createGuard(processedExpression, t, source).getNarrowedType();
    }
    return t;
  }

  /**
   * In TypeScript the initializer's cached type is added with the marker source, or nothing when
   * unknown. In JavaScript, null with an empty stack gives any, so x = null does not type x as
   * null. An empty object literal adds nothing, leaving the type to the variable's namespace.
   */
  private void addTypeFromInitializer(@Nullable JSExpression initializer) {
    if (initializer == null) return;
    boolean inTypeContext =  !myContext.isJSElementsToApplyEmpty();

    if (DialectDetector.isTypeScript(initializer)) {
      JSType typeFromCall = getExpressionTypeInContext(initializer);
      if (typeFromCall != null) {
        addType(typeFromCall, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      return;
    }

    if (!inTypeContext && JSSymbolUtil.isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    }
    else if (!DialectDetector.isJavaScript(initializer) || !(initializer instanceof JSObjectLiteralExpression) || !((JSObjectLiteralExpression)initializer).isEmpty()) {
      evaluateCachedTypes(initializer);
    }
  }

  /**
   * Looks for the nearest parent with a type or its own initializer; nothing happens when none
   * exists.
   */
  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer object) {
    JSInitializerOwner typedEntity =
      JSDestructuringUtil.findDestructuringParent(object, myContext, e -> {
        PsiElement e_ = e;
        final JSTypedEntity te = ObjectUtils.tryCast(e_, JSTypedEntity.class);

        return te != null && te.getJSType() != null || e_ instanceof JSInitializedEntity && ((JSInitializedEntity)e_).hasOwnInitializer();
      });

    if (typedEntity == null) return;

    // A declared parent type is added first; the initializer and parameter cases below may add
    // more types.
    if (typedEntity instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)typedEntity).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)typedEntity).getJSType(), typedEntity);
    }

    // Initializer types are marked guessed unless the parent's declared type is a destructuring
    // type; the flag is restored afterwards.
    if (typedEntity.hasOwnInitializer()) {
      final boolean oldTypeIsGenerated = myContext.isTypeGuessed();
      if (typedEntity instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)typedEntity).getJSType() instanceof JSDestructuringTypeImpl) {
        // report not guessed information
      }
      else {
        myContext.setTypeIsGuessed(true);
      }
      JSInitializerOwner _ownerPassedToLambda = typedEntity;
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(typedEntity.getContainingFile(), () -> _ownerPassedToLambda.getInitializer()));
      myContext.setTypeIsGuessed(oldTypeIsGenerated);
    }

    if (typedEntity instanceof JSParameterListElement) {
      // continuation case
      ES6ImportCall call = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameterListElement)typedEntity);
      if (call != null) {
        addTypeFromImportCall(call);
      }
      else {
        JSType parameterType = JSContextTypeEvaluator.getParameterType((JSParameterListElement)typedEntity, myContext, JSExpectedTypeKind.EXPECTED);
        addType(parameterType, typedEntity);
      }
    }
  }

  protected JSType substituteThisType(JSType t,  JSFieldVariable jsVariable){
    return t;
  }

  /**
   * Returns true when at least one module was added; needs AST access and a parameter initialized
   * from a require argument string.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;

    if(!myContext.isAstAccessAllowed()) {
      return result;
    }

    JSLiteralExpression string = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);

    if(string != null) {
      PsiReference[] references = string.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);

      for (PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(string, resolve);
      }
    }
    return result;
  }

  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression string, @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;

    // A JS file contributes its default AMD module function if it has one, otherwise the whole
    // file as a module; a function expression contributes a static type named by the unified
    // module name.
    if(resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);
      if(amdModule != null) {
        moduleInitializer = amdModule;
      } else {
        addTypeFromModuleFile((JSFile)resolve);
      }
      result = true;
    } else if(resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;
      final JSType type = JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(string), JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }

    // The module function is evaluated as if called, using a call element built from its context,
    // and an exports namespace is added for it as well.
    if(moduleInitializer != null) {
      JSFunctionExpression functionExpressionPassedToLambda = moduleInitializer;
      final JSApplyCallElement context = JSApplyCallElement.fromContextStubSafe(functionExpressionPassedToLambda);
      myContext.processWithJSElementToApply(context, () -> addTypeFromResolveResult(functionExpressionPassedToLambda));
      JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, moduleInitializer, true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }

    return result;
  }

  protected boolean useVariableType(JSType t) {
    return t != null;
  }

  /**
   * The reference point is the processed expression, else the target file; original files are
   * compared so a non-physical copy counts as the file it was copied from.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement contextElement = myContext.getProcessedExpression();
    if (contextElement == null) contextElement = myContext.targetFile;

    return contextElement != null && contextElement.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  private void evaluateCachedTypes(@NotNull JSExpression expression) {
    // A stub-backed expression outside AST access goes through the stub-only path.
    if (!isAstAccessAllowed(expression) && expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
      // no AST access: evaluate from stubs
      doEvaluateTypesStubSafely(expression);
      return;
    }
    // without elements to apply, reuse the evaluation result in context

    if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      JSTypeEvaluationResult evaluationResult = getTypeEvaluationResultInContext(expression);
      if (evaluationResult != null) {
        List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = evaluationResult.getResults();

        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      // With pending apply elements the cache does not apply, because it holds unapplied types, so
      // the expression is evaluated directly under the guard.
      processItem(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT,
                  el -> doEvaluateTypes(el, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
    }
  }

  /**
   * Only functions, calls, class expressions and object literals can be typed from stubs; other
   * expressions add nothing.
   */
  private void doEvaluateTypesStubSafely(JSExpression expression) {
    // handle simple stubbable cases
    if (expression instanceof JSFunction) {
      processFunction ((JSFunction)expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes (
        (JSCallExpression)expression,
        JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression<?>)expression);
    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression ((JSObjectLiteralExpression)expression, false);
    }
  }

  /**
   * A hook for class expressions that does nothing in this base class.
   */
  public void addTypeFromClassExpression(JSClassExpression<?> classExpression) {
  }

  /**
   * Precondition: the top apply element is an instance element; the class is added by the
   * candidate hook, and the method always reports a type.
   */
  protected boolean processInstanceContextForClass(@NotNull JSClass jsClass) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;
    addTypeFromClassCandidate(jsClass);
    return true;
  }

  //true if resolve result contains some type element
  protected boolean addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    boolean hasSomeType = false;
    // Order matters: merged TypeScript elements must be tested before implicit elements, class
    // instance context before plain classes, and the dialect hook before plain functions.
    if(resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
      hasSomeType = true;
    } else if(resolveResult instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement) resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
      hasSomeType = true;
    } else if (resolveResult instanceof JSProperty) {
      hasSomeType = addTypeFromProperty((JSProperty) resolveResult);
    } else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    } else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() && resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
      hasSomeType = true;
    } else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    } else if (resolveResult instanceof JSDefinitionExpression) {
      JSType type = null;

      PsiElement resolveResultParent;

      // A definition that is the variable of a for-in or for-of loop is typed from the loop;
      // addTypeFromDefExpr is only tried when the loop gives nothing.
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()
        ) {
        type = addLoopVariable(
          myContext.getProcessedExpression(),
          resolveResult,
          (JSForInStatement)resolveResultParent
        );
      }

      if (type == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
      hasSomeType = true;
    } else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    } else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) hasSomeType = true;
    }
    else if (resolveResult instanceof JSNamedElement) {
      // Other named elements add a static type from their qualified or simple name but do not
      // report a type.
      final String name = getElementQName((JSNamedElement)resolveResult);
      if (name != null) {
        // Static types resolving
        final JSType jsType = JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    } else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolveResult);
      hasSomeType = true;
    }

    return hasSomeType;
  }

  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    // A local implicit element has its own type, added with its parent as source.
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      PsiElement owner = resolveResult.getParent();
      JSType jsType = ((JSTypeInfoOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }

    String typeString = resolveResult.getTypeString();
    // An explicit type string is parsed with a strict source; the namespace branch below still
    // runs then, so an element with type string Foo also yields the namespace of its qualified
    // name.
    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }
    // Without a type string, an element kind that provides a namespace gives a static named type;
    // otherwise a static namespace is added.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory
        .createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult), JSContext.STATIC, resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      addNamespace(namespace, resolveResult);
    }
  }

  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();

    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // A call, or new with a new expression, counts as a call, and then generics of a function
    // declaration are evaluated against that call site.
    boolean inCall = elementToApply instanceof JSApplyCallElement ||
                     elementToApply instanceof JSApplyInstanceContextElement &&
                                    ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;

    if (inCall && explicitElement instanceof JSFunction) {
      final JSExpression methodExpression = elementToApply instanceof JSApplyCallElement ?
                                      ((JSApplyCallElement)elementToApply).getMethodExpression() :
                                      ((JSApplyInstanceContextElement)elementToApply).getNewExpression();

      jsType = JSDialectSpecificHandlersFactory
        .forElement(methodExpression)
        .getGenericTypeEvaluator()
        .evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    // The source is the explicit declaration's parent, or null when there is none.
    final PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  /**
   * Returns whether any type was added. A declared non-record type or a resolved initializer
   * reference stops further evaluation; a declared record type still lets the initializer add
   * detail.
   */
  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;

    JSType jsType = property.getJSType();
    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    } else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
      skipEvaluatingProps = true;
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();

      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() || objectLiteralExpression != null;

      final boolean isTypeScript = DialectDetector.isTypeScript(property);
      // In JavaScript, a property initialized with a plain function or object literal provides a
      // namespace, explicit when its doc comment says it is a class.
      if (!isTypeScript && providesNamespace) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());
        if(type != null) {
          addType(type, property);
          typeAdded = true;
        }
      }

      // Plain values are only evaluated in the current file; function initializers are processed
      // as functions, object literals as literal types.
      if (functionInitializer == null && objectLiteralExpression == null) {
        if (isFromCurrentFile(property)) {
          final JSExpression value = property.getValue();
          if (value != null) {
            evaluateCachedTypes(value);
          }
        }
      }
      else if (functionInitializer != null) {
        typeAdded |= processFunction(functionInitializer);
      } else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
      }
    }
    return typeAdded;
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull final JSQualifiedNamedElement element, boolean isStrict) {
    // The namespace is marked local when the element has a lexical scope.
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    JSNamespace namespace = JSNamedTypeFactory
      .createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true,
                       isLocal
      );
    return namespace;
  }

  /**
   * A hook for classes that does nothing in this base class.
   */
  protected void addTypeFromClassCandidate(@NotNull final JSClass resolveResult) {

  }

  /**
   *
   * @return loop variable type if variable is definitely defined by this, null otherwise
   */
  @Nullable
  private JSType addLoopVariable (@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    // Returns null without a loop. For-each loops add each collection component type and return
    // the first one, or null when none; for-in loops add and return the string type for property
    // keys.
    if (forInStatement == null) return null;

    if (forInStatement.isForEach()) {
      final List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (JSType type : types) {
        addType(type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    }
    else {
      JSType parameterType = new JSForInStringType(
        JSTypeSourceFactory.createTypeSource(element, true),
        JSTypeContext.INSTANCE
      );
      addType(parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  /**
   * Adds every component type and returns it only when there is exactly one, otherwise null.
   */
  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                          @Nullable final JSExpression collectionExpression) {
    final List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                             @Nullable final JSExpression collectionExpression) {
    // Returns an empty list when the collection is missing or has no cached type.
    if (collectionExpression == null) return ContainerUtil.emptyList();

    final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(result.getType());

    // A ResolveProcessor can follow literal sources, so a non-negative integer index literal
    // selects one element. Example: a[2] over the literal [x, y, z] types z, while a[1.5] or a[i]
    // leaves the index at -1.
    if (myTypeProcessor instanceof ResolveProcessor) {
      int index = -1;
      JSExpression indexExpression = null;
      if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
        indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
          final Object value = ((JSLiteralExpression)indexExpression).getValue();
          // Numeric literal values are Double, Long or BigInteger; only values from 0 to
          // Integer.MAX_VALUE become an index.
          assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
          if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
            index = Math.toIntExact((Long)value);
          }
          else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0 &&
                 ((BigInteger) value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
            index = ((BigInteger)value).intValueExact();
          }
        }
      }

      boolean processed = false;
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        PsiElement source = element.getSource();
        // A JSON file source is replaced by its top-level value, loading its tree if needed.
        if (source instanceof JsonFile) {
          source = AstLoadingFilter.forceAllowTreeLoading((JsonFile)source, ((JsonFile)source)::getTopLevelValue);
        }

        if (source instanceof JSArrayLiteralExpression) {
          JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
          // A valid index picks that element; otherwise every object literal element of the array
          // is added, and other elements are skipped.
          if (index >= 0 && index < expressions.length) {
            addTypeFromElementResolveResult(expressions[index]);
            processed = true;
          } else {
            for (JSExpression expr : expressions) {
              if (expr instanceof JSObjectLiteralExpression) {
                addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expr, false);
                processed = true;
              }
            }
          }
        }
        else if (source instanceof JsonArray) {
          List<JsonValue> values = ((JsonArray)source).getValueList();
          if (index >= 0 && index < values.size()) {
            applyContextAndProcessResolvedElement(values.get(index));
            processed = true;
          }
        }
        else if (source instanceof JsonObject && indexExpression instanceof JSLiteralExpression) {
          String propertyName = ((JSLiteralExpression)indexExpression).getValueAsPropertyName();
          if (propertyName != null) {
            JsonProperty property = ((JsonObject)source).findProperty(propertyName);
            if (property != null) {
              applyContextAndProcessResolvedElement(property);
              processed = true;
            }
          }
        }
      }

      // Without a source match, a tuple type can still answer a valid index; otherwise the
      // component types of the collection type are returned.
      if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
        return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
      }
    }

    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  /**
   * Returns the single component type only when there is exactly one, otherwise null.
   */
  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);
    for (JSType jsType : types) {
      if(type != null) {
        addType(jsType, rawqualifier);
      }
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);

    // An empty result becomes any, so callers always get at least one type.
    return result.isEmpty() ? ContainerUtil.newArrayList(JSAnyType.get(rawqualifier, false)) : result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type == null) return ContainerUtil.emptyList();

    // Union options are handled one by one, so (A[] | B[]) gives A and B; an option without a
    // component type contributes any through getComponentTypeFromProcessor.
    if (type instanceof JSCompositeTypeImpl) {
      ArrayList<JSType> result = ContainerUtil.newArrayList();
      for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }
    else {
      final JSTypeSource prevSource = type.getSource();
      type = JSTypeUtils.getIndexableComponentType(type);

      if (type == null) return ContainerUtil.emptyList();

      // The component stays strict only if both the collection and the component were strict.
      type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
      return Collections.singletonList(type);
    }
  }

  protected void addTypeFromLiteralExpression(@NotNull final JSExpression rawqualifier) {
    final JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Types literal expressions, signed numeric literals, empty expressions and XML or undefined
   * tokens; returns null when no type applies.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    // In ActionScript a number without a dot is int: 3 gives int, 3.5 gives number.
    if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      String text = getConstantLiteralText(rawqualifier);
      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      }
      else {
        return createConstantNamedType(type, rawqualifier);
      }
    }
    if (type == "number" && isBigIntLiteral(rawqualifier)) {
      type = "bigint";
    }
    // XML literals are not typed in TypeScript or JSX.
    if (type == "XMLList" || type == "XML") {
      if (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier)) {
        return null;
      }
    }

    // Strings get literal types in every dialect; numbers, booleans and bigints only in
    // TypeScript.
    if (type == "string" || DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean" || type == "bigint")) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);

      // Outside TypeScript, strings longer than 4096 characters get the plain string type, without
      // a literal.
      if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }
      
      String literalText = getConstantLiteralText(rawqualifier);
      if (literalText == null) {
        literalText = "";
      }
      // The first and last characters are stripped as quotes, so 'ab' becomes the literal type ab.
      if (type == "string" && literalText.length() >= 2) {
        String literal = literalText.substring(1, literalText.length() - 1);
        return new JSStringLiteralTypeImpl(literal, true, typeSource);
      }
      if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }
      // The number is parsed from the literal text, keeping that text, so -3 becomes the literal
      // -3; text that does not parse falls through to the named type.
      if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) return new JSNumberLiteralTypeImpl(literal,true,typeSource, literalText);
      }
      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
        if (literal != null) return new JSBigIntLiteralTypeImpl(literal,true,typeSource, literalText);
      }
    }
    
    return type != null ? createConstantNamedType(type, rawqualifier) : null;
  }

  /**
   * A leading plus or minus is skipped, so -5n counts as a bigint literal when the dialect
   * supports BIG_INT.
   */
  private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
      if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
        rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
      }
    }
    return rawqualifier instanceof JSLiteralExpression &&
           ((JSLiteralExpression)rawqualifier).isBigInteger() &&
           DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
  }

  
  @NotNull
  private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
    JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
    assert type != null;
    return type;
  }

  @Nullable
  private static String detectTypeByExpression(@NotNull JSExpression rawqualifier) {
    // Any signed literal is treated as a number here.
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }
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
          // In ActionScript null gets no type name: it falls out of the switch, is not numeric and
          // is not XML, so null is returned.
          if (!DialectDetector.isActionScript(rawqualifier)) {
            return "null";
          }
      }

      if (kind.isNumeric()) {
        return "number";
      }

      if (kind != JSLiteralExpressionKind.XML) {
        return null;
      }
    }

    // Non-literal expressions and XML literals are typed by their first token: XML or XMLList
    // tags, or undefined outside ActionScript.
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
   * Only a minus sign is kept as a prefix, so -3 gives "-3" and +3 gives "3"; the text is that of
   * the first child node.
   */
  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    String prefix = null;

    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign == JSTokenTypes.MINUS) prefix = "-";

      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }

    if (jsExpression == null) return null;

    ASTNode node = jsExpression.getNode();
    node = node.getFirstChildNode();
    String text = node.getText();
    return prefix != null && text.length() > 0 ? prefix + text : text;
  }

  /**
   * Adds types that the JSDoc-free jQuery pattern implies; TypeScript files are skipped. A chain
   * starting with $ or jQuery adds the jQuery type with any top call element hidden, so $("a") is
   * jQuery rather than the call result.
   */
  private boolean addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier,
                                     @NotNull final JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) {
      return false;
    }
    boolean hasSomeType = false;
    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$")
        || JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery")
        || JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> addJQueryType(localQualifier);
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    // A reference named $ or jQuery itself also adds HTMLElement, so a bare $ gets both types;
    // otherwise a getComponentById call is tried.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$")
        || JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();

      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      };
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }
    else if ("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }
    return hasSomeType;
  }

  private void addJQueryType(@NotNull PsiElement source) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source, true);
  }

  /**
   * Looks up the first literal argument in the local implicit-element index of the host file, when
   * the host passes JSTagContextBuilder's check, and types the call by the enclosing XML tag.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;
    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;
    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return false;
    // The component id is the first literal argument; it is looked up in the local index of the context file
    final String val = StringUtil.unquoteString(expressions[0].getText());
    final PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        final JSIndexContent content = JSIndexContent.get(containingFile);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies == null) return false;
        for (final JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
          final PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                final JSType type = JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(tag), JSTypeSourceFactory.createTypeSource(elementAtOffset, false), JSContext.UNKNOWN);
                // The type goes straight to the processor, bypassing addType and the apply stack,
                // and only the first proxy with an enclosing tag counts.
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
   * Prefers the qualified name, falling back to the simple name.
   */
  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
    String name = null;
    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }

    if (name ==null) name = psiElement.getName();
    return name;
  }

  /**
   * With a property on top, only that property is used: a rest destructuring element takes the
   * whole record and lets processProperty pick members, otherwise the named property is looked up.
   * Without a property on top, the whole literal type is added.
   */
  protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression objectLiteralExpression, boolean evaluatePropertyTypes) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(()-> {
        if (peek instanceof JSApplyDestructuringPropertyElement && ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
          final JSType recordType = getObjectLiteralType(objectLiteralExpression, evaluatePropertyTypes);
          JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType, newElement));
        }
        else {
          JSProperty property = objectLiteralExpression.findProperty(((JSApplyPropertyElement)peek).getName());
          if (property != null) {
            addTypeFromProperty(property);
          }
        }
      });
    }
    else {
      JSType newType = getObjectLiteralType(objectLiteralExpression, evaluatePropertyTypes);
      addType(newType, objectLiteralExpression);
    }
  }

  /**
   * ActionScript literals are typed as Object. Otherwise the result is a fresh record type whose
   * members are keyed by name, so later entries override earlier ones: in {a: 1, ...o} a member a
   * of o replaces the first a.
   */
  @NotNull
  protected JSType getObjectLiteralType(JSObjectLiteralExpression objectLiteralExpression, boolean evaluatePropertyTypes) {
    if (DialectDetector.isActionScript(objectLiteralExpression)) {
      return new JSObjectType(JSTypeSourceFactory.createTypeSource(objectLiteralExpression, false), JSTypeContext.UNKNOWN);
    }

    final JSElement[] properties = objectLiteralExpression.getPropertiesIncludingSpreads();
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(objectLiteralExpression, true);

    Map<String, JSRecordType.TypeMember> propertyMembers = ContainerUtil.newHashMap();
    final List<JSRecordType.TypeMember> nonPropertyMembers = ContainerUtil.newArrayList();
    final List<JSType> syntheticStringIndexerTypes = ContainerUtil.newArrayList();
    final List<JSType> syntheticNumericIndexerTypes = ContainerUtil.newArrayList();
    final List<JSType> unexpandedTypes = ContainerUtil.newArrayList();

    boolean hasComputedProps = false;
    for (final JSElement property : properties) {
      if (property instanceof JSProperty) {
        final JSRecordType.PropertySignature member = getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (member != null) {
          propertyMembers.put(member.getMemberName(), member);
        }

        // Computed names give synthetic indexers only when their name type is evaluated: a
        // string-typed name feeds the string indexer, and a number-typed name feeds both indexers.
        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          final ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            if (evaluatePropertyTypes) {
              final JSExpression jsExpression = computedPropertyName.getExpression();
              final JSType propNameType = getExpressionTypeInContext(jsExpression);
              final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
              if (propNameValuableType instanceof JSStringType) {
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
              }
              if (propNameValuableType instanceof JSNumberType) {
                final JSType widenedPropertyType = getWidenedPropertyType(property);
                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
              }
            }
          }
        }
        // Non-computed properties feed the string indexer too, so {[k]: 1, a: 'x'} with k a string
        // gets a string indexer of number | string.
        if (!hasComputedName) {
          ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
        }
      }
      else if (property instanceof JSSpreadExpression) {
        final JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());
        if (spreadType != null) {
          // A spread of any makes the whole literal any in TypeScript, and in JavaScript a record
          // whose only member is a string indexer of any.
          if (spreadType instanceof JSAnyType) {
            final JSTypeSource source = spreadType.getSource();
            if (spreadType.isTypeScript()) {
              return spreadType;
            } else {
              final PsiElement sourceElement = spreadType.getSourceElement();
              return new JSRecordTypeImpl(
                source,
                Collections.singletonList(new JSRecordTypeImpl.IndexSignatureImpl(
                  new JSStringType(true, source, JSTypeContext.INSTANCE),
                  spreadType,
                  JSRecordMemberSourceFactory.createSource(sourceElement != null ? sourceElement : property),
                  false
                )));
            }
          }
          else if (JSTypeUtils.hasForeignGenericParameter(spreadType) || spreadType instanceof JSEvaluableOnlyType) {
            unexpandedTypes.add(spreadType);
          }
          else {
            final JSRecordType record = spreadType.asRecordType();

            for (JSRecordType.TypeMember member : record.getTypeMembers()) {
              if (member instanceof JSRecordType.PropertySignature) {
                propertyMembers.put(((JSRecordType.PropertySignature)member).getMemberName(), member);
              }
              else {
                nonPropertyMembers.add(member);
              }
            }
          }
        }
      }
    }
    // Synthetic indexers are added only when at least one computed property exists.
    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      final JSRecordTypeImpl.IndexSignatureImpl indexSignature =
        new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                                                JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(typeSource,
                                                                                                                    syntheticStringIndexerTypes)),
                                                (PsiElement)null, true);
      nonPropertyMembers.add(indexSignature);
    }
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      final JSRecordTypeImpl.IndexSignatureImpl indexSignature =
        new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                                                JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(typeSource,
                                                                                                                    syntheticNumericIndexerTypes)),
                                                (PsiElement)null, true);
      nonPropertyMembers.add(indexSignature);
    }


    final JSFreshObjectLiteralTypeImpl type = new JSFreshObjectLiteralTypeImpl(
      typeSource,
      ContainerUtil.concat(nonPropertyMembers, ContainerUtil.newArrayList(propertyMembers.values()))
    );

    // With no kept spreads the fresh literal is returned; otherwise the kept spreads are
    // intersected, including the literal only if it has members.
    if (unexpandedTypes.size() == 0) return type;

    if (type.hasMembers()) {
      unexpandedTypes.add(type);
    }
    return JSIntersectionTypeImpl.getIntersectionType(unexpandedTypes, typeSource, true);
  }

    /**
     * Widens the property's declared type and expands enum literals; null when the property has no
     * type.
     */
    @Nullable
    private static JSType getWidenedPropertyType(final JSElement property) {
        return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(((JSProperty) property).getJSType()));
    }

    /**
     * Returns null for a property without a name; a computed name uses its text without brackets.
     * Types are only evaluated on request: method properties get their signature type, others
     * their value's widened type.
     */
    @Nullable
    private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull JSProperty property,
                                                                                boolean evaluatePropertyTypes) {
        String name = property.getName();

        if (name == null && property instanceof JSComputedPropertyNameOwner) {
            name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property);
        }

        if (name == null) return null;

        JSType type = null;

        if (evaluatePropertyTypes) {
            if (property instanceof ES6FunctionProperty) {
                type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
            } else {
                type = getObjectLiteralPropertyValueType(property.getValue());
            }
        }

        type = modifyTypeIfAccessor(property, type);

        return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property);
    }

    /**
     * Getters take the function's return type and setters its first parameter type; an accessor
     * without usable function type gives any.
     */
    @Nullable
    private static JSType modifyTypeIfAccessor(@NotNull JSProperty property, @Nullable JSType type) {
        boolean isGetter = property.isGetProperty();
        boolean isSetter = property.isSetProperty();

        if (!isGetter && !isSetter) return type;

        if (type instanceof JSFunctionTypeImpl) {
            if (isGetter) {
                return ((JSFunctionTypeImpl)type).getReturnType();
            }
            List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();

            if (parameters.size() >= 1) return parameters.get(0).getSimpleType();
        }

        return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));
    }

    private JSType getObjectLiteralPropertyValueType(@Nullable JSExpression literalValue) {
        return getExpressionTypeWithGuard(literalValue, true);
    }

    /**
     * Adds the declared type first; a strict declared type ends processing after any exports
     * companions. Otherwise the initializer, an explicit namespace and, only when nothing else
     * applied, the unknown marker follow.
     */
    protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
        JSType jsType = psiElement.getJSType();

        if (jsType != null) {
            addType(jsType, psiElement);
            // For a typedef on an exports member, framework handlers may supply a stronger
            // companion type, and each one returned is added as well.
            if (jsType instanceof JSReferenceType && CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
                // e.g. /** @typedef {...} */ exports.A;
                // so we need to collect stronger type from companion type with name 'exports.A'
                String referencedName = ((JSReferenceType)jsType).getReferencedName();
                JSQualifiedNameImpl name = JSQualifiedNameImpl.create(referencedName, null);
                JSTypeSource source = JSTypeSourceFactory.createTypeSource(psiElement, true);
                for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(psiElement)) {
                    JSType companionType = indexingHandler.getExportsInnerAliasType(name, source);
                    if (companionType != null) {
                        addType(companionType, psiElement);
                    }
                }
            }

            if (jsType.getSource().isStrict()) return;
        }

        final JSExpression initializer = psiElement.getInitializerOrStub();

        JSFunctionExpression functionExpression = (initializer instanceof JSFunctionExpression) ? (JSFunctionExpression)initializer : null;
        // A function initializer is only processed here while apply elements are pending, because
        // only then does a call or new need its result.
        boolean canHaveType = functionExpression != null && !myContext.isJSElementsToApplyEmpty();

        if (canHaveType && processFunction(functionExpression)) return;

        // Initializers are skipped in guessed contexts, except for export namespaces.
        boolean evaluateInitializer = !myContext.isTypeGuessed() || CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
        if (evaluateInitializer) {
            boolean initializerProcessed = false;

            if (isAstAccessAllowed(psiElement)) {
                final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
                if (expr != null) {
                    evaluateCachedTypes(expr);
                    initializerProcessed = true;
                }
            } else {
                if (initializer != null) {
                    getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
                }
            }

            if (!initializerProcessed) {
                tryAddTypeFromInitializerReference(psiElement);
            }
        }

        String type = psiElement.getQualifiedName();
        boolean explicitType = false;

        // A definition declaring a namespace adds it, instance when an instance element is on top,
        // and with the marker source when the doc comment carries a namespace tag.
        if (psiElement.isNamespaceExplicitlyDeclared() && type != null) {
            final JSContext jsContext = myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement ? JSContext.INSTANCE : JSContext.STATIC;
            final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);

            explicitType = comment != null && comment.hasNamespaceTag();

            final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(type);
            final boolean isLocal = CommonJSUtil.isExportNamespace(name);
            final PsiElement source = comment != null ? comment : psiElement;
            JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, jsContext, source, explicitType, true, isLocal);
            addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
        }

        if (!canHaveType && jsType == null && !explicitType) {
            myTypeProcessor.setUnknownElement(psiElement);
        }
    }

    /**
     * Reads the initializer reference text for definitions, properties, variables and export
     * assignments; quoted strings are literals, not references, so they are skipped. Only a local
     * resolution to a named element is followed, under the guard.
     */
    protected boolean tryAddTypeFromInitializerReference(@NotNull final PsiElement resolveResult) {
        final String initializerReference = resolveResult instanceof JSDefinitionExpression
                                            ? ((JSDefinitionExpression)resolveResult).getInitializerReference()
                                            : resolveResult instanceof JSProperty
                                              ? ((JSProperty)resolveResult).getInitializerReference()
                                              : resolveResult instanceof JSVariable
                                                ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText()
                                                : resolveResult instanceof JSExportAssignment
                                                  ? ((JSExportAssignment)resolveResult).getInitializerReference()
                                                  : null;
        if (initializerReference == null || StringUtil.isQuotedString(initializerReference)) return false;
        PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);
        if (localResolve instanceof JSNamedElement) {
            processItem(localResolve, JSEvaluationPlace.DEFAULT, (PsiElement e) -> addTypeFromResolveResult(e));
            return true;
        }
        return false;
    }

    @NotNull
    protected JSExpectedTypeKind getContextualExpectedTypeKind() {
        return JSExpectedTypeKind.CONTEXTUAL;
    }

    private void simpleEvalType(final JSExpression rawqualifier, JSExpression lOperand) {
        JSType evaluatedType = getExpressionTypeInContext(lOperand);
        if (evaluatedType != null) {
            addType(evaluatedType, rawqualifier);
        } else {
            myTypeProcessor.setUnknownElement(rawqualifier);
        }
    }

    /**
     * Returns false when the guard refuses re-entry; a QualifiedItemProcessor then has its resolve
     * state set to Undefined.
     */
    protected <T extends PsiElement> boolean processItem(@NotNull T element, @NotNull JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
        final boolean processed = processWithEvaluationGuard(element, place, runnable);

        if (!processed) {
            if (myTypeProcessor instanceof QualifiedItemProcessor) {
                ((QualifiedItemProcessor)myTypeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
            }
            return false;
        }
        return true;
    }

    public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluationPlace place) {
        final JSRecursionGuard context = recursionGuardHolder.get();
        return context == null || !context.isAlreadyProcessingItem(element, place);
    }

    /**
     * Returns false without running the callback when this element and place are already in
     * progress; the item is removed in finally, so an exception does not leave it marked.
     */
    public static <T extends PsiElement> boolean processWithEvaluationGuard(@NotNull T element,
                                                                            @NotNull final JSEvaluationPlace place,
                                                                            @NotNull Consumer<T> runnable) {
        return runWithRecursionGuard(context -> {
            if (context.isAlreadyProcessingItem(element, place)) return false;

            try {
                context.addProcessingItem(element, place);
                runnable.accept(element);
                return true;
            } finally {
                context.removeProcessingItem(element, place);
            }
        });
    }

    /**
     * Only the call that created the guard clears it, so nested calls share it.
     */
    public static boolean runWithRecursionGuard(@NotNull Function<JSRecursionGuard, Boolean> runnable) {
        JSRecursionGuard context = recursionGuardHolder.get();

        boolean created = false;

        if (context == null) {
            context = new JSRecursionGuard();
            recursionGuardHolder.set(context);
            created = true;
        }

        try {
            return runnable.apply(context);
        } finally {
            if (created) recursionGuardHolder.set(null);
        }
    }

    @Contract("null,_->null")
    public static JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, @NotNull JSEvaluationPlace place) {
        if (expression == null) return null;

        return JSResolveUtil.getElementJSType(expression, place);
    }

    /**
     * Optional widening uses the same rules as array literal elements.
     */
    @Nullable
    public JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, boolean widenIfNeeded) {
        if (expression == null) {
            return null;
        }
        JSType jsType = getExpressionTypeInContext(expression);
        return widenIfNeeded ? widenExpressionTypeByContextualType(expression, DialectDetector.isTypeScript(expression), jsType) : jsType;
    }

    /**
     * With a property element on top, the resolved element is searched for that member; otherwise
     * it goes to the processor as is.
     */
    protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
        if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
            myContext.processWithoutTopJSElementToApply(peek -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek));
        }
        else {
            myTypeProcessor.processResolvedElement(resolve, myContext);
        }
    }

    /**
     * Elements that are not JSPsiNamedElementBase are accepted regardless of name; matches are
     * added under the EXPORTED_ELEMENT guard, searching with a fresh context and the processed
     * expression, or the resolved element, as place.
     */
    private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull final PsiElement resolve, @NotNull JSApplyPropertyElement property) {
        String name = property.getName();
        JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
            @Override
            public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
                if (!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
                    JSTypeEvaluator.processWithEvaluationGuard(element, JSEvaluationPlace.EXPORTED_ELEMENT, JSTypeEvaluator.this::addTypeFromResolveResult);
                }
                return true;
            }
        };

        PsiElement place = myContext.getProcessedExpression();
        if (place == null) place = resolve;

        return QualifiedItemProcessor
            .processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
    }

    /**
     * Returns false when the complexity tracker refuses the task or the guard refuses re-entry.
     */
    private <T extends PsiElement> boolean evaluateWithComplexityCheck(@NotNull T element,
                                                                       @NotNull JSEvaluationPlace place,
                                                                       @NotNull Consumer<T> runnable) {
        return getComplexityTracker().runComplexTask(() -> processItem(element, place, runnable));
    }

    @NotNull
    private JSEvaluatorComplexityTracker getComplexityTracker() {
        // Precondition: must run inside runWithRecursionGuard, or the holder is null.
        return recursionGuardHolder.get().getComplexityTracker();
    }

    protected boolean isAstAccessAllowed(@NotNull PsiElement context) {
        return isAstAccessAllowed(context, false);
    }

    /**
     * AST access needs the context's permission and, unless allowed, the element in the current
     * file.
     */
    protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
        return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
    }

    /**
     * Derives the return type in context; for new calls primitive, void and undefined results are
     * removed and the constructor name type is put first, and the combined type is added after
     * evaluating generics.
     */
    private boolean addTypeFromPoppedContext(JSFunction function, JSApplyContextElement pop) {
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
            if (typeFromConstructorName != null) {
                List<JSType> types = jsType instanceof JSCompositeTypeImpl ?
                                     ((JSCompositeTypeImpl)jsType).getTypes() : Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);
                List<JSType> newTypes =
                    ContainerUtil.filter(types, type -> !(type instanceof JSVoidType) && !(type instanceof JSUndefinedType) &&
                                                        (!(type instanceof JSPrimitiveType) || !((JSPrimitiveType)type).isPrimitive()));
                if (newTypes.size() < types.size()) {
                    newTypes.add(0, typeFromConstructorName);
                }
                jsType = JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
            }
        }

        if (!isNewCall) {
            final JSQualifiedName ns = function.getJSNamespace().getQualifiedName();

            if (ns instanceof JSQualifiedNameImpl) {
                if (((JSQualifiedNameImpl)ns).matches("jQuery")) {
                    addJQueryType(function);
                }
            }
        }

        boolean hasSomeTypeInner = false;
        if (jsType != null) {
            jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
            addType(jsType, null, true);
            hasSomeTypeInner = true;
        }
        return hasSomeTypeInner;
    }

    /**
     * True when the owner has its own initializer, a type annotation, or is a parameter list
     * element.
     */
    private static boolean hasInitializerOrDeclaredType(JSInitializerOwner e) {
        return e.hasOwnInitializer() ||
               (e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null) ||
               e instanceof JSParameterListElement;
    }

    private static boolean ownsInitializer(final JSInitializerOwner owner) {
        return owner.hasOwnInitializer();
    }

    private static boolean hasTypeElement(final JSInitializerOwner owner) {
        if (owner instanceof JSTypeDeclarationOwner) {
            if (((JSTypeDeclarationOwner)owner).getTypeElement() != null) return true;
        }
        return false;
    }

    private static JSStringLiteralTypeImpl createStringLiteralType(final JSTypeSource typeSource, final String v) {
        return new JSStringLiteralTypeImpl(v, false, typeSource);
    }
}
