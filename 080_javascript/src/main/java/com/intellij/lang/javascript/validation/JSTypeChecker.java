/*
 * Checks whether a JavaScript or ActionScript expression fits an expected type, and reports a
 * mismatch through the abstract registerProblem, whose result type T the subclass chooses. The
 * string overload parses the type text and hands off to the JSType overload. That overload first
 * drops cases it does not judge: the any type, inferred non-ActionScript types, untyped TypeScript
 * expressions, XML targets and Proxy targets. It then collects dialect-specific quick fixes and
 * registers one problem. The variable and return-statement entry points feed this same path; the
 * return check first handles values returned from void functions itself.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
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
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.DefaultTypeProvider;
import com.intellij.lang.javascript.validation.fixes.ChangeJSDocTypeFix;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public abstract class JSTypeChecker<T> {

  /**
   * Records a problem on place with the given message, highlight type, level and fixes; a null
   * result is passed back, so the check methods then return null as if nothing was found.
   */
  public abstract T registerProblem(final PsiElement place,
                                    final String message,
                                    @Nullable ProblemHighlightType type,
                                    @Nullable HighlightDisplayLevel level,
                                    LocalQuickFix... fixes);

  /**
   * @return if no problem found, null
   */
  @Nullable
  public Pair<T, String> checkExpressionIsAssignableToType(final JSExpression expr,
                                                           final String typeStr,
                                                           final String problemKey,
                                                           @Nullable final PsiElement elementToChangeTypeOf) {
    // "*" denotes the any type and a null string means no declared type, so both skip the check
    // entirely.
    if (!"*".equals(typeStr) && typeStr != null) {
      return checkExpressionIsAssignableToType(expr, JSTypeUtils.createType(typeStr, JSTypeSourceFactory.createTypeSource(expr)),
                                               problemKey, elementToChangeTypeOf);
    }
    return null;
  }

  /**
   * @return if no problem found, null
   */
  @Nullable
  public Pair<T, String> checkExpressionIsAssignableToType(final JSExpression expr,
                                                           @Nullable final JSType jsType,
                                                           final String problemKey,
                                                           @Nullable final PsiElement elementToChangeTypeOf) {
    // A missing or any type accepts every value, and a null expression leaves nothing to compare.
    if (jsType == null || jsType instanceof JSAnyType || expr == null) return null;

    // Outside ActionScript, only explicitly declared expected types, or types containing a
    // function type, are enforced; other inferred types are not checked.
    if (jsType.getSource().getLanguage() != JSTypeSource.SourceLanguage.AS &&
        !jsType.getSource().isExplicitlyDeclared() &&
        !JSTypeUtils.hasFunctionType(jsType)) return null;

    final PsiFile containingFile = expr.getContainingFile();
    final JSType expressionJSType = JSResolveUtil.getExpressionJSType(expr);

    // When the expression's type cannot be evaluated, no mismatch can be shown.
    if (expressionJSType == null) return null;

    // In TypeScript files an expression whose type is only inferred is not compared.
    if (DialectDetector.isTypeScript(containingFile) && !expressionJSType.getSource().isExplicitlyDeclared()) {
      return null;
    }

    // The resolved texts feed the quick fixes and the returned pair, while the message below uses
    // the presentable texts.
    final String expressionType = expressionJSType.getResolvedTypeText();
    final String type = jsType.getResolvedTypeText();
    boolean isActionScript3 = DialectDetector.isActionScript(containingFile);

    // Assignable types pass, except in ActionScript 3 where null assigned to a numeric type gets a
    // coercion warning instead.
    if (JSResolveUtil.isAssignableJSType(jsType, expressionJSType)) {
      if (isActionScript3 &&
          ValidateTypesUtil.checkIfNullIsAssignedToNumeric(expr, jsType.getTypeText(), expressionType)) {
        final T annotation = registerProblem(expr, JSBundle.message("javascript.expression.type.implicitly.coerced.to.unrelated.type", type, expressionType),
        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, HighlightDisplayLevel.WARNING);

        // The pair carries the expression's type text along with the registered result, so callers
        // can reuse it.
        return annotation != null ? Pair.create(annotation,expressionType):null;
      }
      return null;
    }

    // Finds the object whose type decides the access: a call is replaced by its callee, and a
    // reference by its qualifier, so for a.b(c) the callee a.b yields a. A new expression whose
    // callee is an array literal has no such target.
    JSExpression exprToCheckForProxy = expr;
    if (exprToCheckForProxy instanceof JSCallExpression) {
      exprToCheckForProxy = ((JSCallExpression)exprToCheckForProxy).getMethodExpression();
      if (expr instanceof JSNewExpression && exprToCheckForProxy instanceof JSArrayLiteralExpression) {
        exprToCheckForProxy = null;
      }
    }

    if (exprToCheckForProxy instanceof JSReferenceExpression) exprToCheckForProxy = ((JSReferenceExpression)exprToCheckForProxy).getQualifier_2();

    // Literal targets, and targets whose type cannot be resolved, fall through to the normal
    // report.
    if (exprToCheckForProxy != null && !(exprToCheckForProxy instanceof JSLiteralExpression)) {
      String typeOfImmediateTarget = JSResolveUtil.getQualifiedExpressionType(exprToCheckForProxy, containingFile);

      if (typeOfImmediateTarget != null) {
        final PsiElement typeOfTarget = (JSResolveUtil.findType(typeOfImmediateTarget, exprToCheckForProxy, true));
        if (typeOfTarget instanceof JSClass) {
          // XML and XMLList targets, and this inside an XML-backed class in a JavaScript file, end
          // the check with no problem.
          if ("XML".equals(typeOfImmediateTarget) || "XMLList".equals(typeOfImmediateTarget) ||
              (DialectDetector.isJavaScript(containingFile) && typeOfTarget instanceof XmlBackedJSClass && expr instanceof JSThisExpression)
            ) {
            return null;
          }

          // The Proxy class is looked up through the ECMAScript 4 class resolver in the target's
          // resolve scope; any target class inheriting from it suppresses the mismatch.
          final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4).getClassResolver();
          final PsiElement parentClass = JSResolveUtil.unwrapProxy(resolver.findClassByQName("flash.utils.Proxy", typeOfTarget.getResolveScope()));

          if (parentClass instanceof JSClass &&
              JSInheritanceUtil.isParentClass((JSClass)typeOfTarget, (JSClass)parentClass, false)) {
            return null;
          }
        }
      }
    }

    // In ActionScript 3 the cast fix is always offered first; the inheritance fix is added only
    // when one can be built.
    Collection<LocalQuickFix> fixes = new ArrayList<>();

    if (isActionScript3) {
      final LocalQuickFix insertCastFix = ValidateTypesUtil.jsInsertCastFix(type);
      fixes.add(insertCastFix);
    }

    ContainerUtil.addIfNotNull(fixes, ValidateTypesUtil.tryCreateInheritanceFix(type, expressionType, expr));

    // For a variable, the fix depends on the dialect and on whether the variable is a function
    // parameter.
    if (elementToChangeTypeOf instanceof JSVariable) {
      PsiComment docComment = null;
      if (elementToChangeTypeOf instanceof JSParameter) {
        // The cast expects the parameter's grandparent to be its function, with the parameter list
        // in between.
        final JSFunction function = (JSFunction)elementToChangeTypeOf.getParent().getParent();

        if (isActionScript3) {
          // Returns the expression's type for this parameter only and the default type for every
          // other one, so the change-signature fix retypes just the mismatched parameter.
          final Function<JSParameter, String> typeProvider = new DefaultTypeProvider() {
            @Override
            public String fun(JSParameter parameter) {
              return parameter == elementToChangeTypeOf ? expressionType: super.fun(parameter);
            }
          };
          final LocalQuickFix fix = ValidateTypesUtil.changeSignatureFix(function, typeProvider, null);
          fixes.add(fix);
        }
        else if (elementToChangeTypeOf.getContainingFile() == containingFile) {
          docComment = JSDocumentationUtils.findDocComment(elementToChangeTypeOf);
          if (docComment == null) docComment = JSDocumentationUtils.findFunctionComment(function);
        }
      }
      else {
        if (isActionScript3) {
          JSVariable var = (JSVariable)elementToChangeTypeOf;
          // A void expression type gives no usable type to change the variable to, so no
          // change-type fix is added.
          if (!(expressionJSType instanceof JSVoidType)) {
            fixes.add(ValidateTypesUtil.changeTypeFix(var, expressionType, "javascript.fix.change.type"));
          }
        }
        else {
          docComment = JSDocumentationUtils.findDocComment(elementToChangeTypeOf);
        }
      }

      // The JSDoc fix is added only when the expected type was explicitly declared and a doc
      // comment was found.
      if (!isActionScript3 && jsType.getSource().isExplicitlyDeclared() && docComment != null) {
        fixes.add(new ChangeJSDocTypeFix((JSVariable)elementToChangeTypeOf, docComment, expressionJSType));
      }
    }
    else if (elementToChangeTypeOf instanceof JSFunction) {
      JSFunction function = (JSFunction)elementToChangeTypeOf;

      if (isActionScript3) {
        // A function that takes part in an inheritance hierarchy gets a change-signature fix
        // carrying the new return type; any other function has its return type set directly.
        if (JSInheritanceUtil.participatesInHierarchy(function)) {
          final LocalQuickFix fix = ValidateTypesUtil.changeSignatureFix(function, new DefaultTypeProvider(), expressionType);
          fixes.add(fix);
        }
        else {
          fixes.add(ValidateTypesUtil.changeTypeFix(function, expressionType, "javascript.fix.set.method.return.type"));
        }
      }
      else {
        PsiComment comment = JSDocumentationUtils.findDocComment(function);
        if (comment != null) fixes.add(new ChangeJSDocTypeFix(function, comment, expressionJSType));
      }
    }



    // The message takes the expected type first and the actual type second; the level is null, so
    // the highlight type alone sets severity.
    final T annotation = registerProblem(
      expr,
      JSBundle.message(problemKey, new Object[]{
        jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
        expressionJSType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
      }),
      ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(expr),
      null,
      fixes.toArray(new LocalQuickFix[fixes.size()])
    );

    return annotation != null ? Pair.create(annotation,expressionType):null;
  }

  /**
   * The variable's declared type is the expected type; the variable is passed as the fix target
   * only when allowChangeVariableTypeFix is true.
   */
  public void checkExpressionIsAssignableToVariable(final JSVariable variable,
                                                    final JSExpression expr,
                                                    final PsiFile containingFile,
                                                    @PropertyKey(resourceBundle = "com.intellij.lang.javascript.JavaScriptBundle") final String problemKey,
                                                    final boolean allowChangeVariableTypeFix) {
    checkExpressionIsAssignableToType(expr, variable.getType(), problemKey, allowChangeVariableTypeFix ? variable:null);
  }

  /**
   * The expected type is the enclosing function's return type, possibly taken from its hierarchy;
   * a bare return, a return outside a function, or an unknown return type ends the check.
   */
  public void checkTypesInReturnStatement(JSReturnStatement node) {
    JSExpression expression = node.getExpression();
    if (expression == null) return;
    JSFunction fun = PsiTreeUtil.getParentOfType(node, JSFunction.class);
    if (fun == null) return;
    JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(fun);
    if (type == null) return;

    // Returning a value from a void function gets its own problem, with fixes to remove the value
    // or to set the return type to the value's type. The return afterwards keeps a second mismatch
    // report from following.
    if (type instanceof JSVoidType) {
      JSType actualType = JSResolveUtil.getExpressionJSType(expression);
      if (actualType != null && !(actualType instanceof JSVoidType)) {
        registerProblem(
          node,
          JSBundle.message("javascript.cannot.return.expression.from.function.with.void.result.type"),
          ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node),
          null,
          ValidateTypesUtil.removeASTNodeFix(expression,
                                             "javascript.cannot.return.expression.from.function.with.void.result.type.fix"),
          ValidateTypesUtil.changeTypeFix(fun, actualType.getTypeText(JSType.TypeTextFormat.CODE), "javascript.fix.set.method.return.type")
        );
        return;
      }
    }

    // The function is passed so that fixes can change its return type or signature.
    checkExpressionIsAssignableToType(expression, type, "javascript.returned.expression.type.mismatch", fun);
  }
}
