package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class which lets to walk ast tree in order to collect current qualifier element type information
 */
public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  /**
   * Applies the pending context elements to the type, one per recursion level, before handing it
   * to the processor. The top element is popped, the derived type recurses with the rest of the
   * stack, and then the element is restored. When the stack is empty, the type reaches the
   * processor.
   */
  public static void applyContextAndProcess(@NotNull JSType _type,
                                            @NotNull JSEvaluateContext context,
                                            @Nullable PsiElement source,
                                            @NotNull JSTypeProcessor processor) {
    if (_type instanceof JSEvaluableType) {
      _type = _type.substitute();
    }
    // Generics are evaluated by the handler of the processed expression's dialect, after evaluable
    // types are substituted.
    _type = JSDialectSpecificHandlersFactory.forElement(context.getProcessedExpression()).getGenericTypeEvaluator()
      .evaluateGenerics(_type, context.getProcessedExpression(), null);

    if (!context.isJSElementsToApplyEmpty()) {
      final JSApplyContextElement toApply = context.popJSElementToApply();
      if (toApply instanceof JSApplyCallElement) {
        JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyCallElement)toApply);
        if (returnType == null) {
          JSExpression expression = ((JSApplyCallElement)toApply).getMethodExpression();
          // If the call yields no return type, a strict TypeScript type that is not any gives
          // never. Otherwise, or without a method expression, the result is a non-strict any.
          returnType = !(_type instanceof JSAnyType) && _type.isSourceStrict() && _type.isTypeScript() && expression != null
                       ? new TypeScriptNeverJSTypeImpl(expression)
                       : JSAnyType.get(expression, false);
        }
        applyContextAndProcess(returnType, context, null, processor);
      }
      else if (toApply instanceof JSApplyPropertyElement) {
        // Each property type is narrowed by the guards of the evaluation context before it
        // recurses.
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
          JSType returnType = JSTypeUtils.getReturnType(_type, callItem);
          if (returnType != null) {
            processed = true;
            // A void return counts as processed so the instance fallback below is skipped, but
            // nothing is passed on.
            if (!(returnType instanceof JSVoidType)) {
              applyContextAndProcess(returnType, context, source, processor);
            }
          }
        }
        // Fallback when there is no call item or return type: retry the named type in instance
        // context. Non-named types, and types already in instance context, yield nothing here.
        if (!processed && _type instanceof JSNamedType &&
            ((JSNamedType)_type).isStaticOrInstance() != JSContext.INSTANCE) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.INSTANCE);
          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (toApply instanceof JSApplyStaticContextElement) {
        // Only named types not already static pass on. Any other type is dropped for this element.
        if (_type instanceof JSNamedType && ((JSNamedType)_type).isStaticOrInstance() != JSContext.STATIC) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.STATIC);
          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (toApply instanceof JSUnwrapPromiseTypeElement) {
        // Types that are not promises yield nothing for an await.
        JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(_type);
        if (unwrapped != null) {
          applyContextAndProcess(unwrapped, context, source, processor);
        }
      }
      // Put the element back after the recursive calls so the caller's stack matches what it was
      // on entry. The next type handed in for the same qualifier then sees the same pending
      // element.
      context.pushJSElementToApply(toApply);
      return;
    }

    JSType type;
    // When the evaluation is only a guess, strictness is stripped from the whole type tree so a
    // guessed result is not treated as strict.
    if (context.isTypeGuessed() && _type.getSource().isStrict()) {
      type = JSTypeUtils.copyWithStrictRecursive(_type, false);
    }
    else {
      type = _type;
    }
    type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, context.getProcessedExpression());
    // Object literals assigned to a variable lose their freshness.
    if (type instanceof JSFreshObjectLiteralType && context.getSource() instanceof JSVariable) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }
    processor.process(type, context, source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Consumes the leading run of instance, static and property elements against the namespace. The
   * processor is called only if every pending element was consumed; an element of any other kind
   * leaves the namespace unprocessed. The popped elements are always restored.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    // The immutable empty list is safe here because the loop never adds when the stack starts
    // empty.
    final List<JSApplyContextElement> elementsToApply = context.isJSElementsToApplyEmpty()
                                                        ? ContainerUtil.emptyList()
                                                        : new SmartList<>();
    while (!context.isJSElementsToApplyEmpty()) {
      // Peek first so an element of an unsupported kind stays on the stack untouched.
      final JSApplyContextElement toApply = context.peekJSElementToApply();
      if (toApply instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (toApply instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (toApply instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)toApply).getName();

        // The nested namespace no longer stands for the original source element, so the source is
        // dropped. For example, namespace a with property b becomes a.b, static.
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
    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }

    // restore the popped elements in their original order
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  protected void evaluateTypes(@Nullable final JSExpression rawqualifier,
                               @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (rawqualifier == null) return;
    // Resolve processors evaluate through processItem. Every other processor reads the cached
    // types.
    if (myTypeProcessor instanceof ResolveProcessor) {
      processItem(rawqualifier, place, expression -> doEvaluateTypes(rawqualifier, place));
    }
    else {
      evaluateCachedTypes(rawqualifier);
    }
  }

  /**
   * Dispatches on the expression kind and reports the found types to the processor. Kinds with no
   * known type mark the expression as unknown.
   */
  private void doEvaluateTypes(@Nullable JSExpression rawqualifier,
                               @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    {
      // A type cast in an inline comment overrides every other source, but is read only when AST
      // access is allowed.
      if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
        JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);

        if (typecast != null) {
          addType(typecast, null);
          return;
        }
      }
    }

    // A definition is typed by the expression it wraps.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;

      // A bare reference holding the undefined keyword is typed undefined rather than resolved.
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
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          // a signed literal such as "-3" gets the type of the literal itself
          addTypeFromLiteralExpression(prefixExpression);
          typeFound = true;
        }
        else if (!DialectDetector.isActionScript(rawqualifier)) {
          addNumericOperatorType(prefixExpression.getExpression(), prefixExpression);
          typeFound = true;
        }
        else {
          // ActionScript uses the operand's own type by name. If the operand has no type, the
          // expression is marked unknown.
          final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
          if (type != null) {
            evaluatedType = type.getTypeText();
            typeFound = true;
          }
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // Outside ActionScript, typeof gives a union of string literal types, one per typeof
        // value. ActionScript gives plain string.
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
        // Push the unwrap element before evaluating the operand, so the operand's type has its
        // promise component taken when it is applied. The return skips the unknown marking.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);

        if (prefixExpression.getExpression() != null) {
          evaluateCachedTypes(prefixExpression.getExpression());
        }
        return;
      }

      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      } else if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      // Only operators that matched no branch mark the expression unknown.
      if (!typeFound) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = postfixExpression.getOperationSign();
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

      // Nothing is added while either operand is missing.
      if (lOperand != null && rOperand != null) {
        if (sign ==  JSTokenTypes.AS_KEYWORD) {
          resolveAsBinaryOperationExpression(rawqualifier, rOperand);
        }
        else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
                 JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.IS_KEYWORD) {
          addType(
            new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE),
            null);
        }
        else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                 sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {

          // Outside ActionScript, division, bitwise, minus, power and multiplicative operators
          // take the numeric operator type from the left operand. Plus, and everything in
          // ActionScript, is typed from both operands below.
          if (sign == JSTokenTypes.DIV || (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                                           sign == JSTokenTypes.MINUS || sign == JSTokenTypes.MULTMULT ||
                                           JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) &&
                                          !DialectDetector.isActionScript(rawqualifier)) {
            addNumericOperatorType(lOperand, rawqualifier);
          }
          else {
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

          // In ActionScript, an assignment takes the left operand's type first. Otherwise, or when
          // that is missing, it takes the type of the assigned value.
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
          // A shift is typed from its left operand.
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
      // An empty literal gives any[] in TypeScript and Array elsewhere. Element types are
      // collected only when there are elements.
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
      // A resolve processor also receives the literal itself as a result.
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isAstAccessAllowed(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      // Going back through evaluateTypes applies the same processItem or cache path to the inner
      // expression.
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression(), place);
    }
    else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSSuperExpression) {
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
      // If both branches have no type, nothing is added. Otherwise the best choice of the two is
      // used.
      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);
      if (thenType != null || elseType != null) {
        JSType common = TypeScriptTypeRelations.getBestChoiceType(
          thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (rawqualifier instanceof JSEmptyExpression) {
      // An empty expression evaluates to undefined.
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }
}
