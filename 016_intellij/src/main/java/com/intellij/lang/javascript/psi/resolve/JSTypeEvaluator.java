/*
 * Infers the JavaScript or TypeScript types of an expression and reports each candidate type,
 * namespace or resolved element to a JSTypeProcessor. The static evaluateTypes entry keeps one
 * JSEvaluateContext per thread, which stops the same expression from being evaluated again inside
 * itself, and then hands the expression to a dialect-specific evaluator whose instance
 * evaluateTypes dispatches on the expression kind. A reference is resolved, and each target
 * (variable, property, function, definition, implicit element) is turned into types, often by
 * evaluating its initializer again through the cached getExpressionType. Calls and new expressions
 * are pushed onto the context's elements-to-apply stack before their callee is evaluated, and
 * addType pops them to turn a callee type into its result, so every push must be matched by a pop.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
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

public class JSTypeEvaluator {
  /**
   * Passed as the source of types that come from an explicit declaration, so processors can tell
   * them apart from types tied to a real PSI element.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  /**
   * Holds the context of the outermost evaluateTypes call on this thread and is null between
   * top-level evaluations; its processing-item set is what detects an expression being evaluated
   * inside itself.
   */
  private final static ThreadLocal<JSEvaluateContext> contextHolder = new ThreadLocal<JSEvaluateContext>();
  /**
   * Resolve results at or above this count are only evaluated when every result is a TypeScript
   * module, interface or class; see shouldSkipProcessing.
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;

  /**
   * Per-evaluator state: the apply stack, the reference being processed, and the prototype and
   * guessed flags that the methods below save and restore around nested work.
   */
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;
  /**
   * True when the target file's language is ECMA_SCRIPT_L4. It makes numeric operators take their
   * operand types and integer literals int, gives null and undefined literals no type, and turns
   * off local namespace evaluation.
   */
  private final boolean myEcma;


  public JSTypeEvaluator(JSEvaluateContext aContext, JSTypeProcessor processor, boolean ecma) {
    myContext = aContext;
    myTypeProcessor = processor;
    myEcma = ecma;
  }

  /**
   * Evaluates expr even if it is already being evaluated on this thread. The expr is taken out of
   * the shared processing set for the call and put back afterwards, so the outer evaluation's
   * guard still covers it. Returns the type collected by a SimpleTypeProcessor bound to target, or
   * null.
   */
  @Nullable
  public static JSType forceEvaluateType(PsiElement target, final JSExpression expr, final PsiFile targetFile) {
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
   * The first call on a thread creates and installs the shared context and clears it in finally. A
   * nested call returns at once when expr is already in the processing set; otherwise it marks
   * expr for the length of the call. Nested calls give the evaluator a fresh JSEvaluateContext, so
   * apply stacks and flags do not leak between levels, while the thread-local one only guards
   * against recursion.
   */
  public static void evaluateTypes(JSExpression expr, PsiFile targetFile, JSTypeProcessor typeProcessor) {
    JSEvaluateContext context = contextHolder.get();
    boolean contextHolderInitialized = false;

    if (context == null) {
      contextHolder.set(context = new JSEvaluateContext(targetFile));
      contextHolderInitialized = true;
    }
    else if (context.isAlreadyProcessingItem(expr)) {
      return;
    }
    else {
      context.addProcessingItem(expr);
    }

    try {
      // dialect specific
      boolean ecma = targetFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
      // The dialect handlers are picked from the outermost target file, so a nested evaluation
      // uses that dialect's evaluator even for an expression from another file.
      final JSTypeEvaluator typeEvaluator =
        JSDialectSpecificHandlersFactory.forElement(context.targetFile).newTypeEvaluator(
          contextHolderInitialized ? context : new JSEvaluateContext(targetFile), typeProcessor, ecma);
      typeEvaluator.evaluateTypes(expr);
    }
    finally {
      // Only nested calls added expr to the processing set, so only they remove it; the outermost
      // call drops the whole context instead.
      if (!contextHolderInitialized) {
        context.removeProcessingItem(expr);
      }
      if (contextHolderInitialized) {
        contextHolder.set(null);
      }
    }
  }

  /**
   * Returns the evaluation result cached on the expression until the next PSI modification.
   * Returns null when the expression is being evaluated on this thread, which breaks cycles
   * through initializers. The cached computation runs a fresh evaluateTypes with a
   * SimpleTypeProcessor that has no target.
   */
  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull final JSExpression expression) {
    JSEvaluateContext context = contextHolder.get();
    if (context == null || !context.isAlreadyProcessingItem(expression)) {
      return CachedValuesManager.getCachedValue(expression, new CachedValueProvider<JSTypeEvaluationResult>() {
        @Nullable
        @Override
        public Result<JSTypeEvaluationResult> compute() {
          final BaseJSSymbolProcessor.SimpleTypeProcessor typeProcessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();
          evaluateTypes(expression, expression.getContainingFile(), typeProcessor);

          JSTypeEvaluationResult type = typeProcessor.getResult();
          return Result.create(type, PsiModificationTracker.MODIFICATION_COUNT);
        }
      });
    }
    else {
      return null;
    }
  }

  /**
   * Replays one cached result entry: a type goes through addType and a namespace through
   * addNamespace. An entry with neither is passed on as its resolved source element, which must
   * then be non-null.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    final JSType type = element.getType();
    final JSSymbolNamespace namespace = element.getNamespace();
    final PsiElement source = element.getSource();
    if (type != null) {
      addType(type, source);
    }
    else if (namespace != null) {
      addNamespace(namespace, source);
    }
    else {
      assert source != null;
      myTypeProcessor.processResolvedElement(source, element.getEvaluationContext());
    }
  }

  /**
   * Central sink for types. A typeof type is evaluated first, type arguments of a TypeScript new
   * are applied, generics are resolved against the processed reference, and module types also add
   * the exports namespaces. While the apply stack is not empty the type is not reported: the top
   * element is popped, and if it is a call the type is replaced by its return type and fed back
   * in. Example: for a()() the stack holds the outer call, then the inner one. The type of a
   * becomes R1 through the inner call, R1 becomes R2 through the outer call, and only R2 reaches
   * the processor.
   */
  public void addType(@Nullable JSType t, @Nullable PsiElement source) {
    if (t == null) return;
    if (t instanceof JSTypeofTypeImpl) {
      t = ((JSTypeofTypeImpl)t).evaluateType();
    }
    // The type arguments are read from the top of the stack without popping it, so the same new
    // expression is still popped below and applied to the wrapped generic type.
    if (!myContext.isJSElementsToApplyEmpty()) {
      JSElement peek = myContext.peekJSElementToApply();
      if (peek instanceof TypeScriptNewExpression) {
        final TypeScriptTypeArgumentList typeArgumentsList = ((TypeScriptNewExpression)peek).getTypeArguments();
        if (typeArgumentsList != null) {
          JSTypeDeclaration[] typeArguments = typeArgumentsList.getTypeArguments();
          t = new JSGenericTypeImpl(t.getSource(), t, ContainerUtil.map(typeArguments, TypeScriptTypeParser.MAP_DECLARATION_TO_TYPE));
        }
      }
    }
    // dialect specific
    t = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(t, myContext.getProcessedExpression(), null);

    // For a CommonJS module type, the exports and module.exports of its scope file are also
    // reported. They use the type's static or instance context when it is a named type, and
    // unknown context otherwise.
    if (CommonJSUtil.isModuleType(t)) {
      final JSContext jsContext = t instanceof JSNamedType ? (((JSNamedType)t).isStaticOrInstance()) : JSContext.UNKNOWN;
      final PsiFile scope = t.getSource().getScope();
      if (scope != null) {
        addDefaultExportNamespaces(scope, jsContext);
      }
    }

    if (!myContext.isJSElementsToApplyEmpty()) {
      JSElement e = myContext.popJSElementToApply();
      if (e instanceof JSCallExpression) {
        t = JSTypeUtils.tryGetReturnType(t, (JSCallExpression)e);
        // A plain call whose return type is unknown yields any, so the chain keeps a result; a new
        // expression with no result type adds nothing, because addType ignores null.
        if (t == null && !(e instanceof JSNewExpression)) {
          t = JSAnyType.get(e, false);
        }
        addType(t, source);
      }
      // The element goes back on the stack so it stays balanced for the caller that pushed it;
      // that caller pops it itself.
      myContext.pushJSElementToApply(e);

      return;
    }

    JSType type = t;
    // Inside a guessed evaluation, such as one reached through a variable initializer, an
    // explicitly declared type is copied with its explicit flag cleared at every level.
    if (myContext.isTypeGuessed() && t.getSource().isExplicitlyDeclared()) {
      type = JSTypeUtils.copyWithExplicitlyDeclaredRecursive(t,false);
    }
    myTypeProcessor.process(type,myContext,source);
  }

  /**
   * Builds a named type with unknown context from a type name. The type source's scope falls back
   * from source to the processor's target, then to the outermost target file, so a null source
   * still gives a scoped type.
   */
  protected void addType(final String type, PsiElement source) {
    PsiElement scope = source;
    if (scope == null) {
      scope = myTypeProcessor.getTarget();
    }
    if (scope == null) {
      scope = myContext.targetFile;
    }

    addType(JSNamedType.createType(
              type,
              JSTypeSourceFactory.createTypeSource(scope, false),
              JSContext.UNKNOWN),
            source);
  }

  /**
   * Reports a namespace once any pending new expression has been used up. After Foo.prototype, or
   * under new, the namespace is switched to instance context. A pending new is popped so that it
   * does not block reporting, and it is pushed back at the end. With any other element left on the
   * stack, nothing is reported.
   */
  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    if (myContext.wasPrototypeReferenced()) {
      namespace = JSNamespaceImpl.withContext(namespace, JSContext.INSTANCE);
    }

    JSCallExpression callExpr = null;
    if (myContext.peekJSElementToApply() instanceof JSNewExpression) {
      callExpr = (JSCallExpression)myContext.popJSElementToApply();
      namespace = JSNamespaceImpl.withContext(namespace, JSContext.INSTANCE);
    }

    if (myContext.isJSElementsToApplyEmpty()) {
      JSSymbolNamespace jsSymbolNamespace = new JSSymbolNamespaceImpl(namespace.getQualifiedName(),
                                                                      namespace.getJSContext(),
                                                                      namespace.isExplicitlyDeclared(),
                                                                      false);
      myTypeProcessor.processNamespace(jsSymbolNamespace, myContext, source);
    }
    if (callExpr != null) {
      myContext.pushJSElementToApply(callExpr);
    }
  }

  /**
   * Dispatches on the expression kind; each branch either reports through addType or addNamespace,
   * or marks the expression unknown. An inline type comment on the expression overrides all
   * inference and is reported with no source.
   */
  protected void evaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      final JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);

      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // For a definition, meaning an assignment target, the wrapped expression is evaluated instead.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      // The context's processing set guards references against recursion; the reference is added
      // below and removed in finally so that later sibling evaluations can still process it.
      if (myContext.isAlreadyProcessingItem(rawqualifier)) {
        return;
      }

      // A bare undefined reference gets the undefined type directly, without resolution.
      if (((JSReferenceExpression)rawqualifier).getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }

      myContext.addProcessingItem(rawqualifier);
      // The previously processed reference is restored in finally because generic evaluation and
      // getter return types read it.
      final JSReferenceExpression oldQualifier = myContext.getProcessedExpression();
      try {
        JSReferenceExpression expression = (JSReferenceExpression)rawqualifier;
        myContext.setProcessedExpression(expression);
        processRefExpr(expression);
      }
      finally {
        myContext.setProcessedExpression(oldQualifier);
        myContext.removeProcessingItem(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      // The helper returns the expression to evaluate for the call. When it returns the call
      // itself, the types were already added and nothing more is evaluated. Otherwise the call is
      // pushed so that addType applies it to the callee's type.
      final JSExpression expressionToEvaluate = evaluateCallExpressionTypes((JSCallExpression)rawqualifier);
      if (expressionToEvaluate != rawqualifier) {
        myContext.pushJSElementToApply(rawqualifier);
        evaluateTypes(expressionToEvaluate);
        myContext.popJSElementToApply();
      }
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;

      // Prefix operators: ! and delete give boolean and typeof gives string. The numeric operators
      // give the operand's type in ECMA mode and number otherwise. await gives the promise
      // component type when there is one.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign) {
        if (myEcma) {
          JSType t = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());
          if (t != null) {
            evaluatedType = t.getTypeText();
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
        // When the awaited type has no promise component, evaluatedType stays null and the
        // expression is marked unknown.
        JSType t = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());
        if (t != null) {
          JSType promiseType = JSTypeUtils.getPromiseComponentType(t);
          if (promiseType != null) {
            addType(promiseType, rawqualifier);
            return;
          }
        }
      }

      if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedType.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      else {
        // Also reached for any other sign, or when the operand type could not be found in ECMA
        // mode.
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression prefixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();

      // Only ++ and -- are typed; other postfix operators add nothing and are not marked unknown.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (myEcma) {
          simpleEvalType(rawqualifier, prefixExpression.getExpression());
        }
        else {
          addType("number", rawqualifier);
        }
      }
    }

    else if (rawqualifier instanceof JSBinaryExpression) {
      JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();

      // A binary expression without a right operand gets no type and is not marked unknown.
      if (rOperand != null) {
        // An as-expression is a cast to its right operand; see resolveAsBinaryOperationExpression.
        if (sign == JSTokenTypes.AS_KEYWORD) {
          resolveAsBinaryOperationExpression(rawqualifier, rOperand);
        }
        else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
                 JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.IS_KEYWORD) {
          addType("boolean", null);
        }
        else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
                 JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.ANDAND ||
                 sign == JSTokenTypes.OR ||
                 sign == JSTokenTypes.AND ||
                 sign == JSTokenTypes.XOR ||
                 sign == JSTokenTypes.OROR) {
          // DIV always gives number. Outside ECMA mode the OR, AND, XOR, MINUS and multiplicative
          // tokens also give number without looking at the operands. The remaining tokens, and
          // every token but DIV in ECMA mode, take their type from the operand types.
          if ((sign != JSTokenTypes.DIV) && (myEcma || sign != JSTokenTypes.OR && sign != JSTokenTypes.AND &&
                   sign != JSTokenTypes.XOR && sign != JSTokenTypes.MINUS &&
                   !(JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)))) {
            final JSType lProc = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(lOperand));
            final JSType rProc = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(rOperand));

            // Arithmetic gives string if either side is a string, int if both sides are int or
            // uint, and number if both sides are numeric. Example: "a" + 1 gives string, int +
            // uint gives int, int + number gives number, and any other pair is unknown.
            if (sign != JSTokenTypes.OROR && sign != JSTokenTypes.ANDAND) {
              JSType evaluatedType = null;
              JSTypeSource source = JSTypeSourceFactory.createTypeSource(binaryExpression);

              if (lProc instanceof JSStringType || rProc instanceof JSStringType) {
                evaluatedType = new JSStringType(true, source, JSTypeContext.INSTANCE);
              }
              else if ((lProc instanceof JSIntType || lProc instanceof JSUintType) &&
                       (rProc instanceof JSIntType || rProc instanceof JSUintType)) {
                evaluatedType = new JSIntType(true, source, JSTypeContext.INSTANCE);
              }
              else if ((lProc instanceof JSNumberType || lProc instanceof JSIntType || lProc instanceof JSUintType) &&
                       (rProc instanceof JSNumberType || rProc instanceof JSIntType || rProc instanceof JSUintType)) {
                evaluatedType = new JSNumberType(true, source, JSTypeContext.INSTANCE);
              }

              if (evaluatedType != null) {
                addType(evaluatedType, rawqualifier);
              }

              else myTypeProcessor.setUnknownElement(rawqualifier);
            }
            else {
              // The logical || and && report each operand's type as a separate candidate, and are
              // unknown only when neither side has a type.
              if (lProc != null) {
                addType(lProc, rawqualifier);
              }
              if (rProc != null) {
                addType(rProc, rawqualifier);
              }
              if (lProc == null && rProc == null) {
                myTypeProcessor.setUnknownElement(rawqualifier);
              }
            }
          }
          else {
            addType("number", rawqualifier);
          }
        }
        else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
          // Assignments take the target's type in ECMA mode and otherwise fall back to the
          // assigned value's type, both through the cached evaluation.
          JSType evaluatedType = null;
          if (myEcma) {
            final JSTypeEvaluationResult r = getExpressionType(lOperand);
            evaluatedType = r != null ? r.getType() : null;
          }
          if (evaluatedType == null) {
            final JSTypeEvaluationResult r = getExpressionType(rOperand);
            evaluatedType = r != null ? r.getType() : null;
          }
          if (evaluatedType != null) addType(evaluatedType, rawqualifier);
          else myTypeProcessor.setUnknownElement(rawqualifier);
        }
        else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
          // Shift operators take the type of the left operand.
          simpleEvalType(rawqualifier, lOperand);
        }
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      // Element types are merged into one array type, and an empty literal gives the plain Array
      // type.
      final JSExpression[] expressions = ((JSArrayLiteralExpression)rawqualifier).getExpressions();

      JSType t;
      if (expressions.length > 0) {
        t = getArrayTypeFromExpressions(rawqualifier, expressions);
      }
      else {
        t = JSNamedType.createType("Array",
                                   JSTypeSourceFactory.createTypeSource(rawqualifier, true),
                                   JSContext.INSTANCE);
      }
      addType(t, rawqualifier);

      // A ResolveProcessor also receives the literal itself as a resolved element.
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      // An indexed access a[i] is typed as the component type of a's type.
      evalComponentTypeFromArrayExpression(rawqualifier, ((JSIndexedPropertyAccessExpression)rawqualifier).getQualifier());
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property value types are evaluated only when the literal is in the outermost target file;
      // literals in other files contribute property names only.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, areFromSameFiles(rawqualifier, myContext.targetFile));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression());
    }
    else if (rawqualifier instanceof JSThisExpression) {
      // Inside a class, this gives the class's qualified name, static when in a static context.
      // Outside a class the lookup order is: a doc-comment context type for the enclosing
      // execution scope, then the resolved context type, then the this-type of the expected
      // function type when the function expression is a call argument.
      JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier, true);
      if (jsClass != null) {
        final String name = jsClass.getQualifiedName();
        if (name != null) {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
          final JSContext context = JSResolveUtil.calculateStaticFromContext(rawqualifier)
                                    ? JSContext.STATIC
                                    : JSContext.INSTANCE;
          addType(JSNamedType.createType(name, typeSource, context), jsClass);
        }
      }
      else {
        PsiElement thisScope = JSPsiImplUtils.getExecutionScope(rawqualifier);
        JSType contextType = JSDocumentationUtils.findContextType(thisScope);
        if (contextType != null) {
          addType(contextType, null);
        }
        else {
          JSType thisType = JSContextResolver.resolveContext(rawqualifier).getType();

          if (thisType != null) {
            addType(thisType, rawqualifier);
          }
          else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
            final JSType calculatedExpectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression) thisScope);
            JSType valuableType = JSTypeUtils.getValuableType(calculatedExpectedType);
            if (valuableType instanceof JSFunctionTypeImpl) {
              thisType = ((JSFunctionTypeImpl)valuableType).getThisType();
              if (thisType != null) addType(thisType, rawqualifier);
            }
          }

          // thisType is non-null here only if one of the two branches above found it.
          if (thisType == null) {
            myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
      }
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      JSClass contextClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, contextClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      JSConditionalExpression conditionalExpression = ((JSConditionalExpression)rawqualifier);
      JSExpression thenExpression = conditionalExpression.getThen();
      JSExpression elseExpression = conditionalExpression.getElse();
      // A missing branch gives null and an unresolvable one gives any. With one branch missing,
      // the other is used. With one branch any, the other's type is used with its explicit flag
      // cleared. Otherwise the dialect's common type is used. Example: c ? 1 : x with x
      // unresolvable gives number, marked as not explicitly declared.
      final JSType thenExpressionJSType = getConditionalPartTypeOrAny(conditionalExpression, thenExpression);

      final JSType elseExpressionJSType = getConditionalPartTypeOrAny(conditionalExpression, elseExpression);

      if (thenExpressionJSType != null || elseExpressionJSType != null) {
        JSType type = null;
        if (elseExpressionJSType == null) {
          type = thenExpressionJSType;
        }
        if (thenExpressionJSType == null) {
          type = elseExpressionJSType;
        }
        
        if (type == null) {
          if (thenExpressionJSType instanceof JSAnyType) {
            type = replaceTypeSourceByNotExplicitly(conditionalExpression, elseExpressionJSType);
          } else if (elseExpressionJSType instanceof JSAnyType) {
            type = replaceTypeSourceByNotExplicitly(conditionalExpression, thenExpressionJSType);
          }
          else {
            type = JSTypeUtils.getCommonType(thenExpressionJSType, elseExpressionJSType, DialectDetector.dialectOfElement(conditionalExpression));
          }
        }
        addType(type, conditionalExpression);
      }
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier) && rawqualifier != null) {
      // Subclasses may handle further kinds through evaluateDialectSpecificTypes; if they do not,
      // a non-null expression is marked unknown and a null one is ignored.
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * If the right operand resolves to a variable whose type string is "Class", the result is the
   * type "*". Otherwise the right operand's text is resolved as a type name through imports and
   * reported without a source.
   */
  private void resolveAsBinaryOperationExpression(JSExpression rawqualifier, JSExpression rOperand) {
    boolean isClassCast = false;
    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable && "Class".equals(((JSVariable)resolve).getTypeString())) {
        isClassCast = true;
      }
    }

    if (isClassCast) {
      addType("*", rawqualifier);
    }
    else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand);
      addType(JSTypeUtils.createType(JSImportHandlingUtil.resolveTypeName(rOperand.getText(), rOperand), source), null);
    }
  }

  /**
   * Only the first super class is used; a class with no super classes, or super outside a class,
   * adds nothing.
   */
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, JSClass contextClass) {
    if (contextClass != null) {
      final JSClass[] jsClasses = contextClass.getSuperClasses();

      if (jsClasses.length > 0) {
        final JSClass e = jsClasses[0];
        addType(e.getQualifiedName(), e);
      }
    }
  }

  /**
   * Copies the branch type with the explicit-declaration flag cleared at every level.
   */
  @NotNull
  private static JSType replaceTypeSourceByNotExplicitly(JSExpression conditionalExpression, JSType partType) {
    return JSTypeUtils.copyWithExplicitlyDeclaredRecursive(partType,false);
  }

  /**
   * Returns null only when the branch is absent; a present branch whose type cannot be found
   * becomes any, sourced at the whole conditional.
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
   * For each element, commonType becomes the dialect's common type when both it and the element's
   * type exist, and the element's type otherwise. A hole in the literal, which is a null
   * expression, counts as null. A TypeScript element with no constant type is represented by a
   * typeof type of that element. The loop stops as soon as the result is any, and with no result
   * at all the array's element type is any.
   */
  @NotNull
  private JSType getArrayTypeFromExpressions(final JSExpression rawqualifier, final JSExpression[] expressions) {
    JSType commonType = null;
    for (JSExpression expression : expressions) {
      final JSType exprType = expression != null
                              ? getTypeFromConstant(expression, myEcma)
                              : JSNamedType
                                .createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true),
                                            JSContext.INSTANCE);

      JSType valuableType = exprType != null ? JSTypeUtils.getNonValueType(exprType) : null;
      if (valuableType == null && DialectDetector.isTypeScript(expression)) {
        valuableType = new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(expression, true));
      }
      commonType = commonType != null && valuableType != null
                   ? JSTypeUtils
                     .getCommonType(commonType,
                                    valuableType,
                                    DialectDetector.dialectOfElement(rawqualifier))
                   : valuableType;
      if (commonType instanceof JSAnyType) {
        break;
      }
    }

    if (commonType == null) {
      commonType = JSAnyType.get(rawqualifier, false);
    }

    final JSType type = new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    return type;
  }

  /**
   * Hook for subclasses; returning true means the expression was handled.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) { return false; }

  /**
   * The new expression stays on the apply stack while the callee is evaluated, so addType,
   * addNamespace and processFunction read the callee as being constructed.
   */
  protected void evaluateNewExpressionTypes(JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();

    myContext.pushJSElementToApply(newExpression);
    evaluateTypes(methodExpr);
    myContext.popJSElementToApply();
  }

  /**
   * Returns what to evaluate for a call: normally the callee, or the call itself when its types
   * were already added here. Special cases: X.create(...) in JavaScript, when the resolved
   * function has no strict return type, takes a type named by the first argument's text. call or
   * apply that resolve into the library files named below evaluate their qualifier instead. reduce
   * or reduceRight on an array literal outside TypeScript evaluate the first element. A require
   * call outside TypeScript reports the required module.
   */
  protected JSExpression evaluateCallExpressionTypes(JSCallExpression callExpression) {
    boolean proceedWithReference = true;
    JSExpression methodExpression = callExpression.getMethodExpression();

    // dialect specific
    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferenceName();
      final DialectOptionHolder dialect = DialectDetector.dialectOfFile(callExpression.getContainingFile());

      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean hasExplicitReturnType = false;
        PsiElement resolve = invoked.resolve();
        if (resolve != null) {
          JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve); // unwrap to get function signature
          if (functionItem != null) {
            JSType type = functionItem.getReturnType();
            if (JSTypeUtils.isStrictType(type)) {
              hasExplicitReturnType = true;
            }
          }
        }

        final JSExpression[] arguments = callExpression.getArguments();
        // Example: create('my.Type') reports the named type my.Type after the quotes are stripped,
        // and a reference argument such as create(my.Type) gives the same type through its text.
        if (!hasExplicitReturnType && arguments.length > 0 && (arguments[0] instanceof JSLiteralExpression || arguments[0] instanceof JSReferenceExpression)) {
          String typeString = StringUtil.stripQuotesAroundValue(arguments[0].getText());
          JSType type = JSNamedType
            .createType(typeString, JSTypeSourceFactory.createTypeSource(arguments[0]), JSTypeContext.UNKNOWN);
          addType(type, arguments[0]);
          proceedWithReference = false;
        }
      }
      else if ("apply".equals(referencedName) || "call".equals(referencedName)) {
        final JSExpression qualifier = invoked.getQualifier();
        if (qualifier != null) {
          for (ResolveResult r : invoked.multiResolve(false)) {
            PsiElement element = r.getElement();
            if (element != null) {
              String fileName = element.getContainingFile().getName();
              // Only results defined in the library files checked here cause the qualifier to be
              // evaluated, so a call or apply method defined elsewhere keeps its own type.
              if ("ECMAScript.js2".equals(fileName) || "EcmaScript.js".equals(fileName) || JavaScriptIndex.LIBS_D_TS.contains(fileName)) {
                methodExpression = qualifier;
              }
            }
          }
        }
      }
      else if (("reduce".equals(referencedName) || "reduceRight".equals(referencedName)) &&
               dialect != null && !dialect.isTypeScript) {
        JSExpression qualifier = invoked.getQualifier();
        if (qualifier instanceof JSArrayLiteralExpression) {
          JSExpression[] expressions = ((JSArrayLiteralExpression)qualifier).getExpressions();
          if (expressions.length > 0 && expressions[0] != null) {
            methodExpression = expressions[0];
          }
        }
      }
      else if (dialect == null || !dialect.isTypeScript) {
        final PsiElement module = JSResolveUtil.findReferencedModuleIfRequireCall(callExpression);
        if (module != null) {
          // The require reference becomes the processed expression while the module is reported,
          // so generic evaluation sees it; the old value is restored in finally.
          JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
          try {
            myContext.setProcessedExpression(invoked);
            addTypeFromExternalModuleReferenceResolveResult(module);
          }
          finally {
            myContext.setProcessedExpression(previousProcessedExpression);
          }
          // Returning the call itself makes evaluateTypes skip any further evaluation.
          return callExpression;
        }
      }
    }

    if (proceedWithReference) {
      return methodExpression;
    }
    return callExpression;
  }

  /**
   * Reports what a module reference resolves to. The containing file, when it is a JS file, is
   * first passed as a resolved element. For a JS file the following are added: the exports alias
   * type, given the file as its new source; the element it exports in ES5 style, when that differs
   * from the file; and the static exports namespaces. A JSON file is passed as a resolved element,
   * and anything else is handled as an ordinary resolve result.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement resolve) {
    if (resolve == null) {
      return;
    }
    PsiFile psiFile = resolve.getContainingFile();
    if (psiFile instanceof JSFile) {
      myTypeProcessor.processResolvedElement(psiFile, myContext);
    }

    if (resolve instanceof JSFile) {
      JSFile f = (JSFile)resolve;
      JSType innerType = f.getExportsInnerAlias();
      if (innerType != null) {
        innerType = JSTypeUtils.copyWithNewSourceRecursive(innerType, JSTypeSourceFactory.createTypeSource(f));
        addType(innerType, resolve);
      }

      PsiElement es5Exported = JSResolveUtil.getExportedElement(f);
      if (es5Exported != f) addTypeFromResolveResult(es5Exported, false);

      addDefaultExportNamespaces(resolve, JSContext.STATIC);
    }
    else if (resolve instanceof JsonFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve, false);
    }
  }

  /**
   * Adds types for both 'exports' and 'module.exports'
   * @param source       what the exports or module.exports should apply to
   * @param jsContext Whether module or module.prototype should be resolvable
   */
  protected void addDefaultExportNamespaces(@NotNull PsiElement source, @NotNull JSContext jsContext) {
    addType(JSNamedType.createType("exports", JSTypeSourceFactory.createTypeSource(source), jsContext), source);
    addType(JSNamedType.createType("module.exports", JSTypeSourceFactory.createTypeSource(source), jsContext), source);
  }

  /**
   * Types a function target and returns whether anything was added. A getter reports its return
   * type for the processed reference, and a setter its accessor type. Outside a call the function
   * value itself is typed: a TypeScript function type, or in JavaScript a static named type from
   * its qualified name, falling back to Function. After .prototype, that name type is instance and
   * Object is added. Inside a call, the call is popped and applied: new gives the enclosing class
   * or a named instance type, and a plain call gives its return type.
   */
  protected boolean processFunction(@NotNull JSFunction function) {
    boolean hasSomeType = false;
    final boolean inCall = myContext.peekJSElementToApply() instanceof JSCallExpression;

    if (function.isGetProperty()) {
      final JSType t = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());
      if (t != null) {
        addType(t, null);
      }
      hasSomeType = t != null;
    }
    else if (function.isSetProperty()) {
      JSType t = JSResolveUtil.getTypeFromSetAccessor(function);
      if (t != null) {
        addType(t, null);
      }
      hasSomeType = t != null;
    }
    else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function);
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildTypeScriptFunctionTypeImpl(function), function);
      }
      else {
        JSType functionType;

        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          final String name = function.getQualifiedName();
          final JSContext context = myContext.wasPrototypeReferenced() ? JSContext.INSTANCE : JSContext.STATIC;
          functionType = (name != null) ?
                         JSNamedType.createType(name, source, context) :
                         JSNamedType.createType("Function", source, JSContext.INSTANCE);
        }
        else {
          functionType = JSNamedType.createType("Function", source, JSContext.INSTANCE);
        }

        if (myContext.wasPrototypeReferenced()) {
          addType(JSNamedType.createType("Object", source, JSContext.INSTANCE), function);
        }
        addType(functionType, function);
      }
      hasSomeType = true;
    }
    else {
      JSType s = null;
      // The call is popped so that addType below reports the result rather than applying the call
      // again; it is pushed back at the end for the caller that owns it.
      JSElement pop = myContext.popJSElementToApply();

      assert pop instanceof JSCallExpression : "inCall is invalid";
      JSCallExpression callExpression = (JSCallExpression)pop;
      boolean isNewCall = callExpression instanceof JSNewExpression;
      if (isNewCall) {
        PsiElement parentClass;
        // A constructor declared in a class makes new produce the class's qualified name. Other
        // functions used with new give an instance type named by the function's qualified or plain
        // name, or nothing if neither exists.
        if (function.isConstructor() &&
            (parentClass = JSResolveUtil.findParent(function)) instanceof JSClass) {
          JSClass clazz = (JSClass)parentClass;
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
        s = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());
        // Outside TypeScript, the object literals the function returns are reported as record
        // types; when there are any, an any or Object return type is dropped in their favour.
        if (!DialectDetector.isTypeScript(function)) {
          final Collection<JSObjectLiteralExpression> objectLiterals =
            JSStubBasedPsiTreeUtil.findReturnedExpressions(function, JSObjectLiteralExpression.class);
          for (JSObjectLiteralExpression objectLiteral : objectLiterals) {
            addTypeFromObjectLiteralExpression(objectLiteral, false);
          }
          if (!objectLiterals.isEmpty() && (s instanceof JSAnyType || s instanceof JSObjectType)) {
            s = null;
          }
        }
      }
      // Generics in the result are resolved against the call's callee and this function before the
      // result is reported.
      if (s != null) {
        // dialect specific
        s = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(s, callExpression.getMethodExpression(), function);
        addType(s, null);
        hasSomeType = true;
      }

      myContext.pushJSElementToApply(callExpression);
    }

    return hasSomeType;
  }

  /**
   * Types a reference by resolving it. Outside TypeScript, Foo.prototype is evaluated as Foo with
   * the prototype flag set, so results become instance types; the flag is restored at the end. An
   * unqualified name first gets a locally evaluated namespace, then every resolve result is typed.
   * When nothing resolves and the reference is under new, a type built from the reference is used.
   * addAdditionalTypes runs last for the start of the call chain.
   */
  private void processRefExpr(JSReferenceExpression exprToProcess) {
    final boolean prototypeWasReferenced = myContext.wasPrototypeReferenced();

    if ("prototype".equals(exprToProcess.getReferenceName()) && !DialectDetector.isTypeScript(exprToProcess)) {
      final JSExpression exprQualifier = exprToProcess.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        exprToProcess = (JSReferenceExpression)exprQualifier;

        myContext.setPrototypeWasReferenced(true);
      }
    }

    // Qualification is checked after the prototype unwrap, so Foo.prototype counts as unqualified
    // when Foo has no qualifier.
    final boolean unqualified = exprToProcess.getQualifier() == null;
    final ResolveResult[] resolveResults = exprToProcess.multiResolve(false);
    boolean hasSomeType = false;

    if (unqualified) {
      JSNamespaceEvaluationResult ns = evaluateNamespaceLocally(exprToProcess);

      if (ns != null) {
        addNamespace(ns, exprToProcess);

        PsiElement exprForClassExtending = ns.getSource();
        if (exprForClassExtending instanceof JSReferenceExpression) {
          addAdditionalTypes((JSReferenceExpression)exprForClassExtending, ((JSReferenceExpression)exprForClassExtending));
        }
        hasSomeType = true;
      }
    }

    // With too many candidates that are not TypeScript declarations, the results are not typed at
    // all; see shouldSkipProcessing.
    if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
      final boolean wasGuessed = myContext.isTypeGuessed();
      JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();

      try {
        // The guessed flag is sticky: once an outer evaluation sets it, it stays set. Both the
        // flag and the processed expression are restored in finally.
        myContext.setTypeIsGuessed(wasGuessed || !qualifierTypeIsExplicitlyDeclared(exprToProcess.getQualifier()));
        myContext.setProcessedExpression(exprToProcess);

        for (ResolveResult r : resolveResults) {
          // hasSomeType builds up across the results and is passed on, so later results know that
          // an earlier one already gave a type.
          hasSomeType |= addTypeFromResolveResult(r.getElement(), hasSomeType);
        }
      } finally {
        myContext.setTypeIsGuessed(wasGuessed);
        myContext.setProcessedExpression(previousProcessedExpression);
      }
    } else if (!hasSomeType) {
      // Reached when there are no results or they were skipped, and no local namespace was found.
      JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(exprToProcess, JSTypeContext.STATIC);

      // Example: new Unknown.Thing() with no resolve results still yields a type created from the
      // reference, while the same reference outside new is marked unknown.
      if (typeFromReferenceExpression != null && myContext.peekJSElementToApply() instanceof JSNewExpression) {
        addType(typeFromReferenceExpression, exprToProcess);
      } else {
        myTypeProcessor.setUnknownElement(exprToProcess);
      }
    }

    // For chained calls the reference that starts the chain is used; outside ECMA mode it is
    // replaced by the source of its local namespace when that source is a reference.
    JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(exprToProcess);
    if (!myEcma) {
      JSNamespaceEvaluationResult ns = JSSymbolUtil.evaluateNamespaceLocally(localQualifier);
      if (ns != null && ns.getSource() instanceof JSReferenceExpression) {
        localQualifier = (JSReferenceExpression)ns.getSource();
      }
    }

    addAdditionalTypes(localQualifier, exprToProcess);
    myContext.setPrototypeWasReferenced(prototypeWasReferenced);
  }

  /**
   * Local namespace evaluation applies only to plain JavaScript; in ECMA mode and in TypeScript
   * this returns null.
   */
  @Nullable
  protected JSNamespaceEvaluationResult evaluateNamespaceLocally(@NotNull JSReferenceExpression exprToProcess) {
    return !myEcma && !DialectDetector.isTypeScript(exprToProcess)
           ? JSSymbolUtil.evaluateNamespaceLocally(exprToProcess)
           : null;
  }

  /**
   * Example: 19 results return false at once. 25 results return true if any one is not a
   * TypeScript module, interface or class, so 25 merged TypeScript declarations are still
   * evaluated.
   */
  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resolveResults) {
    if (resolveResults.length < MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE) {
      return false;
    }
    for (ResolveResult resolveResult : resolveResults) {
      final PsiElement resultElement = resolveResult.getElement();
      if (!(resultElement instanceof TypeScriptModule || resultElement instanceof TypeScriptInterface || resultElement instanceof TypeScriptClass))
        return true;
    }
    return false;
  }

  /**
   * Records the element as the context source and gives each framework indexing handler the first
   * chance to type it, stopping at the first handler that returns true. After that, variables and
   * other elements take separate paths; for a variable the incoming hasSomeType is returned
   * unchanged.
   */
  protected boolean addTypeFromResolveResult(@NotNull PsiElement resolveResult, boolean hasSomeType) {
    myContext.setSource(resolveResult);
    for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.EP_NAME.getExtensions()) {
      if (indexingHandler.addTypeFromResolveResult(this, resolveResult, hasSomeType)) {
        return true;
      }
    }

    if (resolveResult instanceof JSVariable) {
      addTypeFromVariableResolveResult((JSVariable)resolveResult);
    }
    else {
      hasSomeType = addTypeFromElementResolveResult(resolveResult, hasSomeType);
    }

    return hasSomeType;
  }

  /**
   * Returns true in this class, so in processRefExpr the guessed flag comes only from an outer
   * evaluation.
   */
  protected boolean qualifierTypeIsExplicitlyDeclared(@Nullable JSExpression qualifierExpr) {
    return true;
  }

  /**
   * Uses the declared type, or for a parameter its contextual type; outside JavaScript a rest
   * parameter's type is wrapped in an array type. The type is then narrowed by type guards around
   * the processed reference. A usable type is reported with the explicit marker. Otherwise the
   * type is inferred from the initializer or from definitions, with destructuring parents on the
   * apply stack meanwhile.
   */
  protected void addTypeFromVariableResolveResult(@NotNull final JSVariable jsVariable) {
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    final boolean wasGuessed = myContext.isTypeGuessed();
    JSType parameterType = jsVariable.getType();
    if (jsVariable instanceof JSParameter) {
      if (parameterType == null) {
        parameterType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable);
      }
      if (((JSParameter)jsVariable).isRest() && !DialectDetector.isJavaScript(jsVariable)) {
        // The array keeps the element type's source when there is one; otherwise its source's
        // explicit flag follows the parameter's type declaration.
        JSTypeSource typeSource = parameterType != null ? parameterType.getSource() : JSTypeSourceFactory
          .createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
        parameterType = new JSArrayTypeImpl(parameterType, typeSource);
      }
    }

    if (expression != null && JSTypeGuardChecker.isAvailable(expression, parameterType)) { // typeguard checker
      String name = jsVariable.getName();
      if (name != null) {
        final JSTypeGuardChecker guardChecker = new JSTypeGuardChecker(expression, parameterType, name);
        parameterType = guardChecker.getNarrowedType();
      }
    }

    boolean haveNotType = !useVariableType(parameterType);

    if (!haveNotType) addType(parameterType, EXPLICIT_TYPE_MARKER_ELEMENT);

    if (haveNotType) {
      PsiElement parent = jsVariable.getParent();
      int pushedCount = 0;
      // Walks up through destructuring containers and properties, pushing array patterns and
      // properties so that later evaluation, such as the object literal code, sees them on the
      // apply stack. Object patterns are passed through without a push. Each push is counted and
      // popped below.
      while (parent instanceof JSDestructuringContainer || parent instanceof JSDestructuringProperty) {
        if (parent instanceof JSDestructuringArray || parent instanceof JSDestructuringProperty) {
          myContext.pushJSElementToApply((JSElement)parent);
          pushedCount++;
        }
        parent = parent.getParent();
      }

      final JSFunctionExpression functionExpression = jsVariable.tryGetFunctionExpressionInitializer();
      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (expression != null && areFromSameFiles(expression, jsVariable)) {
        // Initializers are followed only when the processed reference is in the same file as the
        // variable.
        final JSExpression initializer = jsVariable.hasInitializer() ? jsVariable.getInitializer() : null;
        if (initializer != null) {
          boolean inCall = !myContext.isJSElementsToApplyEmpty();

          // A null literal initializer with nothing pending on the stack gives any rather than a
          // null type.
          if (!inCall && initializer instanceof JSLiteralExpression && initializer.getNode().findChildByType(JSTokenTypes.NULL_KEYWORD) != null) {
            addType(JSAnyType.get(initializer, false), initializer);
          }
          else {
            // A type inferred from an initializer is marked guessed; the flag is restored at the
            // end of the method.
            myContext.setTypeIsGuessed(true);
            evaluateCachedTypes(initializer);
          }
        }
        else {
          boolean hasSomeInfoAboutVar = false;

          // For an unqualified reference to a variable without an initializer, the nearest
          // definition found by walking up the scopes supplies the type.
          if (expression.getQualifier() == null) {
            final SinkResolveProcessor<?> processor =
              new SinkResolveProcessor<>(expression.getText(), true, new ResolveResultSink(null, expression.getText()));
            hasSomeInfoAboutVar = findDef(expression, processor);
          }

          PsiElement grandparent;
          // A variable declared in the head of a for-in loop, with no other information, is typed
          // by getLoopVarType.
          if (!hasSomeInfoAboutVar && parameterType == null && (grandparent = jsVariable.getParent().getParent()) instanceof JSForInStatement && jsVariable.getParent() == ((JSForInStatement)grandparent).getDeclarationStatement()) {
            parameterType = getLoopVarType(expression, jsVariable, (JSForInStatement) grandparent);
          }
          if (!hasSomeInfoAboutVar && parameterType == null) {
            myTypeProcessor.setUnknownElement(jsVariable);
          }
        }
      }

      // Pops exactly the destructuring elements pushed above, keeping the stack balanced.
      for (; pushedCount > 0; pushedCount--) {
        myContext.popJSElementToApply();
      }

      // The variable's qualified name is also reported as a static namespace whenever no declared
      // type was used.
      addNamespaceFromQualifiedNamedElement(jsVariable);
    }

    myContext.setTypeIsGuessed(wasGuessed);
  }

  /**
   * Hook that decides whether a declared or contextual type is used as-is; here any non-null type
   * is used.
   */
  protected boolean useVariableType(JSType parameterType) {
    return parameterType != null;
  }

  protected boolean areFromSameFiles(@NotNull PsiElement e1, @NotNull PsiElement e2) {
    return e1.getContainingFile().isEquivalentTo(e2.getContainingFile());
  }

  /**
   * The cache is used only when the prototype flag is clear and the apply stack is empty, because
   * the cached result was computed without that state. Otherwise the expression is evaluated
   * directly in the current context.
   */
  protected void evaluateCachedTypes(@NotNull JSExpression expression) {
    if (!myContext.wasPrototypeReferenced() &&
        myContext.isJSElementsToApplyEmpty()) {
      JSTypeEvaluationResult result = getExpressionType(expression);

      if (result != null) {
        List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      evaluateTypes(expression);
    }
  }

  /**
   * Dispatches a non-variable resolve target by kind and returns whether a type was found; when
   * none was found, the element is marked unknown.
   */
  protected boolean addTypeFromElementResolveResult(PsiElement resolveResult, boolean hasSomeType) {
    // An implicit element always counts as typed. A type string it declares is reported as a type,
    // and then a static namespace is added as well. Without a type string, an element whose kind
    // provides a namespace gives a static named type, and any other element gives the namespace.
    if (resolveResult instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      boolean typeAdded = false;
      final String typeString = implicitElement.getTypeString();
      if (typeString != null) {
        final JSType type =
          JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
        addType(type, resolveResult);
        typeAdded = true;
      }
      if (!typeAdded && implicitElement.getType().providesNamespace()) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, implicitElement.isNamespaceExplicitlyDeclared());
        JSType jsType = JSNamedType
          .createType(implicitElement.getQualifiedName(), typeSource, JSContext.STATIC);
        addType(jsType, resolveResult);
      } else {
        JSNamespace namespace =
          new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedNamedElement(implicitElement),
                              JSContext.STATIC,
                              implicitElement.isNamespaceExplicitlyDeclared());
        addNamespace(
          namespace,
          resolveResult);
      }
      return true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType |= addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass ||
             (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
              resolveResult.getParent() instanceof JSClass)) {
      // A class, or a constructor function directly inside a class, goes to addTypeFromClass,
      // which adds nothing in this class.
      addTypeFromClass(resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      PsiElement parent;

      // A definition that is the variable of a for-in statement gets the loop variable type;
      // otherwise its assigned value is analysed.
      if ((parent = resolveResult.getParent()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)parent).getVariableExpression()) {
        parameterType = getLoopVarType(myContext.getProcessedExpression(), resolveResult, (JSForInStatement) parent);
      }

      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
      hasSomeType = true;
    }
    else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) {
        hasSomeType = true;
      }
    }
    else if (resolveResult instanceof JSNamedElement) {
      // Other named elements become a static type named by their qualified name, or by their plain
      // name.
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
      // An expression statement is typed only through a valid type in its doc comment, resolved
      // through imports.
      final String s = JSDocumentationUtils.findType(resolveResult);
      if (BaseJSSymbolProcessor.isValidType(s)) {
        addType(JSImportHandlingUtil.resolveTypeName(s, resolveResult), null);
        hasSomeType = true;
      }
    }
    else if (resolveResult instanceof JsonElement) {
      myTypeProcessor.processResolvedElement(resolveResult, myContext);
      hasSomeType = true;
    }

    if (!hasSomeType && resolveResult != null) {
      myTypeProcessor.setUnknownElement(resolveResult);
    }
    return hasSomeType;
  }

  /**
   * Tries three sources in order. First the property's own type, then the element its initializer
   * reference resolves to. Last, for a function or object literal initializer, a static named type
   * by the property's qualified name, skipped for getters and setters; then the function or
   * literal itself is evaluated as guessed. Example: a property whose value is a plain function
   * reports a static type named by the property's qualified name, then processes the function.
   */
  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    final JSType jsType = property.getType();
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
      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() ||
                                objectLiteralExpression != null;
      String qualifiedName;
      if (providesNamespace && (qualifiedName = property.getQualifiedName()) != null) {
        JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(property, false), JSContext.STATIC);
        addType(type, property);
        typeAdded = true;
      }
      if (functionInitializer != null || objectLiteralExpression != null) {
        boolean wasGuessed = myContext.isTypeGuessed();
        myContext.setTypeIsGuessed(true);
        if (functionInitializer != null) {
          typeAdded |= processFunction(functionInitializer);
        } else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
        myContext.setTypeIsGuessed(wasGuessed);
      }
    }
    return typeAdded;
  }

  /**
   * Adds a static, non-explicit namespace named by the element's qualified name.
   */
  protected void addNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element) {
    JSNamespace namespace = new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedNamedElement(element),
                                                JSContext.STATIC, false);
    addNamespace(namespace, element);
  }

  /**
   * Hook for subclasses; classes add nothing in this class.
   */
  protected void addTypeFromClass(PsiElement resolveResult) { }

  /**
   * A for-each loop types its variable by the collection's component type, which that call already
   * reports. A for-in loop types it as string, which is reported here.
   */
  private JSType getLoopVarType(@Nullable JSReferenceExpression expression, PsiElement element, JSForInStatement forInStatement) {
    JSType parameterType;
    if (forInStatement.isForEach()) {
      parameterType = evalComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
    } else {
      parameterType = JSNamedType.createType("string", JSTypeSourceFactory.createTypeSource(element), JSContext.INSTANCE);
      addType(parameterType, element);
    }
    return parameterType;
  }

    /**
     * Hook for subclasses; true means the element was typed.
     */
    protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  /**
   * Evaluates the collection through the cache and reports its component type. For a
   * ResolveProcessor, object literals that are elements of array literal sources are also
   * reported. Returns null when the collection has no result, including while it is being
   * evaluated.
   */
  @Nullable
  public JSType evalComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    if (collectionExpression != null) {
      final JSTypeEvaluationResult result = getExpressionType(collectionExpression);
      if (result != null) {
        List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        if (myTypeProcessor instanceof ResolveProcessor) {
          for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
            PsiElement source = element.getSource();
            if (source instanceof JSArrayLiteralExpression) {
              for (JSExpression expr : ((JSArrayLiteralExpression)source).getExpressions()) {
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
   * Reports the element type of t. A composite type is split and each member handled on its own,
   * and null is returned. A type without a component type gives any. The reported type keeps the
   * collection type's source. Example: a composite of two array types reports both element types.
   */
  @Nullable
  protected JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType t) {
    t = JSTypeUtils.getValuableType(t);
    if (t != null) {
      if (t instanceof JSCompositeTypeImpl) {
        for (JSType type : ((JSCompositeTypeImpl)t).getTypes()) {
          addComponentTypeFromProcessor(rawqualifier, type);
        }
        return null;
      }
      JSTypeSource source = t.getSource();
      t = JSTypeUtils.getComponentType(t);
      if (t == null) {
        t = JSAnyType.get(rawqualifier, false);
      }
      final JSType copiedType = JSTypeUtils.copyWithNewSource(t, source);
      addType(copiedType, rawqualifier);

      return copiedType;
    }

    return null;
  }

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
   * Classifies a literal by its first token. Strings become string-literal types holding the text
   * between the quotes, except TypeScript strings outside an argument list, which become plain
   * string. In ECMA mode a number without '.' becomes int, and null and undefined get no type.
   * Examples: 'abc' gives literal type abc, 42 in ECMA mode gives int, and 4.2 gives number.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier, boolean ecma) {
    String type = null;
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    final IElementType constantType = childNode.getElementType();

    if (constantType == JSTokenTypes.STRING_LITERAL ||
        constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL) {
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
    else if (constantType == JSTokenTypes.TRUE_KEYWORD ||
             constantType == JSTokenTypes.FALSE_KEYWORD) {
      type = "boolean";
    }
    else if (constantType == JSTokenTypes.NULL_KEYWORD && !ecma) {
      type = "null";
    }
    else if (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !ecma) {
      type = "undefined";
    }

    // The identity comparison holds because type is only ever assigned string literals, which are
    // interned.
    if (type == "number" && ecma) {
      final String text = childNode.getText();
      if (text.indexOf('.') == -1) type = "int";
    }

    String literalText;
    // The length check makes sure both quote characters exist before they are stripped.
    if (type == "string" && (literalText = childNode.getText()).length() >= 2) {
      // dialect specific
      if (DialectDetector.isTypeScript(rawqualifier) && !(rawqualifier.getParent() instanceof JSArgumentList)) {
        return JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
      }

      return new JSStringLiteralTypeImpl(literalText.substring(1, literalText.length() - 1),
                                         JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    }

    if (type != null) {
      return JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    }
    else {
      return null;
    }
  }

  /**
   * Adds types for well-known names at the start of a call chain, outside TypeScript. A pending
   * call is taken off the stack around each addType, so the fixed type is reported as-is rather
   * than as that call's result.
   */
  private void addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier, @NotNull final JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) {
      return;
    }

    final String localQualifierText = localQualifier.getText();
    // A chain starting with $ or jQuery.$ adds the type named jQuery.
    if ("$".equals(localQualifierText) || "jQuery.$".equals(localQualifierText)) {
      JSElement e = myContext.peekJSElementToApply();
      if (e instanceof JSCallExpression) myContext.popJSElementToApply();
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
      addType(JSNamedType.createType("jQuery", typeSource, JSContext.UNKNOWN), localQualifier);
      if (e instanceof JSCallExpression) myContext.pushJSElementToApply(e);
    }

    // A reference whose text is exactly $ also adds HTMLElement; a reference named
    // getComponentById is looked up in the hosting XML instead.
    if ("$".equals(qualifier.getText())) {
      JSElement e = myContext.peekJSElementToApply();
      if (e instanceof JSCallExpression) myContext.popJSElementToApply();
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
      addType(JSNamedType.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      if (e instanceof JSCallExpression) myContext.pushJSElementToApply(e);
    }
    else if ("getComponentById".equals(qualifier.getReferencedName())) {
      tryAddBindowsType(qualifier);
    }
  }

  /**
   * Handles only a call whose first argument is a literal. The literal's unquoted text is looked
   * up among the implicit elements indexed for the file hosting this code, which must pass
   * isBindowsXml. Each match is reported with a type named "Bi" plus the local name of its
   * enclosing XML tag. Example: a match inside a Button tag gives type BiButton.
   */
  private void tryAddBindowsType(final JSReferenceExpression qualifier) {
    PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return;
    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return;
    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return;

    final String val = StringUtil.stripQuotesAroundValue(expressions[0].getText());
    PsiElement contextElement  = qualifier.getContainingFile().getContext();
    if (contextElement == null) return;

    PsiFile containingFile = contextElement.getContainingFile();
    if (!isBindowsXml(containingFile)) return;

    final JSIndexContent content = JSIndexContent.get(containingFile);
    final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
    if (proxies == null) return;

    for(JSImplicitElementsIndex.JSElementProxy proxy:proxies) {
      final PsiElement elementAtOffset =
        new JSOffsetBasedImplicitElement(proxy.getBuilder(), proxy.getOffset(), containingFile).getElementAtOffset();
      if (elementAtOffset == null) continue;
      XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
      if (tag == null) continue;
      final JSType type = JSNamedType.createType("Bi"+tag.getLocalName(), JSTypeSourceFactory.createTypeSource(elementAtOffset), JSContext.UNKNOWN);
      myTypeProcessor.process(type, myContext, elementAtOffset);
    }
  }

  /**
   * True for XmlFile instances whose name ends in .xml.
   */
  public static boolean isBindowsXml(final PsiFile containingFile) {
    return containingFile.getName().endsWith(".xml") && containingFile instanceof XmlFile;
  }

  /**
   * Returns the qualified name when there is one, else the plain name, and null only when both are
   * null.
   */
  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
    String name = null;

    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }
    if (name == null) {
      name = psiElement.getName();
    }
    return name;
  }

  /**
   * With a destructuring property pending, only the property of that name is typed and the element
   * is left on the stack. Otherwise every named property becomes a record member, with computed
   * names stripped of brackets. Value types are evaluated only when evaluatePropertyTypes is set.
   * The record is reported with the thread's shared context, and each extended type name is added
   * as a namespace.
   */
  private void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    if (myContext.peekJSElementToApply() instanceof JSDestructuringProperty) {
      final JSDestructuringProperty pop = (JSDestructuringProperty)myContext.popJSElementToApply();
      final String name = pop.getName();
      final JSProperty property = expression.findProperty(name);
      if (property != null) {
        addTypeFromProperty(property);
      }

      myContext.pushJSElementToApply(pop);
      return;
    }
    JSProperty[] properties = expression.getProperties();
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, DialectDetector.isTypeScript(expression));
    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();
    for (JSProperty property : properties) {
      String name = property.getName();
      if (name == null && property instanceof JSComputedPropertyNameOwner) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner) property);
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
        typeMembers.add(new JSRecordTypeImpl.PropertySignature(name, type, false, property));
      }
    }
    JSRecordTypeImpl recordType = new JSRecordTypeImpl(typeSource, typeMembers);
    myTypeProcessor.process(recordType, contextHolder.get(), expression);

    for (String extendedType : expression.getExtendedTypes()) {
      final JSNamespace namespace = JSNamespaceImpl.fromNamepath(extendedType, true);
      addNamespace(namespace, expression);
    }
  }

  /**
   * Walks up the scopes from the reference; only a definition expression result is used, and true
   * is returned after typing it.
   */
  private boolean findDef(@NotNull JSReferenceExpression qualifier, @NotNull SinkResolveProcessor processor) {
    final PsiElement parent = qualifier.getParent();
    JSResolveUtil.treeWalkUp(processor, qualifier, parent, qualifier);

    PsiElement jsElement = processor.getResult();

    if (jsElement instanceof JSDefinitionExpression) {
      addTypeFromDefExpr((JSDefinitionExpression)jsElement);
      return true;
    }

    return false;
  }

  /**
   * A declared type is used if there is one. Otherwise a function initializer is applied when a
   * call is pending. Next, when the processed reference is in the same file and the context's
   * ensureProcessed check on the qualified name returns false, the rightmost assigned operand is
   * evaluated. The element is then marked unknown unless a call was pending. Finally an
   * initializer reference may supply the type, or an explicitly declared namespace is reported.
   */
  private void addTypeFromDefExpr(@NotNull JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getType();
    if (jsType != null) {
      addType(jsType, psiElement);
      return;
    }

    final JSFunctionExpression initializer = psiElement.tryGetFunctionExpressionInitializer();
    // canHaveType needs both a function initializer and a pending call; if processFunction then
    // finds a type, nothing else runs.
    boolean canHaveType = initializer != null && !myContext.isJSElementsToApplyEmpty();

    if (canHaveType) {
      if (processFunction(initializer)) return;
    }

    String type = psiElement.getQualifiedName();
    boolean initializerProcessed = false;
    JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    if (processedExpression != null && areFromSameFiles(processedExpression, psiElement) && !myContext.ensureProcessed(type)) {
      final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
      if (expr != null) {
        evaluateCachedTypes(expr);
        initializerProcessed = true;
      }
    }

    if (!canHaveType) {
      myTypeProcessor.setUnknownElement(psiElement);
    }

    if (!initializerProcessed && tryAddTypeFromInitializerReference(psiElement)) {
      return;
    }

    // A namespace tag in the doc comment makes the namespace explicit, and it is then reported
    // with the explicit marker instead of the element.
    if (psiElement.isNamespaceExplicitlyDeclared() && type != null) {
      final JSContext jsContext = myContext.wasPrototypeReferenced() ? JSContext.INSTANCE : JSContext.STATIC;
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      final boolean explicitType = comment != null && comment.hasNamespaceTag();
      final JSNamespace namespace =
        new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedName(type), jsContext, explicitType);
      addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
    }
  }

  /**
   * Reads the initializer reference text of a definition or a property, or the
   * literal-or-reference initializer text of a variable. Unquoted text is resolved locally from
   * the element's parent. When that gives a qualified named element, the element is typed unless
   * it is already being processed. True is returned either way, so callers stop their fallbacks.
   * Example: var a = b, with b a local function, gives b's type.
   */
  private boolean tryAddTypeFromInitializerReference(@NotNull PsiElement resolveResult) {
    final String initializerReference =
      resolveResult instanceof JSDefinitionExpression
      ? ((JSDefinitionExpression)resolveResult).getInitializerReference()
      : resolveResult instanceof JSProperty
        ? ((JSProperty)resolveResult).getInitializerReference()
        : resolveResult instanceof JSVariable
          ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText()
          : null;

    // Quoted strings are excluded so that a string initializer is not taken for a name.
    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      PsiElement aResolveResult = resolveResult.getParent();

      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, aResolveResult);

      if (localResolve instanceof JSQualifiedNamedElement) {
        if (!myContext.isAlreadyProcessingItem(localResolve)) {
          try {
            myContext.addProcessingItem(localResolve);
            addTypeFromResolveResult(localResolve, false);
          }
          finally {
            myContext.removeProcessingItem(localResolve);
          }
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Reports the type of lOperand for the whole expression, or marks the expression unknown when
   * there is none.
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
