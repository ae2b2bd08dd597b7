/*
 * Infers the types of JavaScript, TypeScript and related-dialect expressions and sends each
 * inferred type, namespace, resolved element or unknown element to a JSTypeProcessor. The static
 * entry points set up a per-thread JSEvaluateContext, create an evaluator for the file's dialect
 * and call the instance evaluateTypes. That method dispatches on the kind of expression; a
 * reference is resolved, and each target (variable, property, function, class, module file,
 * literal) is turned into types. Pending call, new and destructuring elements sit on the context's
 * apply stack: they are pushed before the callee is evaluated and popped inside
 * applyContextAndProcess, which turns the callee's type into the type of the whole expression. The
 * context also tracks expressions in progress to cut recursion, the reference being processed, and
 * the prototype-referenced and type-guessed flags; each is saved and restored around nested work.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances come from JSDialectSpecificHandlersFactory.newTypeEvaluator, so a dialect can override
 * the protected methods that return false, true, the input or nothing here. Examples are
 * evaluateDialectSpecificTypes, addTypeFromDialectSpecificElements,
 * qualifierTypeIsExplicitlyDeclared, addTypeFromClass, substituteThisType and useVariableType.
 * Each instance holds the context and processor of one evaluation.
 */
@SuppressWarnings("UnusedParameters")
public class JSTypeEvaluator {
  /**
   * Passed as the source of a type or namespace when the type comes from an explicit declaration
   * instead of a concrete element. Examples are a declared variable type, an AMD module name, and
   * a namespace whose doc comment has a namespace tag.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  /**
   * Context shared by all nested static evaluations on one thread. The outermost static
   * evaluateTypes call creates it and sets it back to null when done. Its set of expressions in
   * progress is what stops an expression from evaluating itself recursively.
   */
  private static final ThreadLocal<JSEvaluateContext> contextHolder = new ThreadLocal<JSEvaluateContext>();

  /**
   * Threshold used by shouldSkipProcessing: a reference with at least this many resolve results is
   * evaluated only when every result is a TypeScript module, interface or class.
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * Context of this evaluator; it holds the apply stack, the processed reference and the flags
   * that methods below read, change and restore.
   */
  protected final JSEvaluateContext myContext;
  /**
   * Receives every type, namespace, resolved element and unknown element this evaluator produces.
   */
  protected final JSTypeProcessor myTypeProcessor;

  /**
   * Set by the static evaluateTypes when the target file's language is ECMA_SCRIPT_L4. It makes
   * numeric literals without a '.' int, makes arithmetic prefixes keep the operand type, and makes
   * assignments prefer the left side. It also turns off local namespace evaluation and the null
   * and undefined literal types.
   */
  private final boolean myEcma;

  public JSTypeEvaluator(final JSEvaluateContext context, JSTypeProcessor typeProcessor, boolean ecma) {
    myContext = context;
    myTypeProcessor = typeProcessor;
    myEcma = ecma;
  }

  /**
   * Evaluates expr even while the same expression is being evaluated further up this thread. It
   * takes expr out of the shared in-progress set for the call and adds it back afterwards, so the
   * guard in evaluateTypes does not return early. The result is the type collected by a
   * SimpleTypeProcessor bound to target, or null when nothing was found.
   */
  @Nullable
  public static JSType forceEvaluateType(final PsiElement target, final JSExpression expr, final PsiFile targetFile) {
    final BaseJSSymbolProcessor.SimpleTypeProcessor typeProcessor = new BaseJSSymbolProcessor.SimpleTypeProcessor(target);
    JSEvaluateContext context = contextHolder.get();
    if (context != null) {
      context.removeProcessingItem(expr);
      evaluateTypes(expr, targetFile, typeProcessor);
      context.addProcessingItem(expr);
    }
    else {
      evaluateTypes(expr, targetFile, typeProcessor);
    }

    return typeProcessor.getType();
  }

  /**
   * Static entry point that evaluates one expression into typeProcessor. The outermost call on a
   * thread installs a new shared context. A nested call first checks the shared in-progress set;
   * if expr is already there it returns at once, and a QualifiedItemProcessor is marked Undefined
   * so that the cycle reads as unresolved.
   */
  public static void evaluateTypes(JSExpression expr, final PsiFile targetFile, JSTypeProcessor typeProcessor) {

    JSEvaluateContext context = contextHolder.get();
    boolean contextHolderInitialized = false;
    if (context == null) {
      contextHolder.set(context = new JSEvaluateContext(targetFile));
      contextHolderInitialized = true;
    }
    else {
      if (context.isAlreadyProcessingItem(expr)) {
        if (typeProcessor instanceof QualifiedItemProcessor) {
          ((QualifiedItemProcessor) typeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
        }
        return;
      }
      // Registered here and removed in the finally block, so a re-entrant request for the same
      // expression hits the check above.
      context.addProcessingItem(expr);
    }

    try {
      final boolean ecma = targetFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
      // The outermost call hands the shared context to the evaluator. A nested call gives it a
      // fresh JSEvaluateContext, so apply stack, processed reference and flags start empty there,
      // while recursion is still tracked in the shared context.
      final JSTypeEvaluator typeEvaluator =
        JSDialectSpecificHandlersFactory.forElement(context.targetFile).newTypeEvaluator(
          contextHolderInitialized ? context : new JSEvaluateContext(targetFile),
          typeProcessor, ecma);
      typeEvaluator.evaluateTypes(expr);
    }
    finally {
      // Each branch undoes only what it set up: a nested call drops its in-progress entry, and the
      // outermost call clears the thread-local so the next top-level evaluation starts with a new
      // context.
      if (!contextHolderInitialized) context.removeProcessingItem(expr);
      if (contextHolderInitialized) contextHolder.set(null);
    }
  }

  /**
   * Returns the cached evaluation result for expression, computed with a SimpleTypeProcessor
   * against the expression's own file and dropped on any PSI modification. While expression is
   * being evaluated on this thread it returns null before reaching the cache, so the cycle ends
   * and nothing is computed for it mid-evaluation.
   */
  @Nullable
  public static JSTypeEvaluationResult getExpressionType(final @NotNull JSExpression expression) {
    final JSEvaluateContext context = contextHolder.get();
    if (context != null && context.isAlreadyProcessingItem(expression)) return null;

    return CachedValuesManager.getCachedValue(expression, new CachedValueProvider<JSTypeEvaluationResult>() {
      @Nullable
      public Result<JSTypeEvaluationResult> compute() {
        final BaseJSSymbolProcessor.SimpleTypeProcessor typeProcessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();
        evaluateTypes(expression, expression.getContainingFile(), typeProcessor);
        final JSTypeEvaluationResult type = typeProcessor.getResult();

        return Result.create(type, PsiModificationTracker.MODIFICATION_COUNT);
      }
    });
  }

  /**
   * Replays one cached result element: its type if it has one, otherwise its namespace, otherwise
   * its bare source element as a resolved element. The assert requires the source in that last
   * case.
   */
  private void addTypeEvaluationResultElement(final @NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    final JSType type = element.getType();
    final JSSymbolNamespace ns = element.getNamespace();
    final PsiElement source = element.getSource();

    if (type != null) {
      addType(type, source);
    } else if (ns != null ) {
      addNamespace(ns, source);
    } else {
      assert source != null;
      myTypeProcessor.processResolvedElement(source, element.getEvaluationContext());
    }
  }

  /**
   * Null types are dropped; any other type goes through the apply stack of this evaluator's
   * context before it reaches the processor.
   */
  public void addType(@Nullable JSType _type, @Nullable PsiElement source) {
    if (_type == null) return;

    applyContextAndProcess(_type, myContext, source, myTypeProcessor);
  }

  /**
   * Turns a type into the type of the surrounding expression by consuming the apply stack, then
   * hands it to the processor. For foo() with foo returning string, the pending call is popped and
   * tryGetReturnType yields string. The recursive call, now with an empty stack, processes string,
   * and the call is pushed back so the caller's stack is unchanged.
   */
  public static void applyContextAndProcess(@NotNull JSType _type, @NotNull JSEvaluateContext context, PsiElement source, @NotNull final JSTypeProcessor processor) {
    JSType inputType = _type;
    // A typeof type is replaced by the type it evaluates to before anything else is done with it.
    if (inputType instanceof JSTypeofTypeImpl) {
      inputType = ((JSTypeofTypeImpl)inputType).evaluateType();
    }

    if (!context.isJSElementsToApplyEmpty()) {
      final JSElement peek = context.peekJSElementToApply();

      // For a TypeScript new expression with explicit type arguments, such as new Box<number>(),
      // the constructor type is wrapped in a generic type with those arguments before generics are
      // evaluated.
      if (peek instanceof TypeScriptNewExpression) {
        final TypeScriptTypeArgumentList typeArgumentsList = ((TypeScriptNewExpression)peek).getTypeArguments();

        if (typeArgumentsList != null) {
          JSTypeDeclaration[] typeArguments = typeArgumentsList.getTypeArguments();
          inputType = new JSGenericTypeImpl(
            inputType.getSource(),
            inputType,
            ContainerUtil.map(typeArguments, TypeScriptTypeParser.MAP_DECLARATION_TO_TYPE)
          );
        }
      }
    }

    // Generic parameters are resolved relative to the reference currently being processed.
    inputType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(
      inputType,
      context.getProcessedExpression(),
      null
    );

    // A module type also reports the module.exports and exports namespaces of the file it came
    // from. It keeps its static or instance context when it is a named type and uses unknown
    // context otherwise.
    if (CommonJSUtil.isModuleType(inputType)) {
      final JSContext jsContext = inputType instanceof JSNamedType ? ((JSNamedType)inputType).isStaticOrInstance() : JSContext.UNKNOWN;
      final PsiFile scope = inputType.getSource().getScope();
      if (scope != null) {
        addDefaultExportNamespaces(scope, jsContext, context, processor);
      }
    }

    if (!context.isJSElementsToApplyEmpty()) {
      // Only the top element is popped, so nested calls peel one element per level. For f()() the
      // inner call is on top, giving f's return type, and the recursion then pops the outer call
      // to get that type's return type.
      JSElement pop = context.popJSElementToApply();
      if (pop instanceof JSCallExpression ) {
        JSType type = JSTypeUtils.tryGetReturnType(inputType, (JSCallExpression) pop);

        // A plain call whose return type cannot be taken from the callee yields any, while an
        // unresolved new yields nothing. When the top element is not a call at all, such as a
        // destructuring entry, nothing is processed on this path.
        if (type == null  && !(pop instanceof JSNewExpression)) {
          type = JSAnyType.get(pop, false);
        }

        if (type != null) {
          applyContextAndProcess(type, context, source, processor);
        }
      }

      context.pushJSElementToApply(pop);
    }
    else {
      JSType type;
      // Under a guessed context a type whose source is explicitly declared is copied with that
      // flag cleared, so a type reached through inference is not reported as declared.
      if (context.isTypeGuessed() && inputType.getSource().isExplicitlyDeclared()) {
        type = JSTypeUtils.copyWithExplicitlyDeclaredRecursive(inputType, false);
      }
      else type = inputType;

      processor.process(type, context, source);
    }
  }

  /**
   * Builds a named type with unknown context from a type name. The type source falls back from
   * source to the processor's target and then to the target file, so a null source still gets a
   * scope.
   */
  protected void addType(final String type, final PsiElement source) {
    PsiElement scope = source;
    if (scope == null) scope = myTypeProcessor.getTarget();
    if (scope == null ) scope = myContext.targetFile;

    addType(
      JSNamedType.createType(
        type,
        JSTypeSourceFactory.createTypeSource(scope,false),
        JSContext.UNKNOWN
      ),
      source
    );
  }

  protected void addNamespace(final @NotNull JSNamespace namespace, final @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Reports a namespace only when no element remains to apply. A pending new expression is
   * consumed and makes the namespace an instance, as does a referenced prototype. A pending plain
   * call leaves the stack non-empty, so nothing is reported; new Foo() with Foo a namespace
   * reports Foo in instance context.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull final JSTypeProcessor processor) {
    if (context.wasPrototypeReferenced()) {
      namespace = JSNamespaceImpl.withContext(namespace, JSContext.INSTANCE);
    }

    JSCallExpression poppedCallExpression = null;
    if (context.peekJSElementToApply() instanceof JSNewExpression) {
      poppedCallExpression = (JSCallExpression)context.popJSElementToApply();
      namespace = JSNamespaceImpl.withContext(namespace, JSContext.INSTANCE);
    }

    if (context.isJSElementsToApplyEmpty()) {
      // The namespace is converted to a symbol namespace with the same qualified name, context and
      // explicit flag.
      final JSSymbolNamespaceImpl symbolNamespace = new JSSymbolNamespaceImpl(
        namespace.getQualifiedName(),
        namespace.getJSContext(),
        namespace.isExplicitlyDeclared(), 
        false
      );
      processor.processNamespace(symbolNamespace, context, source);
    }

    // The popped new expression is restored so the caller's apply stack is unchanged.
    if (poppedCallExpression != null) context.pushJSElementToApply(poppedCallExpression);
  }

  /**
   * Dispatches on the kind of expression and adds its types. Anything not matched, and not claimed
   * by evaluateDialectSpecificTypes, is reported unknown. A type given in an inline comment on the
   * expression takes precedence over every other rule.
   */
  protected void evaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      final JSType type = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);

      if (type != null) {
        addType(type, null);
        return;
      }
    }

    // A definition expression is evaluated through the expression it wraps.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }

    if (rawqualifier instanceof JSReferenceExpression) {
      // A reference that this evaluator's context already has in progress is skipped, so it cannot
      // loop back into itself.
      if (myContext.isAlreadyProcessingItem(rawqualifier)) {
        return;
      }
      // An unqualified reference whose node holds the undefined keyword is typed as undefined at
      // once, without resolving.
      if (((JSReferenceExpression)rawqualifier).getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null
         ) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }

      // The processed reference is saved and restored in finally. Code further down, such as
      // generic evaluation, type guards and isFromCurrentFile, therefore refers to this reference
      // only while it is being evaluated.
      myContext.addProcessingItem(rawqualifier);
      final JSReferenceExpression oldQualifier = myContext.getProcessedExpression();

      try {
        final JSReferenceExpression expression = (JSReferenceExpression)rawqualifier;
        myContext.setProcessedExpression(expression);
        processRefExpr(expression);
      }
      finally {
        myContext.setProcessedExpression(oldQualifier);
        myContext.removeProcessingItem(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes ((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      // evaluateCallExpressionTypes returns the call itself when it has already added the result
      // (create, require) or found nothing to add. Otherwise the callee it returns is evaluated
      // with the call on the apply stack, so that the callee's type becomes a return type.
      final JSExpression expressionToEvaluate = evaluateCallExpressionTypes ((JSCallExpression)rawqualifier);
      if (expressionToEvaluate != rawqualifier) {
        myContext.pushJSElementToApply(rawqualifier);
        evaluateTypes(expressionToEvaluate);
        myContext.popJSElementToApply();
      }
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;

      // Logical not and delete give boolean; typeof gives string.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) evaluatedType = "boolean";
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign
        ) {
        // Arithmetic prefixes keep the operand's type text in ecma mode, so -i with i an int stays
        // int; in other files they always give number.
        if (myEcma) {
          final JSType type = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());

          if (type != null) {
            evaluatedType = type.getTypeText();
          }
        }
        else {
          evaluatedType = "number";
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        evaluatedType = "string";
      }
      else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        final JSType type = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());

        if (type != null) {
          final JSType promiseComponentType = JSTypeUtils.getPromiseComponentType(type);

          if (promiseComponentType != null) {
            addType(promiseComponentType, rawqualifier);
            return;
          }
        }
      }

      if (evaluatedType != null) {
        // The named type is marked explicitly declared and has instance context.
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        final JSType type = JSNamedType.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression prefixExpression = (JSPostfixExpression) rawqualifier;
      IElementType sign = prefixExpression.getOperationSign();

      // Only ++ and -- postfixes are typed: with the operand type in ecma mode and with number
      // otherwise. Other postfix signs add nothing.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (myEcma) {
          simpleEvalType(rawqualifier, prefixExpression.getExpression());
        } else {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier,false);
          addType(new JSNumberType(true,typeSource,JSTypeContext.INSTANCE), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();

      // A binary expression with a missing operand adds nothing.
      if (lOperand == null || rOperand == null) {
      }
      else if (sign == JSTokenTypes.AS_KEYWORD) {
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      }
      else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
               JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
               sign == JSTokenTypes.IS_KEYWORD) {
        addType(
          new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE),
          null
        );
      }
      else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
               JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
               sign == JSTokenTypes.ANDAND ||
               sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.OROR) {
        // Division always gives number. Outside ecma mode, |, &, ^, - and the multiplicative
        // operators also give number. The remaining cases (+, && and || always, and the others in
        // ecma mode) are typed from their operands.
        if (sign == JSTokenTypes.DIV ||
            (!myEcma && (sign == JSTokenTypes.OR ||
                         sign == JSTokenTypes.AND ||
                         sign == JSTokenTypes.XOR ||
                         sign == JSTokenTypes.MINUS ||
                         JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)))
          ) {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier,false);
          addType(new JSNumberType(true,typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
        else {
          // getValuableType normalizes each operand type before the checks below.
          final JSType lProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(lOperand));
          final JSType rProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(rOperand));
          // For || and && each operand type is added separately, so a || b reports the type of a
          // and the type of b. Only when neither has a type is the expression unknown.
          if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND) {
            if (lProcType != null) addType(lProcType, rawqualifier);
            if (rProcType != null) addType(rProcType, rawqualifier);

            if (lProcType == null && rProcType == null) myTypeProcessor.setUnknownElement(rawqualifier);
          }
          else {
            JSType _type = null;

            JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression);
            // A string-typed operand on either side wins, so s + n with s: string gives string.
            // Two int or uint operands give int, any other mix of number, int and uint gives
            // number, and anything else is unknown.
            if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
              _type = new JSStringType(true,typeSource,JSTypeContext.INSTANCE);
            }
            else if (((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
                      (rProcType instanceof JSIntType || rProcType instanceof JSUintType))) {
              _type = new JSIntType(true,typeSource,JSTypeContext.INSTANCE);
            }
            else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
                     (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
              _type = new JSNumberType(true,typeSource,JSTypeContext.INSTANCE);
            }

            if (_type != null) {
              addType(_type, rawqualifier);
            } else {
              myTypeProcessor.setUnknownElement(rawqualifier);
            }
          }
        }
      }
      else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        // In ecma mode an assignment takes the left side's type, falling back to the right side;
        // in other files only the right side is used. The cached result elements are replayed as
        // they are.
        JSTypeEvaluationResult result = null;

        if (myEcma) result = getExpressionType(lOperand);
        if (result == null) result = getExpressionType(rOperand);

        if (result != null) {
          for(JSTypeEvaluationResult.JSTypeEvaluationResultElement resultElement:result.getResults()) {
            addTypeEvaluationResultElement(resultElement);
          }
        } else {
          myTypeProcessor.setUnknownElement(rawqualifier);
        }
      }
      else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
        // Shifts take the type of the left operand.
        simpleEvalType(rawqualifier, lOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      final JSExpression[] expressions = ((JSArrayLiteralExpression)rawqualifier).getExpressions();
      final JSType type;

      // A non-empty array literal gets an array of its elements' common type; an empty one gets
      // the named type Array.
      if (expressions.length > 0) {
        type = getArrayTypeFromExpressions(rawqualifier, expressions);
      }
      else {
        type = JSNamedType.createType("Array", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
      }

      addType(type, rawqualifier);
      // A ResolveProcessor is also handed the literal itself as a resolve result.
      if (myTypeProcessor instanceof ResolveProcessor) ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      // An indexed access a[i] gets the component type of a's type.
      evalComponentTypeFromArrayExpression(rawqualifier, ((JSIndexedPropertyAccessExpression)rawqualifier).getQualifier());
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property types of an object literal are evaluated only when it lies in the file being
      // evaluated.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isFromCurrentFile(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression());
    }
    else if (rawqualifier instanceof JSThisExpression) {
      // Inside a class, this has the class's qualified name, with static context when
      // calculateStaticFromContext says the position is static.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier, true);

      if (jsClass != null) {
        final String name = jsClass.getQualifiedName();
        if (name != null) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
          final JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ?
                                       JSContext.STATIC :
                                       JSContext.INSTANCE;

          addType(JSNamedType.createType(name, typeSource, staticOrInstance), jsClass);
        }
      }
      else {
        // Outside a class the type is taken, in order, from a doc comment context type on the
        // execution scope, then from JSContextResolver. For a function expression passed as an
        // argument, it is taken from the this type of the function type expected there. With none
        // of these, this is unknown.
        final PsiElement thisScope = JSPsiImplUtils.getExecutionScope(rawqualifier);
        JSType type = JSDocumentationUtils.findContextType(thisScope);

        if (type != null ) {
          addType(type, null);
        }
        else {
          JSType thisType = JSContextResolver.resolveContext(rawqualifier).getType();
          if (thisType != null) {
            addType(thisType, rawqualifier);
          } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
            JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)thisScope);
            funcType = JSTypeUtils.getValuableType(funcType);
            if (funcType instanceof JSFunctionTypeImpl) {
              thisType = ((JSFunctionTypeImpl)funcType).getThisType();
              if (thisType != null) {
                addType(thisType, rawqualifier);
              }
            }
          }

          if (thisType == null) {
            myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
      }
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      final JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;
      final JSExpression thenPart = conditionalExpression.getThen();
      final JSExpression elsePart = conditionalExpression.getElse();

      // Each branch gets its type, or any when it cannot be evaluated; null comes back only for a
      // missing branch.
      final JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      final JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      // With one branch missing the other branch's type is used. With one branch any, the other
      // branch's type is used, copied as not explicitly declared. Otherwise the common type of
      // both branches for the element's dialect is reported.
      if (thenType != null || elseType != null) {
        JSType common = null;
        if (elseType == null) common = thenType;
        if (thenType == null) common = elseType;
        if (common == null) {
          if (thenType instanceof JSAnyType) {
            common = replaceTypeSourceByNotExplicitly(conditionalExpression, elseType);
          }
          else if (elseType instanceof JSAnyType) {
            common = replaceTypeSourceByNotExplicitly(conditionalExpression, thenType);
          }
          else {
            common = JSTypeUtils.getCommonType(
              thenType,
              elseType,
              DialectDetector.dialectOfElement(conditionalExpression)
            );
          }
        }
        addType(common, conditionalExpression);
      }
    } else {
      // Dialect subclasses get to claim the remaining kinds of expression first; a null expression
      // is skipped without being reported.
      if (!evaluateDialectSpecificTypes(rawqualifier)) {
        if (rawqualifier != null) {
          myTypeProcessor.setUnknownElement(rawqualifier);
        }
      }
    }
  }

  /**
   * Types x as T. When T resolves to a variable whose declared type string is Class, the result is
   * the named type *. Otherwise T's text is resolved as a type name through JSImportHandlingUtil
   * and added without a source.
   */
  private void resolveAsBinaryOperationExpression(JSExpression rawqualifier, final JSExpression rOperand) {
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      final PsiElement resolve = ((JSReferenceExpression)rOperand).resolve(); 

      if (resolve instanceof JSVariable && "Class".equals(((JSVariable)resolve).getTypeString())) {
        isClassCast = true;
      }
    }
    
    if (isClassCast) {
      addType("*", rawqualifier);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand);
      addType(
        JSTypeUtils.createType(
          JSImportHandlingUtil.resolveTypeName(rOperand.getText(), rOperand),
          source
        ),
        null
      );
    }
  }

  /**
   * super is typed as the first of the context class's superclasses, named by its qualified name.
   * A class without superclasses, or code outside a class, adds nothing.
   */
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, final JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        addType(aClass.getQualifiedName(), aClass);
      }
    }
  }

  /**
   * Copies partType with its explicitly declared flag cleared recursively.
   */
  @NotNull
  private static JSType replaceTypeSourceByNotExplicitly(final JSExpression conditionalExpression, final JSType partType) {
    return JSTypeUtils.copyWithExplicitlyDeclaredRecursive(partType, false);
  }

  /**
   * Evaluates one branch of a conditional. A branch that cannot be evaluated becomes a
   * non-explicit any scoped to the whole conditional, and a missing branch gives null.
   */
  @Nullable
  private JSType getConditionalPartTypeOrAny(final JSExpression conditionalExpression, final JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = JSResolveUtil.getExpressionJSType(part);
      if (partType == null) {
        partType = JSAnyType.get(conditionalExpression, false);
      }
    }
    return partType;
  }

  /**
   * Folds the element types into a common type and wraps it in an array type. Only constants are
   * typed directly: a hole becomes the named type null, and in TypeScript any other element
   * becomes a typeof type of itself. An element with no type makes the running type null, so
   * folding restarts from the next element. For [1, 2] both elements give number, giving an array
   * of number. The loop stops at the first any, and a null result becomes any.
   */
  @NotNull
  private JSType getArrayTypeFromExpressions(final JSExpression rawqualifier, final JSExpression[] expressions) {
    JSType commonType = null;

    for (JSExpression expression : expressions) {
      JSType exprType = expression != null ?
                        getTypeFromConstant(expression, myEcma) :
                        JSNamedType.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
      if (exprType != null) exprType = JSTypeUtils.getNonValueType(exprType);

      if (exprType == null && DialectDetector.isTypeScript(expression)) {
        exprType = new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(expression,true));
      }

      commonType = commonType != null && exprType != null ?
                   JSTypeUtils.getCommonType(commonType, exprType, DialectDetector.dialectOfElement(rawqualifier)) :
                   exprType;

      if (commonType instanceof JSAnyType) {
        break;
      }
    }

    if (commonType == null) commonType = JSAnyType.get(rawqualifier, false);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
  }

  /**
   * Overridable: returning true claims the expression, while the false returned here lets the
   * caller report it as unknown.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  /**
   * The new expression is pushed while its constructor expression is evaluated, so
   * applyContextAndProcess and the namespace path see a pending new and produce instance types. It
   * is popped again afterwards.
   */
  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();

    myContext.pushJSElementToApply(newExpression);
    evaluateTypes(methodExpr);
    myContext.popJSElementToApply();
  }

  /**
   * Chooses which expression stands for a call's callee, and adds types directly for a few call
   * patterns. It returns the callee to evaluate under the pending call, or the call itself when
   * nothing more should be evaluated.
   */
  protected JSExpression evaluateCallExpressionTypes(final JSCallExpression callExpression) {
    boolean proceedWithReference = true;
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferenceName();
      final DialectOptionHolder dialect = DialectDetector.dialectOfFile(callExpression.getContainingFile());
      boolean isTypeScript = dialect != null && dialect.isTypeScript;
      
      // In JavaScript, a call of a method named create is typed from its first argument unless the
      // resolved function's return type passes isStrictType.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean hasExplicitReturnType = false;
        final PsiElement resolve = invoked.resolve();
        if (resolve != null) {
          JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, methodExpression);

          if (functionItem != null) {
            final JSType type = functionItem.getReturnType();

            if (JSTypeUtils.isStrictType(type)) hasExplicitReturnType = true;
          }
        }

        final JSExpression[] arguments = callExpression.getArguments();
        final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;

        // create("Name") or create(Name) without a declared return type yields the named type
        if (!hasExplicitReturnType &&
            (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
             firstArgument instanceof JSReferenceExpression)) {
          // A reference argument uses its accurate qualified name and a quoted argument its
          // unquoted text, so both create("a.B") and create(a.B) give a.B with unknown context.
          final String typeString = firstArgument instanceof JSReferenceExpression ? 
                                    JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument)):
                                    StringUtil.unquoteString(firstArgument.getText());

          if (typeString != null) {
            final JSType type = JSNamedType.createType(
              typeString,
              JSTypeSourceFactory.createTypeSource(firstArgument),
              JSTypeContext.UNKNOWN
            );

            addType(type, firstArgument);
          }
          // Even when no type string could be built, the call is not evaluated any further.
          proceedWithReference = false;
        }
      } else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        JSExpression qualifier = invoked.getQualifier();
        if (qualifier != null) {
          // for the standard library apply/call, evaluate the function they are called on
          final ResolveResult[] results = invoked.multiResolve(false);

          // The qualifier replaces the callee as soon as any resolve result lies in one of the
          // listed library files, so f.apply(obj, args) is typed like a call of f.
          for (ResolveResult result : results) {
            PsiElement element = result.getElement();
            if (element != null) {
              String fileName = element.getContainingFile().getName();
              if ("ECMAScript.js2".equals(fileName) || "EcmaScript.js".equals(fileName) || JavaScriptIndex.LIBS_D_TS.contains(fileName)) {
                methodExpression = qualifier;
              }
            }
          }
        }
      } else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        // For [a, b].reduce(...) outside TypeScript, the first element of the array literal is
        // evaluated as the callee.
        JSExpression qualifier = invoked.getQualifier();
        if (qualifier instanceof JSArrayLiteralExpression) {
          JSExpression[] expressions = ((JSArrayLiteralExpression)qualifier).getExpressions();
          if (expressions.length > 0 && expressions[0] != null) {
            methodExpression = expressions[0];
          }
        }
      } else {
        // Any other call that resolves to required modules is typed from those modules and returns
        // the call itself. In TypeScript the module types are added with the guessed flag set.
        final Collection<PsiElement> modules = JSResolveUtil.findReferencedModulesIfRequireCall(callExpression);
        if (!modules.isEmpty()) {
          final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
          try {
            boolean oldIsTypeGuessed = myContext.isTypeGuessed();
            if (isTypeScript) {
              myContext.setTypeIsGuessed(true);
            }

            myContext.setProcessedExpression(invoked);
            for (PsiElement module : modules) {
              addModuleFromRequire(module, callExpression);
            }
            
            if (isTypeScript) {
              myContext.setTypeIsGuessed(oldIsTypeGuessed);
            }
          } finally {
            myContext.setProcessedExpression(previousProcessedExpression);
          }
          
          return callExpression;
        }
      }
    }
    // A create call typed above returns the call, so the caller evaluates nothing more.
    return proceedWithReference ? methodExpression : callExpression;
  }

  /**
   * Called once per module resolved from a require call; the call expression is passed so that
   * overrides can use it.
   */
  protected void addModuleFromRequire(PsiElement module, JSCallExpression callExpression) {
    addTypeFromExternalModuleReferenceResolveResult(module);
  }

  /**
   * A JS file adds its module types, and a JSON file goes to the processor as a resolved element.
   * Any other element is handled like a reference's resolve result.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement resolve) {
    if (resolve == null) return;

    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolve);
    }
    else if (resolve instanceof JsonFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve, false);
    }
  }

  /**
   * Reports the file itself as resolved, then the element it exports unless that element is the
   * file.
   */
  private void addTypeFromModuleFile(@NotNull JSFile jsFile) {
    myTypeProcessor.processResolvedElement(jsFile, myContext);

    PsiElement exportedElement = JSResolveUtil.getExportedElement(jsFile);
    final JSReferenceExpression place = myContext.getProcessedExpression();
    final PsiFile placeFile = place != null ? place.getContainingFile():null;
    
    // an ES6 module referenced from a JavaScript file without ES6 syntax resolves to its default export
    if (exportedElement == jsFile && jsFile.hasES6Syntax() && placeFile instanceof JSFile &&
        DialectDetector.isJavaScript(placeFile) && !((JSFile)placeFile).hasES6Syntax()
       ) {
      // A default export assigned by reference is followed locally to its declaration, and
      // otherwise its expression is used. Any other default export element found is used directly.
      JSElement element = ES6PsiUtil.findDefaultExport(jsFile);
      if (element instanceof ES6ExportDefaultAssignment) {
        final String initializerReference = ((ES6ExportDefaultAssignment)element).getInitializerReference();
        if (initializerReference != null) {
          final PsiElement res = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, element);
          if (res != null) {
            exportedElement = res;
          }
        } else {
          final JSExpression _expr = ((ES6ExportDefaultAssignment)element).getStubSafeExpression();
          if (_expr!= null) exportedElement = _expr;
        }
      } else if (element != null) exportedElement = element;
    }
    // The file was already reported above, so it is not processed a second time as its own export.
    if (exportedElement != jsFile) {
      addTypeFromResolveResult(exportedElement, false);
    }
  }

  /**
   * Reports module.exports and exports as explicitly declared namespaces in the given context.
   * Both go through the same apply stack handling as any other namespace.
   */
  public static void addDefaultExportNamespaces(@NotNull PsiElement source,
                                                @NotNull JSContext jsContext,
                                                @NotNull JSEvaluateContext context,
                                                @NotNull JSTypeProcessor processor) {
    final JSNamespace moduleExports = new JSNamespaceImpl(
      JSQualifiedNameImpl.create("exports", JSQualifiedNameImpl.create("module", null)),
      jsContext,
      true
    );
    applyContextAndProcessNamespace(moduleExports, context, source, processor);

    final JSNamespace exports = new JSNamespaceImpl(JSQualifiedNameImpl.create("exports", null), jsContext, true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  /**
   * Adds the type a function contributes where it is referenced and returns whether any type was
   * added. A getter gives its return type and a setter its parameter type. A plain reference gives
   * a function type; with a call pending, the call is consumed and the returned or constructed
   * type is added instead.
   */
  protected boolean processFunction(@NotNull JSFunction function) {
    boolean hasSomeType = false;
    // Only the top of the apply stack decides whether the function is being called.
    boolean inCall = myContext.peekJSElementToApply() instanceof JSCallExpression;
    if (function.isGetProperty()) {
      final JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());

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
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(function);

      // TypeScript functions get a full function type built from their declaration.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildTypeScriptFunctionTypeImpl(function), function);
      } else if (isFromCurrentFile(function) && JSPsiImplUtils.isArrowFunction(function) != null) {
      final JSExpression returned = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
      final JSFunctionTypeImpl type = new JSFunctionTypeImpl(source, ContainerUtil.emptyList(), JSResolveUtil.getExpressionJSType(returned));
      addType(type, function);
      } else {
        JSType functionType;
        // A JavaScript function with a qualified name is named after it, in instance context when
        // reached through prototype and static otherwise. Unnamed functions and other dialects
        // give Function.
        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          final String name = function.getQualifiedName();
          JSContext staticOrInstance = myContext.wasPrototypeReferenced() ? JSContext.INSTANCE : JSContext.STATIC;

          functionType = name != null ? JSNamedType.createType(name, source, staticOrInstance) : JSNamedType
                                             .createType("Function", source, JSContext.INSTANCE);
        } else {
          functionType = JSNamedType
            .createType("Function", source, JSContext.INSTANCE);
        }

        // Through a prototype reference Object is reported as well.
        if (myContext.wasPrototypeReferenced()) {
          addType(JSNamedType.createType("Object", source, JSContext.INSTANCE), function);
        }
        addType(functionType, function);
      }
      hasSomeType = true;
    }
    else {
      JSType s = null;
      // The pending call is popped so the types added below are not turned into return types a
      // second time; it is pushed back at the end.
      JSElement pop = myContext.popJSElementToApply();
      assert pop instanceof JSCallExpression : "inCall is invalid";
      final JSCallExpression callExpression = (JSCallExpression)pop;
      final boolean isNewCall = callExpression instanceof JSNewExpression;

      if (isNewCall) {
        PsiElement parentClass;

        // new on a constructor declared in a class gives the class's qualified name. new on any
        // other function gives an instance type named by the function's qualified or simple name.
        if (function.isConstructor() && (parentClass = JSResolveUtil.findParent(function)) instanceof JSClass) {
          final JSClass clazz = (JSClass)parentClass;
          addType(clazz.getQualifiedName(), clazz);
          hasSomeType = true;
        }
        else {
          final String name = getElementQName(function);
          if (name != null) {
            s = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(function), JSTypeContext.INSTANCE);
          }
        }
      }
      else {
        // A plain call gives the function's return type in the context of the processed reference.
        s = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());

        // Outside TypeScript, object literals returned by the function are reported as record
        // types; when there are any, a return type of any or Object is dropped.
        if (!DialectDetector.isTypeScript(function)) {
          final Collection<JSObjectLiteralExpression> objectLiterals = JSStubBasedPsiTreeUtil.findReturnedExpressions(function, JSObjectLiteralExpression.class);

          for (JSObjectLiteralExpression objectLiteral : objectLiterals) {
            addTypeFromObjectLiteralExpression(objectLiteral, false);
          }

          if (!objectLiterals.isEmpty() && (s instanceof JSAnyType || s instanceof JSObjectType)) {
            s = null;
          }
        }
      }

      // Generic parameters are resolved against the call's callee before the type is added.
      if (s != null) {
        s = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(
          s, 
          callExpression.getMethodExpression(), function
        );

        addType(s, null);
        hasSomeType = true;
      }

      myContext.pushJSElementToApply(callExpression);
    }
    return hasSomeType;
  }

  /**
   * Evaluates a reference by resolving it and adding types for each resolve result, plus locally
   * evaluated namespaces and a few well-known names. The prototype flag is saved on entry and
   * restored at the end.
   */
  private void processRefExpr(JSReferenceExpression expression) {
    final boolean prototypeWasReferenced = myContext.wasPrototypeReferenced();
    // Outside TypeScript, X.prototype is evaluated as X with the prototype flag set, so functions
    // and namespaces reached through it come out in instance context.
    if ("prototype".equals(expression.getReferenceName()) && !DialectDetector.isTypeScript(expression)) {
      final JSExpression exprQualifier = expression.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        expression = (JSReferenceExpression) exprQualifier;
        myContext.setPrototypeWasReferenced(true);
      }
    }

    final boolean unqualified = expression.getQualifier() == null;
    final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
    boolean hasSomeType = false;

    // For an unqualified name, the namespace evaluateNamespaceLocally finds is added, marked not
    // explicitly declared. That method returns null in ecma mode and in TypeScript.
    if (unqualified) {
      JSNamespaceEvaluationResult ns = evaluateNamespaceLocally(expression);
      if (ns != null) {
        ns = ns.withExplicitlyDeclared(false);
        addNamespace(ns, expression);

        // If that namespace came from another reference, the well-known extra types are also
        // checked on that reference.
        PsiElement exprForClassExtending = ns.getSource();
        if (exprForClassExtending instanceof JSReferenceExpression) addAdditionalTypes((JSReferenceExpression)exprForClassExtending,
                                                                                        (JSReferenceExpression)exprForClassExtending);
        hasSomeType = true;
      }
    }

    // Each resolve result adds its types, and hasSomeType is passed along so later results know an
    // earlier one succeeded. The guessed flag is set if it already was or the qualifier's type is
    // not explicitly declared. That flag and the processed reference are restored in finally.
    if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
      final boolean wasGuessed = myContext.isTypeGuessed();
      final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
      try {
        myContext.setTypeIsGuessed(wasGuessed || !qualifierTypeIsExplicitlyDeclared(expression.getQualifier()));
        myContext.setProcessedExpression(expression);

        for (ResolveResult r : resolveResults) {
          hasSomeType |= addTypeFromResolveResult(r.getElement(), hasSomeType);
        }
      }
      finally {
        myContext.setTypeIsGuessed(wasGuessed);
        myContext.setProcessedExpression(previousProcessedExpression);
      }
    }
    else if (!hasSomeType) {
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);
      if (typeFromReferenceExpression != null && myContext.peekJSElementToApply() instanceof JSNewExpression) {
        addType(typeFromReferenceExpression, expression);
      } else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }


    // The extra well-known types are checked on the reference that starts the call chain. Outside
    // ecma mode that reference is replaced by the source of its local namespace, when that source
    // is a reference.
    JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);
    
    if (!myEcma) {
      final JSNamespaceEvaluationResult ns = JSSymbolUtil.evaluateNamespaceLocally(localQualifier);

      if (ns != null) {
        if (ns.getSource() instanceof JSReferenceExpression) {
          localQualifier = (JSReferenceExpression)ns.getSource();
        }
      }
    }

    addAdditionalTypes(localQualifier, expression);
    // The prototype flag set for X.prototype covers only this reference.
    myContext.setPrototypeWasReferenced(prototypeWasReferenced);
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    return qualifier.multiResolve(false);
  }

  /**
   * Returns null in ecma mode and in TypeScript, so local namespaces are used only for other
   * files.
   */
  @Nullable
  protected JSNamespaceEvaluationResult evaluateNamespaceLocally(@NotNull JSReferenceExpression expression) {
    return !myEcma && !DialectDetector.isTypeScript(expression) ? JSSymbolUtil.evaluateNamespaceLocally(expression) : null;
  }

  /**
   * Fewer than MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE results are always processed. With 20 or more,
   * processing is skipped unless every result is a TypeScript module, interface or class. For
   * example, 25 classes are processed, while 25 results that include one variable are skipped.
   */
  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resolveResults) {
    if (resolveResults.length < MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE) return false;

    for (final ResolveResult result : resolveResults) {
      PsiElement element = result.getElement();

      if (!(element instanceof TypeScriptModule ||
            element instanceof TypeScriptInterface ||
            element instanceof TypeScriptClass)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Records the element as the context's source, then lets each framework indexing handler claim
   * it; the first handler that returns true ends processing with true. Variables take the variable
   * path, which leaves hasSomeType unchanged, so a variable result returns the value passed in.
   */
  protected boolean addTypeFromResolveResult(@NotNull PsiElement resolveResult,
                                             boolean hasSomeType) {
    myContext.setSource(resolveResult);

    for (FrameworkIndexingHandler handler: FrameworkIndexingHandler.EP_NAME.getExtensions()) {
      if (handler.addTypeFromResolveResult(this, resolveResult, hasSomeType)) return true;
    }

    if (resolveResult instanceof JSVariable) {
      addTypeFromVariableResolveResult((JSVariable) resolveResult);
    }
    else {
      hasSomeType = addTypeFromElementResolveResult(resolveResult, hasSomeType);
    }
    return hasSomeType;
  }

  /**
   * Overridable; the true returned here means references get the guessed flag only when the
   * context already had it.
   */
  protected boolean qualifierTypeIsExplicitlyDeclared(@Nullable final JSExpression qualifier) {
    return true;
  }

  /**
   * Adds a variable's type: its own or contextual type when useVariableType accepts it, otherwise
   * a type derived from its initializer, a local definition or a for-in loop. The guessed flag is
   * restored at the end because the initializer path sets it.
   */
  protected void addTypeFromVariableResolveResult(@NotNull final JSVariable jsVariable) {
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    final boolean wasGuessed = myContext.isTypeGuessed();
    JSType parameterType = jsVariable.getType();

    // A parameter without a type first tries an AMD module reference and then the type
    // JSContextTypeEvaluator gives for it.
    if (jsVariable instanceof JSParameter) {
      if (parameterType == null && addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;
      if (parameterType == null) parameterType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable);
      // A rest parameter is reported as an array of its element type. The array takes the element
      // type's source, or without one a source built from the parameter and its own explicit flag.
      if (((JSParameter)jsVariable).isRest()) {
        final JSTypeSource typeSource = parameterType != null ? parameterType.getSource() :
                                  JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
        parameterType = new JSArrayTypeImpl(parameterType, typeSource);
      }
    }

    // Every variable type passes through substituteThisType, which returns it unchanged here.
    parameterType = substituteThisType(parameterType, jsVariable);

    // When JSTypeGuardChecker applies at the processed reference, the type becomes the one
    // narrowed for the variable's name.
    if (expression != null && JSTypeGuardChecker.isAvailable(expression, parameterType)) {
      final String name = jsVariable.getName();
      if (name != null) parameterType = new JSTypeGuardChecker(expression, parameterType, name).getNarrowedType();
    }

    // An accepted type is reported with the explicit marker as its source instead of the variable.
    final boolean haveExplicitType = useVariableType(parameterType);
    if (haveExplicitType) addType(parameterType, EXPLICIT_TYPE_MARKER_ELEMENT);

    if (!haveExplicitType) {
      PsiElement parent = jsVariable.getParent();
      int pushedCount = 0;
      // Walks up the destructuring ancestors, pushing each array pattern and destructuring
      // property innermost first. The initializer's type is then narrowed to the destructured
      // part: for an object literal, only the matching property is typed. They are popped again
      // after the initializer is handled.
      while (parent instanceof JSDestructuringContainer || parent instanceof JSDestructuringProperty) {
        if (parent instanceof JSDestructuringArray || parent instanceof JSDestructuringProperty) {
          myContext.pushJSElementToApply((JSElement)parent);
          pushedCount++;
        }
        parent = parent.getParent();
      }

      JSFunctionExpression functionExpression;
      // A function expression initializer is handled as the function itself.
      if ((functionExpression = jsVariable.tryGetFunctionExpressionInitializer()) != null) {
        processFunction(functionExpression);
      }
      else if (isFromCurrentFile(jsVariable)) {
        // Only variables in the evaluated file have their initializer or local definitions
        // examined.
        final JSExpression initializer = jsVariable.hasInitializer() ? jsVariable.getInitializer() : null;
        if (initializer != null) {
          final boolean inCall = !myContext.isJSElementsToApplyEmpty();
          // var x = null with nothing pending on the apply stack gives any rather than null;
          // inCall counts any pending element, not only calls.
          if (!inCall && initializer instanceof JSLiteralExpression && initializer.getNode().findChildByType(JSTokenTypes.NULL_KEYWORD) != null) {
            //noinspection ConstantConditions
            addType(JSAnyType.get(initializer, false), initializer);
          }
          else {
            // Other initializers are evaluated as guessed types, through the cache when no apply
            // or prototype context can change the result.
            myContext.setTypeIsGuessed(true);
            evaluateCachedTypes(initializer);
          }
        } else {
          boolean hasSomeInfoAboutVar = false;

          // An unqualified reference to a variable without initializer is typed from a definition
          // found by walking up from the reference.
          if (expression != null && expression.getQualifier() == null) {
            final SinkResolveProcessor<?> processor = new SinkResolveProcessor<>(
              expression.getText(), true,
              new ResolveResultSink(null, expression.getText())
            );
            hasSomeInfoAboutVar = findDef(expression, processor);
          }

          PsiElement grandParent;
          // A variable declared in a for-in or for-each header gets the loop's element type:
          // string for for-in, the collection's component type for for-each.
          if (!hasSomeInfoAboutVar && parameterType == null && (grandParent = jsVariable.getParent().getParent()) instanceof JSForInStatement &&
              jsVariable.getParent() == ((JSForInStatement)grandParent).getDeclarationStatement()) {
            parameterType = getLoopVarType(expression, jsVariable, (JSForInStatement)grandParent);
          }

          if (!hasSomeInfoAboutVar && parameterType == null) {
            myTypeProcessor.setUnknownElement(jsVariable);
          }
        }
      }
      for (int i = 0; i < pushedCount; i++) {
        myContext.popJSElementToApply();
      }
    }
    // Unless it has an accepted strict type, the variable is also reported as a non-explicit
    // static namespace of its qualified name.
    if (!haveExplicitType || !JSTypeUtils.isStrictType(parameterType)) addNamespaceFromQualifiedNamedElement(jsVariable);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  /**
   * Applied to every variable type before narrowing; this version returns it unchanged.
   */
  protected JSType substituteThisType(JSType type, JSVariable jsVariable) {
    return type;
  }

  /**
   * For a parameter that receives a required AMD module, the last reference of the module literal
   * is resolved. A file adds its module types, and an AMD module name gives a static named type of
   * that name carrying the explicit marker. Returns whether anything was added.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull final JSParameter parameter) {
    boolean result = false;
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      final PsiReference[] references = amdModuleReference.getReferences();
      if (references.length > 0) {
        final PsiElement resolve = references[references.length - 1].resolve();
        if (resolve instanceof JSFile) {
          addTypeFromModuleFile((JSFile)resolve);
          result = true;
        }
        else if (resolve instanceof JSImplicitElement && JSAmdPsiUtil.isAmdModuleName((JSImplicitElement)resolve)) {
          final PsiElement parent = resolve.getParent();
          assert parent instanceof JSLiteralExpression;
          final String moduleName = ((JSImplicitElement)resolve).getName();
          JSType type = JSNamedType.createType(moduleName, JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
          addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Decides whether a variable's own type is used; this version accepts any non-null type.
   */
  protected boolean useVariableType(final JSType type) {
    return type != null;
  }

  /**
   * Compares files with the processed reference, or with the target file when none is set. Callers
   * use it to limit evaluation of initializers, values and object literal property types to that
   * file.
   */
  protected boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) context = myContext.targetFile;
    return context != null && context.getContainingFile().isEquivalentTo(element.getContainingFile());
  }

  /**
   * Uses the cached result only when no prototype flag or pending apply element could change it,
   * since the cached value is computed without that context. Otherwise the expression is evaluated
   * directly under the current context.
   */
  protected void evaluateCachedTypes(@NotNull JSExpression expression) {
    if (!myContext.wasPrototypeReferenced() && myContext.isJSElementsToApplyEmpty()) {
      final JSTypeEvaluationResult result = getExpressionType(expression);
      if (result != null) {
        final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for(JSTypeEvaluationResult.JSTypeEvaluationResultElement element:results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      evaluateTypes(expression);
    }
  }

  /**
   * Adds types for a non-variable resolve result according to its kind, and reports it unknown
   * when nothing was added. Dialect-specific elements are tried before the general JSFunction and
   * JSNamedElement branches.
   */
  protected boolean addTypeFromElementResolveResult(PsiElement resolveResult, boolean hasSomeType) {
    if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      boolean typeAdded = false;
      final String typeString = implicitElement.getTypeString();

      // An implicit element with a type string gives that type, with an explicit source.
      if (typeString != null) {
        final JSType type = JSTypeUtils.createType(
          typeString, 
          JSTypeSourceFactory.createTypeSource(resolveResult,true)
        );

        addType(type, resolveResult);
        typeAdded = true;
      }

      // Without a type string, an implicit element that provides a namespace gives a static named
      // type. In every other case, including when a type string was used, it is reported as a
      // static namespace. Implicit elements always return true.
      if (!typeAdded && implicitElement.getType().providesNamespace()) {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult,implicitElement.isNamespaceExplicitlyDeclared());
        final JSType jsType = JSNamedType.createType(implicitElement.getQualifiedName(), typeSource, JSContext.STATIC);
        addType(jsType, resolveResult);
      }
      else {
        final JSNamespace namespace = new JSNamespaceImpl(
          JSQualifiedNameImpl.fromQualifiedNamedElement(implicitElement),
          JSContext.STATIC,
          implicitElement.isNamespaceExplicitlyDeclared()
        );
        addNamespace(namespace, resolveResult);
      }
      return true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType |= addTypeFromProperty((JSProperty) resolveResult);
    }
    else if (resolveResult instanceof JSClass ||
             resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() && resolveResult.getParent() instanceof JSClass) {
      addTypeFromClass(resolveResult, null);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression) resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      PsiElement resolveResultParent;

      // A definition that is the variable of a for-in loop gets the loop type; any other
      // definition goes through addTypeFromDefExpr.
      if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = getLoopVarType(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
      hasSomeType = true;
    } else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction) resolveResult)) hasSomeType = true;
    }
    else if (resolveResult instanceof JSNamedElement) {
      // Other named elements give a static type named by their qualified name or, without one,
      // their simple name.
      final String name = getElementQName((JSNamedElement)resolveResult);

      if (name != null) {
        final JSType jsType = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSExpressionStatement) {
      // An expression statement is typed from its doc comment type, resolved through imports, when
      // isValidType accepts it.
      String s = JSDocumentationUtils.findType(resolveResult);
      if (BaseJSSymbolProcessor.isValidType(s)) {
        addType(JSImportHandlingUtil.resolveTypeName(s, resolveResult), null);
        hasSomeType = true;
      }
    }
    else if (resolveResult instanceof JsonElement) {
      myTypeProcessor.processResolvedElement(resolveResult, myContext);
      hasSomeType = true;
    } 

    // Anything that added no type here is reported unknown.
    if (!hasSomeType && resolveResult != null) {
      myTypeProcessor.setUnknownElement(resolveResult);
    }
    return hasSomeType;
  }

  /**
   * Types an object literal property and returns whether a type was added. It tries, in order, its
   * declared type, then the element its initializer refers to, then the function or object literal
   * it holds, then its value.
   */
  private boolean addTypeFromProperty(@NotNull final JSProperty property) {
    boolean typeAdded = false;
    JSType jsType = property.getType();

    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
    }
    else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
    }
    else {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      // A function value that is not an accessor, or an object literal value, makes the property a
      // namespace. Outside TypeScript it is then reported as a static named type of its qualified
      // name.
      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty()  ||
                                  objectLiteralExpression != null;
      String qualifiedName;
      boolean isTypeScript = DialectDetector.isTypeScript(property);

      if (!isTypeScript && providesNamespace && (qualifiedName = property.getQualifiedName()) != null) {
        jsType = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(property,false), JSContext.STATIC);
        addType(jsType, property);
        typeAdded = true;
      }

      if (functionInitializer != null || objectLiteralExpression != null) {
        boolean wasGuessed = myContext.isTypeGuessed();
        // The initializer is processed as guessed outside TypeScript and as not guessed in
        // TypeScript, and the flag is restored afterwards.
        myContext.setTypeIsGuessed(!isTypeScript);
        if (functionInitializer != null) {
          typeAdded |= processFunction(functionInitializer);
        }
        else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
        myContext.setTypeIsGuessed(wasGuessed);
      }
      else {
        JSExpression value;
        // Other values are evaluated only for properties in the evaluated file.
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
          evaluateCachedTypes(value);
        }
      }
    }

    return typeAdded;
  }

  /**
   * Reports a non-explicit static namespace named by the element's qualified name.
   */
  protected void addNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element) {
    final JSNamespace namespace = new JSNamespaceImpl(
      JSQualifiedNameImpl.fromQualifiedNamedElement(element),
      JSContext.STATIC,
      false
    );
    addNamespace(namespace, element);
  }

  /**
   * Overridable; this version adds nothing for classes and class constructors.
   */
  protected void addTypeFromClass(@NotNull PsiElement resolveResult, @Nullable PsiElement constructor) {
  }

  /**
   * for each (x in c) gives c's component type, which evalComponentTypeFromArrayExpression adds
   * itself. for (x in o) gives string, added here and marked explicit only in TypeScript.
   */
  private JSType getLoopVarType(@Nullable final JSReferenceExpression expression, PsiElement element, JSForInStatement forInStatement) {
    JSType parameterType;
    if (forInStatement.isForEach()) {
      parameterType = evalComponentTypeFromArrayExpression(
        expression,
        forInStatement.getCollectionExpression()
      );
    }
    else {
      parameterType = JSNamedType.createType(
        "string",
        JSTypeSourceFactory.createTypeSource(element, DialectDetector.isTypeScript(element)),
        JSContext.INSTANCE
      );
      addType(parameterType, element);
    }
    return parameterType;
  }

  /**
   * Overridable; the false returned here lets the later branches of
   * addTypeFromElementResolveResult handle the element.
   */
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  /**
   * Adds and returns the component type of the collection's cached type, or returns null when the
   * collection is null or has no result. A ResolveProcessor first receives record types for object
   * literal elements of array literal sources.
   */
  @Nullable
  public JSType evalComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                     @Nullable final JSExpression collectionExpression) {
    if (collectionExpression != null) {
      final JSTypeEvaluationResult result = getExpressionType(collectionExpression);
      if (result != null) {
        final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        if (myTypeProcessor instanceof ResolveProcessor) {
          for(JSTypeEvaluationResult.JSTypeEvaluationResultElement element:results) {
            final PsiElement source = element.getSource();
            if (source instanceof JSArrayLiteralExpression) {
              for(JSExpression expr:((JSArrayLiteralExpression)source).getExpressions()) {
                if (expr instanceof JSObjectLiteralExpression) {
                  addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expr, false);
                }
              }
            }
          }
        }
        return addComponentTypeFromProcessor(rawqualifier, result.getType());
      }
    }

    return null;
  }

  /**
   * Adds the component type of type, keeping type's source. For a composite type each option is
   * handled separately and null is returned. A type with no component type gives any.
   */
  @Nullable
  protected JSType addComponentTypeFromProcessor(@Nullable final JSExpression rawqualifier, @Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (type != null) {
      if (type instanceof JSCompositeTypeImpl) {
        for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
          addComponentTypeFromProcessor(rawqualifier, typeOption);
        }
        return null;
      }
      else {
        final JSTypeSource source = type.getSource();
        type = JSTypeUtils.getComponentType(type);
        if (type == null) {
          type = JSAnyType.get(rawqualifier, false);
        }
        type = JSTypeUtils.copyWithNewSource(type, source);
        addType(type, rawqualifier);

        return type;
      }
    }
    return null;
  }

  /**
   * Adds the literal's type, or reports the literal unknown when getTypeFromConstant has none.
   */
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    JSType type = getTypeFromConstant(rawqualifier, myEcma);

    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Types a literal from its first token, returning null for other tokens and, in ecma mode, for
   * null and undefined. In ecma mode a numeric literal without '.' is int, so 42 gives int and 4.2
   * gives number. XML and XMLList are not used in TypeScript.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier, boolean ecma) {
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    final IElementType constantType = childNode.getElementType();
    String type = null;

    if (constantType == JSTokenTypes.STRING_LITERAL ||
        constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL ||
        constantType == JSTokenTypes.BACKQUOTE) {
      type = "string";
    }
    else if (constantType == JSTokenTypes.NUMERIC_LITERAL) {
      type = "number";
    }
    else if (constantType == JSTokenTypes.REGEXP_LITERAL) {
      type = "RegExp";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_START) {
      type = "XML";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_LIST) {
      type = "XMLList";
    }
    else if (constantType == JSTokenTypes.TRUE_KEYWORD || constantType == JSTokenTypes.FALSE_KEYWORD) {
      type = "boolean";
    }
    else if (constantType == JSTokenTypes.NULL_KEYWORD && !ecma) {
      type = "null";
    }
    else if (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !ecma) {
      type = "undefined";
    }

    // type only holds one of the string literals assigned above, which the language interns, so
    // reference comparison matches them.
    if (type == "number" && ecma) {
      final String text = childNode.getText();
      if (text.indexOf('.') == -1) {
        type = "int";
      }
    }
    if ((type == "XMLList" || type == "XML") && DialectDetector.isTypeScript(rawqualifier)) {
      type = null;
    }

    String literalText;
    // A string token of at least two characters gives a string literal type of the text between
    // its first and last character, so 'abc' gives abc. Any other type name gives a named type
    // marked explicit, in instance context.
    if (type == "string" && (literalText = childNode.getText()).length() >= 2) {
      return new JSStringLiteralTypeImpl(
        literalText.substring(1, literalText.length() - 1),
        JSTypeSourceFactory.createTypeSource(rawqualifier,true)
      );
    }
    else if (type != null) {
      return JSNamedType.createType(
        type,
        JSTypeSourceFactory.createTypeSource(rawqualifier, true),
        JSContext.INSTANCE
      );
    }
    return null;
  }

  /**
   * Adds fixed types for a few well-known names outside TypeScript, based on the text of the chain
   * start and of the reference itself.
   */
  private void addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull JSReferenceExpression qualifier) {
    // well-known types for jQuery's $ and Bindows' getComponentById
    if (DialectDetector.isTypeScript(localQualifier)) return;
    String localQualifierText = localQualifier.getText();

    if ("$".equals(localQualifierText) || "jQuery.$".equals(localQualifierText)) {
      // A pending call is popped while the named type is added, so the type itself is reported
      // rather than the result of calling it, and then pushed back; $(...) therefore gives jQuery.
      JSElement peek = myContext.peekJSElementToApply();

      if (peek instanceof JSCallExpression) {
        myContext.popJSElementToApply();
      }

      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);

      addType(JSNamedType.createType("jQuery", typeSource, JSContext.UNKNOWN),localQualifier);
      if (peek instanceof JSCallExpression) {
        myContext.pushJSElementToApply(peek);
      }
    }

    // A reference whose whole text is $ additionally gets HTMLElement, with the same handling of a
    // pending call.
    if ("$".equals(qualifier.getText())) {
      JSElement peek = myContext.peekJSElementToApply();

      if (peek instanceof JSCallExpression) {
        myContext.popJSElementToApply();
      }

      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);

      addType(JSNamedType.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      if (peek instanceof JSCallExpression) {
        myContext.pushJSElementToApply(peek);
      }
    } else if ("getComponentById".equals(qualifier.getReferencedName())) {
      tryAddBindowsType(qualifier);
    }
  }

  /**
   * Handles getComponentById("id") in a file whose context element lies in an XML file. The
   * implicit elements indexed under the id in that XML file are located, and the local name of
   * each one's enclosing tag, prefixed with Bi, is reported straight to the processor. A Button
   * tag, for instance, gives BiButton.
   */
  private void tryAddBindowsType(final JSReferenceExpression qualifier) {
    PsiElement element = qualifier.getParent();

    if (!(element instanceof JSCallExpression)) return;

    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return;

    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return;

    // The first argument must be a literal; its text without surrounding quotes is the key looked
    // up below.
    final String val =
      StringUtil.stripQuotesAroundValue(expressions[0].getText());
    PsiElement contextElement = qualifier.getContainingFile().getContext();

    if (contextElement != null) {
      PsiFile containingFile = contextElement.getContainingFile();
      if (isBindowsXml(containingFile)) {
        final JSIndexContent content = JSIndexContent.get(containingFile);

        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies != null) {
          for(JSImplicitElementsIndex.JSElementProxy proxy: proxies) {
            final PsiElement elementAtOffset = new JSOffsetBasedImplicitElement(proxy.getBuilder(), proxy.getOffset(), containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset,XmlTag.class);
              if (tag != null) {
                final JSType type = JSNamedType.createType(
                  "Bi" + tag.getLocalName(),
                  JSTypeSourceFactory.createTypeSource(elementAtOffset),
                  JSContext.UNKNOWN
                );
                myTypeProcessor.process(type, myContext, elementAtOffset);
              }
            }
          }
        }
      }
    }
  }

  /**
   * True for files whose name ends in .xml and whose PSI is an XmlFile.
   */
  public static boolean isBindowsXml(final PsiFile containingFile) {
    return containingFile.getName().endsWith(".xml") && containingFile instanceof XmlFile;
  }

  /**
   * Qualified name when the element has one, its simple name otherwise; null only when both are
   * null.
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
   * Reports an object literal as a record type of its named properties, then a namespace for each
   * of its extended types. Property types are filled in only when evaluatePropertyTypes is set.
   */
  private void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // When a destructuring property is pending, only the matching property of the literal is
    // typed, and the property is pushed back. For {a} destructured from {a: 1, b: ''}, only a is
    // evaluated.
    if (myContext.peekJSElementToApply() instanceof JSDestructuringProperty) {
      final JSDestructuringProperty pop = (JSDestructuringProperty)myContext.popJSElementToApply();
      String name = pop.getName();
      final JSProperty property = expression.findProperty(name);

      if (property != null) {
        addTypeFromProperty(property);
      }

      myContext.pushJSElementToApply(pop);
      return;
    }

    final JSProperty[] properties = expression.getProperties();
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, DialectDetector.isTypeScript(expression));

    ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();
    for (JSProperty property : properties) {
      String name = property.getName();
      // Computed names are used without their brackets; properties that still have no name are
      // left out.
      if (name == null && property instanceof JSComputedPropertyNameOwner) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property);
      }
      if (name != null) {
        JSType type = null;
        if (evaluatePropertyTypes) {
          if (property instanceof ES6FunctionProperty) {
            type = TypeScriptTypeParser.buildTypeScriptFunctionTypeImpl((ES6FunctionProperty)property);
          } else {
            type = JSResolveUtil.getExpressionJSType(property.getValue());
          }
        }

        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property));
      }
    }

  
    final JSRecordType recordType = new JSRecordTypeImpl(
      typeSource,
      typeMembers
    );

    // The record type goes straight to the processor with the thread's shared context rather than
    // through the apply stack.
    myTypeProcessor.process(recordType, contextHolder.get(), expression);

    for(String extendedType: expression.getExtendedTypes()) {
      final JSNamespace namespace = JSNamespaceImpl.fromNamepath(extendedType, true);

      addNamespace(namespace, expression);
    }
  }

  /**
   * Walks up from the reference with the sink processor to find its definition. A definition
   * expression found there is typed and true returned; any other result gives false.
   */
  private boolean findDef(@NotNull final JSReferenceExpression qualifier,
                          @NotNull final SinkResolveProcessor processor) {
    final PsiElement parent = qualifier.getParent();
    JSResolveUtil.treeWalkUp(processor, qualifier, parent, qualifier);
    PsiElement jsElement = processor.getResult();
    if (jsElement instanceof JSDefinitionExpression) {
      addTypeFromDefExpr((JSDefinitionExpression) jsElement);

      return true;
    }
    return false;
  }

  /**
   * Types an assignment definition. It adds its own type first and stops when that is explicitly
   * declared, then a function initializer when an element is pending. Next it evaluates the
   * assigned expression in the evaluated file, then the element its initializer refers to, and
   * finally an explicitly declared namespace.
   */
  private void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    final JSType jsType = psiElement.getType();

    if (jsType != null) {
      addType(jsType, psiElement);
      if (jsType.getSource().isExplicitlyDeclared()) return;
    }

    final JSFunctionExpression initializer = psiElement.tryGetFunctionExpressionInitializer();
    // processFunction handles a function initializer only while an element is pending on the apply
    // stack, and ends the method when it added a type.
    final boolean canHaveType = initializer != null && !myContext.isJSElementsToApplyEmpty();
    if (canHaveType && processFunction(initializer)) return;

    final String type = psiElement.getQualifiedName();
    boolean initializerProcessed = false;

    // The assigned expression is evaluated only for definitions in the evaluated file, and only
    // when the context's ensureProcessed check for the qualified name returns false.
    if (isFromCurrentFile(psiElement) && !myContext.ensureProcessed(type)) {
      final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
      if (expr != null) {
        evaluateCachedTypes(expr);
        initializerProcessed = true;
      }
    }

    // Without a type of its own and without a pending element, the definition is reported unknown,
    // though types found below are still added.
    if (!canHaveType && jsType == null) {
      myTypeProcessor.setUnknownElement(psiElement);
    }

    if (!initializerProcessed && tryAddTypeFromInitializerReference(psiElement)) return;

    // A definition that explicitly declares a namespace is reported as one, in instance context
    // through prototype. When its doc comment has a namespace tag, the namespace is explicit and
    // carries the explicit marker as source.
    if (psiElement.isNamespaceExplicitlyDeclared() && type != null) {
      final JSContext jsContext = myContext.wasPrototypeReferenced() ? JSContext.INSTANCE : JSContext.STATIC;
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      final boolean explicitType = comment != null && comment.hasNamespaceTag();

      final JSNamespace namespace = new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedName(type), jsContext, explicitType);
      addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
    }
  }

  /**
   * Follows a definition, property or variable whose initializer is an unquoted reference, such as
   * a.b = c.d, to the qualified named element it resolves to locally, and adds that element's
   * types. Returns true whenever the reference resolved, including when the target is already in
   * progress, which cuts cycles like a = b with b = a.
   */
  private boolean tryAddTypeFromInitializerReference(@NotNull PsiElement resolveResult) {
    String initializerReference = resolveResult instanceof JSDefinitionExpression ?
                                  ((JSDefinitionExpression)resolveResult).getInitializerReference() :
                                  resolveResult instanceof JSProperty ?
                                  ((JSProperty)resolveResult).getInitializerReference() :
                                  resolveResult instanceof JSVariable ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText() :
                                  null;
    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult.getParent());
      if (localResolve instanceof JSQualifiedNamedElement) {
        if (myContext.isAlreadyProcessingItem(localResolve)) {
          return true;
        }
        try {
          myContext.addProcessingItem(localResolve);
          addTypeFromResolveResult(localResolve, false);
        }
        finally {
          myContext.removeProcessingItem(localResolve);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the given operand's type as the type of the whole expression, or reports the expression
   * unknown.
   */
  private void simpleEvalType(JSExpression rawqualifier, JSExpression lOperand) {
    final JSType evaluatedType = JSResolveUtil.getExpressionJSType(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }
}
