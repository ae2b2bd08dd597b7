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
  protected final @NotNull JSTypeProcessorWrapper myTypeProcessor;
  protected final JSEvaluateContext myContext;

  /**
   * Evaluation order matters: a type given in an inline comment on the raw expression wins over
   * everything else and ends evaluation. It is only looked up when AST access is allowed, and a
   * definition expression is unwrapped only after that check.
   */
  private void doEvaluateTypesImpl(final @Nullable JSExpression rawqualifier) {
    if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
      final JSType typecast = evaluateTypeFromInlineComment(rawqualifier);
      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    final JSExpression qualifier = rawqualifier instanceof JSDefinitionExpression ? ((JSDefinitionExpression)rawqualifier).getExpression() : rawqualifier;

    if (qualifier instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)qualifier;
      // An unqualified reference whose node holds the undefined keyword is typed as undefined
      // directly, without resolving.
      if (referenceExpression.getQualifier() == null && qualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(qualifier, true)), qualifier);
        return;
      }
      processRefExpr(referenceExpression);
    }
    else if (qualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)qualifier);
    }
    else if (qualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)qualifier);
    }
    else if (qualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)qualifier;
      final IElementType sign = prefixExpression.getOperationSign();

      String evaluatedType = null;
      JSType evaluatedJsType = null;
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign || JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.TILDE == sign || JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign) {
        // A literal with a sign, such as -1, keeps its literal type instead of a generic number.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          addTypeFromLiteralExpression(prefixExpression);
          return;
        }

        // Outside ActionScript these operators give number or bigint. ActionScript reuses the
        // operand's type text and becomes unknown when the operand has no type.
        if (!DialectDetector.isActionScript(qualifier)) {
          addNumericOperatorType(prefixExpression.getExpression(), null, prefixExpression);
          return;
        }

        final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
        if (type != null) evaluatedType = type.getTypeText();
      }
      else if(JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // Outside ActionScript typeof is a union of every name in TYPEOF_VALUES. ActionScript
        // gives plain string.
        if (!DialectDetector.isActionScript(qualifier)) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(qualifier, true);
          evaluatedJsType = JSCompositeTypeFactory.createUnionType(
            typeSource,
            ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                              typeName -> typeSource.createSingleType(typeName))
          );
        } else {
          evaluatedType = "string";
        }
      }
      else if(JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element is pushed before the operand is evaluated, so the operand's type
        // reaches the processor with promises unwrapped. It returns without adding a type of its
        // own.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);
        if (prefixExpression.getExpression() != null) {
          evaluateTypes(prefixExpression.getExpression());
        }
        return;
      }

      if (evaluatedJsType != null) {
        addType(evaluatedJsType, qualifier);
      }
      else if (evaluatedType != null) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(qualifier, true);
        final JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);

        addType(type, qualifier);
      }
      else {
        // Reached for prefix operators not handled above and for ActionScript operands without a
        // type.
        myTypeProcessor.setUnknownElement(qualifier);
      }
    }
    else if (qualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression postfixExpression = (JSPostfixExpression)qualifier;
      final IElementType sign = postfixExpression.getOperationSign();

      // Only ++ and -- are typed. Other postfix signs add nothing and are not marked unknown.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(qualifier)) {
          simpleEvalType(qualifier, postfixExpression.getExpression());
        }
        else {
          addNumericOperatorType(postfixExpression.getExpression(), null, qualifier);
        }
      }
    }
    else if (qualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)qualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();

      // When either operand is missing, nothing is added and nothing is marked unknown.
      if (lOperand != null && rOperand != null) processBinaryOperation(binaryExpression, sign, lOperand, rOperand);
    }
    else if (qualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(qualifier);
    }
    else if (qualifier instanceof JSArrayLiteralExpression) {
      final JSArrayLiteralExpression literal = (JSArrayLiteralExpression)qualifier;
      JSType type;
      // An empty literal has no elements to infer from, so it becomes an array of any.
      if (!literal.isEmpty()) {
        type = getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      } else {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(qualifier, true);
        type = new JSArrayTypeImpl(JSAnyType.get(qualifier, true), typeSource);
      }
      addType(type, qualifier);
    }
    else if (qualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(
        getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)qualifier), qualifier);
    }
    else if (qualifier instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)qualifier, isAstAccessAllowed(qualifier));
    }
    else if (qualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression) qualifier).getInnerExpression());
    }
    else if (qualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)qualifier);
    }
    else if (qualifier instanceof JSSuperExpression) {
      final JSClass jsClass = JSResolveUtil.getClassOfContext(qualifier);
      processSuperQualifierExpression((JSSuperExpression)qualifier, jsClass);
    }
    else if (qualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)qualifier);
    }
    else if (qualifier instanceof JSConditionalExpression) {
      final JSConditionalExpression conditionalExpression = (JSConditionalExpression)qualifier;

      final JSExpression thenPart = conditionalExpression.getThen();
      final JSExpression elsePart = conditionalExpression.getElse();

      final JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      final JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      // Nothing is added when neither branch yields a type.
      if ((thenType != null || elseType != null)) {
        final JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (qualifier instanceof JSEmptyExpression) {
      // An empty expression is typed as undefined, with a non-strict source.
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(qualifier, false)), qualifier);
    }
    else if (!evaluateDialectSpecificTypes(qualifier) && qualifier != null) {
      myTypeProcessor.setUnknownElement(qualifier);
    }
  }

  private void processBinaryOperation(@NotNull JSBinaryExpression binaryExpression, @Nullable IElementType sign, @Nullable JSExpression lOperand, @Nullable JSExpression rOperand) {
    if (sign == JSTokenTypes.AS_KEYWORD) {
      resolveAsBinaryOperationExpression(binaryExpression, rOperand);
    }
    else if (JSTokenTypes.BOOLEAN_RESULT_OPERATIONS.contains(sign)) {
      addType(new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(binaryExpression, true), JSTypeContext.INSTANCE), null);
    }
    else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
             JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
             sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
             sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {

      // DIV always takes the numeric path. Outside ActionScript the bitwise OR/AND/XOR, MINUS,
      // MULTMULT and the multiplicative operators do too, so "a - b" gives number, or bigint when
      // an operand is bigint. In ActionScript every operator except DIV uses the operand types, so
      // "a - b" goes to evaluatePlusType.
      if (sign != JSTokenTypes.DIV &&
          (sign != JSTokenTypes.OR && sign != JSTokenTypes.AND && sign != JSTokenTypes.XOR && sign != JSTokenTypes.MINUS &&
           sign != JSTokenTypes.MULTMULT && !JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
           DialectDetector.isActionScript(binaryExpression))) {
        JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
        JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));

        // Logical operators can yield either operand, so both operand types are passed on.
        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          evaluateAndOrOrType(binaryExpression, sign, lProcType, rProcType);
        }
        else {
          evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      } else {
        addNumericOperatorType(lOperand, rOperand, binaryExpression);
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
      JSTypeEvaluationResult typeEvaluationResult = null;

      // The target may be wrapped in a definition expression. It is unwrapped so the variable
      // itself is evaluated.
      if (lOperand instanceof JSDefinitionExpression) {
        lOperand = ((JSDefinitionExpression) lOperand).getExpression();
      }

      // ActionScript takes the declared type of the assignment target first and falls back to the
      // right side only when that yields nothing. Other dialects always use the right side's type.
      if (lOperand != null && DialectDetector.isActionScript(binaryExpression)) {
        typeEvaluationResult = getTypeEvaluationResultInContext(lOperand);
      }

      if (typeEvaluationResult == null) {
        typeEvaluationResult = getTypeEvaluationResultInContext(rOperand);
      }

      if (typeEvaluationResult != null) {
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement o : typeEvaluationResult.getResults()) {
          addTypeEvaluationResultElement(o);
        }
      } else {
        myTypeProcessor.setUnknownElement(binaryExpression);
      }
    }
    else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
      // A shift takes its type from the left operand only.
      simpleEvalType(binaryExpression, lOperand);
    }
  }

  /**
   * Overridable hook, so dialects can read inline type comments differently.
   */
  protected JSType evaluateTypeFromInlineComment(final @NotNull JSExpression rawqualifier) {
    return JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
  }

  /**
   * Gives bigint when either operand evaluates to bigint and number otherwise. The second operand
   * is evaluated only when the first is not bigint. Prefix and postfix callers pass null as the
   * second operand.
   */
  private void addNumericOperatorType(@Nullable JSExpression firstOperand, @Nullable JSExpression secondOperand, @NotNull JSExpression evaluatedExpression) {
    JSType expressionType;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    if ((expressionType = getExpressionTypeInContext(firstOperand)) instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
    }
    else if ((expressionType = getExpressionTypeInContext(secondOperand)) instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
    }
    else {
      addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), null);
    }
  }

  protected void evaluatePlusType(
    @NotNull JSBinaryExpression binaryExpression,
    @Nullable JSType lProcType,
    @Nullable JSType rProcType
  ) {
    final JSType evaluatedType = JSLocalTypeEvaluatorBase.evaluatePlusForExpandedTypes(binaryExpression, lProcType, rProcType);

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Each non-null operand type is added separately, so the result acts as a union. The expression
   * is unknown only when both are null.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression qualifier, final @NotNull IElementType sign, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (lProcType != null) addType(lProcType, qualifier);
    if (rProcType != null) addType(rProcType, qualifier);
    if (lProcType == null && rProcType == null) myTypeProcessor.setUnknownElement(qualifier);
  }

  /**
   * Indexed access is typed as the component type of the accessed qualifier. Subclasses may
   * override it.
   */
  protected @Nullable JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression qualifier) {
    return addComponentTypeFromArrayExpression(qualifier, qualifier.getQualifier());
  }

  private void processThisQualifierExpression(@NotNull final JSThisExpression qualifier) {
    // An explicit this parameter overrides the enclosing class, so class lookup is skipped and the
    // scope-based path decides.
    final JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(qualifier) ? null : ObjectUtils.tryCast(JSThisExpressionImpl.resolveThisContext(qualifier), JSClass.class);
    if (jsClass != null) {
      // Inside a static member, this refers to the class itself rather than an instance.
      final JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(qualifier) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(qualifier, jsClass, staticOrInstance);
    } else {
      final PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(qualifier);
      processThisQualifierInExecutionScope(qualifier, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull final JSThisExpression qualifier, @NotNull final JSClass jsClass, @NotNull final JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();

    // A class without a qualified name adds no type.
    if (name != null) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(qualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  /**
   * Reuses the class's namespace type, switched to the given static or instance context.
   */
  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    return JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()), staticOrInstance);
  }

  protected void processThisQualifierInExecutionScope(@NotNull final JSThisExpression thisQualifier, PsiElement thisScope) {
    // A context type documented on the enclosing scope takes precedence over resolving this.
    final JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      addType(type, null);
    } else {
      JSType thisType = JSContextResolver.resolveContext(thisQualifier, isAstAccessAllowed(thisQualifier));
      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
        // a function passed as an argument takes its 'this' type from the expected function type
        JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)thisScope, getContextualExpectedTypeKind());
        funcType = JSTypeUtils.getValuableType(funcType);
        if (funcType instanceof JSFunctionTypeImpl) {
          thisType = ((JSFunctionTypeImpl)funcType).getThisType();
          if (thisType != null) {
            addType(thisType, thisQualifier);
          }
        }
      }
      // Marked unknown only when the documented type, context resolution and the expected function
      // type all yield nothing.
      if (thisType == null) {
        myTypeProcessor.setUnknownElement(thisQualifier);
      }
    }
  }

  /**
   * With "x as C", where C resolves to a variable declared as Class, the target is not known
   * statically, so the result is any. Otherwise the type is built from the right operand's source
   * text.
   */
  private void resolveAsBinaryOperationExpression(final JSExpression qualifier, JSExpression rOperand) {
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();

      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
        if (type instanceof JSNamedType &&
            "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))
          ) {
          isClassCast = true;
        }
      }
    }

    if (isClassCast) {
      addType(JSAnyType.get(qualifier, false), qualifier);
    }
    else {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
      addType(JSTypeUtils.createType(rOperand.getText(), source), null);
    }
  }

  /**
   * Only the first superclass is used, with an unknown static/instance context. Nothing is added
   * without an enclosing class, a superclass or its qualified name.
   */
  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        final String name = aClass.getQualifiedName();
        if (name != null) {
          addType(JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.UNKNOWN), aClass);
        }
      }
    }
  }
}
