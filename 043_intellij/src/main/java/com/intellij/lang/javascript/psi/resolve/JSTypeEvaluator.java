/*
 * Infers the types an expression can have and reports each one, with the element it came from, to
 * a TypeProcessor. The static entry points keep one EvaluateContext per thread that stops re-entry
 * into an expression already being evaluated; a dialect factory then builds an evaluator whose
 * evaluateTypes dispatches on the kind of expression. References are resolved and typed from the
 * declaration they reach, literals and operators get fixed or operand-derived types, and a call
 * pushes itself onto a stack before its callee is evaluated, so that the callee's type becomes a
 * return type when it is added. Most results pass through addType, which applies generics, pending
 * calls and the guessed flag before the processor sees them. Sub-evaluators with fresh processors,
 * sharing the same context, evaluate operands, initializers and collections, while protected hooks
 * that return false or do nothing leave room for dialect-specific subclasses.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each static evaluation creates a new instance; its pending-call stack and guessed flag change
 * while it runs, and the methods below save and restore them around nested steps.
 */
public class JSTypeEvaluator {
  /**
   * Passed as the source when a type comes from a variable's declared type; addType treats it like
   * null and puts the resolved class in its place when one is found.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Holds the outermost EvaluateContext of the current thread for as long as a static
   * evaluateTypes call is running, so that nested evaluations share its set of expressions in
   * progress.
   */
  private static final ThreadLocal<BaseJSSymbolProcessor.EvaluateContext> contextHolder = new ThreadLocal<>();
  /**
   * Shared with every sub-evaluator; carries the reference currently being evaluated (used for
   * generics), the processing set and the current source element.
   */
  protected final BaseJSSymbolProcessor.EvaluateContext myContext;
  protected final BaseJSSymbolProcessor.TypeProcessor myTypeProcessor;
  /**
   * True only when the target file's language is ECMA_SCRIPT_L4; it decides how numeric literals,
   * arithmetic operators, null and undefined are typed.
   */
  private final boolean myEcma;
  /**
   * Used as a stack: a call expression is pushed (add) before its callee is evaluated and popped
   * (removeLast) by whichever step turns the callee's type into a result, so for f()() the inner
   * call is popped first.
   */
  @NotNull protected Deque<JSCallExpression> myCallExpressionsToApply;
  /**
   * Set while evaluating initializers, assigned values and undocumented property values, so that
   * addType marks the types found then as not explicitly declared.
   */
  private boolean myTypeIsGuessed;

  public JSTypeEvaluator(BaseJSSymbolProcessor.EvaluateContext context, BaseJSSymbolProcessor.TypeProcessor processor,
                         boolean ecma) {
    myContext = context;
    myTypeProcessor = processor;
    myEcma = ecma;
    myCallExpressionsToApply = new ArrayDeque<>();
  }

  /**
   * Evaluates expr even when it is already in progress on this thread: it is taken out of the
   * processing set for the nested run and put back afterwards, so the outer evaluation still sees
   * it as in progress.
   */
  @NotNull
  public static JSType forceEvaluateType(PsiElement target, JSExpression expr, PsiFile targetFile) {
    BaseJSSymbolProcessor.SimpleTypeProcessor typeProcessor = new BaseJSSymbolProcessor.SimpleTypeProcessor(target);
    BaseJSSymbolProcessor.EvaluateContext context = contextHolder.get();
    if (context != null) {
      context.removeProcessingItem(expr);
      evaluateTypes(expr, targetFile, typeProcessor);
      context.addProcessingItem(expr);
    } else {
      evaluateTypes(expr, targetFile, typeProcessor);
    }

    return typeProcessor.getType();
  }

  /**
   * The first call on a thread creates and installs the context and clears it in finally; a nested
   * call returns at once for an expression already in progress, otherwise marks it and unmarks it
   * in finally.
   */
  public static void evaluateTypes(JSExpression expr, PsiFile targetFile, BaseJSSymbolProcessor.TypeProcessor typeProcessor) {
    BaseJSSymbolProcessor.EvaluateContext context = contextHolder.get();
    boolean contextHolderInitialized = false;
    if (context == null) {
      context = new BaseJSSymbolProcessor.EvaluateContext(targetFile);
      contextHolder.set(context);
      contextHolderInitialized = true;
    } else {
      if (context.isAlreadyProcessingItem(expr)) {
        return;
      }
      context.addProcessingItem(expr);
    }

    try {
      // Only ECMA_SCRIPT_L4 files get ECMAScript 4 typing; every other language, including
      // TypeScript, uses the plain JavaScript rules.
      final boolean ecma = targetFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
      // The outermost call hands its own thread-local context to the evaluator; a nested call
      // gives the evaluator a fresh context for the same file, while the thread-local one keeps
      // only the recursion guard.
      JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(context.targetFile).newTypeEvaluator(
        contextHolderInitialized ? context : new BaseJSSymbolProcessor.EvaluateContext(targetFile), typeProcessor, ecma);
      typeEvaluator.evaluateTypes(expr);
    } finally {
      // Exactly one cleanup runs: nested calls undo their processing mark, the outermost call
      // uninstalls the context.
      if (!contextHolderInitialized) {
        context.removeProcessingItem(expr);
      }
      if (contextHolderInitialized) {
        contextHolder.set(null);
      }
    }
  }

  /**
   * Collects every type reported for expr into a SimpleTypeProcessor without a target element and
   * returns the combined result.
   */
  @NotNull
  public static JSType evaluateType(@NotNull JSExpression expr, PsiFile targetFile) {
    BaseJSSymbolProcessor.SimpleTypeProcessor typeProcessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();

    evaluateTypes(expr, targetFile, typeProcessor);

    return typeProcessor.getType();
  }

  /**
   * Runs for each type found: a typeof type is first replaced by the type it refers to, then
   * generics are resolved against the reference currently being evaluated, and only then are
   * pending calls and the guessed flag applied.
   */
  protected void addType(@NotNull JSType _type, @Nullable PsiElement source) {
    if (_type instanceof JSTypeofTypeImpl) {
      _type = ((JSTypeofTypeImpl)_type).evaluateType();
    }
    _type = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(_type, myContext.getQualifier(), null);

    // A pending call turns the callee type into its return type; when none can be derived, a plain
    // call gives ANY while a new expression keeps the callee type, so new Foo() yields Foo.
    if (!myCallExpressionsToApply.isEmpty()) {
      final JSCallExpression callExpression = myCallExpressionsToApply.removeLast();

      final JSType returnType = JSTypeUtils.tryGetReturnType(_type, callExpression);
      if (returnType != null) {
        _type = returnType;
      } else if (!(callExpression instanceof JSNewExpression)) {
        _type = JSType.ANY;
      }
      // Recursion consumes one pending call per level, so for f()() the type of f becomes the
      // return type of its return type before it is reported.
      addType(_type, source);
      return;
    }

    final JSType type;
    // A guessed type is copied with a source on the same element but flagged as not explicit; a
    // type without a source is reported unchanged.
    if (myTypeIsGuessed && _type.getSource() != null) {
      JSTypeSource oldSource = _type.getSource();
      JSTypeSource newSource = JSTypeSourceFactory.createTypeSource(oldSource.getSourceElement(), false);
      type = JSTypeUtils.copyWithNewSource(_type, newSource);
    }
    else {
      type = _type;
    }

    if (type != JSType.NO_TYPE) {
      // When no real source element is known, the class the type resolves to, looked up in the
      // target file's resolve scope, becomes the source reported to the processor.
      if (source == null || source == EXPLICIT_TYPE_MARKER_ELEMENT) {
        final JSClass jsClass = JSInheritanceUtil.withEnforcedScope(new Computable<JSClass>() {
          @Nullable
          @Override
          public JSClass compute() {
            return type.resolveClass();
          }
        }, JSResolveUtil.getResolveScope(myContext.targetFile));
        if (jsClass != null) {
          source = jsClass;
        }
      }
      myTypeProcessor.process(type, myContext, source);
    }
  }

  /**
   * Creates a named type scoped to the source (or a fallback) and marks it as not coming from
   * JSDoc.
   */
  protected void addType(String type, PsiElement source) {
    addType(type, source, false);
  }

  /**
   * A real function symbol from the index that is reached through a qualifier and is not being
   * called is reported as "*" instead of its declared type string.
   */
  private void addType(ResolveResult r, PsiElement psiElement, String type) {
    if (psiElement instanceof JSNamedElementProxy) {
      final JSNamedElementProxy namedElementProxy = (JSNamedElementProxy)psiElement;
      if ( BaseJSSymbolProcessor.isRealFunctionSymbol(namedElementProxy.getType()) &&
           myContext.getQualifier() != null &&
           myCallExpressionsToApply.isEmpty()) {
        type = "*";
      }
    }
    addType(type, null);
  }

  /**
   * The type's scope is the source, else the processor's target, else the target file, so a named
   * type is never created without a scope element.
   */
  private void addType(String type, PsiElement source, boolean isFromJSDoc) {
    PsiElement scope = source;

    if (scope == null) {
      scope = myTypeProcessor.getTarget();
    }
    if (scope == null) scope = myContext.targetFile;
    addType(JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(scope, isFromJSDoc), JSNamedType.StaticOrInstance.UNKNOWN),
            source);
  }

  /**
   * Dispatches on the expression kind; each branch reports types, or marks the element unknown,
   * through the processor rather than returning a value.
   */
  @SuppressWarnings({"AssignmentToMethodParameter"})
  protected void evaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      // A type given in an inline comment on the expression overrides all inference and is
      // recorded as coming from JSDoc.
      final String typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
      if (typecast != null) {
        addType(typecast, rawqualifier, true);
        return;
      }
    }
    // A definition expression is typed through the expression it wraps.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      // A reference already being evaluated in this context is skipped, which ends cycles such as
      // a = b; b = a.
      if (myContext.isAlreadyProcessingItem(rawqualifier)) return;

      // An unqualified reference containing the undefined keyword is typed as undefined, and
      // nothing is resolved.
      if (((JSReferenceExpression)rawqualifier).getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }
      // The processing mark and the current qualifier are set before resolution and undone in
      // finally, so generics in addType see this reference and later evaluations see it as free
      // again.
      myContext.addProcessingItem(rawqualifier);

      final JSReferenceExpression oldQualifier = myContext.getQualifier();
      try {
        JSReferenceExpression expression = (JSReferenceExpression)rawqualifier;
        myContext.setQualifier(expression);

        processRefExpr(expression);
      }
      finally {
        myContext.setQualifier(oldQualifier);
        myContext.removeProcessingItem(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSNewExpression) {
      // A new expression is typed from its constructor name without pushing onto the call stack.
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      // A call returns the expression to evaluate next, normally its callee with the call now
      // pending; when it returns the call itself the type was already added and nothing more is
      // done.
      final JSExpression expressionToEvaluate = evaluateCallExpressionTypes((JSCallExpression)rawqualifier);
      if (expressionToEvaluate != rawqualifier) evaluateTypes(expressionToEvaluate);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;

      // Logical not and delete give boolean; unary plus, minus, tilde, ++ and -- give number, or
      // in ECMAScript 4 mode the operand's own type text; typeof gives string; any other sign
      // marks the expression unknown.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign) {
        if (myEcma) {
          final JSType type = evalExprType(prefixExpression.getExpression());
          evaluatedType = type.getTypeText();
        }
        else {
          evaluatedType = "number";
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        evaluatedType = "string";
      }

      if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        final JSType type = JSNamedType.createType(evaluatedType, source, JSNamedType.StaticOrInstance.INSTANCE);
        addType(type, rawqualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression prefixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      // Only ++ and -- are typed, as the operand type in ECMAScript 4 mode and number otherwise;
      // other postfix signs add nothing and do not mark the element unknown.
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
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();

      // A binary expression with no right operand yields nothing.
      if (rOperand != null) {
        // For x as T the result is T, resolved through imports, except that casting to a variable
        // declared as Class gives "*" because the target class is not known statically.
        if (sign == JSTokenTypes.AS_KEYWORD) {
          boolean isClassCast = false;
          if (rOperand instanceof JSReferenceExpression) {
            final PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
            if (resolve instanceof JSVariable && "Class".equals(((JSVariable)resolve).getTypeString())) {
              isClassCast = true;
            }
          }
          if (isClassCast) {
            addType("*", rawqualifier);
          }
          else {
            final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand);
            addType(JSTypeUtils.createType(JSImportHandlingUtil.resolveTypeName(rOperand.getText(), rOperand), source), null);
          }
        }
        else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) || JSTokenTypes.EQUALITY_OPERATIONS.contains(sign)
                 || sign == JSTokenTypes.IS_KEYWORD) {
          // Relational, equality and is operators always give boolean, whatever the operands.
          addType("boolean", null);
        }
        else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND ||
                 sign == JSTokenTypes.XOR || sign == JSTokenTypes.OROR
          ) {
          // Division is always number; without ECMAScript 4 mode bitwise and, or, xor, subtraction
          // and multiplicative operators are number too, so only +, || and && need the operand
          // types.
          if (sign == JSTokenTypes.DIV || (!myEcma && (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND
                                                       || sign == JSTokenTypes.XOR || sign == JSTokenTypes.MINUS
                                                       || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)))
            ) {
            addType("number", rawqualifier);
          }
          else {
            final BaseJSSymbolProcessor.SimpleTypeProcessor lprocessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();
            final BaseJSSymbolProcessor.SimpleTypeProcessor rprocessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();

            // Each operand gets its own evaluator and processor, so its types are combined
            // separately and a call pending here is not consumed by the operands.
            createSubEvaluator(lprocessor).evaluateTypes(lOperand);

            createSubEvaluator(rprocessor).evaluateTypes(rOperand);

            final JSType lProcType = JSTypeUtils.getValuableType(lprocessor.getType());
            final JSType rProcType = JSTypeUtils.getValuableType(rprocessor.getType());

            // For || and && both operand types are reported, since either value can be the result;
            // only when neither has a type is the expression marked unknown.
            if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND) {
              if (lProcType != JSType.NO_TYPE) addType(lProcType, rawqualifier);
              if (rProcType != JSType.NO_TYPE) addType(rProcType, rawqualifier);

              if (lProcType == JSType.NO_TYPE && rProcType == JSType.NO_TYPE) {
                myTypeProcessor.setUnknownElement(rawqualifier);
              }
            }
            else { // +
              // Used for + and, in ECMAScript 4 mode, the remaining arithmetic and bitwise
              // operators: a string on either side gives string, int or uint on both sides gives
              // int, any mix of numeric types gives number, e.g. 1 + 2 is int, 1 + 2.5 is number,
              // "a" + 1 is string.
              JSType evaluatedType = null;
              JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression);
              if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
                evaluatedType = new JSStringType(true, typeSource, JSNamedType.StaticOrInstance.INSTANCE);
              }
              else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
                       (rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
                evaluatedType = new JSIntType(true, typeSource, JSNamedType.StaticOrInstance.INSTANCE);
              }
              else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
                       (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
                evaluatedType = new JSNumberType(true, typeSource, JSNamedType.StaticOrInstance.INSTANCE);
              }

              if (evaluatedType != null && evaluatedType != JSType.NO_TYPE) {
                addType(evaluatedType, rawqualifier);
              }
              else {
                myTypeProcessor.setUnknownElement(rawqualifier);
              }
            }
          }
        }
        else if (JSTokenTypes.ASSIGNMENT_OPERATIONS.contains(sign)) {
          // In ECMAScript 4 mode the declared type of the left side is tried first; the right side
          // is evaluated only when that gave nothing, which is always the case outside that mode.
          BaseJSSymbolProcessor.SimpleTypeProcessor subProcessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();
          if (myEcma) {
            createSubEvaluator(subProcessor).evaluateTypes(lOperand);
          }
          if (subProcessor.getType() == JSType.NO_TYPE) {
            createSubEvaluator(subProcessor).evaluateTypes(rOperand);
          }
          final JSType evaluatedType = subProcessor.getType();
          if (evaluatedType != JSType.NO_TYPE) {
            addType(evaluatedType, rawqualifier);
          }
          else {
            myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
        else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
          // A shift has the type of its left operand.
          simpleEvalType(rawqualifier, lOperand);
        }
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromConstant(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      // A non-empty literal becomes an array of the common element type; the loop stops as soon as
      // that type widens to ANY, and a NO_TYPE result is widened to ANY, so [1, 2] gives an array
      // of number or int while [] gives plain Array.
      final JSExpression[] expressions = ((JSArrayLiteralExpression)rawqualifier).getExpressions();
      final JSType type;
      if (expressions.length > 0) {
        JSType commonType = null;

        for (JSExpression expression : expressions) {
          // Element types come only from the element's first token, as for literals, not from full
          // evaluation; an empty slot such as the middle of [1,,2] counts as null.
          JSType exprType = expression != null
                            ? getTypeFromConstant(expression, myEcma)
                            : JSNamedType.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true),
                                                     JSNamedType.StaticOrInstance.INSTANCE);

          commonType = commonType != null ? JSTypeUtils.getCommonType(commonType, exprType) : exprType;
          if (commonType == JSType.ANY) break;
        }
        if (commonType == JSType.NO_TYPE) commonType = JSType.ANY;

        type = new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
      }
      else {
        type = JSNamedType
          .createType("Array", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSNamedType.StaticOrInstance.INSTANCE);
      }
      addType(type, rawqualifier);

      // A resolve processor is also handed the literal itself, so it can take it as a declaration
      // candidate.
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      // The qualifier's type is evaluated on its own and reduced to its component type; a
      // qualifier that evaluated to an array literal also offers the declarations of its object
      // literal elements to a resolve processor.
      final JSIndexedPropertyAccessExpression propertyAccessExpression = (JSIndexedPropertyAccessExpression)rawqualifier;

      BaseJSSymbolProcessor.SimpleTypeProcessor lprocessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();
      createSubEvaluator(lprocessor).evaluateTypes(propertyAccessExpression.getQualifier());

      if (lprocessor.result instanceof JSArrayLiteralExpression && myTypeProcessor instanceof ResolveProcessor) {
        for (JSExpression expr : ((JSArrayLiteralExpression)lprocessor.result).getExpressions()) {
          if (expr instanceof JSObjectLiteralExpression) {
            addTypeFromObjectLiteralExpression(expr);
          }
        }
      }

      addComponentTypeFromProcessor(rawqualifier, lprocessor.getType());
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression && myTypeProcessor instanceof ResolveProcessor) {
      // Without a name to resolve, a SimpleTypeProcessor gets a record type built from the
      // properties; otherwise the literal's declarations are offered to the resolve processor.
      if (((ResolveProcessor)myTypeProcessor).getName() == null && myTypeProcessor instanceof BaseJSSymbolProcessor.SimpleTypeProcessor) {
        final JSProperty[] properties = ((JSObjectLiteralExpression)rawqualifier).getProperties();
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier);
        final ArrayList<JSRecordTypeImpl.TypeMember> typeMembers = new ArrayList<>();

        for (JSProperty property : properties) {
          final String name = property.getName();
          if (name != null) {
            // Each named property's value is evaluated by a sub-evaluator and recorded as
            // non-optional; properties without a name are left out.
            typeMembers.add(new JSRecordTypeImpl.PropertySignature(name, evalExprType(property.getValue()), false));
          }
        }
        final JSRecordTypeImpl recordType = new JSRecordTypeImpl(typeSource, typeMembers);
        // This result bypasses addType and goes to the processor with the thread-local context,
        // not myContext.
        myTypeProcessor.process(recordType, contextHolder.get(), rawqualifier);
      }
      else {
        addTypeFromObjectLiteralExpression(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      // Parentheses are transparent: the inner expression is evaluated with the same call stack
      // and processor.
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression());
    }
    else if (rawqualifier instanceof JSThisExpression) {
      // Inside a class, this is the class type, static when the context is static; outside a class
      // a function's JSDoc context type is tried, then the qualifier derived by ContextResolver,
      // else the element is unknown.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      if (jsClass != null) {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        final JSNamedType.StaticOrInstance staticOrInstance =
          JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSNamedType.StaticOrInstance.STATIC : JSNamedType.StaticOrInstance.INSTANCE;
        addType(JSNamedType.createType(jsClass.getQualifiedName(), typeSource, staticOrInstance), jsClass);
      }
      else {
        String type =
          JSDocumentationUtils.findContextType(PsiTreeUtil.getParentOfType(rawqualifier, JSFunction.class));
        if (type != null) {
          addType(type, null, true);
        } else {
          final JSType thisType = new ContextResolver(rawqualifier).getQualifierAsJSType(rawqualifier);

          if (thisType != JSType.NO_TYPE) {
            addType(thisType, rawqualifier);
          }
          else {
            myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
      }
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      // Only the first super class is reported; a class without super classes, or super outside a
      // class, adds nothing and is not marked unknown.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      if (jsClass != null) {
        final JSClass[] classes = jsClass.getSuperClasses();
        if (classes.length > 0) {
          addType(classes[0].getQualifiedName(), classes[0]);
        }
      }
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      // A function expression is typed as not reached through prototype.
      processFunction(rawqualifier, false, ((JSFunctionExpression)rawqualifier).getFunction());
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      // Only the then branch of a conditional is evaluated; the else branch contributes no type.
      final JSExpression then = ((JSConditionalExpression)rawqualifier).getThen();
      if (then != null) evaluateTypes(then);
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }

  /**
   * Hook for dialect subclasses; returning true means the expression was handled.
   */
  protected boolean evaluateDialectSpecificTypes(final JSExpression rawqualifier) {
    return false;
  }

  /**
   * The type name starts as the constructor's source text and is refined by the first resolve
   * result that is not a file, then reported with the constructor expression as source; a
   * constructor that is not a reference adds nothing.
   */
  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    if (methodExpr instanceof JSReferenceExpression) {
      String text = methodExpr.getText();
      for (final ResolveResult r : ((JSReferenceExpression)methodExpr).multiResolve(false)) {
        PsiElement resolve = r.getElement();
        if (resolve instanceof PsiFile) continue;

        // A resolved function is named by its qualified position, for example a function assigned
        // as ns.Foo gives ns.Foo rather than Foo.
        if (resolve instanceof JSFunction) {
          PsiElement identifier = ((JSNamedElement)resolve).getNameIdentifier();
          if (identifier != null) {
            final ContextResolver resolver = new ContextResolver(identifier);
            final String qualifierAsString = resolver.getQualifierAsString();
            if (qualifierAsString != null) text = qualifierAsString;
          }
        }
        else if (resolve instanceof JSVariable) {
          // A variable holding a constructor is named by the reference used to extend the class,
          // if that differs from the constructor expression.
          final JSReferenceExpression extending =
            JSSymbolUtil.findReferenceExpressionUsedForClassExtending((JSReferenceExpression)methodExpr);
          if (extending != null && extending != methodExpr) {
            text = extending.getText();
          }
        }
        else if (resolve instanceof JSNamedElementProxy) {
          text = ((JSNamedElementProxy)resolve).getQualifiedName();
        }
        // Only the first non-file resolve result is used, whatever its kind.
        break;
      }
      addType(JSTypeUtils.createType(text, JSTypeSourceFactory.createTypeSource(methodExpr, false)), methodExpr);
    }
  }

  /**
   * Returns a reference from the literal argument of an unqualified require call, scanning from
   * the last reference backwards and skipping declaration-module references; null when the call
   * does not match or only such references exist.
   */
  @Nullable
  public static PsiReference getFileRefIfRequireCall(String referencedName, JSReferenceExpression invoked, JSCallExpression callExpression) {
    if ("require".equals(referencedName) && invoked.getQualifier() == null) {
      final JSExpression[] arguments = callExpression.getArguments();

      if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
        // The references are read from the last argument, which is the first argument when, as
        // usual, there is only one.
        final PsiReference[] references = arguments[arguments.length - 1].getReferences();
        if (references.length > 0) {
          int fileRefIndex;
          for (fileRefIndex = references.length - 1; fileRefIndex >= 0; --fileRefIndex) {
            if (!(references[fileRefIndex] instanceof JSTextReference.JSDeclarationModuleReference)) {
              break;
            }
          }
          if (fileRefIndex >= 0) return references[fileRefIndex];
        }
      }
    }
    return null;
  }

  /**
   * Handles calls whose type is not the callee's return type, adding the type directly and
   * returning the call itself; otherwise pushes the call and returns the expression whose type the
   * call should be applied to.
   */
  protected JSExpression evaluateCallExpressionTypes(JSCallExpression callExpression) {
    boolean proceedWithReference = true;
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferencedName();
      DialectOptionHolder dialect = DialectDetector.dialectOfFile(callExpression.getContainingFile());
      // In plain JavaScript, create('a.B') or create(a.B) is typed by the argument text with
      // quotes removed, here a.B.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        JSExpression[] arguments = callExpression.getArguments();

        if (arguments.length > 0 &&
            (arguments[0] instanceof JSLiteralExpression || arguments[0] instanceof JSReferenceExpression)) {
          addType(StringUtil.stripQuotesAroundValue(arguments[0].getText()), arguments[0]);
          proceedWithReference = false;
        }
      } else {
        PsiReference psiReference;
        // A require call that resolves to a file limits the processor to that file, reports the
        // file's exported namespace name when the index has one, and always reports "exports".
        if ((psiReference = getFileRefIfRequireCall(referencedName, invoked, callExpression)) != null) {
          PsiElement resolve;
          if ((resolve = psiReference.resolve()) instanceof PsiFile) {
            PsiFile file = (PsiFile) resolve;
            myTypeProcessor.setLimitedTo(file, true);

            JSIndexEntry entry = JavaScriptIndex.getInstance(file.getProject()).getEntryForFile(file);
            if (entry != null) {
              JSNamespace exportedNs = entry.getExportedNamespaceInnerAlias(entry.getTopLevelNs());

              if (exportedNs != null) {
                addType(exportedNs.getQualifiedName(), psiReference.getElement());
              }
            }
          }
          addType("exports", psiReference.getElement());
          proceedWithReference = false;
        } else if ("apply".equals(referencedName) || "call".equals(referencedName)) {
          final JSExpression qualifier = invoked.getQualifier();

          if (qualifier != null) {
            for (ResolveResult result : invoked.multiResolve(false)) {
              final String fileName = result.getElement().getContainingFile().getName();
              if ("ECMAScript.js2".equals(fileName) || "EcmaScript.js".equals(fileName) || "lib.d.ts".equals(fileName)) {
                methodExpression = qualifier;
              }
            }
          }
        }
        else if (("reduce".equals(referencedName) || "reduceRight".equals(referencedName)) &&
                 dialect != null &&
                 !dialect.isTypeScript
          ) {
          // Outside TypeScript, reduce or reduceRight on an array literal continues with the
          // literal's first element, with the call still pending.
          JSExpression qualifier = invoked.getQualifier();
          if (qualifier instanceof JSArrayLiteralExpression) {
            JSExpression[] expressions = ((JSArrayLiteralExpression)qualifier).getExpressions();
            if (expressions.length > 0 && expressions[0] != null) {
              methodExpression = expressions[0];
            }
          }
        }
      }
    }

    if (proceedWithReference) {
      // The call is pushed before its callee is evaluated, so whichever step types the callee pops
      // it.
      myCallExpressionsToApply.add(callExpression);
      return methodExpression;
    }
    return callExpression;
  }

  /**
   * Evaluates the expression with a fresh processor and returns the combined type, NO_TYPE when
   * nothing was found.
   */
  @NotNull
  protected JSType evalExprType(JSExpression expression) {
    BaseJSSymbolProcessor.SimpleTypeProcessor subProcessor = new BaseJSSymbolProcessor.SimpleTypeProcessor();
    createSubEvaluator(subProcessor).evaluateTypes(expression);
    return subProcessor.getType();
  }

  /**
   * The sub-evaluator shares this context and ECMAScript 4 mode but has an empty call stack and
   * its guessed flag unset.
   */
  private JSTypeEvaluator createSubEvaluator(BaseJSSymbolProcessor.TypeProcessor subProcessor) {
    return JSDialectSpecificHandlersFactory.forElement(myContext.targetFile).newTypeEvaluator(myContext, subProcessor, myEcma);
  }

  /**
   * Returns whether a type was added; wasPrototype tells that the function was reached through
   * X.prototype, which makes its named type an instance type.
   */
  protected boolean processFunction(JSExpression qualifier, boolean wasPrototype, JSFunction function) {
    boolean hasSomeType = false;
    // Getters and setters are typed by their value and leave a pending call on the stack; only the
    // other two branches check and consume it.
    final boolean inCall = !myCallExpressionsToApply.isEmpty();

    if (function.isGetProperty()) {
      final JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, qualifier);
      if (returnType != JSType.NO_TYPE) {
        addType(returnType, null);
      }
      hasSomeType = returnType != JSType.NO_TYPE;
    }
    else if (function.isSetProperty()) {
      // A setter is typed by its parameter's type; a setter without a parameter adds nothing.
      final JSParameter parameter = JSResolveUtil.getParameterFromSetAccessor(function);
      final JSType parameterType = parameter != null ? parameter.getType() : JSType.NO_TYPE;
      if (parameterType != JSType.NO_TYPE) {
        addType(parameterType, null);
      }
      hasSomeType = parameterType != JSType.NO_TYPE;
    }
    else if (!inCall) {
      // With no pending call the function itself is the value: TypeScript sources get a full
      // function type, named JavaScript functions their name, and everything else Function.
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function);
      final JSNamedType.StaticOrInstance staticOrInstance =
        wasPrototype ? JSNamedType.StaticOrInstance.INSTANCE : JSNamedType.StaticOrInstance.STATIC;
      final JSType functionType;
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        functionType = JSFunctionTypeImpl.buildFromJSFunction(function, source);
      }
      else {
        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          String name = function.getName();
          functionType = name != null
                         ? JSNamedType.createType(name, source, staticOrInstance)
                         : JSNamedType.createType("Function", source, JSNamedType.StaticOrInstance.INSTANCE);
        }
        else {
          functionType = JSNamedType.createType("Function", source, JSNamedType.StaticOrInstance.INSTANCE);
        }
      }
      addType(functionType, function);
      hasSomeType = true;

      // X.prototype is also an Object.
      if (wasPrototype) addType(JSNamedType.createType("Object", source, JSNamedType.StaticOrInstance.INSTANCE), function);
    } else {
      JSType       s          = JSType.NO_TYPE;
      // The pending call is consumed here: new on a class constructor gives the class, new on
      // another function gives its qualified name as type, a plain call gives the return type in
      // context.
      final JSCallExpression callExpression = myCallExpressionsToApply.removeLast();
      boolean      isNewCall  = callExpression instanceof JSNewExpression;

      if (isNewCall) {
        final PsiElement parentClass;
        if (function.isConstructor() && (parentClass = JSResolveUtil.findParent(function)) instanceof JSClass) {
          final JSClass clazz = (JSClass)parentClass;
          addType(clazz.getQualifiedName(), clazz);
          hasSomeType = true;
        } else {
          final String name = getElementQName(function);
          if (name != null) {
            s = JSTypeUtils.createType(name, JSTypeSourceFactory.createTypeSource(function));
          }
        }
      } else {
        s = JSFunctionImpl.getReturnTypeInContext(function, qualifier);
      }

      // Generics are resolved against the call's own callee expression, so type arguments at this
      // call site shape the result.
      s = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(s, callExpression.getMethodExpression(), function);
      if (s != JSType.NO_TYPE) {
        addType(s, null);
        hasSomeType = true;
      }
    }
    return hasSomeType;
  }

  /**
   * Types a reference by resolving it; qualifierParent is the parent of the reference, skipping
   * one level of parentheses.
   */
  private void processRefExpr(JSReferenceExpression expression) {
    PsiElement qualifierParent = expression.getParent();
    boolean unqualified = true;
    boolean wasPrototype = false;

    if (qualifierParent instanceof JSParenthesizedExpression) qualifierParent = qualifierParent.getParent();

    // For X.prototype the evaluation continues on X with wasPrototype set, and Object|Function is
    // reported up front.
    if ("prototype".equals(expression.getReferencedName())) {
      final JSExpression exprQualifier = expression.getQualifier();

      if (exprQualifier instanceof JSReferenceExpression) {
        expression = (JSReferenceExpression)exprQualifier;
        wasPrototype = true;
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression);

        final JSCompositeTypeImpl compositeType = new JSCompositeTypeImpl(source,
                                                                          JSNamedType.createType("Object", source,
                                                                                                 JSNamedType.StaticOrInstance.INSTANCE),
                                                                          JSNamedType.createType(
                                                                            "Function", source,
                                                                            JSNamedType.StaticOrInstance.INSTANCE));
        addType(compositeType, null);
      }
    }

    if (expression.getQualifier() != null) {
      unqualified = false;
    }

    ResolveResult[] resolveResults;
    resolveResults = expression.multiResolve(false);

    boolean hasSomeType = false;

    // Outside ECMAScript 4 mode, a resolve processor (not a SimpleTypeProcessor) on an unqualified
    // reference also looks for the reference used to extend the class; when one is found its
    // resolved declarations' type strings and its text are reported.
    if (unqualified) {
      JSReferenceExpression exprForClassExtending =
        myEcma || myTypeProcessor instanceof BaseJSSymbolProcessor.SimpleTypeProcessor
        ? expression
        : JSSymbolUtil.findReferenceExpressionUsedForClassExtending(expression);

      if (!myEcma && exprForClassExtending != expression && exprForClassExtending != null) {
        myContext.setSource(exprForClassExtending.resolve());
        for (final ResolveResult r : exprForClassExtending.multiResolve(false)) {
          final PsiElement psiElement = r.getElement();
          myContext.setSource(psiElement);

          String type = null;
          if (psiElement instanceof JSNamedElementProxy) {
            type = JSIndexEntry.getElementType((PsiNamedElement)psiElement);
          }
          else if (psiElement instanceof JSVariable) {
            type = ((JSVariable)psiElement).getTypeString();
          }

          // A type string already processed in this context is skipped.
          if (type != null && !myContext.alreadyProcessed(type)) addType(r, psiElement, type);
        }
        addType(exprForClassExtending.getText(), expression);
        addAdditionalTypes(exprForClassExtending, exprForClassExtending);

        hasSomeType = true;
      }
    }

    if (resolveResults.length > 0) {
      Deque<JSCallExpression> oldCallExpressions = myCallExpressionsToApply;

      // A single result uses the call stack directly; with several, each result gets its own copy
      // so every candidate can consume the same pending calls, and the original stack is restored
      // afterwards.
      if (resolveResults.length == 1) {
        addTypeFromResolveResult(expression, qualifierParent, resolveResults[0].getElement(), wasPrototype, hasSomeType);
      } else {
        for (final ResolveResult r : resolveResults) {
          myCallExpressionsToApply = new ArrayDeque<>(oldCallExpressions);
          hasSomeType = addTypeFromResolveResult(expression, qualifierParent, r.getElement(), wasPrototype, hasSomeType);
        }
        myCallExpressionsToApply = oldCallExpressions;
      }
    }
    else if (!hasSomeType) {
      // With no resolve result and nothing found above, the reference is marked unknown.
      myTypeProcessor.setUnknownElement(expression);
    }

    // Extra types are then added from the reference that starts the call chain (outside ECMAScript
    // 4 mode the reference used for class extending).
    JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);

    if (!myEcma) {
      localQualifier = JSSymbolUtil.findReferenceExpressionUsedForClassExtending(localQualifier);
    }
    addAdditionalTypes(localQualifier, expression);
  }

  /**
   * Returns the updated hasSomeType; index proxies carrying a type string, variables and all other
   * elements are handled by separate paths.
   */
  private boolean addTypeFromResolveResult(final JSReferenceExpression expression, final PsiElement parent,
                                           final PsiElement resolveResult,
                                           final boolean wasPrototype,
                                           boolean hasSomeType) {
    myContext.setSource(resolveResult);
    String type;

    // An index entry with a type string is typed from that string, marked explicit only when the
    // index says it was declared.
    if (resolveResult instanceof JSNamedElementProxy && (type = ((JSNamedElementProxy)resolveResult).getIndexItem().getTypeString()) != null) {

      if (myContext.alreadyProcessed(type)) return hasSomeType;
      final JSNamedElementProxy elementProxy = (JSNamedElementProxy)resolveResult;

      final boolean typeExplicitlyDeclared = elementProxy.getIndexItem().isTypeExplicitlyDeclared();
      JSType jsType = JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(elementProxy, typeExplicitlyDeclared));

      // With no call pending, a function symbol that is neither getter nor setter is reported as
      // Function; anything else reports its type string.
      if (myCallExpressionsToApply.isEmpty()) {
        if (BaseJSSymbolProcessor.isFunctionSymbol(elementProxy.getType())
            && !elementProxy.getIndexItem().hasProperty(JSNamedElementIndexItem.Property.GetFunction)
            && !elementProxy.getIndexItem().hasProperty(JSNamedElementIndexItem.Property.SetFunction)
          ) {
          addType(JSNamedType.createType("Function", JSTypeSourceFactory.createTypeSource(resolveResult), JSNamedType.StaticOrInstance.INSTANCE), null);
        } else {
          addType(jsType, null);
        }
      }
      else {
        // With a call pending, a function symbol's type string is taken as the result after
        // generics are evaluated against the call; a value of function type reports its return
        // type for that call.
        JSCallExpression callExpression = myCallExpressionsToApply.removeLast();

        if (BaseJSSymbolProcessor.isFunctionSymbol(elementProxy.getType())) {
          jsType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(jsType, callExpression.getMethodExpression(), elementProxy);
          addType(jsType, null);
        }
        else if (JSTypeUtils.hasFunctionType(jsType)) {
          final JSType returnType = JSTypeUtils.tryGetReturnType(jsType, callExpression);
          if (returnType != null) addType(returnType, null);
        }
      }
    } else if (resolveResult instanceof JSVariable) {
      // Variables report no hasSomeType change, so the result for them stays as passed in.
      addTypeFromVariableResolveResult(expression, (JSVariable)resolveResult, wasPrototype);
    } else {
      hasSomeType = addTypeFromElementResolveResult(expression, parent, resolveResult, wasPrototype, hasSomeType);
    }
    return hasSomeType;
  }

  /**
   * A declared type is used first; an untyped parameter may borrow one from an overridden method
   * or from the callback signature it is passed to.
   */
  protected void addTypeFromVariableResolveResult(JSReferenceExpression expression, JSVariable jsVariable, boolean wasPrototype) {
    final boolean unqualified = expression.getQualifier() == null;
    final boolean wasGuessed = myTypeIsGuessed;
    JSType parameterType = jsVariable.getType();

    if (parameterType == JSType.NO_TYPE && jsVariable instanceof JSParameter) {
      parameterType = processParameterType((JSParameter)jsVariable, parameterType);
    }

    // useVariableType lets a subclass reject declared types, which sends the variable down the
    // initializer path.
    boolean haveNotType = !useVariableType(parameterType);
    if (!haveNotType) {
      addType(parameterType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }

    if (haveNotType) {
      JSExpression initializer = jsVariable.hasInitializer() ? jsVariable.getInitializer():null;
      // An initializer under a destructuring container is skipped because it belongs to the whole
      // pattern, not to this variable.
      if (initializer != null && !(jsVariable.getParent() instanceof JSDestructuringContainer)) {
        final boolean inCall = !myCallExpressionsToApply.isEmpty();

        if (initializer instanceof JSFunctionExpression) {
          processFunction(expression, wasPrototype, (JSFunction)initializer);
        }
        else if (!inCall &&
                 initializer instanceof JSLiteralExpression && initializer.getNode().findChildByType(JSTokenTypes.NULL_KEYWORD) != null) {
          // An initializer of null outside a call gives ANY rather than the null type.
          addType(JSType.ANY, initializer);
        }
        else {
          // Other initializers are evaluated with the guessed flag on; the flag is restored at the
          // end of this method.
          myTypeIsGuessed = true;
          evaluateTypes(initializer);
        }
      }
      else {
        boolean hasSomeInfoAboutVar = false;

        // For an unqualified variable without usable initializer, the nearest assignment found by
        // walking up the tree supplies the type.
        if (unqualified) {
          final SinkResolveProcessor processor = new SinkResolveProcessor(expression.getText(), true);
          hasSomeInfoAboutVar = findDef(expression, processor);
        }

        final PsiElement grandParent;
        // The variable declared by a for-in or for-each header gets a loop variable type when
        // nothing else is known.
        if (!hasSomeInfoAboutVar && parameterType == JSType.NO_TYPE &&
            ((grandParent = jsVariable.getParent().getParent()) instanceof JSForInStatement) &&
            jsVariable.getParent() == ((JSForInStatement)grandParent).getDeclarationStatement()
          ) {
          parameterType = getLoopVarType(expression, jsVariable, (JSForInStatement)grandParent);
        }

        // Only a variable with no declared type, no initializer, no assignment and no loop type is
        // marked unknown.
        if (!hasSomeInfoAboutVar && parameterType == JSType.NO_TYPE) {
          myTypeProcessor.setUnknownElement(jsVariable);
        }
      }
    }

    myTypeIsGuessed = wasGuessed;
  }

  /**
   * Hook deciding whether a variable's declared type is used; here any type other than NO_TYPE is.
   */
  protected boolean useVariableType(final JSType type) {
    return type != JSType.NO_TYPE;
  }

  /**
   * Types an element that is neither an indexed type string nor a variable; the branches are tried
   * in order and the first matching kind decides.
   */
  protected boolean addTypeFromElementResolveResult(final JSReferenceExpression expression, final PsiElement parent,
                                                    PsiElement resolveResult, final boolean wasPrototype,
                                                    boolean hasSomeType) {
    // An index proxy is replaced by its real element when it lives in the target file, otherwise
    // by its mirror element when that is a function.
    if (resolveResult instanceof JSNamedElementProxy) {
      if (resolveResult.getContainingFile() == myContext.targetFile) {
        resolveResult = ((JSNamedElementProxy) resolveResult).getElement();
      } else {
        final PsiElement mirrorElement = ((JSNamedElementProxy)resolveResult).getMirrorElement();
        if (mirrorElement instanceof JSFunction) resolveResult = mirrorElement;
      }
    }

    if (resolveResult instanceof JSProperty) {
      final JSExpression propertyValue = ((JSProperty)resolveResult).getValue();
      PsiElement resolveResultParent = resolveResult.getParent();

      // A property inside an object marked with a JSDoc enum type reports the enum container's
      // name and the enum type; its own value is not evaluated.
      String enumType = JSDocumentationUtils.findEnumType(resolveResultParent);
      if (enumType != null && resolveResultParent instanceof JSExpression) {
        JSNamedElement element = JSUtils.findInitializedElement((JSExpression) resolveResultParent);

        if (element != null) {
          String typeName = element instanceof JSDefinitionExpression? element.getText() : element.getName();

          // The prototype segment is stripped, e.g. A.prototype.Colors becomes A.Colors.
          typeName = typeName.replaceAll(".prototype","");

          addType(typeName, resolveResult);
          addType(enumType, null);
          hasSomeType = true;
        }
      }
      else {
        // A property whose value is a function is typed as that function expression.
        if (propertyValue instanceof JSFunctionExpression) {
          return addTypeFromElementResolveResult(expression, parent, propertyValue, wasPrototype, hasSomeType);
        }
        final String s = JSDocumentationUtils.findType(resolveResult);
        // Without a valid JSDoc type the property's value is typed instead, with the guessed flag
        // set just for that step.
        if (!BaseJSSymbolProcessor.isValidType(s)) {
          boolean wasGuessed = myTypeIsGuessed;
          myTypeIsGuessed = true;
          boolean b = addTypeFromElementResolveResult(expression, parent, propertyValue, wasPrototype, hasSomeType);
          myTypeIsGuessed = wasGuessed;
          return b;
        }
        addType(JSTypeUtils.createType(s, JSTypeSourceFactory.createTypeSource(resolveResult, true)), null);
        hasSomeType = true;
      }
    }
    else if (resolveResult instanceof JSClass || (resolveResult instanceof JSFunction &&
                                                  ((JSFunction)resolveResult).isConstructor() &&
                                                  resolveResult.getParent() instanceof JSClass)) {
      // Classes and class constructors go to addTypeFromClass, which adds nothing here;
      // hasSomeType is still set.
      addTypeFromClass(expression, parent, resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression && myTypeProcessor instanceof ResolveProcessor) {
      addTypeFromObjectLiteralExpression((JSExpression)resolveResult);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      PsiElement resolveResultParent;

      // The variable of a for-in loop is typed as a loop variable; any other definition is typed
      // from the value assigned to it.
      if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = getLoopVarType(expression, resolveResult, (JSForInStatement)resolveResultParent);
      }

      if (parameterType == null) {
        addTypeFromDefExpr(resolveResult);
      }
    }
    else if (addTypeFromDialectSpecificElements(expression, resolveResult, wasPrototype)) {
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSDocDefinedElementImpl) {
      // An element defined only in JSDoc reports its documented type.
      addType(((JSDocDefinedElementImpl)resolveResult).getType(),resolveResult);
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction(expression, wasPrototype, (JSFunction)resolveResult)) {
        hasSomeType = true;
      }
    }
    else if (resolveResult instanceof JSNamedElement) {
      boolean hasTypeKnowledge = false;

      if (resolveResult instanceof JSNamedElementProxy) {
        final JSNamedElementIndexItemBase.NamedItemType itemType = ((JSNamedElementProxy)resolveResult).getType();

        // Index entries for classes and implicit namespaces report their qualified name; other
        // function entries report Function when no call is pending.
        if (itemType == JSNamedElementIndexItemBase.NamedItemType.Clazz || itemType == JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace) {
          final String qualifiedName = ((JSNamedElementProxy)resolveResult).getQualifiedName();
          JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(resolveResult, true), JSNamedType.StaticOrInstance.UNKNOWN);
          addType(type, resolveResult);
          hasTypeKnowledge = true;
        } else {
          if (myCallExpressionsToApply.isEmpty() && BaseJSSymbolProcessor.isFunctionSymbol(itemType)) {
            addType("Function", resolveResult);
            hasTypeKnowledge = true;
          }
        }
      }

      hasSomeType |= hasTypeKnowledge;

      // Without such knowledge, or when reached through prototype, the element's qualified name is
      // reported as a static type.
      if (!hasTypeKnowledge || wasPrototype) {
        String name = getElementQName((JSNamedElement)resolveResult);
        if (name != null) {
          final JSType jsType = JSNamedType
            .createType(name, JSTypeSourceFactory.createTypeSource(resolveResult), JSNamedType.StaticOrInstance.STATIC);
          addType(jsType, resolveResult);
        }
      }
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromConstant((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSExpressionStatement) {
      String s = JSDocumentationUtils.findType(resolveResult);
      if (BaseJSSymbolProcessor.isValidType(s)) {
        addType(JSImportHandlingUtil.resolveTypeName(s,resolveResult), null);
        hasSomeType = true;
      }
    }
    // Any element that produced no type, apart from a null result, is marked unknown.
    if (!hasSomeType && resolveResult != null) {
      myTypeProcessor.setUnknownElement(resolveResult);
    }
    return hasSomeType;
  }

  /**
   * Hook for dialect subclasses typing a class or class constructor; it adds nothing here.
   */
  protected void addTypeFromClass(final JSReferenceExpression expression, final PsiElement parent, final PsiElement resolveResult) {}

  /**
   * for each yields the component type of the collection; for-in yields string keys; in both cases
   * the type is already reported when this returns.
   */
  private JSType getLoopVarType(JSReferenceExpression expression, PsiElement element, JSForInStatement forInStatement) {
    JSType parameterType;
    if (forInStatement.isForEach()) {
      parameterType = evalComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
    }
    else {
      parameterType = JSTypeUtils.createType("string", JSTypeSourceFactory.createTypeSource(element));
      addType(parameterType, element);
    }
    return parameterType;
  }

  /**
   * Hook for dialect subclasses; returning true marks the element as typed.
   */
  protected boolean addTypeFromDialectSpecificElements(final JSReferenceExpression expression,
                                                       PsiElement resolveResult,
                                                       boolean wasPrototype) {
    return false;
  }

  /**
   * Returns null when there is no collection or it has no type.
   */
  @Nullable
  private JSType evalComponentTypeFromArrayExpression(JSExpression rawqualifier, JSExpression collectionExpression) {
    if (collectionExpression != null) {
      JSType type = evalExprType(collectionExpression);
      return addComponentTypeFromProcessor(rawqualifier, type != JSType.NO_TYPE ? type : null);
    }
    return null;
  }

  /**
   * Reports the element type: for an array type its component type, for any other type ANY; a
   * composite type reports once per option and returns null.
   */
  @Nullable
  private JSType addComponentTypeFromProcessor(JSExpression rawqualifier, @Nullable JSType type) {
    if (type != null && type != JSType.NO_TYPE) {
      if (type instanceof JSCompositeTypeImpl) {
        for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
          addComponentTypeFromProcessor(rawqualifier, typeOption);
        }
        return null;
      }
      String typeText = type.getTypeText();

      if (JSTypeEvaluateManager.isArrayType(typeText)) {
        type = JSTypeUtils.getComponentType(type);
      }
      else {
        type = JSType.ANY;
      }
      addType(type, rawqualifier);
      return type;
    }
    return null;
  }

  /**
   * Returns the incoming type, NO_TYPE at the call site, when no better one is found.
   */
  private JSType processParameterType(final JSParameter parameter, JSType parameterType) {
    final JSFunction fun = (JSFunction)PsiTreeUtil.getParentOfType(parameter, JSFunction.class);

    // An overriding method's parameter takes the type of the matching parameter in the overridden
    // method.
    if (fun != null && fun.isOverride()) {
      final JSParameter superParameter = JSInheritanceUtil.findMatchedSuperParameter(parameter, fun);
      if (superParameter != null) {
        parameterType = superParameter.getType();
      }
    }
    else if (fun instanceof JSFunctionExpression && fun.getParent() instanceof JSArgumentList) {
      JSType funcType;
      // A function expression passed as an argument takes types from the declared function type of
      // the parameter that receives it.
      final JSParameter funcParam = JSResolveUtil.findParameterForUsedArgument((JSFunctionExpression)fun, (JSArgumentList)fun.getParent());
      if (funcParam != null && (funcType = funcParam.getType()) instanceof JSFunctionTypeImpl) {
        final JSParameterList paramList = (fun).getParameterList();
        JSParameter[] parameters = paramList.getParameters();
        int paramIndex;
        // Finds the parameter's index in its own list; an unmatched parameter ends at the list
        // length.
        for (paramIndex = 0; paramIndex < parameters.length && parameters[paramIndex] != parameter;++paramIndex);

        final List<JSType> funcTypeParameters = ((JSFunctionTypeImpl)funcType).getParameters();
        if (paramIndex < funcTypeParameters.size()) parameterType = funcTypeParameters.get(paramIndex);

        final JSType lastParam = funcTypeParameters.size() > 0 ? funcTypeParameters.get(funcTypeParameters.size()-1):null;
        // A rest parameter at the end covers all later positions, e.g. for (x: number, ...r:
        // string[]) => void the callback's second and third parameters are string.
        if (lastParam instanceof JSRestTypeImpl && paramIndex >= funcTypeParameters.size() - 1) parameterType = ((JSRestTypeImpl)lastParam).getType();

        // Generics are resolved against the enclosing call's callee, so a type argument inferred
        // there fills in the parameter.
        if (parameterType != null) {
          PsiElement callExpr = fun.getParent().getParent();
          JSTypeSource source = parameterType.getSource();
          if (source != null && callExpr instanceof JSCallExpression) {
            JSExpression methodExpr = ((JSCallExpression)callExpr).getMethodExpression();

            if (methodExpr instanceof JSReferenceExpression) {
              PsiElement resolve = ((JSReferenceExpression)methodExpr).resolve();
              parameterType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(parameterType, methodExpr, resolve);
            }
          }
        }
      }
    }
    return parameterType;
  }

  /**
   * Literals with no recognised first token are marked unknown.
   */
  private void addTypeFromConstant(@NotNull JSExpression rawqualifier) {
    JSType type = getTypeFromConstant(rawqualifier, myEcma);
    if (type != JSType.NO_TYPE) {
      addType(type, rawqualifier);
    } else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Types a literal from its first token only; in ECMAScript 4 mode null and undefined give
   * NO_TYPE.
   */
  @NotNull
  private static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier, boolean ecma) {
    ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    IElementType constantType = childNode.getElementType();
    String type =
      constantType == JSTokenTypes.STRING_LITERAL || constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL ? "string" :
      constantType == JSTokenTypes.NUMERIC_LITERAL ? "number" :
      constantType == JSTokenTypes.REGEXP_LITERAL ? "RegExp" :
      constantType == JSTokenTypes.XML_START_TAG_START ? "XML" :
      constantType == JSTokenTypes.XML_START_TAG_LIST ? "XMLList" :
      constantType == JSTokenTypes.TRUE_KEYWORD || constantType == JSTokenTypes.FALSE_KEYWORD ? "boolean" :
      constantType == JSTokenTypes.NULL_KEYWORD && !ecma ? "null" :
      constantType == JSTokenTypes.UNDEFINED_KEYWORD && !ecma ? "undefined" :
      null;

    // In ECMAScript 4 mode a number without a dot is int, so 42 is int while 4.2 stays number.
    if (type == "number" && ecma) {
      final String text = childNode.getText();
      if (text.indexOf('.') == -1) type = "int";
    }

    String literalText;
    // A string literal becomes a literal type of its text without the surrounding quotes, e.g.
    // 'abc' gives abc.
    if (type == "string" && (literalText = childNode.getText()).length() >= 2) {
      JSStringLiteralTypeImpl impl = new JSStringLiteralTypeImpl(literalText.substring(1, literalText.length() - 1),
                                                                 JSTypeSourceFactory.createTypeSource(rawqualifier, true));

      return impl;
    }

    if (type != null){
      JSType type1 = JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(rawqualifier, true),
                                           JSNamedType.StaticOrInstance.INSTANCE);
      return type1;
    }

    JSType type1 = JSType.NO_TYPE;
    return type1;
  }

  /**
   * Skipped entirely for TypeScript references.
   */
  private void addAdditionalTypes(final JSReferenceExpression localQualifier, final JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) return;

    // A chain starting at $ drops one pending call, if any, and adds jQuery; a $ qualifier itself
    // also drops one and adds HTMLElement.
    if ("$".equals(localQualifier.getText())) {
      myCallExpressionsToApply.pollLast();
      addType("jQuery", localQualifier);
    }

    if ("$".equals(qualifier.getText())) {
      myCallExpressionsToApply.pollLast();
      addType("HTMLElement", null);
    } else if ("getComponentById".equals(qualifier.getReferencedName())) {
      tryAddBindowsType(qualifier);
    }
  }

  /**
   * Only a call with a literal first argument in a file embedded in an XML file qualifies; the
   * argument text without quotes is the symbol name looked up in that XML file's index entry.
   */
  private void tryAddBindowsType(final JSReferenceExpression qualifier) {
    final PsiElement psiElement = qualifier.getParent();
    if (!(psiElement instanceof JSCallExpression)) return;

    final JSArgumentList argumentList = ((JSCallExpression) psiElement).getArgumentList();
    if (argumentList == null) return;

    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return;

    final String val = StringUtil.stripQuotesAroundValue(expressions[0].getText());

    final PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      if (isBindowsXml(containingFile)) {
        final JavaScriptIndex index = JavaScriptIndex.getInstance(containingFile.getProject());
        final JSIndexEntry indexEntry = index.getEntryForFile(containingFile);
        if (indexEntry == null) return;
        indexEntry.processSymbols(
          new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
            @Override
            protected boolean process(PsiElement namedElement, JSNamespace namespace) {
              return true;
            }

            @Override
            public boolean processTag(final JSNamespace namespace, final String name, final PsiNamedElement namedElement,
                                      final @NonNls String attrName) {

              final PsiElement val = ((JSNamedElementProxy) namedElement).getElement();
              if (val != null) {
                final XmlTag tag = PsiTreeUtil.getParentOfType(val, XmlTag.class);
                if (tag != null) {
                  // A match is typed from its enclosing tag's local name with "Bi" in front, e.g.
                  // a tag named Button gives BiButton.
                  myTypeProcessor.process(JSTypeUtils.createType("Bi" + tag.getLocalName(), JSTypeSourceFactory.createTypeSource(namedElement)), myContext, namedElement);
                }
              }
              return false;
            }

            @Override
            public PsiFile getBaseFile() { return containingFile; }

            @Override
            public String getRequiredName() { return val; }
          },
          index
        );
      }
    }
  }

  /**
   * True only for an XmlFile whose name ends in .xml.
   */
  public static boolean isBindowsXml(final PsiFile containingFile) {
    return containingFile.getName().endsWith(".xml") && containingFile instanceof XmlFile;
  }

  /**
   * Prefers the evaluated qualified name and falls back to the plain name, which may be null.
   */
  @Nullable
  private static String getElementQName(final JSNamedElement psiElement) {
    String name = null;
    if (psiElement instanceof JSQualifiedNamedElement) {
      String qName = JSResolveUtil.evalQualifiedName((JSQualifiedNamedElement)psiElement);
      if (qName != null) name = qName;
    }
    if (name == null) name = psiElement.getName();
    return name;
  }

  /**
   * The caller must ensure myTypeProcessor is a ResolveProcessor; the literal is marked unknown
   * when it has no properties or when declaration processing runs to the end.
   */
  private void addTypeFromObjectLiteralExpression(JSExpression rawqualifier) {
    final JSProperty firstProperty = ((JSObjectLiteralExpression)rawqualifier).getFirstProperty();
    final boolean b = firstProperty != null ? rawqualifier.processDeclarations((ResolveProcessor)myTypeProcessor,
                                                                               ResolveState.initial(), firstProperty, firstProperty) : true;
    if (b) myTypeProcessor.setUnknownElement(rawqualifier);
  }

  /**
   * Returns true only when the nearest declaration found walking up is a definition expression,
   * whose assigned value is then typed.
   */
  private boolean findDef(JSReferenceExpression qualifier, final SinkResolveProcessor processor) {
    final PsiElement parent = qualifier.getParent();
    JSResolveUtil.treeWalkUp(processor, qualifier, parent, qualifier);

    PsiElement jsElement;
    if ((jsElement = processor.getResult()) instanceof JSDefinitionExpression) {
      addTypeFromDefExpr(jsElement);
      return true;
    }
    return false;
  }

  /**
   * ensureProcessed is keyed by the definition's text, and the value is evaluated only when it
   * returns false; a definition not inside an assignment marks its parent unknown.
   */
  private void addTypeFromDefExpr(PsiElement psiElement) {
    String type = psiElement.getText();

    if (!myContext.ensureProcessed(type)) {
      PsiElement parentElement = psiElement.getParent();

      if (parentElement instanceof JSAssignmentExpression) {
        // In a chained assignment such as x = y = 5 the rightmost operand is followed, so 5 is
        // evaluated with the guessed flag on.
        JSExpression expr = ((JSAssignmentExpression)parentElement).getROperand();

        while (expr instanceof JSAssignmentExpression) expr = ((JSAssignmentExpression)expr).getROperand();

        if (expr != null) {
          boolean _myTypeIsGuessed = myTypeIsGuessed;
          myTypeIsGuessed = true;
          evaluateTypes(expr);
          myTypeIsGuessed = _myTypeIsGuessed;
        }
      }
      else myTypeProcessor.setUnknownElement(parentElement);
    }
  }

  /**
   * Reports the operand's type for the whole expression, or marks the expression unknown when the
   * operand gives nothing.
   */
  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    final JSType evaluatedType = evalExprType(lOperand);
    if (evaluatedType != JSType.NO_TYPE) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }
}
