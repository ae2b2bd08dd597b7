/*
 * Checks whether JavaScript-family expressions can be assigned to an expected type and reports
 * mismatches, with quick fixes, through the reporter given at construction. Variable initialisers,
 * return statements and shorthand arrow bodies enter through their own public methods; all of them
 * reach the seven-argument checkExpressionIsAssignableToType. That method first drops cases that
 * cannot be judged, then asks JSResolveUtil.isAssignableJSType, and on failure tries several
 * exemptions before getFixes builds the fixes and the problem is reported. Protected hooks let
 * subclasses change the skip rules, how expression types are evaluated, how problems are reported,
 * the async return type and the inspection id.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeGuardFixHelper;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.TypeGuardSurroundKind;
import com.intellij.lang.javascript.inspections.JSValidateTypesInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.DefaultTypeProvider;
import com.intellij.lang.javascript.validation.fixes.ChangeJSDocTypeFix;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class JSTypeChecker {

  /**
   * Receives every problem this checker finds; each one is tagged with the id from
   * getValidateTypesInspectionId.
   */
  @NotNull
  protected final JSProblemReporter<?> myReporter;

  public JSTypeChecker(@NotNull JSProblemReporter<?> reporter) {
    myReporter = reporter;
  }

  /**
   * Final, so every report takes the same route and carries the current inspection id; subclasses
   * can change the id but not where problems go.
   */
  public final void registerProblem(PsiElement place,
                                    String message,
                                    @Nullable final ProblemHighlightType highlightType, 
                                    LocalQuickFix... fixes) {
    myReporter.registerProblem(place, message, highlightType, getValidateTypesInspectionId(), fixes);
  }

  /**
   * Takes the expected type as text. A null text or "*" returns without any check, so "*" acts as
   * "accept anything"; other text is parsed into a JSType whose source is built from expr.
   */
  public final void checkExpressionIsAssignableToType(final JSExpression expr, final String type, String problemKey,
                                                      @Nullable PsiElement elementToChangeTypeOf, final boolean widenLiteralTypes) {
    if (type == null || "*".equals(type)) return;
    checkExpressionIsAssignableToType(expr, JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(expr)), problemKey, elementToChangeTypeOf, widenLiteralTypes);
  }

  /**
   * Calls the full check with no type owner and no ProcessingContext, and drops its boolean
   * result.
   */
  public final void checkExpressionIsAssignableToType(JSExpression expr,
                                                      @Nullable JSType jsType,
                                                      String problemKey,
                                                      @Nullable PsiElement elementToChangeTypeOf, 
                                                      final boolean widenLiteralTypes) {
    checkExpressionIsAssignableToType(expr, jsType, null, problemKey, elementToChangeTypeOf, null, widenLiteralTypes);
  }

  /**
   * @param typeOwner purposed to provide a link of highlighting to particular type declaration
   */
  @SuppressWarnings({"ConstantConditions"})
  public boolean checkExpressionIsAssignableToType(JSExpression expr,
                                                   @Nullable JSType jsType,
                                                   @Nullable PsiElement typeOwner,
                                                   String problemKey,
                                                   @Nullable PsiElement elementToChangeTypeOf,
                                                   @Nullable ProcessingContext context, 
                                                   final boolean widenLiteralTypes) {
    // Past this point both expr and jsType are non-null, because canSkipTypeChecking returns true
    // for either being null; the failure path below dereferences jsType without checking it again.
    if (canSkipTypeChecking(expr, jsType)) return true;
    final PsiFile containingFile = expr.getContainingFile();

    final JSType expressionJSType = getExpressionTypeForChecking(expr, widenLiteralTypes);

    // An expression whose type cannot be evaluated counts as assignable, so unknown code is never
    // flagged.
    if (expressionJSType == null) {
      return true;
    }

    if (skipByExpressionType(expr, expressionJSType)) return true;

    // outside TypeScript, skip checks of static types
    if (!DialectDetector.isTypeScript(containingFile)
        && expressionJSType instanceof JSNamedType && ((JSNamedType) expressionJSType).isStaticOrInstance() == JSContext.STATIC) {
      return true;
    }

    final boolean typeScript = DialectDetector.isTypeScript(containingFile);
    // In TypeScript, an expression type that does not come from a strict source passes without
    // comparison; only strict expression types are checked.
    if (typeScript && !expressionJSType.getSource().isStrict()) {
      return true;
    }

    final DialectOptionHolder holder = DialectDetector.dialectOfFile(containingFile);
    // Even when the types are assignable, an ECMA4 file still gets an error if null is given to a
    // numeric type. That error reports an implicit coercion, carries no fixes and makes the method
    // return false.
    if (JSResolveUtil.isAssignableJSType(jsType, expressionJSType, context)) {
      final String expressionType = expressionJSType.getResolvedTypeText();
      boolean ecma = holder != null && holder.isECMA4;
      if (ecma && jsType != null && ValidateTypesUtil.checkIfNullIsAssignedToNumeric(expr, jsType.getTypeText(), expressionType)) {
        registerExpressionNotAssignableToType(
          expr, typeOwner,
          JSBundle.message("javascript.expression.type.implicitly.coerced.to.unrelated.type", jsType.getResolvedTypeText(), expressionType),
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING
        );
        return false;
      }
      return true;
    }
    else {
      // Allow assignment to typed object from object literal with obvious possibility of automatic type mapping
      final PsiElement expressionTypeSource = expressionJSType.getSource().getSourceElement();
      // Only an empty object literal `{}` passes against a record-like expected type, and only if
      // it is not a call argument, a returned value or a function-expression body. For example,
      // `var p: Point = {}` passes, but `f({})` is still checked.
      if (expressionTypeSource instanceof JSObjectLiteralExpression &&
          !(expr.getParent() instanceof JSArgumentList) &&
          !(expr.getParent() instanceof JSReturnStatement) &&
          !(expr.getParent() instanceof JSFunctionExpression) &&
          ((JSObjectLiteralExpression)expressionTypeSource).getProperties().length == 0 &&
          JSTypeUtils.getValuableType(jsType) instanceof JSRecordType
      ) {
        return true;
      }

      // Allow access to Proxy subclass instance unknown member via most generic operator/XML access/call
      JSExpression exprToCheckForProxy = expr;

      // Finds the object being accessed. A call `a.b()` is reduced to `a.b`, and a reference is
      // then reduced to its qualifier `a`, whose type is tested below.
      if (exprToCheckForProxy instanceof JSCallExpression) exprToCheckForProxy = ((JSCallExpression)exprToCheckForProxy).getMethodExpression();
      // For a `new` expression whose method expression is an array literal, the Proxy exemption is
      // not tried at all.
      if (expr instanceof JSNewExpression && exprToCheckForProxy instanceof JSArrayLiteralExpression) exprToCheckForProxy = null;

      if (exprToCheckForProxy instanceof JSReferenceExpression) exprToCheckForProxy = ((JSReferenceExpression)exprToCheckForProxy).getQualifier();

      // Literal qualifiers such as `[1]` in `[1].length` are not tested for the Proxy exemption.
      if (exprToCheckForProxy != null &&
          !(exprToCheckForProxy instanceof JSLiteralExpression /*e.g. ([1])*/)) {

        final String typeOfImmediateTarget = JSResolveUtil.getQualifiedExpressionType(exprToCheckForProxy, containingFile);
        if (typeOfImmediateTarget != null) {
          final PsiElement typeOfTarget = JSResolveUtil.findType(typeOfImmediateTarget, exprToCheckForProxy, true);
          if (typeOfTarget instanceof JSClass) {
            // Access through an XML or XMLList target always passes. In plain JavaScript, `this`
            // inside an XML-backed class also passes.
            if ("XML".equals(typeOfImmediateTarget) || "XMLList".equals(typeOfImmediateTarget) ||
                (DialectDetector.isJavaScript(containingFile) && typeOfTarget instanceof XmlBackedJSClass && expr instanceof JSThisExpression))
            {
              return true;
            }

            // Looks up flash.utils.Proxy with the ECMA L4 class resolver, in the target class's
            // resolve scope. Any target class that inherits from it passes, so unknown members
            // reached through such instances are not flagged.
            final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4)
              .getClassResolver();
            final PsiElement parentClass = resolver.findClassByQName("flash.utils.Proxy",
                                                                                  typeOfTarget.getResolveScope());
            if (parentClass instanceof JSClass &&
                JSInheritanceUtil.isParentClass((JSClass)typeOfTarget, (JSClass)parentClass, false)) {
              return true;
            }
          }
        }
      }

      // Fixes are built only here, on the failure path, so passing checks never pay for them.
      final Collection<LocalQuickFix> fixes = getFixes(expr, jsType, elementToChangeTypeOf, containingFile, expressionJSType, holder);

      // The message for problemKey gets the expected type as its first argument and the actual
      // expression type as its second, both in presentable form.
      registerExpressionNotAssignableToType(
        expr, typeOwner, JSBundle.message(problemKey,
                                          jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                                          expressionJSType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
        ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(expr),
        fixes.toArray(new LocalQuickFix[fixes.size()])
      );
      return false;
    }
  }

  /**
   * Hook that runs after the expression type is known; the default skips nothing.
   */
  protected boolean skipByExpressionType(@NotNull JSExpression expr, @Nullable JSType expressionJSType) {
    return false;
  }

  /**
   * Hook for reporting a mismatch. The default ignores typeOwner and reports on the expression
   * itself.
   */
  protected void registerExpressionNotAssignableToType(final JSExpression expr,
                                                       @Nullable PsiElement typeOwner,
                                                       String message,
                                                       final ProblemHighlightType problemHighlightType, LocalQuickFix... fixes) {
    registerProblem(expr, message, problemHighlightType, fixes);
  }

  @Nullable
  private JSType getExpressionTypeForChecking(@Nullable final JSExpression expr, final boolean widenLiteralTypes) {
    final JSType expressionJSType = getExpressionType(expr);

    // With widening on and a contextual expected type present, enum and literal expression types
    // are expanded against that contextual type before the comparison. Otherwise the raw evaluated
    // type is used.
    if (expr != null && widenLiteralTypes) {
      final JSType contextual = JSDialectSpecificHandlersFactory.findExpectedType(expr, JSExpectedTypeKind.CONTEXTUAL);
      return JSTypeUtils.expandEnumAndLiteralTypeByExpectedType(expressionJSType, contextual);
    }
    return expressionJSType;
  }

  @Nullable
  protected JSType getExpressionType(JSExpression expr) {
    final JSType evaluatedType = JSResolveUtil.getExpressionJSType(expr);
    return JSCompositeTypeImpl.optimizeTypeIfComposite(evaluatedType);
  }

  /**
   * Skips when either argument is null, or when the expected type is always assignable or is the
   * static side of a named type. It also skips when the expected type comes from neither an ECMA
   * nor a strict source and contains no function type.
   */
  protected boolean canSkipTypeChecking(JSExpression expr, @Nullable JSType jsType) {
    if (jsType == null || expr == null || JSTypeCastUtil.isAlwaysAssignableType(jsType)) {
      return true;
    }
    if (jsType instanceof JSNamedType && ((JSNamedType) jsType).isStaticOrInstance() == JSContext.STATIC) {
      return true;
    }
    if (!jsType.getSource().isEcma() && !jsType.getSource().isStrict() && !JSTypeUtils.hasFunctionType(jsType)) {
      return true; // unknown type, skip the error
    }
    return false;
  }

  /**
   * Collects fixes for a failed check. Which fixes appear depends on the file's dialect flags, the
   * shape of the expression type and whether elementToChangeTypeOf is a variable, parameter or
   * function; with a null holder only the inheritance fix and the change-type branches below can
   * add anything.
   */
  @NotNull
  private static Collection<LocalQuickFix> getFixes(final JSExpression expr,
                                                    @NotNull final JSType declaredJSType, @Nullable final PsiElement elementToChangeTypeOf,
                                                    final PsiFile containingFile, final JSType expressionJSType,
                                                    @Nullable final DialectOptionHolder holder) {
    final String expressionType = expressionJSType.getResolvedTypeText();
    final boolean ecma = holder != null && holder.isECMA4;

    Collection<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();

    // ECMA4 uses the resolved type text and other dialects use code-format text; this string feeds
    // the cast fix and the inheritance fix.
    String type = ecma ? declaredJSType.getResolvedTypeText() : declaredJSType.getTypeText(JSType.TypeTextFormat.CODE);

    // A cast fix is offered in any ECMA4 file, and in TypeScript only when the expected type is a
    // named type.
    if (holder != null && (holder.isTypeScript && declaredJSType instanceof JSNamedType || holder.isECMA4)) {
      final LocalQuickFix insertCastFix = ValidateTypesUtil.jsInsertCastFix(type, holder);

      fixes.add(insertCastFix);

      if (holder.isTypeScript) {
        // Type-guard fixes are offered only when one type is directly assignable to the other in
        // either direction; each such case gets both an if-statement form and a ternary form.
        if (declaredJSType.isDirectlyAssignableType(expressionJSType, null) ||
            expressionJSType.isDirectlyAssignableType(declaredJSType, null)) {
          fixes.add(
            JSFixFactory.getInstance().createInsertTypeGuardFix(
              expr, declaredJSType, TypeGuardSurroundKind.IfStatement, null,
              false, true
            )
          );

          fixes.add(
            JSFixFactory.getInstance().createInsertTypeGuardFix(
              expr, declaredJSType, TypeGuardSurroundKind.Ternary, null,
              false, true
            )
          );
        }

        // For a union such as `string | null` assigned to `string`, the loop sets hasOurType and
        // hasNullOrUndefined, so a null-check guard is offered. For `string | number | null`,
        // hasOtherTypes is also set and no guard is added.
        if (expressionJSType instanceof JSCompositeTypeImpl) {
          final List<JSType> types = ((JSCompositeTypeImpl)expressionJSType).getTypes();
          boolean hasNullOrUndefined = false, hasOurType = false, hasOtherTypes = false;

          for(JSType part: types) {
            if (part.isEquivalentTo(declaredJSType, null, true)) {
              hasOurType = true;
            } else if (part instanceof JSNullType || part instanceof JSUndefinedType) {
              hasNullOrUndefined = true;
            } else {
              hasOtherTypes = true;
            }
          }

          if (hasNullOrUndefined && hasOurType &&
              !hasOtherTypes // to avoid circular fixes with insert undefined/null part of composite type
              ) {
            fixes.add(
              JSFixFactory.getInstance().createInsertTypeGuardFix(
                expr, new JSNullType(expressionJSType.getSource()), TypeGuardSurroundKind.IfStatement, null,
                true, TypeScriptTypeGuardFixHelper.canSimplifyNullCheck(Collections.singletonList(declaredJSType))
              )
            );
          }
        }
      }
    }

    // A TypeScript object literal that fails the check also gets a fix to implement the expected
    // type's members.
    if (holder != null && holder.isTypeScript && expr instanceof JSObjectLiteralExpression) {
      fixes.add(JSFixFactory.getInstance().createImplementMembersFix(expr, declaredJSType));
    }

    // The inheritance fix is added only when ValidateTypesUtil can build one for this pair of
    // types.
    ContainerUtil.addIfNotNull(fixes, ValidateTypesUtil.tryCreateInheritanceFix(type, expressionType, expr));

    // Change-type fixes apply only when the caller passed an element whose type may be changed,
    // either a variable or a function.
    if (elementToChangeTypeOf instanceof JSVariable) {
      PsiComment docComment = null;

      if (elementToChangeTypeOf instanceof JSParameter) {
        final JSFunction function = PsiTreeUtil.getParentOfType(elementToChangeTypeOf, JSFunction.class);
        if (function != null) {
          if (ecma) {
            // In ECMA4, a parameter is retyped through a signature change. The type provider
            // returns the expression's type for this parameter and the default type for every
            // other one.
            Function<JSParameterListElement, String> typeProvider = new DefaultTypeProvider() {
              @Override
              public String fun(JSParameterListElement parameter) {
                if (parameter == elementToChangeTypeOf) return expressionType;
                return super.fun(parameter);
              }
            };

            LocalQuickFix fix = ValidateTypesUtil.changeSignatureFix(function, typeProvider, null);
            fixes.add(fix);
          } else if (elementToChangeTypeOf.getContainingFile() == containingFile) {
            docComment = JSDocumentationUtils.findDocComment(elementToChangeTypeOf);
            if (docComment == null) {
              docComment = JSDocumentationUtils.findFunctionComment(function);
            }
          }
        }
      } else {
        if (ecma) {
          final JSVariable var = (JSVariable)elementToChangeTypeOf;
          if (!(expressionJSType instanceof JSVoidType)) { // no change-type fix for a void expression
            fixes.add(ValidateTypesUtil.changeTypeFix(var, expressionType, "javascript.fix.change.type"));
          }
        }
        else {
          docComment = JSDocumentationUtils.findDocComment(elementToChangeTypeOf);
        }
      }

      // A JSDoc type fix needs a non-ECMA4 file, a strict expected type and a doc comment found
      // above; non-strict expected types get no JSDoc fix.
      if (!ecma && declaredJSType.getSource().isStrict() && docComment != null) {
        fixes.add(new ChangeJSDocTypeFix((JSVariable)elementToChangeTypeOf, docComment, expressionJSType));
      }
    } else if (elementToChangeTypeOf instanceof JSFunction) {
      final JSFunction function = (JSFunction)elementToChangeTypeOf;
      if (ecma) {
        // A function that takes part in an inheritance hierarchy gets a signature change with
        // expressionType as the new return type. Other functions get a plain change of the return
        // type.
        if (JSInheritanceUtil.participatesInHierarchy(function)) {
          LocalQuickFix fix = ValidateTypesUtil.changeSignatureFix(function, new DefaultTypeProvider(), expressionType);
          fixes.add(fix);
        } else {
          fixes.add(ValidateTypesUtil.changeTypeFix(function, expressionType, "javascript.fix.set.method.return.type"));
        }
      } else {
        final PsiComment comment = JSDocumentationUtils.findDocComment(function);
        // An async function's JSDoc fix wraps the expression type in a Promise, so returning a
        // number suggests a Promise of number.
        JSType typeToUse = ES6PsiUtil.isAsyncContext(function)
                           ? JSTypeUtils.wrapInPromiseType(expressionJSType)
                           : expressionJSType;

        if (comment != null) {
          fixes.add(new ChangeJSDocTypeFix(function, comment, typeToUse));
        }
      }
    }
    return fixes;
  }

  /**
   * Checks against the variable's declared type, with literal widening on. The variable is offered
   * as the change target only when allowChangeVariableTypeFix is true.
   */
  public void checkExpressionIsAssignableToVariable(JSVariable variable,
                                                    JSExpression expr,
                                                    PsiFile containingFile,
                                                    @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String problemKey, final boolean allowChangeVariableTypeFix) {
    checkExpressionIsAssignableToType(expr, variable.getType(), problemKey, allowChangeVariableTypeFix ? variable : null, true);
  }

  /**
   * Accepts either a return statement or the body expression of a shorthand arrow function, and
   * checks it against the enclosing function's return type.
   */
  public void checkTypesInReturnStatement(@NotNull final JSElement returnStatementOrShorthandArrowFunctionExpression) {
    JSFunction fun = PsiTreeUtil.getParentOfType(returnStatementOrShorthandArrowFunctionExpression, JSFunction.class);
    if (fun == null) return;

    // The return type comes from the function or its hierarchy; when none can be found, nothing is
    // checked.
    JSType returnType = JSFunctionImpl.evaluateReturnTypeFromHierarchy(fun);
    if (returnType == null) return;

    final JSExpression expression;
    if (returnStatementOrShorthandArrowFunctionExpression instanceof JSReturnStatement) {
      expression = ((JSReturnStatement) returnStatementOrShorthandArrowFunctionExpression).getExpression();
      // A bare `return;` has no expression, so it goes to the empty-return check instead of the
      // assignability check.
      if (expression == null) {
        // Return statement without expression
        checkEmptyReturnStatement((JSReturnStatement)returnStatementOrShorthandArrowFunctionExpression, fun, returnType);
        return;
      }
    }
    else {
      expression = (JSExpression)returnStatementOrShorthandArrowFunctionExpression;
    }

    // For a void function, any value of known non-void type is reported with fixes to remove the
    // expression or set the return type. It then returns, so the general check cannot report the
    // same value twice.
    if (returnType instanceof JSVoidType) {
      JSType actualType = JSResolveUtil.getExpressionJSType(expression);
      if (actualType != null && !(actualType instanceof JSVoidType)) {
        registerProblem(
          returnStatementOrShorthandArrowFunctionExpression,
          JSBundle.message("javascript.cannot.return.expression.from.function.with.void.result.type"),
          ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(returnStatementOrShorthandArrowFunctionExpression),
          ValidateTypesUtil.removeASTNodeFix(expression, "javascript.cannot.return.expression.from.function.with.void.result.type.fix"),
          ValidateTypesUtil.changeTypeFix(fun, actualType.getTypeText(JSType.TypeTextFormat.CODE), "javascript.fix.set.method.return.type")
        );

        return;
      }
    }

    // Check 'async' return types
    if (ES6PsiUtil.isAsyncContext(fun)) {
      returnType = getAsyncFunctionReturnTypeForValidation(fun, returnType);
    }

    // The function is passed as the change target, so getFixes can offer return-type or signature
    // fixes.
    checkExpressionIsAssignableToType(expression, returnType, "javascript.returned.expression.type.mismatch", fun, true);
  }

  /**
   * Reports a bare return only when ValidateTypesUtil says an empty return does not fit this
   * function and return type. The message names the required type.
   */
  private void checkEmptyReturnStatement(@NotNull JSReturnStatement node, @NotNull JSFunction function, @NotNull JSType returnType) {
    //empty return statement
    if (!ValidateTypesUtil.emptyReturnIsAcceptable(function, returnType)) {
      String message =
        JSBundle.message("javascript.validation.message.return.value.of.type.is.required", returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
      final ProblemHighlightType highlightType = ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node);
      registerProblem(node, message, highlightType);
    }
  }

  @NotNull
  protected JSType getAsyncFunctionReturnTypeForValidation(@NotNull JSFunction function, @NotNull JSType declaredType) {
    declaredType = JSTypeUtils.getValuableType(declaredType);
    final JSType componentType = JSTypeUtils.getPromiseComponentTypeOrNull(declaredType);

    final JSTypeSource typeSource = declaredType.getSource();
    if (componentType != null) {
      return new JSCompositeTypeImpl(typeSource, declaredType, componentType);
    } else {
      return new JSCompositeTypeImpl(typeSource, declaredType, JSAnyType.get(function, typeSource.isStrict()));
    }
  }

  /**
   * Hook for the inspection id that registerProblem attaches to every report.
   */
  protected String getValidateTypesInspectionId() {
    return JSValidateTypesInspection.SHORT_NAME;
  }
}
