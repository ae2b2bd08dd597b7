/*
 * Scans a JavaScript file's PSI tree and records module facts into a JSFileCachedData: whether the
 * file is a CommonJS module, and what type the exports object aliases. A tree walker calls
 * startElement when it enters each element and finishElement when it leaves it. startElement runs
 * the visit methods unless an enclosing element asked to skip its children, and pushes that
 * decision onto a stack that finishElement pops, so the two calls must come in matched, nested
 * order. The call, assignment and reference visits look for require and define calls, assignments
 * to export references and exports passed into factory functions, and each case stores its alias
 * through setExportsInnerAlias.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class JSFileCachedDataEvaluator extends JSElementVisitor {

  /**
   * The output object that the caller passes in; every visit writes its findings here.
   */
  @NotNull protected final JSFileCachedData myCachedData;
  /**
   * Holds one entry for each element that has been entered and not yet finished, saying whether
   * that element's children are skipped.
   */
  private Stack<Boolean> mySkipChildren = ContainerUtil.newStack();
  /**
   * Skip flag for the element being processed; a visit method may set it through setSkipChildren
   * before startElement pushes it.
   */
  private boolean mySkipCurrentElementChildren;

  public JSFileCachedDataEvaluator(@NotNull JSFileCachedData outCachedData) {
    myCachedData = outCachedData;
  }

  /**
   * Meant to be called from a visit method while startElement runs, so that the value pushed for
   * this element is true and its whole subtree is skipped.
   */
  public void setSkipChildren() {
    mySkipCurrentElementChildren = true;
  }

  /**
   * True only when the innermost entered element skips its children; at the top level the stack is
   * empty, so nothing is skipped.
   */
  public boolean isSkipChildren() {
    return !mySkipChildren.isEmpty() && mySkipChildren.peek();
  }

  public void startElement(@NotNull PsiElement element) {
    // Skipping is inherited: if the parent skips, this element is not visited and pushes true as
    // well, which keeps the whole subtree skipped.
    mySkipCurrentElementChildren = isSkipChildren();
    if (!mySkipCurrentElementChildren) {
      element.accept(this);
    }
    mySkipChildren.push(mySkipCurrentElementChildren);
  }

  public void finishElement(@NotNull PsiElement element) {
    // Restores the flag from this element's own entry; every pop must match a push from
    // startElement, or the stack falls out of step with the tree.
    mySkipCurrentElementChildren = mySkipChildren.pop();
  }

  @Override
  public void visitJSCallExpression(final JSCallExpression node) {
    // A require call marks the file as CommonJS; otherwise an AMD define call whose module
    // initializer is a function expression may give the alias of its "exports" parameter.
    if (node.isRequireCall()) {
      myCachedData.setIsCommonJSModule();
    }
    else if (JSAmdPsiUtil.isDefineCall(node)) {
      JSExpression moduleInitializer = JSAmdPsiUtil.getModuleInitializer(node);
      if (moduleInitializer instanceof JSFunctionExpression) {
        // A null result means no alias was found, and the cached data is left unchanged.
        JSType type = JSSymbolUtil.evaluateModuleInnerAlias((JSFunctionExpression)moduleInitializer, "exports");
        if (type != null) {
          myCachedData.setExportsInnerAlias(type);
        }
      }
    }
    // Every registered framework handler sees every call expression, require and define calls
    // included, so frameworks can add their own data.
    for (FrameworkIndexingHandler indexingHandler : Extensions.getExtensions(FrameworkIndexingHandler.EP_NAME)) {
      indexingHandler.processCallExpression(node, myCachedData);
    }
  }

  @Override
  public void visitJSAssignmentExpression(final JSAssignmentExpression node) {
    JSExpression lOperand = node.getLOperand();

    // For a definition, the reference inside it is the part that gets checked.
    if (lOperand instanceof JSDefinitionExpression) {
      lOperand = ((JSDefinitionExpression)lOperand).getExpression();
    }

    if (lOperand instanceof JSReferenceExpression) {
      // Assigning to an export reference marks the file as CommonJS, and the right operand then
      // decides which alias, if any, is stored.
      if (JSSymbolUtil.isExportReference((JSReferenceExpression)lOperand)) {
        myCachedData.setIsCommonJSModule();
        JSType type;

        JSExpression rOperand = node.getROperand();
        JSElement nameComponent = JSSymbolUtil.findExportedNameComponent(rOperand);

        // Four cases follow: a reference found by findExportedNameComponent is evaluated as a
        // namespace, a function expression gives a function type, a require call gives a type
        // naming the module path, and anything else is evaluated as a namespace.
        if (nameComponent instanceof JSReferenceExpression) {
          JSNamespaceEvaluationResult namespace = JSSymbolUtil.evaluateNamespaceLocallyAsIs((JSReferenceExpression)nameComponent);
          type = namespace != null ? namespace.toType(nameComponent) : null;
          if (type instanceof JSNamedType) {
            // Only named types are stored, copied recursively with JSTypeSource.EMPTY in place of
            // their source.
            type = JSTypeUtils.copyWithNewSourceRecursive(type, JSTypeSource.EMPTY);
            myCachedData.setExportsInnerAlias(type);
          }
        }
        else if (rOperand instanceof JSFunctionExpression) {
          type = JSSymbolUtil.evaluateReturnedTypeLocally((JSFunctionExpression)rOperand);
          if (type instanceof JSNamedType) {
            type = JSTypeUtils.copyWithNewSourceRecursive(type, JSTypeSource.EMPTY);
            // Wraps the returned type in a function type with no parameters, so the export is
            // described as a function that returns that type.
            final JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(JSTypeSource.EMPTY, Collections.emptyList(), type);
            myCachedData.setExportsInnerAlias(functionType);
          }
        }
        else if (rOperand instanceof JSCallExpression && ((JSCallExpression)rOperand).isRequireCall()) {
          final String modulePath = CommonJSUtil.getRequireCallModulePath((JSCallExpression)rOperand);
          // If no module path can be read from the require call, no alias is stored, but the file
          // stays marked as CommonJS.
          if (modulePath != null) {
            final JSRequireCallExpressionType requireType = new JSRequireCallExpressionType(modulePath, JSTypeSource.EMPTY);
            myCachedData.setExportsInnerAlias(requireType);
          }
        }
        else {
          JSNamespaceEvaluationResult namespace = JSSymbolUtil.evaluateNamespaceLocally(rOperand);
          if (namespace != null) {
            myCachedData.setExportsInnerAlias(namespace.toType(rOperand));
          }
        }
      }
      // An assignment to a member whose qualifier is an export reference also marks the file as
      // CommonJS.
      JSExpression qualifier = ((JSReferenceExpression)lOperand).getQualifier();
      if (qualifier instanceof JSReferenceExpression && JSSymbolUtil.isExportReference((JSReferenceExpression)qualifier)) {
        myCachedData.setIsCommonJSModule();
      }
    }


  }

  @Override
  public void visitJSReferenceExpression(final JSReferenceExpression node) {
    if (JSSymbolUtil.isExplicitExportReference(node)) {
      tryAddExportsAliasFromAnonymousFunctionCall(node);
    }
    // The default visitor behaviour runs for every reference, whether or not an alias was found.
    super.visitJSReferenceExpression(node);
  }

  /**
   * Matches (function(f){ f(X); })(function(e){...}) with X an explicit export reference. X is
   * argument 0 of f(...), f is parameter 0, and argument 0 of the outer call is the factory, so
   * the factory's parameter 0, e, names the alias.
   */
  private void tryAddExportsAliasFromAnonymousFunctionCall(final JSReferenceExpression expression) {
    final PsiElement argumentList = expression.getParent();
    if (!(argumentList instanceof JSArgumentList)) return;

    final PsiElement callExpression = argumentList.getParent();
    if (!(callExpression instanceof JSCallExpression)) return;

    final JSExpression methodExpression = ((JSCallExpression)callExpression).getMethodExpression();
    // Only unqualified calls such as f(...) qualify; member calls are skipped.
    if (!(methodExpression instanceof JSReferenceExpression) || ((JSReferenceExpression)methodExpression).getQualifier() != null) return;

    final JSFunction function = JSPsiImplUtils.getScopeFunction(methodExpression);
    if (!(function instanceof JSFunctionExpression)) return;

    final PsiElement resolvedElement = JSResolveUtil.getLocalVariableRef(function, (JSReferenceExpression)methodExpression);
    // The callee must resolve to a parameter declared by this same function, not by an outer one.
    if (!(resolvedElement instanceof JSParameter) || ((JSParameter)resolvedElement).getDeclaringFunction() != function) return;

    final JSCallExpression call = JSSymbolUtil.getAnonymousFunCall(function);
    if (call == null) return;

    final int factoryParameterIndex = JSUtils.findParameterIndex(function, (JSParameter)resolvedElement);
    final JSExpression[] arguments = call.getArguments();
    // If the call passes fewer arguments than the parameter's index, no factory was supplied for
    // it.
    if (factoryParameterIndex >= arguments.length) return;

    final JSExpression factory = arguments[factoryParameterIndex];
    if (!(factory instanceof JSFunctionExpression)) return;

    // The reference's parent list was already shown to be this call's argument list, so its index
    // is expected to be found.
    final int exportsIndex = ArrayUtil.indexOf(((JSCallExpression)callExpression).getArguments(), expression);
    assert exportsIndex >= 0 : "reference wasn't found in " + callExpression.getText();

    final JSParameter[] factoryParameters = ((JSFunctionExpression)factory).getParameterVariables();

    // If the factory declares fewer parameters than that position, it has no parameter to receive
    // the exports, and no alias is stored.
    if (exportsIndex >= factoryParameters.length) {
      return;
    }

    final JSParameter exportsParameter = factoryParameters[exportsIndex];
    final String name = exportsParameter.getName();

    if (name == null) {
      return;
    }
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(exportsParameter);
    // The alias is a static named type named after the factory parameter, with a source built from
    // that parameter.
    myCachedData.setExportsInnerAlias(JSNamedType.createType(name, typeSource, JSTypeContext.STATIC));
  }
}
