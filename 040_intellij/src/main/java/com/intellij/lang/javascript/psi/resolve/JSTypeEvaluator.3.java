package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSLocalTypeEvaluatorBase;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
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
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates the type of a JavaScript expression and reports each result to the type processor.
 * Expressions it cannot type are marked unknown rather than given a type.
 */
public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  private void doEvaluateTypesImpl(@Nullable JSExpression expression) {
    // an inline type comment overrides any inferred type
    if (expression != null && this.isAstAccessAllowed(expression)) {
      JSType type = this.evaluateTypeFromInlineComment(expression);
      if (type != null) {
        this.addType(type, null);
        return;
      }
    }
    // A definition is evaluated through the expression it wraps.
    if (expression instanceof JSDefinitionExpression) {
      expression = ((JSDefinitionExpression)expression).getExpression();
    }
    if (expression instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)expression;
      // An unqualified reference holding the undefined keyword gets the undefined type directly,
      // without resolving it.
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
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        resultTypeName = "boolean";
      } else if (JSTokenTypes.PLUS == sign || JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.TILDE == sign || JSTokenTypes.MINUSMINUS == sign || JSTokenTypes.MINUS == sign) {
        // A literal with a sign, such as `-1`, keeps its literal type instead of widening to
        // number.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          this.addTypeFromLiteralExpression(prefixExpression);
          return;
        }
        // Outside ActionScript, unary arithmetic yields number, or bigint when the operand is
        // bigint.
        if (!DialectDetector.isActionScript(expression)) {
          this.addNumericOperatorType(prefixExpression.getExpression(), prefixExpression);
          return;
        }
        // ActionScript names the result after the operand's type text. If the operand type is
        // unknown, the name stays null and the expression is marked unknown.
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
        // operand's type comes out already unwrapped. The push happens even when the operand is
        // missing, and no type is added for the await itself.
        this.myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);
        if (prefixExpression.getExpression() != null) {
          this.evaluateTypes(prefixExpression.getExpression());
        }
        return;
      }
      if (resultType != null) {
        this.addType(resultType, expression);
      } else if (resultTypeName != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, true);
        JSType type = JSNamedTypeFactory.createType(resultTypeName, source, JSContext.INSTANCE);
        this.addType(type, expression);
      } else {
        // Prefix signs not handled above end up marked unknown.
        this.myTypeProcessor.setUnknownElement(expression);
      }
    } else if (expression instanceof JSPostfixExpression) {
      JSPostfixExpression postfixExpression = (JSPostfixExpression)expression;
      IElementType sign = postfixExpression.getOperationSign();
      // Postfix signs other than ++ and -- add no type.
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
      // A binary expression with a missing operand adds nothing and is not marked unknown.
      if (!(lOperand == null || rOperand == null)) {
        this.processBinaryOperantion(binaryExpression, sign, lOperand, rOperand);
      }
    } else if (expression instanceof JSLiteralExpression) {
      this.addTypeFromLiteralExpression(expression);
    } else if (expression instanceof JSArrayLiteralExpression) {
      JSType value;
      JSArrayLiteralExpression literal = (JSArrayLiteralExpression)expression;
      // An empty array literal gives an array of any.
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
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)expression;
      JSExpression thenPart = conditionalExpression.getThen();
      JSExpression elsePart = conditionalExpression.getElse();
      // A branch whose type cannot be evaluated counts as any, so one unknown branch does not hide
      // the other. Only a missing branch stays null, and with both branches missing no type is
      // added.
      JSType typeThen = this.getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType typeElse = this.getConditionalPartTypeOrAny(conditionalExpression, elsePart);
      if (typeThen != null || typeElse != null) {
        JSType bestType = TypeScriptTypeRelations.getBestChoiceType(typeThen, typeElse, conditionalExpression);
        this.addType(bestType, conditionalExpression);
      }
    } else if (expression instanceof JSEmptyExpression) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(expression, false);
      this.addType(new JSUndefinedType(source), expression);
    } else if (!(this.evaluateDialectSpecificTypes(expression) || expression == null)) {
      this.myTypeProcessor.setUnknownElement(expression);
    }
  }

  private void processBinaryOperantion(@NotNull JSBinaryExpression binaryExpression, @Nullable IElementType sign, @Nullable JSExpression lOperand, @Nullable JSExpression rOperand) {
    if (sign == JSTokenTypes.AS_KEYWORD) {
      this.resolveAsBinaryOperationExpression(binaryExpression, rOperand);
    } else if (JSTokenTypes.BOOLEAN_RESULT_OPERATIONS.contains(sign)) {
      // Comparison-like operators always give boolean regardless of operand types.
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
        // Logical operators add both operand types, so the result covers either side.
        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          this.evaluateAndOrOrType(binaryExpression, sign, lProcType, rProcType);
        } else {
          this.evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      }
    } else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
      JSTypeEvaluationResult result = null;
      // ActionScript prefers the declared type of the assigned target and falls back to the
      // value's type when that is unknown. Other dialects always use the value's type.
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
      // A shift takes the type of its left operand.
      this.simpleEvalType(binaryExpression, lOperand);
    }
  }

  @Nullable
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression expression) {
    return JSDocumentationUtils.findTypeFromInlineComment(expression);
  }

  /**
   * Unknown or non-bigint operand types give number, so `-x` is number unless x is bigint.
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
   * Adds every known side. The expression is marked unknown only when neither side has a type.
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

  private void processThisQualifierExpression(@NotNull JSThisExpression expression) {
    // A function with an explicit this parameter ignores the enclosing class, so it goes to the
    // execution-scope path.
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
      // The class itself, not the this expression, is recorded as the source element.
      this.addType(type, c);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext context, @NotNull JSClass c, @NotNull JSTypeSource source) {
    JSNamespace namespace = JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(c, source.isStrict()), context);
    return namespace;
  }

  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    // A documented context type for the enclosing scope takes precedence over resolving the
    // context.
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
        // This applies only when the expected type is a function type that declares a this type.
        // Otherwise thisType stays null and the expression is marked unknown below.
        if ((funcType = JSTypeUtils.getValuableType(funcType)) instanceof JSFunctionTypeImpl && (thisType = ((JSFunctionTypeImpl)funcType).getThisType()) != null) {
          this.addType(thisType, thisQualifier);
        }
      }
      if (thisType == null) {
        this.myTypeProcessor.setUnknownElement(thisQualifier);
      }
    }
  }

  private void resolveAsBinaryOperationExpression(JSExpression expression, JSExpression rOperand) {
    boolean isClassCast = false;
    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
        // A cast to a variable typed Class names no class known at this point, so the result is
        // any rather than a named type.
        if (type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
          isClassCast = true;
        }
      }
    }
    if (isClassCast) {
      this.addType(JSAnyType.get(expression, false), expression);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
      // Otherwise the right operand's source text is read as a type name. The operand is never
      // null here because the caller checks both operands.
      JSType type = JSTypeUtils.createType(rOperand.getText(), source);
      this.addType(type, null);
    }
  }

  protected void processSuperQualifierExpression(JSSuperExpression expression, @Nullable JSClass jsClass) {
    if (jsClass != null) {
      // Only the first superclass is used, and its type is built with an unknown static/instance
      // context.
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
}
