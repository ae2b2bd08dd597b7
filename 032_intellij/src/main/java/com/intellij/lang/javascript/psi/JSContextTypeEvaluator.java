/*
 * Works out the type an expression is expected to have from where it appears, such as a variable
 * it initializes, a call argument slot, a return statement, an assignment target or an
 * object-literal property. The constructor records the expression and its nearest ancestor that is
 * not a parenthesized expression, and findExpectedType dispatches this visitor on that ancestor. A
 * visit method either sets myResult, a final answer, or sets myType with myScope, which is then
 * copied with a source tied to that scope. Several visits build a fresh evaluator on an enclosing
 * expression, so expected types flow inward from outer contexts.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Given an expression, determines the type expected for it from the context it appears in
 */
public class JSContextTypeEvaluator extends JSElementVisitor {
  protected final JSExpression myParent;
  protected final PsiElement myGrandParent;
  /**
   * Candidate expected type set by a visit method; it is returned only after being copied with a
   * source built from myScope.
   */
  protected JSType myType;
  protected PsiElement myScope;
  /**
   * A finished answer from a nested evaluation or property lookup; when non-null it is returned
   * unchanged and takes precedence over myType.
   */
  protected JSType myResult;

  public JSContextTypeEvaluator(@NotNull JSExpression parent) {
    myParent = parent;

    PsiElement grandParent = myParent.getParent();

    // Parentheses are skipped so that an expression wrapped as ((x)) sees the same context as x
    // itself.
    while (grandParent instanceof JSParenthesizedExpression) {
      grandParent = grandParent.getParent();
    }
    myGrandParent = grandParent;
  }

  @Nullable
  public JSType findExpectedType() {
    // Only the visit method matching the ancestor's kind runs; for kinds with no override here,
    // both fields stay null and the method returns null.
    myGrandParent.accept(this);

    if (myResult != null) {
      return myResult;
    }
    // createContextSource reads myType's source, so it is reached only after the null check on
    // myType.
    return myType != null ? JSTypeUtils.copyWithNewSource(myType, createContextSource()) : null;
  }

  @NotNull
  private JSTypeSource createContextSource() {
    // Keeps the explicit-declaration flag of the found type but anchors the new source at myScope.
    return JSTypeSourceFactory.createTypeSource(myScope, myType.getSource().isExplicitlyDeclared());
  }

  @Override
  public void visitJSVariable(@NotNull JSVariable node) {
    // The variable's own type is the expectation, and the variable becomes the scope of the copied
    // type.
    myScope = myGrandParent;
    myType = node.getType();
  }

  @Override
  public void visitJSArgumentList(@NotNull JSArgumentList node) {
    // The argument list holds the outermost parenthesized form, so identity comparison needs it:
    // for f(a, ((b))) with myParent b, the loop climbs to ((b)) and the index below becomes 1.
    PsiElement mainOccurrence = myParent;
    while (mainOccurrence.getParent() instanceof JSParenthesizedExpression) {
      mainOccurrence = mainOccurrence.getParent();
    }
    // If the expression is never matched, paramIndex ends equal to the argument count.
    int paramIndex = 0;
    for(JSExpression expr:node.getArguments()) {
      if (expr == mainOccurrence) break;
      ++paramIndex;
    }

    PsiElement firstChild = node.getFirstChild();

    if (firstChild == null) return;

    // Starting from the list's first child, the nearest enclosing call expression is the one that
    // owns this argument list.
    JSCallExpression originalElement = PsiTreeUtil.getParentOfType(firstChild, JSCallExpression.class);

    if (originalElement == null) return;

    JSExpression methodExpr = originalElement.getMethodExpression();

    // Computed up front; a false value makes the final type be marked as not explicitly declared.
    boolean isExplicitly = hasExplicitlyQualifierType(methodExpr);

    if (methodExpr instanceof JSReferenceExpression) {
      // Each resolved target contributes at most one candidate type, so ambiguous references or
      // overloads can yield several.
      final ResolveResult[] results = ((JSReferenceExpression)methodExpr).multiResolve(false);

      List<JSType> possibleResults = ContainerUtil.newArrayList();

      for (ResolveResult r : results) {
        final PsiElement element = r.getElement();

        if (element == null || !element.isValid()) {
          continue;
        }

        if (element instanceof JSParameter) {
          JSType definedParameterType = ((JSParameter)element).getType();
          // A callee that is a parameter uses its declared type, or else a type inferred by
          // getParameterType; only function types can supply a parameter slot.
          final JSType type = definedParameterType != null ? definedParameterType : getParameterType((JSParameter)element);
          if (type instanceof JSFunctionTypeImpl) {
            JSType index = getTypeByFunctionParamIndex((JSFunctionTypeImpl)type, paramIndex);
            if (index != null) {
              possibleResults.add(index);
            }
          }
        }
        else {
          // For other targets, the signature matching this particular call is chosen before the
          // argument position is looked up.
          final JSFunctionItem matchedFunction = JSPsiImplUtils.calculatePossibleFunction(element, originalElement);

          if (matchedFunction != null) {
            final JSParameterItem[] params = matchedFunction.getParameters();
            JSParameterItem param = null;
            // Example: for params (a, ...rest) and paramIndex 3, the index is out of range and the
            // trailing rest parameter supplies the type.
            if (paramIndex < params.length) {
              param = params[paramIndex];
            }
            else if (params.length > 0 && params[params.length - 1].isRest()) {
              param = params[params.length - 1];
            }

            if (param != null) {
              final JSType type = param.getType();
              if (type != null) {
                possibleResults.add(type);
              }
            }
          }
        }
      }

      if (!possibleResults.isEmpty()) {
        // The argument expression itself becomes the scope; two or more candidates are joined into
        // a composite type and then simplified.
        myScope = myParent;
        if (possibleResults.size() == 1) {
          myType = ContainerUtil.getFirstItem(possibleResults);
        }
        else {
          myType = JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(myScope, false), possibleResults));
        }
        if (!isExplicitly) {
          myType = JSTypeUtils.copyWithExplicitlyDeclared(myType, false);
        }
      }
    }
  }

  /**
   * Returns true unless the call is a TypeScript reference whose qualifier has an evaluated type
   * that is not strict; unqualified calls, other dialects and unevaluable qualifiers all stay
   * true.
   */
  public boolean hasExplicitlyQualifierType(JSExpression methodExpr) {
    boolean isExplicitly = true;
    if (methodExpr instanceof JSReferenceExpression && DialectDetector.isTypeScript(methodExpr)) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpr).getQualifier_2();
      if (qualifier != null) {
        JSTypeEvaluationResult expressionType = JSTypeEvaluator.getExpressionType(qualifier);
        if (expressionType != null) {
          final JSType type = expressionType.getType();
          if (type != null) {
            isExplicitly = TypeScriptUtil.isStrictType(type);
          }
        }
      }
    }
    return isExplicitly;
  }

  @Override
  public void visitJSBinaryExpression(final JSBinaryExpression node) {
    // For either operand of a || b, the expectation is whatever the whole || expression is
    // expected to be, found by evaluating outward from it.
    if (node.getOperationSign() == JSTokenTypes.OROR) {
      JSType type = new JSContextTypeEvaluator(node).findExpectedType();
      if (type != null) {
        myResult = type;
      }
    }
  }

  @Override
  public void visitJSReturnStatement(final JSReturnStatement node) {
    // The nearest function enclosing the return statement provides the expected return type.
    JSFunction fun = PsiTreeUtil.getParentOfType(myGrandParent, JSFunction.class);
    if (fun != null) {
      final JSType returnType = fun.getReturnType();
      // Only an explicitly declared return type that is not a typeof type is used; an inferred one
      // is ignored.
      if (returnType != null && !(returnType instanceof JSTypeofTypeImpl)) {
        final JSTypeSource typeSource = returnType.getSource();
        if (typeSource.isExplicitlyDeclared()) {
          myScope = fun;
          myType = returnType;
        }
      }
      else if (fun instanceof JSFunctionExpression) {
        // With no usable return type, a function expression takes its expected type from its own
        // context. For example, a callback passed where a function returning string is expected
        // makes string the expected return value.
        JSType type = new JSContextTypeEvaluator((JSFunctionExpression)fun).findExpectedType();

        if (type instanceof JSFunctionTypeImpl) {
          myScope = fun;
          myType = ((JSFunctionTypeImpl)type).getReturnType();
        }
      }
    }
  }

  @Override
  public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
    final JSExpression lOperand = node.getLOperand();
    if (lOperand != null) {
      if (lOperand instanceof JSDefinitionExpression) {
        final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();

        if (expression instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)expression).resolve();

          // When the assigned reference resolves to the very definition being written, nothing is
          // recorded and the result stays null.
          if (resolve != null && JSResolveUtil.isSameReference((JSReferenceExpression)expression, resolve)) {
            return;
          }
        }
      }

      // Otherwise the left operand is evaluated within the file, and its type becomes the
      // expectation.
      myType = JSTypeEvaluator.forceEvaluateType(lOperand, lOperand, myGrandParent.getContainingFile());
      myScope = lOperand;
    }
  }

  @Override
  public void visitJSProperty(final JSProperty node) {
    final PsiElement parent = node.getParent();
    if (parent instanceof JSObjectLiteralExpression) {
      // A property value's expected type is the type of the same-named member in the record type
      // expected for the enclosing object literal; it is stored in myResult, so it is returned as
      // found.
      JSType parentExpectedType = new JSContextTypeEvaluator((JSObjectLiteralExpression)parent).findExpectedType();
      parentExpectedType = parentExpectedType == null ? null : parentExpectedType.asRecordType();
      final String name = node.getName();

      if (parentExpectedType != null && name != null) {
        final JSRecordType.PropertySignature propertySignature = ((JSRecordType)parentExpectedType).findPropertySignature(name);
        if (propertySignature != null) {
          myResult = propertySignature.getType();
        }
      }
    }

    // Continues the base visitor's handling after the property-specific lookup.
    super.visitJSProperty(node);
  }

  @Nullable
  public static JSType getTypeByFunctionParamIndex(final JSFunctionTypeImpl funcType, final int paramIndex) {
    // Example: for parameters (string, ...number[]), index 0 gives string, index 3 falls past the
    // end and takes the rest parameter's type, and an empty parameter list gives null.
    List<JSParameterTypeDecorator> funcTypeParameters = funcType.getParameters();
    JSType parameterType = null;
    if (paramIndex < funcTypeParameters.size()) {
      parameterType = funcTypeParameters.get(paramIndex).getType();
    }
    final JSParameterTypeDecorator lastParam =
      funcTypeParameters.size() > 0
      ? funcTypeParameters.get(funcTypeParameters.size() - 1)
      : null;
    // arguments beyond the declared parameters are covered by a trailing rest parameter
    if (paramIndex >= funcTypeParameters.size() && lastParam != null && lastParam.isRest()) {
      parameterType = lastParam.getType();
    }
    return parameterType;
  }

  /**
   * Tries three sources in order, each only while no type is found: the matching parameter of an
   * overridden super function, the contextual function type of a function expression or ES6
   * function property, and the argument passed to an immediately invoked anonymous function.
   */
  public static JSType getParameterType(@NotNull final JSParameter parameter) {
    JSType parameterType = null;
    final JSFunction fun = parameter.getDeclaringFunction();
    if (fun != null) {
      final JSParameter superParameter = JSInheritanceUtil.findMatchedSuperParameter(parameter, fun);
      if (superParameter != null) {
        parameterType = superParameter.getType();
      }
    }

    if (parameterType == null && (fun instanceof JSFunctionExpression || fun instanceof ES6FunctionProperty)) {
      PsiElement parentOfFunction = fun.getParent();
      // A function expression uses its own expected type, while an ES6 function property is looked
      // up by name in the type expected for its object literal.
      JSType funcType = fun instanceof ES6FunctionProperty ? null : new JSContextTypeEvaluator((JSFunctionExpression)fun).findExpectedType();

      if (fun instanceof ES6FunctionProperty && parentOfFunction instanceof JSObjectLiteralExpression) {
        JSType parentType = new JSContextTypeEvaluator((JSObjectLiteralExpression)parentOfFunction).findExpectedType();
        String name = fun.getName();
        if (parentType instanceof JSRecordType && name != null) {
          JSRecordType.PropertySignature propertySignature = ((JSRecordType)parentType).findPropertySignature(name);
          if (propertySignature != null) {
            funcType = propertySignature.getType();
          }
        }
      }

      Collection<JSType> types = JSTypeUtils.getFunctionType(funcType, false);

      if (!types.isEmpty()) {

        final JSParameterItem[] parameters = fun.getParameters();
        int paramIndex = 0;

        while (paramIndex < parameters.length && parameters[paramIndex] != parameter) ++paramIndex;

        // The first function type that yields a type for this slot wins. If the function sits
        // inside a call, that type has generics evaluated against the call's resolved method.
        for (JSType type : types) {
          if (type instanceof JSFunctionTypeImpl) {
            parameterType = getTypeByFunctionParamIndex((JSFunctionTypeImpl)type, paramIndex);

            if (parameterType != null) {
              PsiElement callExpr = parentOfFunction.getParent();
              if (callExpr instanceof JSCallExpression) {
                JSExpression methodExpr = ((JSCallExpression)callExpr).getMethodExpression();
                if (methodExpr instanceof JSReferenceExpression) {
                  PsiElement resolve = ((JSReferenceExpression)methodExpr).resolve();
                  parameterType = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(parameterType, methodExpr, resolve);
                }
              }

              break;
            }
          }
        }
      }

      // A parameter type taken from an inferred, not declared, TypeScript function type is also
      // marked as not explicitly declared.
      if (funcType != null && parameterType != null && funcType.getSource().isTypeScript() && !funcType.getSource().isExplicitlyDeclared()) {
        parameterType = JSTypeUtils.copyWithExplicitlyDeclared(parameterType, false);
      }
    }

    if (parameterType == null && fun instanceof JSFunctionExpression && fun.isAnonymousFunctionCall()) {
      JSNamespaceEvaluationResult initialization = JSSymbolUtil.getParameterInitialization(parameter);
      if (initialization != null) {
        // An untyped initializing expression is evaluated directly; any other initialization is
        // converted into a type for this parameter.
        if (initialization.getSource() instanceof JSExpression && !initialization.isExplicitlyDeclared()) {
          parameterType = JSResolveUtil.getExpressionJSType((JSExpression)initialization.getSource());
        }
        else {
          parameterType = initialization.toType(parameter);
        }
      }
    }
    return parameterType;
  }

  @Override
  public void visitJSConditionalExpression(JSConditionalExpression node) {
    // Only the then and else branches inherit the whole conditional's expected type; the condition
    // gets none.
    if (myParent == JSUtils.unparenthesize(node.getThen()) || myParent == JSUtils.unparenthesize(node.getElse())) {
      myResult = new JSContextTypeEvaluator(node).findExpectedType();
    }
  }
}
