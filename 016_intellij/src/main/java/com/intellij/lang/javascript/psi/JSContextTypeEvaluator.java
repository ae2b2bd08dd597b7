/*
 * Works out the type that an expression is expected to have from the syntax around it. An
 * evaluator is built on the expression, skips any enclosing parentheses to reach the node that
 * governs it, and findExpectedType makes that node accept the visitor. The matching visit method
 * sets either myResult, which is returned as is, or myType together with myScope, which is
 * returned as a copy whose source is anchored at the scope. Several visits, such as those for
 * object-literal properties, `||`, conditionals and returns inside function expressions, recurse
 * through a fresh evaluator built on the enclosing expression. The static helpers map a parameter
 * or argument position onto a function type.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSContextTypeEvaluator extends JSElementVisitor {
  protected final JSExpression myParent;
  protected final PsiElement myGrandParent;
  /**
   * myType and myScope are always set together, because findExpectedType reads the scope only when
   * myType is non-null.
   */
  protected JSType myType;
  protected PsiElement myScope;
  /**
   * A type that is returned without getting a new source, and that takes precedence over myType.
   */
  protected JSType myResult;

  public JSContextTypeEvaluator(@NotNull final JSExpression parent) {
    myParent = parent;
    // Parentheses are skipped so that in `var a = (x)` the variable, not the parenthesized
    // expression, is visited.
    PsiElement grandParent = myParent.getParent();
    while(grandParent instanceof JSParenthesizedExpression) grandParent = grandParent.getParent();
    myGrandParent = grandParent;
  }

  @Nullable
  public JSType findExpectedType() {
    // Only one visit method runs. If the grandparent's kind has no override here, no field is set
    // and null is returned.
    myGrandParent.accept(this);
    if (myResult != null) return myResult;

    return myType != null ? JSTypeUtils.copyWithNewSource(myType, createContextSource()) : null;
  }

  @NotNull
  private JSTypeSource createContextSource() {
    // The new source points at the scope but keeps the original's explicitly-declared flag.
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(myScope, myType.getSource().isExplicitlyDeclared());
    return source;
  }

  @Override public void visitJSVariable(@NotNull JSVariable node) {
    // The grandparent is the variable itself, so its declared type is what the initializer is
    // expected to have.
    myScope = myGrandParent;
    myType = node.getType();
  }

  @Override public void visitJSArgumentList(@NotNull JSArgumentList node) {
    JSExpression mainOccurrence = myParent;

    // Counts the arguments before myParent. For `f(a, b, x)` with x as myParent, paramIndex ends
    // at 2. If myParent is not found, it equals the argument count.
    int paramIndex = 0;
    for(JSExpression expr:node.getArguments()) {
      if (expr == mainOccurrence) break;
      ++paramIndex;
    }

    PsiElement firstChild = node.getFirstChild();
    if (firstChild == null) return;
    PsiElement originalElement = firstChild;
    // The call is reached as an ancestor of the list's first child. An empty list has no child and
    // yields nothing.
    JSCallExpression callExpr = PsiTreeUtil.getParentOfType(originalElement, JSCallExpression.class);
    if (callExpr == null) return;

    JSExpression methodExpr = callExpr.getMethodExpression();
    if (methodExpr instanceof JSReferenceExpression) {
      // A reference can resolve to several targets. The first target that produces a type ends the
      // loop.
      ResolveResult[] results = ((JSReferenceExpression)methodExpr).multiResolve(false);
      for (ResolveResult r : results) {
        final PsiElement element = r.getElement();
        if (element == null) continue;
        if (!element.isValid()) continue;
        // The callee is a parameter holding a function. Its declared type is used, or else one
        // inferred by getParameterType, and only a function type gives an argument type.
        if (element instanceof JSParameter) {
          final JSType definedParameterType = ((JSParameter)element).getType();
          final JSType type = definedParameterType != null ? definedParameterType :
                              getParameterType(((JSParameter) element));

          if (type instanceof JSFunctionTypeImpl) {
            myType = getTypeByFunctionParamIndex((JSFunctionTypeImpl)type, paramIndex);
            myScope = myParent;
            break;
          }
        }
        else {
          // For other targets, an index past the parameter list falls back to a trailing rest
          // parameter. With parameters `(a, ...rest)`, index 3 takes rest's type.
          JSFunctionItem matchedFunction = JSPsiImplUtils.calculatePossibleFunction(element);
          if (matchedFunction != null) {
            JSParameterItem[] params = matchedFunction.getParameters();
            JSParameterItem param = null;

            if (paramIndex < params.length) {
              param = params[paramIndex];
            } else if (params.length > 0 && params[params.length - 1].isRest()) {
              param = params[params.length - 1];
            }

            // If no parameter fits this target, the next resolve result is tried.
            if (param == null) continue;

            myResult = param.getType();
            break;
          }
        }
      }
    }
  }

  @Override public void visitJSBinaryExpression(final JSBinaryExpression node) {
    // For `a || x`, an operand is expected to have whatever type the whole `||` expression is
    // expected to have. This applies to either operand.
    if (node.getOperationSign() == JSTokenTypes.OROR) {
      JSType type = new JSContextTypeEvaluator(node).findExpectedType();
      if (type != null) myResult = type;
    }
  }

  @Override public void visitJSReturnStatement(final JSReturnStatement node) {
    JSFunction fun = PsiTreeUtil.getParentOfType(myGrandParent, JSFunction.class);
    if (fun != null) {
      JSType returnType = fun.getReturnType();

      // A declared return type is used only when it is explicitly declared. A typeof type, or a
      // missing one, falls through to the contextual path below.
      if (returnType != null && !(returnType instanceof JSTypeofTypeImpl)) {
        final JSTypeSource typeSource = returnType.getSource();
        if (typeSource.isExplicitlyDeclared()) {
          myScope = fun;
          myType = returnType;
        }
      } else {
        if (fun instanceof JSFunctionExpression) {
          // A function expression without a usable return type borrows the return type of the
          // function type it is expected to have, for example a callback's declared signature.
          JSType type = new JSContextTypeEvaluator((JSFunctionExpression)fun).findExpectedType();
          if (type instanceof JSFunctionTypeImpl) {
            myScope = fun;
            myType = ((JSFunctionTypeImpl)type).getReturnType();
          }
        }
      }
    }
  }

  @Override public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
    final JSExpression lOperand = node.getLOperand();
    if (lOperand != null) {
      // When the left-hand reference resolves to an element that isSameReference treats as the
      // same reference, no expected type is taken.
      if (lOperand instanceof JSDefinitionExpression) {
        final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          PsiElement resolve = ((JSReferenceExpression)expression).resolve();
          if (resolve != null && JSResolveUtil.isSameReference((JSReferenceExpression)expression, resolve)) {
            return;
          }
        }
      }
      // Otherwise the right side is expected to have the evaluated type of the left side.
      myType = JSTypeEvaluator.forceEvaluateType(lOperand, lOperand, myGrandParent.getContainingFile());
      myScope = lOperand;
    }
  }

  @Override public void visitJSProperty(final JSProperty node) {
    final PsiElement parent = node.getParent();
    if (parent instanceof JSObjectLiteralExpression) {
      // The literal's expected type is turned into a record, and the property is looked up by
      // name. If the literal is expected to be `{size: number}`, the value of `size: x` gets
      // number.
      JSType parentExpectedType = new JSContextTypeEvaluator((JSObjectLiteralExpression)parent).findExpectedType();
      parentExpectedType = parentExpectedType == null ? null : parentExpectedType.asRecordType();

      final String name = node.getName();

      if (parentExpectedType instanceof JSRecordTypeImpl && name != null) {
        final JSRecordTypeImpl.PropertySignature propertySignature = ((JSRecordTypeImpl)parentExpectedType).findPropertySignature(name);
        if (propertySignature != null) {
          myResult = propertySignature.getType();
        }
      }
    }

    super.visitJSProperty(node);
  }

  @Nullable
  public static JSType getTypeByFunctionParamIndex(final JSFunctionTypeImpl funcType, final int paramIndex) {
    final List<JSParameterTypeDecorator> funcTypeParameters = funcType.getParameters();
    JSType parameterType = null;

    if (paramIndex < funcTypeParameters.size()) {
      parameterType = funcTypeParameters.get(paramIndex).getType();
    }
    
    final JSParameterTypeDecorator lastParam = (funcTypeParameters.size() > 0? funcTypeParameters.get(funcTypeParameters.size() - 1) : null);
    // the rest parameter covers only its own position and everything after it
    if (lastParam != null && lastParam.isRest() && paramIndex >= funcTypeParameters.size() - 1) {
      parameterType = lastParam.getType();
    }
    return parameterType;
  }

  /**
   * Infers an undeclared parameter's type from up to four sources in order. Each is tried only
   * while the result is still null: the matching super-method parameter, an AMD module argument,
   * the function's contextual type, and the argument of an immediately invoked function.
   */
  public static JSType getParameterType(@NotNull final JSParameter parameter) {
    JSType parameterType = null;
    final JSFunction fun = parameter.getDeclaringFunction();

    if (fun != null) {
      JSParameter superParameter = JSInheritanceUtil.findMatchedSuperParameter(parameter, fun);
      if (superParameter != null) parameterType = superParameter.getType();
    }

    if (parameterType == null && fun instanceof JSFunctionExpression) {
      parameterType = getTypeIfAmdModuleReference(parameter);
    }

    // A callback's parameter takes its type from the expected type of the enclosing function. For
    // an ES6 method property, that is the property signature that the literal's expected type
    // gives for the method name.
    if (parameterType == null && (fun instanceof JSFunctionExpression || fun instanceof ES6FunctionProperty)) {
      final PsiElement parentOfFunction = fun.getParent();
      JSType funcType;

      if (fun instanceof ES6FunctionProperty) {
        funcType = null;
        if (parentOfFunction instanceof JSObjectLiteralExpression) {
          JSType parentType = new JSContextTypeEvaluator((JSObjectLiteralExpression)parentOfFunction).findExpectedType();
          parentType = parentType == null ? null : parentType.asRecordType();
          final String name = fun.getName();

          if (parentType instanceof JSRecordTypeImpl && name != null) {
            final JSRecordTypeImpl.PropertySignature propertySignature = ((JSRecordTypeImpl)parentType).findPropertySignature(name);
            if (propertySignature != null) {
              funcType = propertySignature.getType();
            }
          }
        }
      } else {
        funcType = new JSContextTypeEvaluator((JSFunctionExpression)fun).findExpectedType();
      }

      Collection<JSType> types = JSTypeUtils.getFunctionType(funcType, false);
      if (!types.isEmpty()) {
        final JSParameterList paramList = fun.getParameterList();
        final JSParameter[] parameters = paramList.getParameters();
        int paramIndex = 0;
        // Finds the parameter's position. If it is absent from the list, the index equals the list
        // length.
        for(;paramIndex < parameters.length && parameters[paramIndex] != parameter;++paramIndex) {}

        // The first function type that yields a non-null parameter type wins.
        for(JSType type:types) {
          if (type instanceof JSFunctionTypeImpl == false) continue;
          final JSFunctionTypeImpl funcType1 = (JSFunctionTypeImpl)type;
          parameterType = getTypeByFunctionParamIndex(funcType1, paramIndex);
          if (parameterType != null) {
            // When the function is an argument of a call, type parameters in the found type are
            // evaluated against the called method.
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

    // For a function expression that is invoked immediately, the type comes from the value passed
    // for this parameter. A non-explicit expression source is typed by evaluating that expression,
    // and any other initialization is converted directly.
    if (parameterType == null && fun instanceof JSFunctionExpression && fun.isAnonymousFunctionCall()) {
      final JSNamespaceEvaluationResult initialization = JSSymbolUtil.getParameterInitialization(parameter);
      if (initialization != null) {
        if (initialization.getSource() instanceof JSExpression && !initialization.isExplicitlyDeclared()) {
          parameterType = JSResolveUtil.getExpressionJSType((JSExpression)initialization.getSource());
        } else {
          parameterType = initialization.toType(parameter);
        }
      }
    }

    return parameterType;
  }

  @Override
  public void visitJSConditionalExpression(JSConditionalExpression node) {
    // Only the then and else branches inherit the expected type of the whole conditional. The
    // condition gets none.
    if (myParent == JSUtils.unparenthesize(node.getThen()) || myParent == JSUtils.unparenthesize(node.getElse())) {
      myResult = new JSContextTypeEvaluator(node).findExpectedType();
    }
  }

  @Nullable
  private static JSType getTypeIfAmdModuleReference(@NotNull final JSParameter parameter) {
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      final PsiReference[] references = amdModuleReference.getReferences();

      if (references.length > 0) {
        // Only the literal's last reference is resolved. A file yields its exports alias, while an
        // AMD module name yields a static named type built from that name, with an explicitly
        // declared source.
        PsiElement resolve = references[references.length-1].resolve();
        if (resolve instanceof JSFile) {
          return ((JSFile)resolve).getExportsInnerAlias();
        }
        else if (resolve instanceof JSImplicitElement && JSAmdPsiUtil.isAmdModuleName((JSImplicitElement)resolve)) {
          final PsiElement parent = resolve.getParent();
          assert parent instanceof JSLiteralExpression;
          final String moduleName = ((JSImplicitElement)resolve).getName();
          return JSNamedType.createType(moduleName, JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
        }
      }
    }
    return null;
  }
}
