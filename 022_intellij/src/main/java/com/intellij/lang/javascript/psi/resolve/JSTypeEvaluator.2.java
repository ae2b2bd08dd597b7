package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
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
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  @Deprecated
  protected void addType(@NotNull String type, @Nullable PsiElement source) {
    if (type == null) {
      $$$reportNull$$$0(30);
    }
    addType(JSNamedType.createType(type,
                                   JSTypeSourceFactory.createTypeSource(source, false),
                                   JSContext.UNKNOWN),
            source);
  }

  /**
   * Uses this evaluator's own context and processor, so any pending context elements are applied
   * to the namespace.
   */
  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    if (namespace == null) {
      $$$reportNull$$$0(31);
    }
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Applies the context elements waiting on the stack (instance, static, property) to the
   * namespace and passes the result to the processor. The stack is left unchanged on return.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    if (namespace == null) {
      $$$reportNull$$$0(32);
    }
    if (context == null) {
      $$$reportNull$$$0(33);
    }
    if (processor == null) {
      $$$reportNull$$$0(34);
    }
    // The list is only ever added to when the stack is non-empty. The shared empty list is used
    // just when the loop below cannot run, so it is never modified.
    final List<JSApplyContextElement> elementsToApply;
    if (context.isJSElementsToApplyEmpty()) {
      elementsToApply = ContainerUtil.emptyList();
    }
    else {
      elementsToApply = new SmartList<>();
    }
    // Consumes pending context elements from the top of the stack while they are instance, static
    // or property elements, folding each into the namespace. The first element of any other kind
    // stops the walk and is left in place.
    while (!context.isJSElementsToApplyEmpty()) {
      final JSApplyContextElement peek = context.peekJSElementToApply();
      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        final String name = ((JSApplyPropertyElement)peek).getName();
        // After a property step the namespace names a member rather than the original element, so
        // the source element no longer describes it.
        source = null;
        namespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()), JSContext.STATIC, null,
                                                       namespace.isSourceStrict());
      }
      else {
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }
    // The namespace is handed to the processor only when every pending element could be folded in.
    // If an unsupported element remains, nothing is processed.
    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }
    // Pushes the popped elements back in reverse, so the stack ends as it began. Popping A (top)
    // then B gives [A, B]; pushing B then A leaves A on top again.
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  protected void evaluateTypes(@Nullable final JSExpression expr, @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (place == null) {
      $$$reportNull$$$0(35);
    }
    if (expr == null) return;
    // A ResolveProcessor evaluates the expression directly through processItem; every other
    // processor goes through the cached evaluation.
    if (myTypeProcessor instanceof ResolveProcessor) {
      processItem(expr, place, (qualifier) -> {
        if (place == null) {
          $$$reportNull$$$0(150);
        }
        doEvaluateTypes(expr, place);
      });
    } else {
      evaluateCachedTypes(expr);
    }
  }

  private void doEvaluateTypes(JSExpression rawqualifier, @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (place == null) {
      $$$reportNull$$$0(36);
    }
    if (rawqualifier != null) {
      // A type given in an inline comment on the expression takes precedence over everything the
      // expression itself would yield.
      JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);

      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // For a definition, the type comes from its inner expression. That expression may be null,
    // which falls through to the final branch.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }

    if (rawqualifier instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;
      // An unqualified reference carrying the undefined keyword is typed as undefined instead of
      // being resolved.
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
      JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;
      JSType evaluatedJsType = null;

      if (JSTokenTypes.EXCL == sign || // logical not
          JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign) {

        // A signed literal such as -1 is typed from the literal itself rather than as a plain
        // number.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          addTypeFromLiteralExpression(prefixExpression);
          return;
        }

        // ActionScript keeps the operand's type for unary arithmetic. If that type is unknown,
        // evaluatedType stays null and the element is marked unknown below.
        if (DialectDetector.isActionScript(rawqualifier)) {
          final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
          if (type != null) {
            evaluatedType = type.getTypeText();
          }
        }
        else {
          evaluatedType = "number";
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // Outside ActionScript, typeof yields a union of string literal types, one per entry in
        // TYPEOF_VALUES.
        if (!DialectDetector.isActionScript(rawqualifier)) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
          evaluatedJsType = new JSCompositeTypeImpl(typeSource, ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                                                                                  (value) -> new JSStringLiteralTypeImpl(value, true, typeSource)));
        }
        else {
          evaluatedType = "string";
        }

      }
      else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element stays on the context so the operand's evaluation applies it. The
        // method returns without adding a type of its own.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);
        if (prefixExpression.getExpression() != null) evaluateCachedTypes(prefixExpression.getExpression());
        return;
      }

      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      }
      else if (evaluatedType != null) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      IElementType sign = postfixExpression.getOperationSign();
      // Only ++ and -- give a type. Any other postfix sign adds nothing and does not mark the
      // element unknown.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, postfixExpression.getExpression());
        }
        else {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();
      // An incomplete binary expression yields no type and is not marked unknown.
      if (lOperand == null || rOperand == null) return;

      if (sign == JSTokenTypes.AS_KEYWORD) {
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      }
      else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) || JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) || sign == JSTokenTypes.IS_KEYWORD) {
        JSType type = new JSBooleanType(true,  JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE);
        addType(type, null);
      }
      else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) || sign == JSTokenTypes.ANDAND ||
               sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.OROR ||
               sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT
      ) {
        // Division is always a number. OR, AND, XOR, MINUS, MULTMULT and multiplicative signs are
        // a number too, except in ActionScript, where they go through the operand types. Example:
        // in JavaScript "a - b" is number; in ActionScript "a * b" with two int operands becomes
        // int via evaluatePlusType.
        if (sign != JSTokenTypes.DIV &&
            (!(sign == JSTokenTypes.OR ||
               sign == JSTokenTypes.AND ||
               sign == JSTokenTypes.XOR ||
               sign == JSTokenTypes.MINUS ||
               sign == JSTokenTypes.MULTMULT ||
               JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) || DialectDetector.isActionScript(rawqualifier))) {
          JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
          JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));
          if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
            evaluateAndOrOrType(rawqualifier, sign, lProcType, rProcType);
          }
          else {
            evaluatePlusType(binaryExpression, lProcType, rProcType);
          }
        }
        else {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
      }
      else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        JSTypeEvaluationResult result = null;
        // ActionScript prefers the declared type of the assigned-to side. The right operand is
        // used when that gives nothing, and always outside ActionScript.
        if (DialectDetector.isActionScript(rawqualifier)) {
          result = getTypeEvaluationResultInContext(lOperand);
        }
        if (result == null) result = getTypeEvaluationResultInContext(rOperand);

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
        simpleEvalType(rawqualifier, lOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      JSType type;
      JSArrayLiteralExpression literal = (JSArrayLiteralExpression)rawqualifier;
      // A non-empty literal is typed from its elements. An empty one is an array of any in
      // TypeScript and the named type Array elsewhere.
      if (!literal.isEmpty()) {
        type = getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      }
      else {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        if (DialectDetector.isTypeScript(rawqualifier)) {
          type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
        }
        else {
          type = JSNamedTypeFactory.createType("Array", typeSource, JSContext.INSTANCE);
        }
      }
      addType(type, rawqualifier);

      // A resolve processor also receives the literal element itself, in addition to its type.
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isFromCurrentFile(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression(), place);
    }
    else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;

      JSExpression thenPart = conditionalExpression.getThen();
      JSExpression elsePart = conditionalExpression.getElse();

      // A missing branch still contributes a type, so the best common type always has two inputs
      // to compare.
      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      if (thenType != null || elseType != null) {
        JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (rawqualifier instanceof JSEmptyExpression) {
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier) && rawqualifier != null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  @SuppressWarnings("deprecation")
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (binaryExpression == null) {
      $$$reportNull$$$0(37);
    }
    JSType evaluatedType = null;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression, DialectDetector.isTypeScript(binaryExpression));
    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
      evaluatedType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
             (rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSIntType(true, typeSource, JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
             (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
    }

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    }
    else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Adds both operand types, so "a || b" with string and number operands yields both. The element
   * is marked unknown only when neither operand has a type.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    if (rawqualifier == null) {
      $$$reportNull$$$0(38);
    }
    if (sign == null) {
      $$$reportNull$$$0(39);
    }
    if (lProcType != null) addType(lProcType, rawqualifier);
    if (rProcType != null) addType(rProcType, rawqualifier);

    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * The type of "q[i]" is the component type of the qualifier's array type.
   */
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    if (rawqualifier == null) {
      $$$reportNull$$$0(40);
    }
    return addComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
  }

  /**
   * Resolves the modules referenced by an import call and adds the types exported from them.
   * <ol>
   * <li>{@link com.intellij.lang.ecmascript6.psi.ES6ImportCall#resolveReferencedElements()} - to get module {@link com.intellij.psi.PsiElement} that import is referred to</li>
   * <li>{@link #addTypeFromModuleFile(com.intellij.lang.javascript.psi.JSFile, com.intellij.psi.PsiElement, boolean)} - to find exported entity inside module</li>
   * </ol>
   *
   * @param importCall an import call to resolve
   */
  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    if (importCall == null) {
      $$$reportNull$$$0(41);
    }
    // Resolved targets that are not JavaScript files contribute no type.
    for (PsiElement module : importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) {
        addTypeFromModuleFile((JSFile)module, importCall, false);
      }
    }
  }

}
