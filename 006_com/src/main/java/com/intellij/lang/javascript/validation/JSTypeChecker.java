/*
 * Checks whether an expression's type fits the type it is assigned to, passed as or returned as,
 * and reports each mismatch through the shared problem reporter with quick fixes. Entry points
 * such as checkExpressionIsAssignableToVariable and checkTypesInReturnStatement work out the
 * expected type. They then go down through overloads of
 * checkExpressionIsAssignableToTypeAndReportError, which fill in a processing context and the
 * expression's type. The last overload runs a chain of early exits before asking the resolver
 * about assignability. On failure it builds a message, which may be a detailed chain from a second
 * tracked comparison, and gathers fixes that depend on the dialect and on the element that owns
 * the declared type. Subclasses adjust behaviour through the protected hooks.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeGuardFixHelper;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.TypeGuardSurroundKind;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeAssignableErrorMessage;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCache;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.types.TypeFromUsageDetector;
import com.intellij.lang.javascript.validation.fixes.ChangeJSDocTypeFix;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class JSTypeChecker {

  /**
   * Every problem found by the checker goes through this reporter; this class keeps no other
   * instance state.
   */
  @NotNull protected final JSProblemReporter<?> myReporter;

  public JSTypeChecker(@NotNull JSProblemReporter<?> reporter) {
    myReporter = reporter;
  }

  /**
   * Passes a null range, so the reporter decides what part of the element to highlight.
   */
  public final void registerProblem(PsiElement place, String message, @Nullable ProblemHighlightType highlightType, LocalQuickFix... fixes) {
    myReporter.registerProblem(place, null, message, highlightType, fixes);
  }

  public final void registerProblem(PsiElement place, TextRange rangeWithin, String message, @Nullable ProblemHighlightType highlightType, LocalQuickFix... fixes) {
    myReporter.registerProblem(place, rangeWithin, message, highlightType, fixes);
  }

  /**
   * The type text "*" ends the check at once. Otherwise the text is parsed into a JSType whose
   * source is the expression, and nothing happens when either argument is null. The boolean result
   * of the inner check is dropped.
   */
  public final void checkExpressionIsAssignableToTypeAndReportError(@Nullable JSExpression expr, @Nullable final String type, final @NotNull String problemKey, @Nullable final PsiElement typeOwner, boolean widenLiteralTypes) {
    if ("*".equals(type)) {
      return;
    }

    if (type != null && expr != null) {
      JSType declaredJSType = JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(expr));
      checkExpressionIsAssignableToTypeAndReportError(expr, declaredJSType, problemKey, typeOwner, widenLiteralTypes);
    }
  }

  /**
   * Gets a processing context with a comparing cache tied to the expression and delegates. Note
   * that the next overload takes typeOwner before problemKey, the reverse of this signature.
   */
  public final boolean checkExpressionIsAssignableToTypeAndReportError(@Nullable JSExpression expr,
                                                                       @Nullable final JSType jsType,
                                                                       @NotNull final String problemKey,
                                                                       @Nullable final PsiElement typeOwner, boolean widenLiteralTypes) {
    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(expr);
    return checkExpressionIsAssignableToTypeAndReportError(expr, jsType, typeOwner, problemKey, context, widenLiteralTypes);
  }

  /**
   * A true result means nothing was reported. Skippable pairs count as assignable. The
   * expression's type is computed here, and may be widened by its contextual type before the final
   * check.
   */
  public boolean checkExpressionIsAssignableToTypeAndReportError(@Nullable JSExpression expr,
                                                              @Nullable final JSType jsType,
                                                              @Nullable final PsiElement typeOwner,
                                                              @NotNull final String problemKey,
                                                              @Nullable ProcessingContext context, boolean widenLiteralTypes) {
    if (canSkipTypeChecking(expr, jsType)) return true;

    JSType expressionJSType = getExpressionTypeForChecking(expr, widenLiteralTypes);
    return checkExpressionIsAssignableToTypeAndReportError(expr, jsType, typeOwner, problemKey, context, expressionJSType);
  }

  /**
   * Applies the early exits in order: no expression type, the subclass hook, static named types
   * outside TypeScript, and non-strict sources outside ActionScript. Only then does it compare
   * types, and it may still accept the value for the empty-literal or receiver rules below before
   * reporting.
   */
  public boolean checkExpressionIsAssignableToTypeAndReportError(final JSExpression expr,
                                                                 @Nullable final JSType jsType,
                                                                 @Nullable final PsiElement typeOwner,
                                                                 @NotNull final String problemKey,
                                                                 @Nullable ProcessingContext context,
                                                                 @Nullable JSType expressionJSType) {
    if (expressionJSType == null) return true;

    if (skipByExpressionType(expr, expressionJSType)) return true;

    final DialectOptionHolder holder = DialectDetector.dialectOfElement(expr);
    boolean isTypescript = holder != null && holder.isTypeScript;
    boolean isActionScript = holder != null && holder.isECMA4;
    // Outside TypeScript, an expression whose named type is in STATIC context is never checked.
    if (!isTypescript && expressionJSType instanceof JSNamedType &&
        (((JSNamedType)expressionJSType).isStaticOrInstance() == JSContext.STATIC)
    ) return true; // skip static types

    // Types from non-strict sources are only checked in ActionScript; in other dialects they are
    // accepted as they are.
    if (!expressionJSType.getSource().isStrict() && !isActionScript) return true;

    // Even an assignable pair is reported in ActionScript when the helper finds null being
    // assigned to a numeric type. That case is a coercion warning, and it still returns false.
    if (JSResolveUtil.isAssignableJSType(jsType, expressionJSType, context)) {
      if (isActionScript &&
          jsType != null &&
          ValidateTypesUtil.checkIfNullIsAssignedToNumeric(expr, jsType, expressionJSType)
        ) {

        registerProblem(expr, JavaScriptBundle.message("javascript.expression.type.implicitly.coerced.to.unrelated.type",
                                                       jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                                                       expressionJSType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        getFixes(expr, jsType, typeOwner, expressionJSType, context, holder).toArray(LocalQuickFix.EMPTY_ARRAY));
        return false;
      }
      return true;
    }
    // An empty object literal assigned to a record type is accepted, so a declaration such as var
    // o: Foo = {} passes. The same literal used as a call argument, a returned value or a function
    // expression's body is still checked.
    final PsiElement expressionTypeSource = expressionJSType.getSource().getSourceElement();
    if (expressionTypeSource instanceof JSObjectLiteralExpression &&
        !(expr.getParent() instanceof JSArgumentList) &&
        !(expr.getParent() instanceof JSReturnStatement) &&
        !(expr.getParent() instanceof JSFunctionExpression) &&
        ((JSObjectLiteralExpression) expressionTypeSource).getProperties().length == 0 &&
        JSTypeUtils.getValuableType(jsType) instanceof JSRecordType) return true;

    // Finds the receiver of the expression. For a call a.b.c() the method expression a.b.c is
    // taken first, and then its qualifier a.b. A new expression whose callee is an array literal
    // has no receiver.
    JSExpression exprToCheckForProxy = expr;

    if (exprToCheckForProxy instanceof JSCallExpression) {
      exprToCheckForProxy = ((JSCallExpression)exprToCheckForProxy).getMethodExpression();

      if (expr instanceof JSNewExpression && exprToCheckForProxy instanceof JSArrayLiteralExpression) {
        exprToCheckForProxy = null;
      }
    }

    if (exprToCheckForProxy instanceof JSReferenceExpression) exprToCheckForProxy = ((JSReferenceExpression)exprToCheckForProxy).getQualifier();
    // Outside TypeScript, the receiver's qualified type is resolved. XML and XMLList receivers,
    // `this` in an XML-backed class in a JavaScript-like dialect, and subclasses of the class
    // flash.utils.Proxy are all accepted without a report. Literal receivers are not looked up.
    if (exprToCheckForProxy != null && !(exprToCheckForProxy instanceof JSLiteralExpression) && !isTypescript) {
      String typeOfImmediateTarget = ActionScriptResolveUtil.getQualifiedExpressionType(exprToCheckForProxy, expr.getContainingFile());

      if (typeOfImmediateTarget != null) {
        PsiElement typeOfTarget = JSResolveUtil.findType(typeOfImmediateTarget, exprToCheckForProxy, true);

        if (typeOfTarget instanceof JSClass) {
          if ("XML".equals(typeOfImmediateTarget) || "XMLList".equals(typeOfImmediateTarget)) return true;
          if ((holder == null || holder.isJavaScript()) &&
              typeOfTarget instanceof XmlBackedJSClass &&
              expr instanceof JSThisExpression
          ) {
            return true;
          }

          final JSClassResolver resolver =
            JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4).getClassResolver();
          final PsiElement parentClass = resolver.findClassByQName("flash.utils.Proxy", typeOfTarget.getResolveScope());

          if ((parentClass instanceof JSClass) && JSInheritanceUtil.isParentClass((JSClass)typeOfTarget, (JSClass)parentClass, false)) {
            return true;
          }
        }
      }
    }

    final AssignableInfoData infoData;
    final Collection<LocalQuickFix> locallyQuickFixes;

    // The message builder may add fixes of its own; these are merged after the fixes from
    // getFixes.
    infoData = JSTypeChecker.buildAssignableErrorMessage(expr, jsType, expressionJSType, holder, problemKey, context);
    locallyQuickFixes = getFixes(expr, jsType, typeOwner, expressionJSType, context, holder);

    String message = infoData.message;
    registerProblem(expr, infoData.range, message, ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(expr),
                    ArrayUtil.mergeCollections(locallyQuickFixes, infoData.fixes, LocalQuickFix[]::new));
    return false;
  }

  /**
   * Hook for subclasses to accept an expression by its type before any comparison; by default
   * nothing is skipped.
   */
  protected boolean skipByExpressionType(@NotNull JSExpression expr, @Nullable JSType expressionJSType) {
    return false;
  }

  /**
   * With widening on, a literal or enum type is expanded by the type the context expects, so a
   * literal is not compared only as its narrow literal type. A null expression skips widening.
   */
  private @Nullable JSType getExpressionTypeForChecking(@Nullable JSExpression expr,
                                                        boolean widenLiteralTypes) {
    JSType expressionJSType = getExpressionType(expr);
    if (expr != null && widenLiteralTypes) {
      JSType contextual = JSDialectSpecificHandlersFactory.findExpectedType(expr, JSExpectedTypeKind.CONTEXTUAL);
      return JSTypeUtils.expandEnumAndLiteralTypeByExpectedType(expressionJSType, contextual);
    }
    return expressionJSType;
  }

  /**
   * Composite types are simplified before the comparison, so the checks and messages see the
   * reduced form.
   */
  protected @Nullable JSType getExpressionType(JSExpression expr) {
    JSType evaluatedType = JSResolveUtil.getExpressionJSType(expr);
    return JSCompositeTypeImpl.optimizeTypeIfComposite(evaluatedType);
  }

  /**
   * Skips when either side is null, the target is any, or the target is a stub-based type computed
   * from this very expression, which would compare the expression with itself. Static named
   * targets are skipped too.
   */
  protected boolean canSkipTypeChecking(JSExpression expr, @Nullable JSType jsType) {
    if (jsType == null || expr == null ||
        jsType instanceof JSAnyType ||
        jsType instanceof JSStubBasedExpressionType && ((JSStubBasedExpressionType)jsType).findAssociatedExpression() == expr) return true;
    if (jsType instanceof JSNamedType &&
        ((JSNamedType)jsType).isStaticOrInstance() == JSContext.STATIC) {
      return true;
    }
    // Targets from sources that are neither ECMA nor strict are skipped unless they contain a
    // function type.
    if (!jsType.getSource().isEcma() &&
        !jsType.getSource().isStrict() &&
        !JSTypeUtils.hasFunctionType(jsType, false, expr)
      ) return true;
    return false;
  }

  /**
   * Does nothing at this level; subclasses may override it.
   */
  public void checkIfProperTypeReference(JSExpression rOperand) {
  }

  /**
   * Builds fix offers from the dialect, the two types and the element whose type could be changed.
   * Spread expressions get none. The order is: cast or guard fixes, member fixes, await,
   * inheritance, and then owner-based type or signature changes.
   */
  private static @NotNull Collection<LocalQuickFix> getFixes(JSExpression expr, @NotNull JSType declaredJSType, @Nullable final PsiElement elementToChangeTypeOf, @NotNull JSType expressionJSType, ProcessingContext context, @Nullable DialectOptionHolder holder) {
    if (expr instanceof JSSpreadExpression) {
      return ContainerUtil.emptyList();
    }
    Collection<LocalQuickFix> fixes = new ArrayList<>();
    String expressionType = formatTypeForFix(expressionJSType, holder);
    String declaredTypeText = formatTypeForFix(declaredJSType, holder);

    // A cast is offered in ActionScript, and in TypeScript when the declared type is a named type
    // that is not a primitive literal.
    if (holder != null && (
         (holder.isTypeScript && declaredJSType instanceof JSNamedType && !(declaredJSType instanceof JSPrimitiveLiteralType)) ||
         holder.isECMA4)
       ) {
      final LocalQuickFix insertCastFix = ValidateTypesUtil.jsInsertCastFix(declaredTypeText, expr);

      if (holder.isTypeScript) {
        // In TypeScript the cast and the two type guard forms (if statement and ternary) are
        // offered only when either type is directly assignable to the other. Otherwise, when both
        // are primitives and the declared one is not a literal type, a wrapper fix is offered
        // instead.
        if (declaredJSType.isDirectlyAssignableType(expressionJSType, context) || expressionJSType.isDirectlyAssignableType(declaredJSType, context)) {
          fixes.add(insertCastFix);

          fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(expr, declaredJSType, new TypeScriptTypeGuardFixHelper.JSTypeGuardFixData(TypeGuardSurroundKind.IfStatement, null, null, false, true)));
          fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(expr, declaredJSType, new TypeScriptTypeGuardFixHelper.JSTypeGuardFixData(TypeGuardSurroundKind.Ternary, null, null, false, true)));
        }
        else if (declaredJSType instanceof JSPrimitiveType &&!(declaredJSType instanceof JSLiteralType) && expressionJSType instanceof JSPrimitiveType) {
          final LocalQuickFix primitiveWrapperFix = JSFixFactory.getInstance().jsInsertPrimitiveWrapperFix(declaredTypeText, expr);
          fixes.add(primitiveWrapperFix);
        }
        // Offers a null-check guard only when the union holds the declared type plus null or
        // undefined and nothing else. For example, declared string with string | null qualifies,
        // but string | number | null does not, because number sets hasOtherTypes.
        if (expressionJSType instanceof JSUnionType) {
          List<JSType> types = ((JSUnionType)expressionJSType).getTypes();
          boolean hasNullOrUndefined = false;
          boolean hasOurType = false;
          boolean hasOtherTypes = false;

          for(JSType t: types) {
            if (t.isEquivalentTo(declaredJSType, null, true)) {
              hasOurType = true;
            } else if (t instanceof JSNullType || t instanceof JSUndefinedType) {
              hasNullOrUndefined = true;
            } else {
              hasOtherTypes = true;
            }
          }
          if (hasNullOrUndefined && hasOurType && !hasOtherTypes) {
            fixes.add(
              JSFixFactory.getInstance().createInsertTypeGuardFix(
                expr,
                new JSNullType(expressionJSType.getSource()),
                new TypeScriptTypeGuardFixHelper.JSTypeGuardFixData(TypeGuardSurroundKind.IfStatement, null, null, true, TypeScriptTypeGuardFixHelper.canSimplifyNullCheck(Collections.singletonList(declaredJSType)))
              )
            );
          }
        }
      } else {
        fixes.add(insertCastFix);
      }
    }

    // For TypeScript object literals checked against a non-primitive type, an implement-members
    // fix with flag false is always offered. The variant with flag true is offered first, and only
    // when the declared record has an optional property.
    if (holder != null && holder.isTypeScript && expr instanceof JSObjectLiteralExpression && !(declaredJSType instanceof JSPrimitiveType)) {
      if (declaredJSType.asRecordType().getProperties().stream().anyMatch(p -> p.isOptional())) {
        fixes.add(JSFixFactory.getInstance().createImplementMembersFix(expr, true));
      }
      fixes.add(JSFixFactory.getInstance().createImplementMembersFix(expr, false));
    }

    // When the expression is exactly a Promise-like generic whose single argument fits the
    // declared type, as with Promise<string> where string is expected, an insert-await fix is
    // offered.
    if (expressionJSType instanceof JSGenericTypeImpl && JSTypeUtils.isExactlyPromiseLikeType(expressionJSType)) {
      final JSType promiseArg = JSTypeUtils.getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl) expressionJSType, t -> true, false);
      if (promiseArg != null && declaredJSType.isDirectlyAssignableType(promiseArg, context)) {
        fixes.add(JSFixFactory.getInstance().createInsertAwaitFix(expr, false));
      }
    }

    ContainerUtil.addIfNotNull(fixes,
                               ValidateTypesUtil.tryCreateInheritanceFix(declaredTypeText, expressionType, expr));

    // Whether the owner's dialect supports type annotations decides between signature or type
    // fixes and JSDoc fixes below.
    boolean hasTypes = DialectDetector.hasFeature(elementToChangeTypeOf, JSLanguageFeature.TYPES);

    if (elementToChangeTypeOf instanceof JSVariable) {
      // A void expression type ends the method here, so no owner-based fix, not even a JSDoc one,
      // is offered.
      if (expressionJSType instanceof JSVoidType) {
        return fixes;
      }

      JSVariable variable = (JSVariable) elementToChangeTypeOf;
      boolean hasJSDoc = variable.hasJSDoc();

      // A parameter counts as documented if either it or its declaring function has JSDoc. With
      // type syntax, a mismatch inside a call's argument list offers a signature change for that
      // call; elsewhere only this parameter is retyped to the expression's type.
      if (elementToChangeTypeOf instanceof JSParameter) {
        final JSParameter parameter = (JSParameter) elementToChangeTypeOf;
        final JSFunction function = parameter.getDeclaringFunction();
        if (function != null) {
          hasJSDoc = hasJSDoc || function.hasJSDoc();

          if (hasTypes) {
            if (expr.getParent() instanceof JSArgumentList) {
              fixes.add(JSFixFactory.getInstance().changeSignatureFix(function, (JSArgumentList)expr.getParent()));
            } else {
              fixes.add(changeSignatureForSingleParameterFix(function, parameter.getName(), expressionType));
            }
          }
        }
      } else if (hasTypes) {
        fixes.add(ValidateTypesUtil.changeTypeFix(variable, expressionType, "javascript.fix.change.type"));
      }
      // The JSDoc fix is used only where the dialect has no type syntax, the declared type comes
      // from a strict source, and some JSDoc is present.
      if (!hasTypes && declaredJSType.getSource().isStrict() && hasJSDoc) {
        fixes.add(new ChangeJSDocTypeFix((JSVariable)elementToChangeTypeOf, expressionJSType));
      }
    } else if (elementToChangeTypeOf instanceof JSFunction) {
      // The new return type is derived from the expression type in the function's context, not
      // copied from it.
      JSFunction function = (JSFunction) elementToChangeTypeOf;
      JSType typeToUse = TypeFromUsageDetector.getReturnTypeInContext(expressionJSType, null, null, function);

      if (hasTypes) {
        // A function, or the field that holds it, that takes part in a member hierarchy gets a
        // signature change instead of a direct return-type edit.
        if (JSInheritanceUtil.participatesInMemberHierarchy(function.getParent() instanceof JSField ? (JSField)function.getParent() : function)) {
          fixes.add(JSFixFactory.getInstance().changeSignatureFix(function, Collections.emptyMap(), expressionType));
        }
        else {
          fixes.add(
            ValidateTypesUtil.changeTypeFix(function, formatTypeForFix(typeToUse, holder), "javascript.fix.set.method.return.type")
          );
        }
      } else if (function.hasJSDoc()) {
        fixes.add(new ChangeJSDocTypeFix(function, typeToUse));
      }
    }
    return fixes;
  }

  /**
   * Variables that do not require type checking are accepted at once. An optional variable's type
   * gets undefined added, so undefined can be assigned to it, and literal widening is always on
   * here.
   */
  public boolean checkExpressionIsAssignableToVariable(final JSVariable p, @Nullable final JSExpression expr,
                                                       @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String problemKey) {
    if (!p.requiresTypeChecking()) return true;
    JSType variableType = p.getJSType();

    if (p instanceof JSOptionalOwner && ((JSOptionalOwner) p).isOptional()) {
      variableType = TypeScriptTypeGuard.wrapWithUndefined(variableType, null);
    }

    return checkExpressionIsAssignableToTypeAndReportError(
        expr,
        variableType,
        problemKey,
        p,
        true
      );
  }

  /**
   * Checks a return statement or an arrow function's expression body against the nearest enclosing
   * function's return type, taken from the function's hierarchy. Without a function or a return
   * type nothing is checked.
   */
  public void checkTypesInReturnStatement(@NotNull JSElement returnStatementOrShorthandArrowFunctionExpression) {
    JSFunction fun = (JSFunction)PsiTreeUtil.getParentOfType(returnStatementOrShorthandArrowFunctionExpression, JSFunction.class);
    if (fun == null) return;

    JSType returnType = JSFunctionImpl.evaluateReturnTypeFromHierarchy(fun);
    if (returnType == null) {
      return;
    }

    // In a dialect without type syntax the check runs only when the function has a doc comment. An
    // unknown dialect does not stop it.
    DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(fun);
    if (dialectOptionHolder != null && !dialectOptionHolder.hasFeature(JSLanguageFeature.TYPES) &&
        JSDocumentationUtils.findFunctionComment(fun) == null) {
      return;
    }

    // In a generator the value is checked against the iterable's component type when one can be
    // found; otherwise the declared type is kept.
    if (fun.isGenerator()) {
      JSType iterableComponentType = JSTypeUtils.getIterableComponentType(returnType);
      if (iterableComponentType != null) {
        returnType = iterableComponentType;
      }
    }

    if (fun.isAsync()) {
      returnType = getAsyncFunctionReturnTypeForValidation(fun, returnType);
    }

    JSExpression expression;
    // A bare return goes to the empty-return check and stops there. A shorthand arrow body is
    // itself the expression to check.
    if (returnStatementOrShorthandArrowFunctionExpression instanceof JSReturnStatement) {
      expression = ((JSReturnStatement)returnStatementOrShorthandArrowFunctionExpression).getExpression();

      if (expression == null) {
        checkEmptyReturnStatement((JSReturnStatement)returnStatementOrShorthandArrowFunctionExpression, fun, returnType);
        return;
      }
    } else {
      expression = (JSExpression) returnStatementOrShorthandArrowFunctionExpression;
    }

    // Against a void return type, any expression with a known non-void type is reported with fixes
    // to remove it or to set the return type. A null or void actual type falls through to the
    // general check.
    if (returnType instanceof JSVoidType) {
      final JSType actualType = JSResolveUtil.getExpressionJSType(expression);

      if (actualType != null && !(actualType instanceof JSVoidType)) {
        registerProblem(returnStatementOrShorthandArrowFunctionExpression,
                        JavaScriptBundle.message("javascript.cannot.return.expression.from.function.with.void.result.type"),
                        ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(returnStatementOrShorthandArrowFunctionExpression),
                        ValidateTypesUtil.removeASTNodeFix(expression, "javascript.cannot.return.expression.from.function.with.void.result.type.fix"),
                        ValidateTypesUtil.changeTypeFix(fun, actualType.getTypeText(JSType.TypeTextFormat.CODE),
                                                        "javascript.fix.set.method.return.type"));
        return;
      }
    }

    checkExpressionIsAssignableToTypeAndReportError(
      expression, returnType,
      "javascript.returned.expression.type.mismatch",
      fun, true);
  }

  /**
   * Reports a bare return only when the helper finds an empty return unacceptable for this
   * function and return type; the message names the required type.
   */
  private void checkEmptyReturnStatement(@NotNull JSReturnStatement node,
                                         @NotNull JSFunction function,
                                         @NotNull JSType returnType) {
    if (!ValidateTypesUtil.emptyReturnIsAcceptable(function, returnType)) {
      String message = JavaScriptBundle.message("javascript.validation.message.return.value.of.type.is.required",
                                                returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
      ProblemHighlightType highlightType = ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node);
      registerProblem(node, message, highlightType);
    }
  }

  /**
   * Lets an async function return either the promise or its content. For Promise<string> the check
   * uses Promise<string> | string. Without a promise component, the declared type is joined with
   * an any type that keeps the source's strictness.
   */
  protected @NotNull JSType getAsyncFunctionReturnTypeForValidation(@NotNull JSFunction function, @NotNull JSType declaredType) {
    declaredType = JSTypeUtils.getValuableType(declaredType);
    JSType componentType = JSTypeUtils.getPromiseComponentTypeOrNull(declaredType);

    final JSTypeSource typeSource = declaredType.getSource();

    if (componentType != null) {
      return JSCompositeTypeFactory.createUnionType(typeSource, declaredType, componentType);
    }

    return JSCompositeTypeFactory.createUnionType(typeSource, declaredType, JSAnyType.get(function, typeSource.isStrict()));
  }

  /**
   * Resolves the dialect from the context element and formats the type with the private overload.
   */
  public static @NotNull String formatTypeForFix(@NotNull JSType jsType, @NotNull PsiElement context) {
    return formatTypeForFix(jsType, DialectDetector.dialectOfElement(context));
  }

  /**
   * ActionScript fixes use the resolved type text; every other dialect, including an unknown one,
   * uses the code form of the type text.
   */
  private static @NotNull String formatTypeForFix(@NotNull JSType jsType, @Nullable DialectOptionHolder holder) {
    if ((holder != null && holder.isECMA4)) {
      return jsType.getResolvedTypeText();
    }

    final String typeText = jsType.getTypeText(JSType.TypeTextFormat.CODE);
    return typeText;
  }

  /**
   * Does nothing at this level; subclasses may override it.
   */
  public void checkTypesInForIn(@NotNull JSForInStatement node) {
  }

  /**
   * Carries the report text, an optional range inside the expression (null leaves the range to the
   * reporter) and extra fixes tied to the failure chain.
   */
  private static class AssignableInfoData {
    final @NotNull String message;
    final @Nullable TextRange range;
    final @NotNull List<LocalQuickFix> fixes;

    private AssignableInfoData(@NotNull String message) {
      this(message, null);
    }

    private AssignableInfoData(@NotNull String message, @Nullable TextRange range) {
      this(message, range, Collections.emptyList());
    }

    private AssignableInfoData(@NotNull String message, @Nullable TextRange range, @NotNull List<LocalQuickFix> fixes) {
      this.message = message;
      this.range = range;
      this.fixes = fixes;
    }
  }

  /**
   * Maximum number of detail lines taken from the failure chain. A chain longer than this plus one
   * also gets a leading "..." line.
   */
  private static final int ERROR_COUNT_LIMIT = 3;

  /**
   * Starts from the bundle message for problemKey. A detailed chain is built only for a known,
   * non-ActionScript dialect where at least one type is not plain JavaScript. For TypeScript it
   * also needs the external service to be off, or unit test mode.
   */
  private static @NotNull AssignableInfoData buildAssignableErrorMessage(@NotNull JSExpression expression, @NotNull JSType jsType, @NotNull JSType expressionType, @Nullable DialectOptionHolder holder, @NotNull String problemKey, @Nullable ProcessingContext context) {
    final Project project = expression.getProject();

    String jsTypeText = jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
    String expressionTypeText = expressionType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
    String simpleMessage = JavaScriptBundle.message(problemKey, jsTypeText, expressionTypeText);
    if (holder != null &&
        !holder.isECMA4 &&
        (!holder.isTypeScript || !TypeScriptCompilerSettings.getSettings(project).useService() || ApplicationManager.getApplication().isUnitTestMode()) &&
        (!jsType.isJavaScript() || !expressionType.isJavaScript())) {
      // Works on a copy of the context without the earlier comparing cache. Tracking is then
      // started and a fresh cache is installed, so the second comparison can record why the types
      // fail.
      if (context == null) context = new ProcessingContext();
      else context = JSTypeBaseImpl.copyProcessingContextWithoutComparingCache(context);
      JSTypeAssignableErrorMessage.startTracking(context);
      context.put(JSTypeComparingContextService.TYPE_COMPARATOR, new JSTypeComparingCache());

      // If the tracked comparison now succeeds, the two comparisons disagree. That is logged as an
      // error, and only the simple message is used.
      if (JSResolveUtil.isAssignableJSType(jsType, expressionType, context)) {
        Logger.getInstance(JSTypeChecker.class).error(
          "Comparing returned different value without cache in " +
          expression.getContainingFile().getVirtualFile().getPath() +
          ": " +
          jsTypeText +
          ", " +
          expressionTypeText
        );
        return new AssignableInfoData(simpleMessage);
      }
      List<JSTypeAssignableErrorMessage> texts = context.get(JSTypeAssignableErrorMessage.NOT_ASSIGNABLE_CHAIN_KEY);
      if (texts == null || texts.isEmpty()) return new AssignableInfoData(simpleMessage);
      String tautologyMessage = JavaScriptBundle.message("javascript.type.is.not.assignable.to.type",
                                                         jsTypeText,
                                                         expressionTypeText);
      // The chain is reversed, and its first three entries are kept before the generic
      // not-assignable text and duplicates are removed. So fewer than three lines may show: with
      // five entries, "..." is added and at most three lines follow.
      Stream<String> distinct = ContainerUtil.reverse(texts).stream().limit(ERROR_COUNT_LIMIT).map(el -> el.getText()).filter(s -> !s.equals(tautologyMessage)).distinct();

      StringBuilder result = new StringBuilder();
      result.append("<html>");
      result.append(simpleMessage);
      // The separator is a mutable builder, and every detail line appends two more spaces to it,
      // so indentation grows by one step per line. The first line gets two &nbsp;, the second four
      // and the third six.
      StringBuilder separator = new StringBuilder("<br>");
      if (texts.size() > ERROR_COUNT_LIMIT + 1) {
        result.append(separator).append("...");
      }
      String spaces = "&nbsp;&nbsp;";
      // Each detail line is XML-escaped because the message is rendered as HTML.
      distinct.forEach(el -> result.append(separator.append(spaces)).append(XmlUtil.escape(el)));
      result.append("</html>");
      List<LocalQuickFix> fixes = new SmartList<>();
      // Every chain entry with a problem key may add fixes, not only the entries shown in the
      // message.
      for (JSTypeAssignableErrorMessage text : texts) {
        Pair<String, String[]> keyAndArgs = text.getProblemKeyAndArgs();
        if (keyAndArgs == null) continue;
        addFixesByInfoKey(jsType, expression, fixes, keyAndArgs.first, keyAndArgs.second);
      }
      // A custom highlight range is used only when the chain has exactly one entry.
      return new AssignableInfoData(result.toString(), texts.size() == 1 ? texts.get(0).getCustomErrorRange(expression): null, fixes);
    }
    return new AssignableInfoData(simpleMessage);
  }

  /**
   * Only the known-props key is handled. Its single argument is a comma-separated list of quoted
   * names, so 'a', 'b' becomes [a, b]. Each union or intersection member, unwrapped from its
   * generic, that resolves to exactly one class that is not a type alias gets a fix adding those
   * members to it.
   */
  private static void addFixesByInfoKey(@NotNull JSType jsType,
                                        @NotNull JSExpression expression,
                                        List<LocalQuickFix> fixes,
                                        @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String key,
                                        String[] second) {
    switch (key) {
      case "javascript.known.props.only":
        if (expression instanceof JSObjectLiteralExpression && second.length == 1) {
          String desc = second[0];
          List<String> names = ContainerUtil.map(StringUtil.split(desc, ","), s -> StringUtil.unquoteString(s.trim(), '\''));
          JSType valuableType = JSTypeUtils.getValuableType(jsType);
          List<JSType> allTypes = valuableType instanceof JSUnionOrIntersectionType ? ((JSUnionOrIntersectionType)valuableType).getTypes(): Collections.singletonList(valuableType);
          for(JSType type:allTypes) {
            if (type instanceof JSGenericTypeImpl) type = ((JSGenericTypeImpl)type).getType();
            if (type instanceof JSResolvableType) {
              Collection<JSClass> classes = ((JSResolvableType)type).resolveType().getDeclarationsOfType(JSClass.class);
              if (classes.size() == 1 && !(classes.iterator().next() instanceof TypeScriptTypeAlias)) {
                fixes.add(JSFixFactory.getInstance().createAddTypeMembersByLiteralFix((JSObjectLiteralExpression)expression, names, classes.iterator().next()));
              }
            }
          }
        }
        break;
    }
  }

  /**
   * Builds a signature change that retypes only the named parameter and passes null for the return
   * type.
   */
  private static LocalQuickFix changeSignatureForSingleParameterFix(final JSFunction function, final String name, final String type) {
    final Map<String, String> parameters = ContainerUtil.newHashMap(Pair.create(name, type));
    return JSFixFactory.getInstance().changeSignatureFix(function, parameters, null);
  }
}
