/*
 * Infers the possible static types of a JavaScript-family expression by walking its PSI structure
 * and passing each candidate type, or an "unknown" element, to a TypeProcessor. The static entry
 * points share one EvaluateContext per thread through a ThreadLocal, and its set of in-progress
 * expressions stops recursive evaluation of the same expression from looping. The instance method
 * evaluateTypes dispatches on the expression kind. References go through processRefExpr and the
 * addTypeFrom* methods, and operands are typed by sub-evaluators that share myContext but collect
 * into their own SimpleTypeProcessor. A call is queued on myCallExpressionsToApply before its
 * callee is evaluated, and addType or processFunction later consumes the queued call to turn the
 * callee's type into a return or instance type.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSymbolVisitor;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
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
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor.EvaluateContext;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor.SimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor.TypeProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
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

import static com.intellij.lang.javascript.psi.types.JSTypeSourceFactory.createTypeSource;

/**
 * Instances hold mutable per-evaluation state: the pending-call queue and two flags that recursive
 * steps save, change and restore. Dialect subclasses come from JSDialectSpecificHandlersFactory
 * and override the protected hooks.
 */
@SuppressWarnings({"RefactoringInspection"})
public class JSTypeEvaluator {
  // Sentinel source meaning "the type came from a declaration". addType treats it like a null
  // source and tries to replace it with the class the type resolves to.
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  // Holds the context for the current thread. Only the outermost static evaluateTypes call sets
  // it, and that call clears it in its finally block, so nested static calls on the same thread
  // see and extend the same in-progress set.
  private static final ThreadLocal<EvaluateContext> contextHolder = new ThreadLocal<EvaluateContext>();
  // Exclusive upper bound on resolve results. processRefExpr evaluates each target only when a
  // reference resolves to between 1 and 19 elements; with 25 candidates it reports the reference
  // as unknown unless the local-evaluation step already found a type.
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  // Shared with every sub-evaluator made by createSubEvaluator. It carries the target file, the
  // current qualifier reference, the in-progress set, the current source element and the set of
  // already-processed type texts.
  protected final EvaluateContext myContext;
  // Receives every type this evaluator finds. Sub-evaluators are given their own processors, so
  // their findings reach this one only through addType here.
  protected final TypeProcessor myTypeProcessor;
  // True when the target file's language is ECMA_SCRIPT_L4. It switches arithmetic typing to
  // operand-based types, enables the int heuristic for numbers, and turns off the local type
  // evaluation done for other dialects.
  private final boolean myEcma;
  // Calls whose callee is being evaluated. evaluateCallExpressionTypes appends at the tail,
  // addType, processFunction and addTypeFromResolveResult pop from the head, and
  // addAdditionalTypes drops the tail. Each consumed entry turns one callee type into its call
  // result.
  @NotNull protected Deque<JSCallExpression> myCallExpressionsToApply;
  // While true, addType copies each type with a source created with the flag false, marking it as
  // inferred. It is set around the evaluation of initializers, assigned values and undocumented
  // property values, and then restored.
  private boolean myTypeIsGuessed;
  // Set only while the targets of an "X.prototype" reference are processed. It makes JS function
  // declarations report instance types plus Object, and makes named elements also report their
  // qualified name.
  protected boolean myPrototypeWasReferenced;

  public JSTypeEvaluator(EvaluateContext context, TypeProcessor processor, boolean ecma) {
    myContext = context;
    myTypeProcessor = processor;
    myEcma = ecma;

    myCallExpressionsToApply = new ArrayDeque<JSCallExpression>();
  }

  // Evaluates expr even when this thread's context already marks it as in progress. It unmarks
  // expr, evaluates it, and marks it again, so the caller's own cycle guard stays intact. The
  // result comes from a SimpleTypeProcessor bound to target.
  @Nullable
  public static JSType forceEvaluateType(PsiElement target, JSExpression expr, PsiFile targetFile) {
    SimpleTypeProcessor typeProcessor = new SimpleTypeProcessor(target);
    final EvaluateContext context = contextHolder.get();
    if (context!=null) {
      // Without this removal, the nested evaluateTypes would see expr as already being processed
      // and return at once with no type.
      context.removeProcessingItem(expr);
      evaluateTypes(expr, targetFile, typeProcessor);
      context.addProcessingItem(expr);
    } else {
      evaluateTypes(expr, targetFile, typeProcessor);
    }
    return typeProcessor.getType();
  }

  // Static entry point. With no context on this thread, it creates one, becomes its owner and
  // evaluates. Otherwise it returns at once when expr is already in progress, which is the cycle
  // guard, or it marks expr for the duration of the call.
  public static void evaluateTypes(JSExpression expr, PsiFile targetFile, TypeProcessor typeProcessor) {
    EvaluateContext context = contextHolder.get();
    boolean contextHolderInitialized = false;
    boolean ecma;
    if (context == null) {
      context = new EvaluateContext(targetFile);
      contextHolder.set(context);
      contextHolderInitialized = true;
    } else {
      if(context.isAlreadyProcessingItem(expr)) return;
      context.addProcessingItem(expr);
    }

    try {
      // The dialect flag comes from the target file's language, not from the language of the
      // expression being evaluated.
      ecma = targetFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;

      // The handler factory is picked from the thread context's target file. Only the owning call
      // passes the thread context to the evaluator. A nested call gets a fresh EvaluateContext, so
      // its qualifier and processed-type bookkeeping start empty, while the thread-local
      // in-progress set still guards recursion.
      final JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(context.targetFile).newTypeEvaluator(contextHolderInitialized ? context : new EvaluateContext(targetFile),
                                                                                                                            typeProcessor,
                                                                                                                            ecma);
      typeEvaluator.evaluateTypes(expr);
    } finally {
      // A nested call unmarks expr so later, non-recursive evaluations of it can proceed. The
      // owner never marked expr, and it clears the ThreadLocal so the next top-level evaluation
      // starts from a new context.
      if (!contextHolderInitialized) context.removeProcessingItem(expr);
      if (contextHolderInitialized) contextHolder.set(null);
    }
  }

  // Returns the single type gathered by an unbound SimpleTypeProcessor. It is null when nothing
  // was inferred or when expr is already being evaluated on this thread.
  @Nullable
  public static JSType evaluateType(@NotNull JSExpression expr, PsiFile targetFile) {
    final SimpleTypeProcessor typeProcessor = new SimpleTypeProcessor();
    evaluateTypes(expr, targetFile, typeProcessor);
    return typeProcessor.getType();
  }

  // Central sink for inferred types. It expands typeof types and resolves TypeScript generics
  // against the current qualifier. It then applies a pending call if there is one, clears the
  // explicit flag while the type is guessed, and fills a missing source with the resolved class
  // before handing the type to the processor.
  protected void addType(@Nullable JSType jsType, @Nullable PsiElement source) {
    if (jsType instanceof JSTypeofTypeImpl) jsType = ((JSTypeofTypeImpl)jsType).evaluateType();
    if (jsType != null) {
      jsType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(jsType, myContext.getQualifier(), null);
    }
    // When a call is pending, the callee type is replaced by its return type and addType recurses,
    // so each queued call is consumed once. For a.b() the reference a.b yields a function type,
    // and one pop turns it into the return type. If no return type is found, a plain call gives
    // any, while a "new X" keeps X's type.
    if (!myCallExpressionsToApply.isEmpty()) {
      final JSCallExpression callExpression = myCallExpressionsToApply.pop();
      final JSType returnType = jsType != null ? JSTypeUtils.tryGetReturnType(jsType, callExpression) : null;

      if (returnType != null) {
        jsType = returnType;
      }
      else if (!(callExpression instanceof JSNewExpression)){
        jsType = JSAnyType.get(callExpression, false);
      }
      addType(jsType, source);
      return;
    }

    JSType type;
    // A guessed type keeps its source element, but its source is rebuilt with the flag false, so
    // consumers can tell inferred types from declared ones.
    if (myTypeIsGuessed && jsType != null) {
      final JSTypeSource oldSource = jsType.getSource();
      final JSTypeSource newSource = createTypeSource(oldSource.getSourceElement(), false);
      type = JSTypeUtils.copyWithNewSource(jsType, newSource);
    }
    else {
      type = jsType;
    }

    if (type != null) {
      // With no real source, the class the type names is resolved within the target file's resolve
      // scope and used as the source, so the processor receives a declaration element when one
      // exists.
      if (source == null || source == EXPLICIT_TYPE_MARKER_ELEMENT) {
        final JSClass jsClass = JSInheritanceUtil.withEnforcedScope(new Computable<JSClass>() {
          @Override
          @Nullable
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

  // Wraps a type name in a JSNamedType whose static-or-instance kind is UNKNOWN. The flag is
  // false, so the name counts as not coming from JSDoc.
  protected void addType(String type, PsiElement source) {
    addType(type, source, false);
  }

  // The type source's scope falls back from source, to the processor's target, to the target file.
  // isFromJSDoc becomes the createTypeSource flag, the same flag addType clears for guessed types.
  private void addType(String type, PsiElement source, boolean isFromJSDoc) {
    PsiElement scope = source;
    if (scope == null) scope = myTypeProcessor.getTarget();
    if (scope == null) scope = myContext.targetFile;

    addType(
        JSNamedType.createType(type, createTypeSource(scope, isFromJSDoc), JSNamedType.StaticOrInstance.UNKNOWN),
        source
    );
  }

  // Dispatches on the expression kind. A type cast written in an inline comment wins over
  // everything else and ends the evaluation. A null expression reaches the final branch and
  // reports nothing.
  protected void evaluateTypes(@Nullable JSExpression rawqualifier) {
    if (rawqualifier != null) {
      JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // A definition expression is typed by the expression it wraps.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }

    if (rawqualifier instanceof JSReferenceExpression) {
      // Reference-level cycle guard. A reference that is already being processed in this context,
      // for example through a self-referencing initializer, contributes nothing.
      if (myContext.isAlreadyProcessingItem(rawqualifier)) {
        return;
      }

      // A bare undefined keyword without a qualifier is typed directly as undefined. It is not
      // resolved.
      if (((JSReferenceExpression)rawqualifier).getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }

      // The reference becomes the context qualifier while it is processed. The finally block
      // restores the previous qualifier and unmarks the reference, so nested resolutions do not
      // leak qualifier state and sibling evaluations of the same reference are allowed again.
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
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      // Either the call is handled completely, in which case the call itself is returned and
      // evaluation stops, or it is queued and its callee is returned. Evaluating the callee then
      // consumes the queued call in addType or processFunction.
      final JSExpression expressionToEvaluate = evaluateCallExpressionTypes((JSCallExpression)rawqualifier);
      if (expressionToEvaluate != rawqualifier) {
        evaluateTypes(expressionToEvaluate);
      }
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;
      // Operator table. "!" and delete give boolean, and typeof gives string. Numeric operators
      // give the operand's type text in the ECMA dialect, so -x with x:int gives int, and number
      // elsewhere. Any other sign, or an operand with no type, makes the expression unknown.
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

      if (evaluatedType != null) {
        final JSTypeSource source = createTypeSource(rawqualifier, true);
        // The named type built from the operator result always describes an instance value.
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
      // Only ++ and -- are typed. Any other postfix sign adds no type and reports no unknown
      // element.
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

      if (rOperand != null) {
        // An "as" cast whose right side resolves to a variable declared with type text "Class"
        // gives "*". Otherwise the right operand's text, resolved through imports, becomes the
        // type, with a null source so that addType looks up the class.
        if (sign == JSTokenTypes.AS_KEYWORD) {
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
            JSTypeSource source = createTypeSource(rOperand);

            addType(JSTypeUtils.createType(JSImportHandlingUtil.resolveTypeName(rOperand.getText(), rOperand), source), null);
          }
        }
        else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
                 JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.IS_KEYWORD
        ) {
          addType("boolean", null);
        }
        else if(JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
                JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                sign == JSTokenTypes.OROR
        ){
          // Division always gives number. Outside the ECMA dialect, bitwise operators, minus and
          // every multiplicative operator also give number without looking at the operands. The
          // rest, such as "+", "&&", "||", and in ECMA "-", "*", "%" and the bitwise operators,
          // evaluate both operands.
          if (
              sign == JSTokenTypes.DIV ||
              (!myEcma && (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                           sign == JSTokenTypes.MINUS || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)))
             ) {
            addType("number", rawqualifier);
          }
          else {
            JSType lProcType = JSTypeUtils.getValuableType(evalExprType(lOperand));
            JSType rProcType = JSTypeUtils.getValuableType(evalExprType(rOperand));

            // "&&" and "||" report both operand types as alternatives. For a || "x" with a:Object,
            // both Object and the string literal type are added. The expression is unknown only
            // when both operand types are missing.
            if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND) {
              if (lProcType != null) addType(lProcType, rawqualifier);
              if (rProcType != null) addType(rProcType, rawqualifier);

              if (lProcType == null && rProcType == null) {
                myTypeProcessor.setUnknownElement(rawqualifier);
              }
            } else {
              JSType evaluatedType = null;
              final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression);

              // A string on either side wins, so "a" + 1 gives string. int or uint on both sides
              // gives int, and any other mix of number, int and uint gives number, so 1.5 * 2 in
              // ECMA gives number. Any other combination is reported as unknown.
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

              if (evaluatedType != null) {
                addType(evaluatedType, rawqualifier);
              } else {
                myTypeProcessor.setUnknownElement(rawqualifier);
              }
            }
          }
        }
        else if(JSTokenTypes.ASSIGNMENT_OPERATIONS.contains(sign)) {
          // For assignments, the ECMA dialect tries the target's type first and falls back to the
          // assigned value. Other dialects use only the right side. In ECMA, x = 1 with x declared
          // String gives String.
          final SimpleTypeProcessor subProcessor = new SimpleTypeProcessor();

          if(myEcma) createSubEvaluator(subProcessor).evaluateTypes(lOperand);
          if (subProcessor.getType() == null) createSubEvaluator(subProcessor).evaluateTypes(rOperand);

          final JSType evaluatedType = subProcessor.getType();

          if ( evaluatedType != null) {
            addType(evaluatedType,rawqualifier);
          } else {
            myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
        else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
          // Shift operators take the left operand's type. When the right operand is missing, no
          // binary branch runs and nothing is reported.
          simpleEvalType(rawqualifier, lOperand);
        }
      }

    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromConstant(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      // The element types are folded with getCommonType, and the fold stops early once it reaches
      // any. A hole counts as "null". An element for which getTypeFromConstant gives null sets the
      // running type back to null, and a null result at the end becomes any. An empty literal
      // gives the plain named type Array.
      final JSExpression[] expressions = ((JSArrayLiteralExpression)rawqualifier).getExpressions();
      final JSType type;

      if (expressions.length > 0) {
        JSType commonType = null;

        for (JSExpression expression : expressions) {
          final JSType exprType = expression != null ? getTypeFromConstant(expression, myEcma) : JSNamedType.createType(
            "null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSNamedType.StaticOrInstance.INSTANCE
          );
          commonType = commonType != null && exprType != null ? JSTypeUtils.getCommonType(commonType, exprType) : exprType;
          if (commonType instanceof JSAnyType) break;
        }
        if (commonType == null) commonType = JSAnyType.get(rawqualifier,false);
        type = new JSArrayTypeImpl(commonType, createTypeSource(rawqualifier, true));
      } else {
        type = JSNamedType.createType("Array", createTypeSource(rawqualifier, true), JSNamedType.StaticOrInstance.INSTANCE);
      }
      addType(type, rawqualifier);
      // A resolve processor also receives the array literal itself as a declaration, so names can
      // be looked up in it.
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      final JSIndexedPropertyAccessExpression propertyAccessExpression = ((JSIndexedPropertyAccessExpression)rawqualifier);
      final SimpleTypeProcessor lprocessor = new SimpleTypeProcessor();

      // The qualifier is typed in a sub-evaluator so that its element and type are captured
      // separately. The component type of that qualifier type is then added for the indexed
      // access.
      createSubEvaluator(lprocessor).evaluateTypes(propertyAccessExpression.getQualifier());

      // When the qualifier is an array literal and names are being resolved, each object-literal
      // element offers its properties as declarations. For [{a:1}][0], the property a becomes
      // resolvable.
      if (lprocessor.result instanceof JSArrayLiteralExpression && myTypeProcessor instanceof ResolveProcessor) {
        for(JSExpression expr:((JSArrayLiteralExpression)lprocessor.result).getExpressions()) {
          if (expr instanceof JSObjectLiteralExpression) {
            addTypeFromObjectLiteralExpression(expr);
          }
        }
      }
      addComponentTypeFromProcessor(rawqualifier, lprocessor.getType());
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression && myTypeProcessor instanceof ResolveProcessor) {
      // An unnamed SimpleTypeProcessor gets a record type with one property signature per named
      // property, each value typed separately. The record goes straight to process with the
      // thread's context, so pending calls and the guessed flag are not applied. A named lookup
      // instead searches the literal's properties.
      if (((ResolveProcessor)myTypeProcessor).getName() == null &&
          myTypeProcessor instanceof SimpleTypeProcessor) {

        final JSProperty[] properties = ((JSObjectLiteralExpression)rawqualifier).getProperties();
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, DialectDetector.isTypeScript(rawqualifier));
        List<JSRecordTypeImpl.TypeMember> typeMembers = new ArrayList<JSRecordTypeImpl.TypeMember>();

        for (JSProperty property : properties) {
          final String name = property.getName();
          if (name != null) {
            typeMembers.add(new JSRecordTypeImpl.PropertySignature(name, evalExprType(property.getValue()), false));
          }
        }
        final JSRecordTypeImpl recordType = new JSRecordTypeImpl(typeSource, typeMembers);

        myTypeProcessor.process(recordType, contextHolder.get(), rawqualifier);
      }
      else {
        addTypeFromObjectLiteralExpression(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      // Parentheses are transparent, and the inner expression is typed in place.
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression());  
    }
    else if (rawqualifier instanceof JSThisExpression) {
      // Inside a class, "this" is the class type, static when the context is static. Otherwise the
      // enclosing function's JSDoc context type is used, then the qualifier type found by
      // ContextResolver, and failing both the expression is reported as unknown.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier, true);

      if (jsClass != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);

        JSNamedType.StaticOrInstance staticOrInstance =
            JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSNamedType.StaticOrInstance.STATIC :
                JSNamedType.StaticOrInstance.INSTANCE
                ;

        addType(
         JSNamedType.createType(jsClass.getQualifiedName(), typeSource, staticOrInstance), jsClass
        );
      } else {
        final String type = JSDocumentationUtils.findContextType(PsiTreeUtil.getParentOfType(rawqualifier, JSFunction.class));
        if (type != null) {
          addType(type, null, true);
        }
        else {
          final JSType thisType = new ContextResolver(rawqualifier).getQualifierAsJSType(rawqualifier);
          if (thisType != null) {
            addType(thisType, rawqualifier);
          } else {
           myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
      }
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      // Only the first superclass is used. Without a class context or a superclass, nothing is
      // reported.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);

      if (jsClass != null) {
        final JSClass[] classes = jsClass.getSuperClasses();
        if (classes.length > 0) {
          addType(
           classes[0].getQualifiedName(), classes[0]
          );
        }
      }
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction(rawqualifier, (JSFunction)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      // Only the "then" branch is typed. The "else" branch never contributes a type.
      final JSExpression then = ((JSConditionalExpression)rawqualifier).getThen();
      if (then != null) {
        evaluateTypes(then);
      }
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier) && rawqualifier != null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  // Dialect subclasses return true when they have typed the expression, which stops the unknown
  // report in evaluateTypes.
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  // The result starts as the callee's text and is refined from the first resolve result that is
  // not a file. A function gives the qualifier string of its name identifier, and a variable gives
  // an AMD module export or its locally evaluated type. An index proxy gives its qualified name. A
  // callee that is not a reference adds nothing.
  protected void evaluateNewExpressionTypes(JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    if (methodExpr instanceof JSReferenceExpression) {
      String text = methodExpr.getText();

      for (final ResolveResult r: ((JSReferenceExpression)methodExpr).multiResolve(false)) {
        final PsiElement resolve = r.getElement();

        if (resolve instanceof PsiFile) continue; // "new require..."

        if (resolve instanceof JSFunction) {
          final PsiElement identifier = ((JSNamedElement)resolve).getNameIdentifier();

          if (identifier != null) {
            ContextResolver resolver = new ContextResolver(identifier);
            String qualifierAsString = resolver.getQualifierAsString();
            if (qualifierAsString != null) text = qualifierAsString;
          }
        } else if (resolve instanceof JSVariable) {
          JSType type = null;
          if (resolve instanceof JSParameter) {
            type = getTypeIfAmdModuleReference((JSParameter)resolve);
          }
          if (type == null) type = JSSymbolUtil.evaluateTypeLocally((JSReferenceExpression)methodExpr);
          if (type != null) text = type.getTypeText(JSType.TypeTextFormat.SIMPLE);
        } else if (resolve instanceof JSNamedElementProxy) {
          text = ((JSNamedElementProxy)resolve).getQualifiedName();
        }

        // Only the first non-file resolve result is considered; later candidates are ignored.
        break;
      }

      // The callee is the source, and the type source is created with the flag false.
      addType(JSTypeUtils.createType(text, createTypeSource(methodExpr, false)), methodExpr);
    }
  }

  @Nullable
  public static PsiReference getFileRefIfRequireCall(JSCallExpression callExpression) {
    if (CommonJSUtil.isRequireCall(callExpression)) {
      JSExpression[] expressions = callExpression.getArguments();
      if (expressions.length > 0 && expressions[0] instanceof JSLiteralExpression) {
        PsiReference[] references = expressions[expressions.length-1].getReferences();
        if (references.length>0) {
          int fileRefIndex;
          for(fileRefIndex = references.length-1; fileRefIndex >= 0 && references[fileRefIndex] instanceof JSTextReference.JSDeclarationModuleReference;
            --fileRefIndex);
          if (fileRefIndex >= 0 ) return references[fileRefIndex];
        }
      }
    }
    return null;
  }

  // Handles call shapes whose result does not come from the callee's return type: "create" with a
  // literal or reference argument, require calls, call and apply, and reduce on array literals.
  // For every other call it only queues the call and redirects evaluation to the callee.
  protected JSExpression evaluateCallExpressionTypes(final JSCallExpression callExpression) {
    boolean proceedWithReference = true;
    JSExpression methodExpression = callExpression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {

      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferencedName();
      DialectOptionHolder dialect = DialectDetector.dialectOfFile(callExpression.getContainingFile());

      // Matches any reference named "create", qualified or not, in plain JavaScript files. The
      // first argument's text with quotes stripped becomes the type name, so create("my.Widget")
      // gives my.Widget.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        final JSExpression[] arguments = callExpression.getArguments();

        if (arguments.length > 0 &&
            (arguments[0] instanceof JSLiteralExpression || arguments[0] instanceof JSReferenceExpression)) {
          addType(StringUtil.stripQuotesAroundValue(arguments[0].getText()), arguments[0]);
          proceedWithReference = false;
        }
      }
      else {
        PsiReference psiReference;
        if ((psiReference = getFileRefIfRequireCall(callExpression)) != null) {
          // When the required module resolves to a file, the processor is limited to that file,
          // and the exported alias of the file's top-level namespace, if indexed, is reported with
          // the file as its source.
          final PsiElement resolve = psiReference.resolve();
          if (resolve instanceof PsiFile) {
            PsiFile file = (PsiFile)resolve;
            myTypeProcessor.setLimitedTo(file, true);
            JavaScriptIndex index = JavaScriptIndex.getInstance(file.getProject());
            JSIndexEntry entry = index.getEntryForFile(file);

            if (entry != null) {
              JSType innerType = entry.getExportedNamespaceInnerAlias(entry.getTopLevelNs());
              if (innerType != null) {
                innerType = JSTypeUtils.copyWithNewSource(innerType, JSTypeSourceFactory.createTypeSource(file));
                addType(innerType, psiReference.getElement());
              }
            }
          }
          // "exports" is added for every recognized require call, even when the module file does
          // not resolve.
          addType("exports", psiReference.getElement());
          proceedWithReference = false;
        } else if ("apply".equals(referencedName) || "call".equals(referencedName)) {
          final JSExpression qualifier = invoked.getQualifier();
          if (qualifier != null) {
            // Every resolve result is checked. If any of them lies in one of the listed library
            // files, the callee becomes the qualifier, so f.call(o) is typed like f(). The call
            // stays queued, so f's return type is applied.
            for (final ResolveResult result : invoked.multiResolve(false)) {
              final PsiElement element = result.getElement();
              if (element != null) {
                final String fileName = element.getContainingFile().getName();
                if ("ECMAScript.js2".equals(fileName) || "EcmaScript.js".equals(fileName) || "lib.d.ts".equals(fileName)) {
                  methodExpression = qualifier;
                }
              }
            }
          }
        } else if (("reduce".equals(referencedName) || "reduceRight".equals(referencedName)) && dialect != null && !dialect.isTypeScript) {
          final JSExpression qualifier = invoked.getQualifier();
          if (qualifier instanceof JSArrayLiteralExpression) {
            final JSExpression[] expressions = ((JSArrayLiteralExpression)qualifier).getExpressions();
            if (expressions.length > 0 && expressions[0] != null) {
              methodExpression = expressions[0];
            }
          }
        }
      }
    }

    // A queued call is consumed later, when the returned callee produces a type.
    if (proceedWithReference) {
      myCallExpressionsToApply.add(callExpression);
      return methodExpression;
    }

    return callExpression;
  }

  // Types a sub-expression in isolation. The sub-evaluator shares myContext but starts with an
  // empty call queue and cleared flags, so this evaluator's pending calls and guessing state do
  // not affect the operand.
  @Nullable
  protected JSType evalExprType(JSExpression expression) {
    final SimpleTypeProcessor subProcessor = new SimpleTypeProcessor();
    createSubEvaluator(subProcessor).evaluateTypes(expression);
    return subProcessor.getType();
  }

  private JSTypeEvaluator createSubEvaluator(TypeProcessor subProcessor) {
    // Builds a dialect-specific evaluator for the target file that shares this evaluator's context
    // and dialect flag.
    return JSDialectSpecificHandlersFactory.forElement(myContext.targetFile).newTypeEvaluator(myContext, subProcessor, myEcma);
  }

  // Types a resolved function. A getter gives its return type and a setter gives its parameter
  // type, and neither consumes a pending call. With no pending call, the function's own type is
  // added. With one, a single call is popped and turned into a constructed or returned type.
  // Returns whether any type was added.
  protected boolean processFunction(JSExpression qualifier, final JSFunction function) {
    boolean hasSomeType = false;
    final boolean inCall = !myCallExpressionsToApply.isEmpty();

    if (function.isGetProperty()) {
      final JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, qualifier);
      if (returnType != null) {
        addType(returnType, null);
      }
      hasSomeType = returnType != null;
    } else if (function.isSetProperty()) {
      final JSParameter parameter = JSResolveUtil.getParameterFromSetAccessor(function);
      final JSType parameterType = parameter != null ? parameter.getType() : null;

      if (parameterType != null) {
        addType(parameterType, null);
      }

      hasSomeType = parameterType != null;
    } else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function);
      // TypeScript functions get a structural function type. Named JS function declarations get
      // their qualified name, static unless prototype was referenced. Function expressions and
      // other languages get Function. When prototype was referenced, Object is added as well.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(JSFunctionTypeImpl.buildFromJSFunction(function,
                                                       createTypeSource(function, true)), function);
      } else {
        final JSType functionType;

        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          final String name = function.getQualifiedName();

          JSNamedType.StaticOrInstance staticOrInstance =
              myPrototypeWasReferenced ? JSNamedType.StaticOrInstance.INSTANCE : JSNamedType.StaticOrInstance.STATIC;
          functionType = name != null && !(function instanceof JSFunctionExpression) ?
                              JSNamedType.createType(name, source, staticOrInstance) :
                               JSNamedType.createType("Function", source, JSNamedType.StaticOrInstance.INSTANCE);
        }
        else {
          functionType = JSNamedType.createType("Function", source, JSNamedType.StaticOrInstance.INSTANCE);
        }

        if (myPrototypeWasReferenced) {
          addType(JSNamedType.createType("Object", source, JSNamedType.StaticOrInstance.INSTANCE), function);
        }
        addType(functionType, function);
      }
      hasSomeType = true;
    } else {
      JSType s = null;
      // This pop consumes the pending call here, so the addType calls below do not apply it a
      // second time.
      JSCallExpression callExpression = myCallExpressionsToApply.pop();
      boolean isNewCall = callExpression instanceof JSNewExpression;

      if (isNewCall) {
        final PsiElement parentClass;

        // "new" on a class constructor gives the class's qualified name. "new" on any other
        // function gives the function's qualified name, so new Point() with a plain function Point
        // gives Point. A plain call gives the return type computed for this qualifier.
        if (function.isConstructor() && (parentClass = JSResolveUtil.findParent(function)) instanceof JSClass) {
          final JSClass clazz = (JSClass)parentClass;
          addType(clazz.getQualifiedName(), clazz);
          hasSomeType = true;
        }
        else {
          final String name = getElementQName(function);
          if (name != null) {
            s = JSTypeUtils.createType(name, createTypeSource(function));
          }
        }
      }
      else {
        s = JSFunctionImpl.getReturnTypeInContext(function, qualifier);
      }

      if (s != null) {
        // Generic parameters are resolved against the callee of the consumed call and the function
        // being called.
        s = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(s, callExpression.getMethodExpression(), function);
        addType(s, null);
        hasSomeType = true;
      }
    }
    return hasSomeType;
  }

  // Types a reference. An "X.prototype" reference is handled first. Then, for unqualified
  // references, types are added through a locally evaluated source reference. Then each resolve
  // target is typed. Finally, extra types are added for the head of the call chain.
  private void processRefExpr(JSReferenceExpression expression) {
    PsiElement qualifierParent = expression.getParent();

    // A wrapping parenthesis is skipped so that qualifierParent is the reference's real syntactic
    // context.
    if (qualifierParent instanceof JSParenthesizedExpression) qualifierParent = qualifierParent.getParent();

    boolean wasPrototype = false;
    // For X.prototype, an Object|Function composite is reported, and resolution continues on X
    // with wasPrototype set. Function targets of X are then treated as instance types.
    if ("prototype".equals(expression.getReferencedName())) {
      final JSExpression exprQualifier = expression.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        expression = (JSReferenceExpression)exprQualifier;

        wasPrototype = true;
        JSTypeSource source = createTypeSource(expression);
        addType(new JSCompositeTypeImpl(source,
                JSNamedType.createType("Object", source, JSNamedType.StaticOrInstance.INSTANCE),
                JSNamedType.createType("Function", source, JSNamedType.StaticOrInstance.INSTANCE)
        ), null);
      }
    }

    final boolean unqualified = expression.getQualifier() == null;
    final ResolveResult[] resolveResults = expression.multiResolve(false);
    boolean hasSomeType = false;

    if (unqualified) {
      JSType type = null;
      // Local evaluation is used only outside the ECMA dialect and only for processors other than
      // SimpleTypeProcessor. When the type it finds has another reference as its source, that
      // reference's targets supply the types.
      if (!myEcma && !(myTypeProcessor instanceof SimpleTypeProcessor)) {
        type = JSSymbolUtil.evaluateTypeLocally(expression);
      }

      JSReferenceExpression exprForClassExtending = null;
      if (type != null) {
        final PsiElement sourceElement = type.getSource().getSourceElement();

        if (sourceElement instanceof JSReferenceExpression) {
          exprForClassExtending = (JSReferenceExpression)sourceElement;
        }
      }

      if (exprForClassExtending != null) {
        // The context source is set to the single resolve target first, then to each target in
        // turn, so every type below is attributed to the element it came from.
        myContext.setSource(exprForClassExtending.resolve());

        for (ResolveResult r : exprForClassExtending.multiResolve(false)) {
          final PsiElement psiElement = r.getElement();
          myContext.setSource(psiElement);

          JSType resolvedElementType = psiElement instanceof JSNamedElementProxy ?
                        JSIndexEntry.getElementType((PsiNamedElement)psiElement):
                        psiElement instanceof JSVariable ? ((JSVariable)psiElement).getType():null;

          // Type texts already processed in this context are skipped, which avoids duplicates and
          // cycles.
          if (resolvedElementType != null && !myContext.alreadyProcessed(resolvedElementType.getTypeText())) {
            // When the target is a real function, a qualifier is set and no call is pending, the
            // locally evaluated type is replaced by any. That replaced value is what is added
            // after the loop.
            if (psiElement instanceof JSNamedElementProxy &&
                BaseJSSymbolProcessor.isRealFunctionSymbol(((JSNamedElementProxy)psiElement).getType()) &&
                myContext.getQualifier() != null &&
                myCallExpressionsToApply.isEmpty()) {
              type = JSAnyType.get(psiElement, false);
            }

            addType(resolvedElementType, null);
          }
        }

        addType(type, expression);
        addAdditionalTypes(exprForClassExtending, exprForClassExtending);
        hasSomeType = true;
      }
    }

    // The prototype flag is raised only while the targets are processed and is restored
    // afterwards. With several targets, each one gets its own copy of the pending-call queue, so
    // one candidate's pops do not starve the next. The original queue is restored at the end.
    if (resolveResults.length > 0 && resolveResults.length < MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE) {

      final boolean prototypeWasReferenced = myPrototypeWasReferenced;
      myPrototypeWasReferenced |= wasPrototype;
      if (resolveResults.length == 1) {
        addTypeFromResolveResult(expression, qualifierParent, resolveResults[0].getElement(), hasSomeType);
      }
      else {
        final Deque<JSCallExpression> oldCallExpressions = myCallExpressionsToApply;
        for (ResolveResult r : resolveResults) {
          myCallExpressionsToApply = new ArrayDeque<JSCallExpression>(oldCallExpressions);
          hasSomeType = addTypeFromResolveResult(expression, qualifierParent, r.getElement(), hasSomeType);
        }
        myCallExpressionsToApply = oldCallExpressions;
      }
      myPrototypeWasReferenced = prototypeWasReferenced;
    }
    else if (!hasSomeType) {
      myTypeProcessor.setUnknownElement(expression);
    }

    // The reference that starts the call chain containing this expression. Outside the ECMA
    // dialect it may be redirected to the reference its local type came from, before the extra $
    // and getComponentById types are added.
    JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);

    if (!myEcma) {
      final JSType type = JSSymbolUtil.evaluateTypeLocally(localQualifier);

      if (type != null) {
        final PsiElement sourceElement = type.getSource().getSourceElement();

        if (sourceElement instanceof JSReferenceExpression) {
          localQualifier = (JSReferenceExpression)sourceElement;
        }
      }
    }

    addAdditionalTypes(localQualifier, expression);
  }

  // Index proxies with a type string use that string. The type counts as explicit only when both
  // the indexed item and the qualifier are declared. Variables and all other elements go to
  // dedicated methods. The proxy and variable branches return hasSomeType unchanged.
  protected boolean addTypeFromResolveResult(JSReferenceExpression expression,
                                             PsiElement qualifierParent,
                                             PsiElement resolveResult,
                                             boolean hasSomeType) {
    myContext.setSource(resolveResult);

    final String type;
    if (resolveResult instanceof JSNamedElementProxy &&
        (type = ((JSNamedElementProxy)resolveResult).getIndexItem().getTypeString()) != null) {
      // A type text already processed in this context stops processing of this target, which
      // prevents repeats and recursion through the index.
      if (myContext.alreadyProcessed(type)) return hasSomeType;

      final JSNamedElementProxy elementProxy = ((JSNamedElementProxy)resolveResult);
      final boolean typeExplicitlyDeclared = elementProxy.getIndexItem().isTypeExplicitlyDeclared() &&
                                             qualifierTypeIsExplicitlyDeclared(expression.getQualifier());

      JSType jsType = JSTypeUtils.createType(type, createTypeSource(elementProxy, typeExplicitlyDeclared));

      // A plain function symbol, one that is neither a getter nor a setter, is typed as Function
      // when no call is pending. When a call is pending, one call is popped and generics in the
      // declared type string are resolved against that call's callee.
      if (myCallExpressionsToApply.isEmpty()) {
        if (BaseJSSymbolProcessor.isFunctionSymbol(elementProxy.getType()) &&
            !elementProxy.getIndexItem().hasProperty(JSNamedElementIndexItem.Property.GetFunction) &&
            !elementProxy.getIndexItem().hasProperty(JSNamedElementIndexItem.Property.SetFunction)
           ) {
          jsType = JSNamedType.createType("Function", createTypeSource(resolveResult), JSNamedType.StaticOrInstance.INSTANCE);
        }
      } else if (BaseJSSymbolProcessor.isFunctionSymbol(elementProxy.getType()) &&
            !elementProxy.getIndexItem().hasProperty(JSNamedElementIndexItem.Property.GetFunction) &&
            !elementProxy.getIndexItem().hasProperty(JSNamedElementIndexItem.Property.SetFunction)
           ) {
        JSCallExpression pop = myCallExpressionsToApply.pop();

        jsType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(jsType, pop.getMethodExpression(), elementProxy);
      }

      addType(jsType, null);
    }
    else if (resolveResult instanceof JSVariable) {
      addTypeFromVariableResolveResult(expression, (JSVariable)resolveResult);
    }
    else {
      hasSomeType = addTypeFromElementResolveResult(expression, qualifierParent, resolveResult, hasSomeType);
    }
    return hasSomeType;
  }


  // Hook for dialects. The base version treats every qualifier as explicitly declared, so only the
  // indexed item's own flag matters.
  protected boolean qualifierTypeIsExplicitlyDeclared(@Nullable final JSExpression qualifier) {
    return true;
  }

  // Uses the variable's declared type, and for a parameter falls back to processParameterType.
  // When useVariableType rejects the type, the initializer is evaluated. Without an initializer,
  // an earlier definition is searched for, then a loop-variable type, and as a last resort the
  // variable is reported as unknown. The guessed flag is restored on every path.
  protected void addTypeFromVariableResolveResult(JSReferenceExpression expression, final JSVariable jsVariable) {
    final boolean unqualified = expression.getQualifier() == null;
    final boolean wasGuessed = myTypeIsGuessed;
    JSType parameterType = jsVariable.getType();

    if (jsVariable instanceof JSParameter) {
      if (parameterType == null) parameterType = processParameterType((JSParameter)jsVariable, null);

      // Outside plain JavaScript, a rest parameter becomes an array of its element type, so ...xs:
      // number gives an array of number. With no element type, the array keeps a null component
      // and a source built from the declaration.
      if (((JSParameter)jsVariable).isRest() && !DialectDetector.isJavaScript(jsVariable)) {
        final JSTypeSource typeSource =
            parameterType != null ? parameterType.getSource() :
            JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());

        parameterType = new JSArrayTypeImpl(parameterType, typeSource);
      }
    }

    boolean haveNotType = !useVariableType(parameterType);
    if (!haveNotType) {
      addType(parameterType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }

    if (haveNotType) {
      final JSExpression initializer =
        jsVariable.hasInitializer() ? jsVariable.getInitializer() : null;

      // A variable inside a destructuring container ignores the initializer, because that
      // initializer is the whole destructured value rather than this variable's own value.
      if (initializer != null && !(jsVariable.getParent() instanceof JSDestructuringContainer)) {
        final boolean inCall = !myCallExpressionsToApply.isEmpty();

        // A function-expression initializer is typed as that function, a null literal with no call
        // pending gives any, and any other initializer is evaluated as a guessed type.
        if (initializer instanceof JSFunctionExpression) {
          processFunction(expression, (JSFunction)initializer);
        } else if (!inCall && initializer instanceof JSLiteralExpression &&
                   initializer.getNode().findChildByType(JSTokenTypes.NULL_KEYWORD) != null ) {
          addType(JSAnyType.get(initializer, false), initializer);
        } else {
          myTypeIsGuessed = true;
          evaluateTypes(initializer);
        }
      } else {
        boolean hasSomeInfoAboutVar = false;

        if (unqualified) {
          // Looks for an assignment that defines this name by walking up from the reference with a
          // sink processor keyed on the reference text.
          final SinkResolveProcessor<?> processor = new SinkResolveProcessor<>(
            expression.getText(), true, new ResolveResultSink(null, expression.getText())
          );
          hasSomeInfoAboutVar = findDef(expression, processor);
        }

        PsiElement grandParent;
        // Only a variable declared by the for-in statement's own declaration statement gets the
        // loop type: string keys, or the collection's element type for for-each.
        if (!hasSomeInfoAboutVar && parameterType == null && (grandParent = jsVariable.getParent().getParent()) instanceof JSForInStatement &&
            jsVariable.getParent() == ((JSForInStatement)grandParent).getDeclarationStatement()
           ) {
          parameterType = getLoopVarType(expression, jsVariable, (JSForInStatement)grandParent);
        }

        if (!hasSomeInfoAboutVar && parameterType == null) {
          myTypeProcessor.setUnknownElement(jsVariable);
        }
      }
    }

    myTypeIsGuessed = wasGuessed;
  }

  // Hook for dialects. The base version accepts any non-null declared type and skips initializer
  // inference for it.
  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  protected boolean addTypeFromElementResolveResult(JSReferenceExpression expression,
                                                    PsiElement qualifierParent,
                                                    PsiElement resolveResult,
                                                    boolean hasSomeType) {
      // An index proxy in the target file is swapped for its real PSI element, unless that element
      // is a TypeScript module. A proxy from another file is swapped only when its mirror element
      // is a function.
      if (resolveResult instanceof JSNamedElementProxy) {
        if (resolveResult.getContainingFile() == myContext.targetFile) {
          PsiElement element = ((JSNamedElementProxy)resolveResult).getElement();
          if (!(element instanceof TypeScriptModule)) resolveResult = element;
        }
        else {
          final PsiElement mirrorElement = ((JSNamedElementProxy)resolveResult).getMirrorElement();
          if (mirrorElement instanceof JSFunction) resolveResult = mirrorElement;
        }
      }

      if (resolveResult instanceof JSProperty) {
        final JSExpression propertyValue = ((JSProperty)resolveResult).getValue();
        final PsiElement resolveResultParent = resolveResult.getParent();
        // For a property of an object literal documented as an enum, both the name of the element
        // the literal initializes and the enum's type are reported. "Foo.prototype.Kind" becomes
        // "Foo.Kind".
        final String enumType = JSDocumentationUtils.findEnumType(resolveResultParent);
        if (enumType != null && resolveResultParent instanceof JSExpression) {
          final JSNamedElement element = JSUtils.findInitializedElement((JSExpression)resolveResultParent);
          if (element != null) {
            String typeName = element instanceof JSDefinitionExpression
                              ? element.getText()
                              : element.getName();
            typeName = typeName.replaceAll(".prototype", "");
            addType(typeName, resolveResult);
            addType(enumType, null);
            hasSomeType = true;
          }
        } else if (propertyValue instanceof JSFunctionExpression) {
          return addTypeFromElementResolveResult(expression, qualifierParent, propertyValue, hasSomeType);
        } else {
          // A property with a valid JSDoc type uses it as an explicit type. Otherwise the
          // property's value is typed recursively as a guessed type. A missing value adds nothing.
          final String s = JSDocumentationUtils.findType(resolveResult);
          if (!BaseJSSymbolProcessor.isValidType(s)) {
            final boolean wasGuessed = myTypeIsGuessed;
            myTypeIsGuessed = true;
            final boolean b = addTypeFromElementResolveResult(expression, qualifierParent, propertyValue, hasSomeType);
            myTypeIsGuessed = wasGuessed;
            return b;
          }
          addType(JSTypeUtils.createType(s, createTypeSource(resolveResult, true)), null);
          hasSomeType = true;
        }
      } else if  (
        resolveResult instanceof JSClass ||
          resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() && resolveResult.getParent() instanceof JSClass
      ) {
        // Classes and class constructors are delegated to addTypeFromClass, which is empty here,
        // and still count as found.
        addTypeFromClass(expression, qualifierParent, resolveResult);
        hasSomeType = true;
      } else if (resolveResult instanceof JSObjectLiteralExpression && myTypeProcessor instanceof ResolveProcessor) {
        addTypeFromObjectLiteralExpression((JSExpression)resolveResult);
      } else if (resolveResult instanceof JSDefinitionExpression) {
        JSType parameterType = null;
        PsiElement resolveResultParent;
        // A definition that is a for-in loop variable gets the loop type. Any other definition is
        // typed from the value assigned to it.
        if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement) {
          if (resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
            parameterType = getLoopVarType(expression, resolveResult, (JSForInStatement)resolveResultParent);
          }
        }

        if (parameterType == null) {
          addTypeFromDefExpr(resolveResult);
        }
      } else if (addTypeFromDialectSpecificElements(expression, resolveResult)) {
        hasSomeType = true;
      } else if (resolveResult instanceof JSDocDefinedElementImpl) {
        addType(((JSDocDefinedElementImpl)resolveResult).getType(), resolveResult);
      } else if (resolveResult instanceof JSFunction) {
        if (processFunction(expression, (JSFunction)resolveResult)) hasSomeType = true;
      } else if (resolveResult instanceof JSNamedElement) {
        boolean hasTypeKnowledge = false;

        if (resolveResult instanceof JSNamedElementProxy) {
          final JSNamedElementIndexItemBase.NamedItemType itemType = ((JSNamedElementProxy)resolveResult).getType();

          // Class, namespace and module proxies give their qualified name, as an instance when the
          // most recently queued call is a "new" and as static otherwise. JavaScript namespaces
          // pass the explicit marker instead of the element as source.
          if (itemType == JSNamedElementIndexItemBase.NamedItemType.Clazz ||
              itemType == JSNamedElementIndexItemBase.NamedItemType.Namespace ||
              itemType == TypeScriptSymbolVisitor.MODULE_ITEM_TYPE) {
            final String qualifiedName = ((JSNamedElementProxy)resolveResult).getQualifiedName();
            JSNamedType.StaticOrInstance staticOrInstance =
              myCallExpressionsToApply.peekLast() instanceof JSNewExpression ? JSNamedType.StaticOrInstance.INSTANCE :
                                                                                      JSNamedType.StaticOrInstance.STATIC;

            final JSType type =
              JSNamedType.createType( qualifiedName, createTypeSource(resolveResult), staticOrInstance );
            final boolean explicitType = itemType == JSNamedElementIndexItemBase.NamedItemType.Namespace && DialectDetector.isJavaScript(resolveResult);
            addType(type, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT:resolveResult);
            hasTypeKnowledge = true;
          } else if (myCallExpressionsToApply.isEmpty() && BaseJSSymbolProcessor.isFunctionSymbol(itemType)) {
            addType("Function", resolveResult);
            hasTypeKnowledge = true;
          }
        }
        hasSomeType |= hasTypeKnowledge;
        // Named elements with no type from the index, or any named element while prototype is
        // referenced, report their qualified name as a static type. For a class proxy under
        // Foo.prototype, this adds the name a second time as a static type.
        if (!hasTypeKnowledge || myPrototypeWasReferenced) {
          final String name = getElementQName((JSNamedElement)resolveResult);
          if (name != null) {
            JSType jsType = JSNamedType.createType(name, createTypeSource(resolveResult), JSNamedType.StaticOrInstance.STATIC);
            addType(jsType, resolveResult);
          }
        }
      } else if (resolveResult instanceof JSLiteralExpression) {
        addTypeFromConstant((JSExpression)resolveResult);
        hasSomeType = true;
      } else if (resolveResult instanceof JSExpressionStatement) {
        final String s = JSDocumentationUtils.findType(resolveResult);

        if (BaseJSSymbolProcessor.isValidType(s)) {
          addType(JSImportHandlingUtil.resolveTypeName(s, resolveResult), null);
          hasSomeType = true;
        }
      }

      // Some branches, such as object literals and definition expressions, add types without
      // setting hasSomeType, so the element may also be reported as unknown.
      if (!hasSomeType && resolveResult != null) myTypeProcessor.setUnknownElement(resolveResult);
    return hasSomeType;
  }

  // Hook for dialects. The base version adds nothing for classes and class constructors.
  protected void addTypeFromClass(JSReferenceExpression expression, final PsiElement qualifierParent, PsiElement resolveResult) {

  }

  // A for-each loop variable gets the component type of the evaluated collection. A for-in
  // variable iterates keys, so it always gets string, added here with the element as source.
  private JSType getLoopVarType(JSReferenceExpression expression, PsiElement element, JSForInStatement forInStatement) {
    JSType parameterType;
    if (forInStatement.isForEach()) {
      final JSExpression collectionExpression = forInStatement.getCollectionExpression();
      parameterType = evalComponentTypeFromArrayExpression(expression, collectionExpression);
    } else {
      parameterType = JSNamedType.createType("string", createTypeSource(element), JSNamedType.StaticOrInstance.INSTANCE);
      addType(parameterType, element);
    }
    return parameterType;
  }

  // Hook for dialects. Returns true when the dialect has typed the resolved element, which marks
  // the reference as having a type.
  protected boolean addTypeFromDialectSpecificElements(JSReferenceExpression
                                                       expression, PsiElement resolveResult) {
    return false;
  }

  @Nullable
  private JSType evalComponentTypeFromArrayExpression(JSExpression rawqualifier, JSExpression collectionExpression) {
    if (collectionExpression != null) {
      JSType type = evalExprType(collectionExpression);
      return addComponentTypeFromProcessor(rawqualifier, type);
    }
    return null;
  }

  // Adds the element type of a collection type. Each option of a union is handled separately and
  // null is returned. An array gives its component type, and any other type gives any. For
  // Array<string>|Object, this adds both string and any.
  @Nullable
  private JSType addComponentTypeFromProcessor(JSExpression rawqualifier, @Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (type != null) {
      if (type instanceof JSCompositeTypeImpl) {
        for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
          addComponentTypeFromProcessor(rawqualifier, typeOption);
        }
        return null;
      } else if (JSTypeUtils.isArrayType(type)) {
        type = JSTypeUtils.getComponentType(type);
      } else {
        type = JSAnyType.get(rawqualifier, false);
      }

      addType(type, rawqualifier);
      return type;
    }
    return null;
  }

  // Infers a missing parameter type. It tries the matching parameter of the overridden function,
  // then an AMD module reference, then the parameter type expected by a callee that receives this
  // function expression as an argument.
  @Nullable
  private static JSType processParameterType(JSParameter parameter, @Nullable JSType parameterType) {
    final JSFunction fun = parameter.getDeclaringFunction();
    if (parameterType == null && fun != null) {
      if (fun.isOverride()) {
        final JSParameter superParameter = JSInheritanceUtil.findMatchedSuperParameter(parameter, fun);
        if (superParameter != null) parameterType = superParameter.getType();
      }
    }

    if (parameterType == null) {
      if (fun instanceof JSFunctionExpression) { // parameterType from AMD modules
        parameterType = getTypeIfAmdModuleReference(parameter);
      }

      if (parameterType == null &&
          fun instanceof JSFunctionExpression &&
          fun.getParent() instanceof JSArgumentList) {
        // Example: with f declared as f(cb: (a: string, b: number) => void), the call
        // f(function(x, y){}) matches y at index 1 to number. A parameter not found in the list
        // gets an index equal to the list length.
        PsiElement funcParam = JSResolveUtil.findNonMirrorParameterForUsedArgument(
          (JSFunctionExpression)fun, (JSArgumentList)fun.getParent());
        JSType funcType = funcParam instanceof JSParameter
                          ? ((JSParameter)funcParam).getType()
                          : funcParam instanceof JSNamedElementProxy
                            ? JSIndexEntry.getElementType((JSNamedElementProxy)funcParam)
                            : null;

        funcType = JSTypeUtils.getValuableType(funcType);

        if (funcType instanceof JSFunctionTypeImpl) {
          final JSParameterList paramList = fun.getParameterList();
          final JSParameter[] parameters = paramList.getParameters();
          int paramIndex = 0;

          for (; paramIndex < parameters.length; paramIndex++) {
            if (parameters[paramIndex] == parameter) break;
          }

          final List<JSParameterTypeDecorator> funcTypeParameters = ((JSFunctionTypeImpl)funcType).getParameters();

          if (paramIndex < funcTypeParameters.size()) {
            final JSParameterTypeDecorator parameterTypeDecorator = funcTypeParameters.get(paramIndex);
            parameterType = parameterTypeDecorator.getType();
          }

          final JSParameterTypeDecorator lastParam =
              (funcTypeParameters.size() > 0) ? funcTypeParameters.get(funcTypeParameters.size() - 1) : null;
          // A trailing rest parameter covers its own position and every later one, and its
          // declared type overrides the match by index.
          if (lastParam != null && lastParam.isRest() && paramIndex >= funcTypeParameters.size() - 1) {
            parameterType = lastParam.getType();
          }

          if (parameterType != null) {
            // Generics in the inferred type are resolved against the callee of the call that
            // receives the function expression.
            PsiElement callExpr = fun.getParent().getParent();
            if (callExpr instanceof JSCallExpression) {
              JSExpression methodExpr = ((JSCallExpression)callExpr).getMethodExpression();
              if (methodExpr instanceof JSReferenceExpression) {
                PsiElement resolve = ((JSReferenceExpression)methodExpr).resolve();
                parameterType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(parameterType, methodExpr, resolve);
              }
            }
          }
        }
      }
    }
    return parameterType;
  }

  @Nullable
  private static JSType getTypeIfAmdModuleReference(JSParameter parameter) {
    JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      if (references.length > 0) {
        final PsiElement resolve = references[references.length - 1].resolve();
        if (resolve != null) {
          final JavaScriptIndex index = JavaScriptIndex.getInstance(resolve.getProject());
          final JSIndexEntry entry = index.getEntryForFile(resolve.getContainingFile());
          if (entry != null) {
            return entry.getExportedNamespaceInnerAlias(entry.getTopLevelNs());
          }
        }
      }
    }
    return null;
  }

  // Adds the literal's type, or reports the literal as unknown when its first token is not a
  // recognized constant.
  private void addTypeFromConstant(@NotNull JSExpression rawqualifier) {
    final JSType type = getTypeFromConstant(rawqualifier, myEcma);
    if (type != null) {
      addType(type, rawqualifier);
    } else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  @Nullable
  private JSType getTypeFromConstant(@NotNull JSExpression rawqualifier,  boolean ecma) {
    ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    final IElementType constantType = childNode.getElementType();
    String type =
        constantType == JSTokenTypes.STRING_LITERAL ||
        constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL ? "string" :
        constantType == JSTokenTypes.NUMERIC_LITERAL ? "number" :
        constantType == JSTokenTypes.REGEXP_LITERAL ? "RegExp" :
        constantType == JSTokenTypes.XML_START_TAG_START ? "XML" :
        constantType == JSTokenTypes.XML_START_TAG_LIST ? "XMLList" :
        constantType == JSTokenTypes.TRUE_KEYWORD || constantType == JSTokenTypes.FALSE_KEYWORD ? "boolean" :
        constantType == JSTokenTypes.NULL_KEYWORD && !ecma ? "null" :
        constantType == JSTokenTypes.UNDEFINED_KEYWORD && !ecma ? "undefined":
        null;

    // Reference comparison works here because type only ever holds one of the string constants
    // above. In ECMA, "42" becomes int while "4.2" stays number, and text without a '.' such as
    // "1e3" also becomes int.
    if (type == "number" && ecma) {
      // detect int using heuristics
      final String text = childNode.getText();
      if (text.indexOf('.') == -1) {
        type = "int";
      }
    }

    // String literals give a literal type holding the text without its surrounding quotes, so
    // 'abc' gives abc. Text shorter than two characters falls back to the named type string.
    if (type == "string") {
      final String literalText = childNode.getText();
      if (literalText.length() >= 2) {
        return new JSStringLiteralTypeImpl(
          literalText.substring(1, literalText.length() - 1),
          createTypeSource(rawqualifier, true)
        );
      }
    }
    if (type != null) {
      return JSNamedType.createType(type, createTypeSource(rawqualifier, true), JSNamedType.StaticOrInstance.INSTANCE);
    }
    if (rawqualifier instanceof JSObjectLiteralExpression) {
      return evalExprType(rawqualifier);
    }
    return null;
  }

  // Outside TypeScript, adds types for a few known names. "$" at the head of the chain adds jQuery
  // and drops the most recently queued call so that the call is not applied to it. "$" itself adds
  // HTMLElement, and getComponentById is passed to tryAddBindowsType.
  private void addAdditionalTypes(final JSReferenceExpression localQualifier, final JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) return;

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

  // Handles getComponentById("id") in a script whose file context lies in an XML file accepted by
  // isBindowsXml. It searches that file's indexed symbols for the id and reports "Bi" plus the
  // local name of the enclosing tag, so a <Button> tag gives BiButton. processTag returns false
  // after reporting.
  private void tryAddBindowsType(final JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return;

    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();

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
            protected boolean process(PsiElement namedElement, JSNamespace space) {
              return true;
            }

            @Override
            public boolean processTag(JSNamespace namespace, String name, PsiNamedElement namedElement, @NonNls String attrName) {
              PsiElement val = ((JSNamedElementProxy)namedElement).getElement();
              if (val != null) {
                final XmlTag tag = PsiTreeUtil.getParentOfType(val, XmlTag.class);
                if (tag != null) {
                  JSType type = JSNamedType.createType(
                    "Bi" + tag.getLocalName(),
                    JSTypeSourceFactory.createTypeSource(namedElement),
                    JSNamedType.StaticOrInstance.UNKNOWN
                  );
                  myTypeProcessor.process(type, myContext, namedElement);
                }
              }
              return false;
            }

            @Override
            public PsiFile getBaseFile() {
              return containingFile;
            }

            @Override
            public String getRequiredName() {
              return val;
            }
          }, index
        );
      }
    }
  }

  public static boolean isBindowsXml(PsiFile containingFile) {
    // Requires both an XmlFile instance and a name ending in ".xml".
    return containingFile.getName().endsWith(".xml") && containingFile instanceof XmlFile;
  }

  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
    String name = null;
    if (psiElement instanceof JSQualifiedNamedElement) {
      final String qName = JSResolveUtil.evalQualifiedName((JSQualifiedNamedElement)psiElement);
      if (qName != null) name = qName;
    }
    if (name == null) name = psiElement.getName();
    return name;
  }

  // Expects myTypeProcessor to be a ResolveProcessor, and every caller checks this first. The
  // literal is reported as unknown when it is empty, as {} is, or when the declaration search
  // finishes without the processor stopping it.
  private void addTypeFromObjectLiteralExpression(final JSExpression rawqualifier) {
    final PsiElement firstProperty = ((JSObjectLiteralExpression)rawqualifier).getFirstProperty();
    boolean b = firstProperty == null || rawqualifier.processDeclarations(
      (ResolveProcessor)myTypeProcessor, ResolveState.initial(), firstProperty, firstProperty
    );
    if (b) myTypeProcessor.setUnknownElement(rawqualifier);
  }

  // Walks up the tree from the reference. Only a definition expression found by the sink counts;
  // it is then typed from its assigned value.
  private boolean findDef(JSReferenceExpression qualifier, SinkResolveProcessor processor) {
    final PsiElement parent = qualifier.getParent();
    JSResolveUtil.treeWalkUp(processor, qualifier, parent, qualifier);
    PsiElement jsElement = processor.getResult();

    if (jsElement instanceof JSDefinitionExpression) {
      addTypeFromDefExpr(jsElement);
      return true;
    }

    return false;
  }

  // ensureProcessed, keyed on the definition's text, stops repeated handling of the same
  // definition. For a chained assignment such as x = y = 5, the walk follows right operands down
  // to 5 and evaluates it as a guessed type. A definition whose parent is not an assignment
  // reports that parent as unknown.
  private void addTypeFromDefExpr(PsiElement psiElement) {
    String type = psiElement.getText();
    if (!myContext.ensureProcessed(type)) {
      final PsiElement parentElement = psiElement.getParent();
      if (parentElement instanceof JSAssignmentExpression) {
        JSExpression expr;

        for(expr = ((JSAssignmentExpression)parentElement).getROperand(); expr instanceof JSAssignmentExpression; expr = ((JSAssignmentExpression)expr).getROperand())
          ;

        if (expr != null) {
          boolean wasGuessed = myTypeIsGuessed;
          myTypeIsGuessed = true;
          evaluateTypes(expr);
          myTypeIsGuessed = wasGuessed;
        }
      }
      else {
        myTypeProcessor.setUnknownElement(parentElement);
      }
    }
  }

  // Reports the operand's type for the whole expression, or marks the whole expression as unknown
  // when the operand has no type.
  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    JSType evaluatedType = evalExprType(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    } else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }
}
