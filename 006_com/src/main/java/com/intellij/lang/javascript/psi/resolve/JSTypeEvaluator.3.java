package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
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
import com.intellij.lang.javascript.psi.impl.JSThisExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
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
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;

  /**
   * Evaluates the type of one expression and reports it to the type processor. A type cast in an
   * inline comment takes priority over all other rules, but only when AST access is allowed. A
   * null expression adds nothing.
   */
  private void doEvaluateTypesImpl(@Nullable JSExpression rawqualifier) {
    if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
      JSType typecast = evaluateTypeFromInlineComment(rawqualifier);

      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // A definition expression is typed by the expression it wraps, so an assignment target is
    // evaluated like an ordinary reference.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }

    if (rawqualifier instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;

      if (referenceExpression.getQualifier_2() == null) {
        // Hack: probably undefined was parsed as JSReferenceExpression
        final ASTNode undefined = rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD);
        // This path is taken only for an unqualified reference. A qualified reference always goes
        // through reference resolution.
        if (undefined != null) {
          addType(
            new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)),
            rawqualifier
          );
          return;
        }
      }
      processRefExpr(referenceExpression);
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;
      JSType evaluatedJsType = null;

      // Logical negation and delete always yield boolean, whatever the operand's type.
      if (JSTokenTypes.EXCL == sign ||
          JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign) {
        // A signed literal such as -1 is typed as a literal, so it keeps its literal type instead
        // of widening to number.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          addTypeFromLiteralExpression(prefixExpression);
          return;
        }
        // Outside ActionScript the result is number, or bigint when the operand is bigint.
        // ActionScript instead reuses the operand's own type, by its text.
        if (!DialectDetector.isActionScript(rawqualifier)) {
          addNumericOperatorType(prefixExpression.getExpression(), null, prefixExpression);
          return;
        } else {
          JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
          if (type != null) {
            evaluatedType = type.getTypeText();
          }
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // Outside ActionScript, typeof gives a union of string literal types, one per value in
        // TYPEOF_VALUES, so comparisons against those names can be checked. ActionScript gets
        // plain string.
        if (!DialectDetector.isActionScript(rawqualifier)) {
          // add type literal for concrete typeof
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
          evaluatedJsType = JSCompositeTypeFactory.createUnionType(
            typeSource,
            ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                              name -> JSLiteralTypeImpl.createNamedLiteralType(name, typeSource))
          );
        } else {
          evaluatedType = "string";
        }
      }
      else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element must be pushed before the operand is evaluated, so that the operand's
        // promise type comes out unwrapped. Nothing is added for the await itself.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);

        if (prefixExpression.getExpression() != null) evaluateTypes(prefixExpression.getExpression());
        return;
      }
      // A structured type wins over a type name. If neither was set, as for prefix operators not
      // handled above, the element is marked unknown.
      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      } else if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      } else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = postfixExpression.getOperationSign();
      // Only ++ and -- are typed. Any other postfix sign adds nothing and does not mark the
      // element unknown.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, postfixExpression.getExpression());
        } else {
          addNumericOperatorType(postfixExpression.getExpression(), null, rawqualifier);
        }
      }
    } else if (rawqualifier instanceof JSBinaryExpression) {
      JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();

      // In incomplete code where either operand is missing, nothing is added.
      if (lOperand != null && rOperand != null) {
        processBinaryOperation(binaryExpression, sign, lOperand, rOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      JSArrayLiteralExpression arrayLiteralExpression = (JSArrayLiteralExpression)rawqualifier;
      JSType type;
      // An empty literal has no elements to infer from, so it becomes an array of any.
      if (!arrayLiteralExpression.isEmpty()) {
        type = getArrayTypeFromExpressions(arrayLiteralExpression, arrayLiteralExpression.getExpressionStream());
      } else {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
      }

      addType(type, rawqualifier);
    } else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    } else if (rawqualifier instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isAstAccessAllowed(rawqualifier));
    } else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression());
    } else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    } else if (rawqualifier instanceof JSSuperExpression) {
      JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);

      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    } else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;
      JSExpression thenPart = conditionalExpression.getThen();
      JSExpression elsePart = conditionalExpression.getElse();

      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);
      // If neither branch yields a type, nothing is added and the element is not marked unknown.
      if (thenType != null || elseType != null) {
        JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (rawqualifier instanceof JSEmptyExpression) {
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }

  /**
   * Binary operators whose sign falls in none of the groups below add no type at all.
   */
  private void processBinaryOperation(@NotNull JSBinaryExpression binaryExpression,
                                      @Nullable IElementType sign,
                                      @Nullable JSExpression lOperand,
                                      @Nullable JSExpression rOperand) {
    if (sign == JSTokenTypes.AS_KEYWORD) {
      resolveAsBinaryOperationExpression(binaryExpression, rOperand);
    } else if (JSTokenTypes.BOOLEAN_RESULT_OPERATIONS.contains(sign)) {
      addType(new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(binaryExpression, true), JSTypeContext.INSTANCE), null);
    } else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
               sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
               sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {
      // Because && binds tighter than ||, division takes the numeric path in every dialect. The
      // other listed operators take it only outside ActionScript.
      if (sign == JSTokenTypes.DIV
          || (sign == JSTokenTypes.OR||sign == JSTokenTypes.AND|| sign==JSTokenTypes.XOR||sign==JSTokenTypes.MINUS||sign== JSTokenTypes.MULTMULT||
              JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign))
          && !DialectDetector.isActionScript(binaryExpression)) {
        addNumericOperatorType(lOperand, rOperand, binaryExpression);
      } else {
        // Operand types are reduced to their valuable form before they are combined.
        final JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
        final JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));

        // For ||, && and ??, the result may be either operand, so both operand types are added.
        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          evaluateAndOrOrType(binaryExpression, sign, lProcType, rProcType);
        } else {
          evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      }
    } else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
      // ActionScript takes the type from the left side and falls back to the right. Other dialects
      // use only the right side. Every result element is forwarded unchanged.
      JSTypeEvaluationResult result = null;

      // from lhs propagate only if ActionScript
      if (DialectDetector.isActionScript(binaryExpression)) {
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
      else myTypeProcessor.setUnknownElement(binaryExpression);
    } else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
      simpleEvalType(binaryExpression, lOperand);
    }

  }

  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    return JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
  }

  /**
   * Adds bigint if either operand is bigint, and number otherwise. The second operand is evaluated
   * only when the first is not bigint. For example, 1n * x gives bigint without evaluating x.
   */
  private void addNumericOperatorType(@Nullable JSExpression firstOperand, @Nullable JSExpression secondOperand, @NotNull JSExpression evaluatedExpression) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    final JSType expressionType = getExpressionTypeInContext(firstOperand);
    if (expressionType instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
    } else {
      final JSType otherExpressionType = getExpressionTypeInContext(secondOperand);
      if (otherExpressionType instanceof JSBigIntType) {
        addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
      } else {
        addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), null);
      }
    }
  }

  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = JSLocalTypeEvaluatorBase.evaluatePlusForExpandedTypes(binaryExpression, lProcType, rProcType);

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Adds each non-null operand type, giving a union of both sides. The element is marked unknown
   * only when both are null.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    if (lProcType != null) {
      addType(lProcType, rawqualifier);
    }
    if (rProcType != null) {
      addType(rProcType, rawqualifier);
    }
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    return addComponentTypeFromArrayExpression( rawqualifier, rawqualifier.getQualifier_2());
  }

  /**
   * When the enclosing function declares an explicit this parameter, the class context is skipped
   * and the execution-scope rules apply.
   */
  private void processThisQualifierExpression(@NotNull final JSThisExpression rawqualifier) {
    final JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(rawqualifier) ?
                            null:
                            ObjectUtils.tryCast(JSThisExpressionImpl.resolveThisContext(rawqualifier), JSClass.class);
    if (jsClass != null) {
      // A this in a static context is typed as the class itself, not as an instance of it.
      final JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC : JSContext.INSTANCE;

      processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    } else {
      PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(rawqualifier);
      processThisQualifierInExecutionScope(rawqualifier, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier,
                                                @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();

    // A class without a qualified name adds nothing.
    if (name != null) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    return JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()), staticOrInstance);
  }

  /**
   * Tries these sources in order: a context type from documentation, then the context resolver,
   * then the this type expected for a function expression passed as an argument. The element is
   * marked unknown only when all of them fail.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    JSType type = JSDocumentationUtils.findContextType(thisScope);
    JSType thisType = null;

    // The documentation type is added without a source element.
    if (type != null) {
      addType(type, null);
    } else {
      thisType = JSContextResolver.resolveContext(thisQualifier, isAstAccessAllowed(thisQualifier));

      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else if (thisScope instanceof JSFunctionExpression) {
        PsiElement parent = thisScope.getParent();

        if (parent instanceof JSArgumentList) {
          JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression) thisScope, getContextualExpectedTypeKind());
          funcType = JSTypeUtils.getValuableType(funcType);
          if (funcType instanceof JSFunctionTypeImpl) {
            thisType = ((JSFunctionTypeImpl) funcType).getThisType();
            if (thisType != null) addType(thisType, thisQualifier);
          }
        }
      }

      if (thisType == null) myTypeProcessor.setUnknownElement(thisQualifier);
    }
  }

  private void resolveAsBinaryOperationExpression(JSExpression rawqualifier, JSExpression rOperand) {
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
        // When the cast target is a variable typed Class, the actual target type is unknown
        // statically, so the result is any.
        if (type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) isClassCast = true;
      }
    }

    if (isClassCast) {
      addType(JSAnyType.get(rawqualifier, false), rawqualifier);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);

      // Otherwise the cast type is built from the right operand's source text.
      addType(JSTypeUtils.createType(rOperand.getText(), source), null);
    }
  }

  /**
   * Only the first superclass is used. Its type is created with an unknown static or instance
   * context. No class, no superclass, or a superclass without a qualified name adds nothing.
   */
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier,
                                               @Nullable final JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();

      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        String name = aClass.getQualifiedName();

        if (name != null) {
          addType(JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.UNKNOWN), aClass);
        }
      }
    }
  }
}
