/*
 * Gives the PSI element for a JavaScript call expression, which can be built from an AST node or
 * from a stub. It finds the callee and the argument list among its children and never returns null
 * for the arguments. During indexing it records `X.call(this)` inheritance and extend-style calls,
 * then lets every framework indexing handler add its own data. shouldCreateStub checks the same
 * callee names, `call` or extension-like names, plus the framework handlers, to decide whether a
 * call gets a stub.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubIndexingUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCallExpressionImpl extends JSImplicitElementProviderImpl<JSCallExpressionStub> implements JSCallExpression, StubBasedPsiElement<JSCallExpressionStub> {
  public JSCallExpressionImpl(ASTNode node) {
    super(node);
  }

  public JSCallExpressionImpl(final JSCallExpressionStub stub) {
    super(stub, JSStubElementTypes.CALL_EXPRESSION);
  }

  /**
   * Returns null when no expression child exists; otherwise the first child whose type is in
   * EXPRESSIONS, which is the callee.
   */
  public JSExpression getMethodExpression() {
    final ASTNode node = getMethodExpression(getNode());
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Nullable
  public static ASTNode getMethodExpression(@NotNull ASTNode callExpression) {
    return callExpression.findChildByType(JSElementTypes.EXPRESSIONS);
  }

  @Nullable
  public JSArgumentList getArgumentList() {
    final ASTNode node = getArgumentList(getNode());
    return node != null ? (JSArgumentList)node.getPsi() : null;
  }

  /**
   * Uses ARGUMENT_LISTS so argument lists of extended language dialects are found as well.
   */
  @Nullable
  public static ASTNode getArgumentList(@NotNull ASTNode callExpressionNode) {
    return callExpressionNode.findChildByType(JSExtendedLanguagesTokenSetProvider.ARGUMENT_LISTS);
  }

  @NotNull
  public JSExpression[] getArguments() {
    return notNullArguments(this);
  }

  /**
   * Returns the empty array when there is no argument list, so callers may index without a null
   * check.
   */
  static JSExpression[] notNullArguments(JSCallExpression jsCallExpression) {
    final JSArgumentList argumentsList = jsCallExpression.getArgumentList();
    return argumentsList != null ? argumentsList.getArguments() : JSExpression.EMPTY_ARRAY;
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript visitors get the typed callback; any other visitor falls back to the generic
    // visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor) visitor).visitJSCallExpression(this);
    } else {
      visitor.visitElement(this);
    }
  }

  public JSExpression replace(JSExpression newElement) {
    return JSChangeUtil.replaceExpression(this, newElement);
  }

  @Nullable
  protected JSElementIndexingData calculateIndexingData() {
    JSElementIndexingDataImpl indexingData = new JSElementIndexingDataImpl();

    final JSExpression methodExpression = getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)methodExpression;
      JSExpression qualifier = referenceExpression.getQualifier_2();
      String calledMethodName = referenceExpression.getReferenceName();
      final JSFunction scopeFunction = JSPsiImplUtils.getScopeFunction(this);
      // Starts as UNKNOWN; the isExtendCall checks below may write a more specific context into
      // it, which processExtendCall then receives.
      Ref<JSContext> extensionContext = Ref.create(JSContext.UNKNOWN);

      // Matches `Base.call(this)` inside a named function that is not a function expression.
      if ("call".equals(calledMethodName) && qualifier instanceof JSReferenceExpression  && scopeFunction != null && !(scopeFunction instanceof JSFunctionExpression)) {
        final JSExpression[] arguments = getArguments();
        final String scopeFunctionName = scopeFunction.getName();
        final JSQualifiedName qualifiedName = JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)qualifier);

        // Example: `function Child(){ Parent.call(this); }` gives addBaseType("Child", "Parent");
        // extra arguments or a non-`this` argument record nothing.
        if (arguments.length == 1 && arguments[0] instanceof JSThisExpression && scopeFunctionName != null && qualifiedName != null) {
          indexingData.addBaseType(scopeFunctionName, qualifiedName.getQualifiedName());
        }
      } else if (JSSymbolUtil.symbolSeemsToBeExtensionFunction(calledMethodName) &&
               (
                 JSSymbolUtil.isExtendCall(qualifier, calledMethodName, extensionContext)
                 || (qualifier == null && scopeFunction == null) ||
                 JSSymbolUtil.isExtendCallOutsideFunction(qualifier, calledMethodName, extensionContext)
                 && scopeFunction == null
               )
        ) {
        JSExpression[] arguments = getArguments();

        // Form `extend(Base, {...})` has no target argument; when the result is assigned, the
        // assigned name is put first.
        if (arguments.length >= 2 &&
            arguments[0] instanceof JSReferenceExpression &&
            !(arguments[1] instanceof JSReferenceExpression)
          ) {
          final PsiElement nodeParent = getParent();
          if (nodeParent instanceof JSAssignmentExpression) {
            JSExpression assignedTo = ((JSDefinitionExpression)((JSAssignmentExpression)nodeParent).getLOperand()).getExpression();
            if (assignedTo instanceof JSReferenceExpression) {
              // Example: `Foo = extend(Base, {...})` becomes arguments `[Foo, Base, {...}]`, so
              // both leading entries are references.
              final JSExpression[] newArguments = new JSExpression[arguments.length + 1];

              newArguments[0] = assignedTo;
              System.arraycopy(arguments, 0, newArguments, 1, arguments.length);
              arguments = newArguments;
            }
          } else if (nodeParent instanceof JSVariable) {
            // For `var Foo = extend(Base, {...})` the target is a reference built from the
            // variable name.
            final JSExpression[] newArguments = new JSExpression[arguments.length + 1];
            newArguments[0] = JSSymbolUtil.createRef(((JSVariable)nodeParent).getName(), methodExpression);
            System.arraycopy(arguments, 0, newArguments, 1, arguments.length);
            arguments = newArguments;
          }
        }
        // The original or shifted array must start with two references; otherwise the call is not
        // indexed as an extension.
        if (arguments.length >= 2 &&
            arguments[0] instanceof JSReferenceExpression &&
            arguments[1] instanceof JSReferenceExpression) {
          JSStubIndexingUtils.processExtendCall(
             (JSReferenceExpression)arguments[0], (JSReferenceExpression)arguments[1], extensionContext.get(), indexingData
          );
        }
      }
    }

    // Runs for every call, including ones that matched neither case above.
    for(FrameworkIndexingHandler handler: FrameworkIndexingHandler.getIndexingHandlers()) {
      handler.processCallExpression(this, indexingData);
    }

    return indexingData;
  }

  /**
   * Decides from the AST alone whether this call needs a stub; the first child must exist, and its
   * last child holds the called name, so `a.b.call(...)` yields "call".
   */
  public static boolean shouldCreateStub(ASTNode node) {
    final ASTNode methodExpression = node.getFirstChildNode();
    if (methodExpression.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
      ASTNode lastChildNode = methodExpression.getLastChildNode();
      if (lastChildNode != null) {
        String calledMethodName = lastChildNode.getText();
        if ("call".equals(calledMethodName) || JSSymbolUtil.symbolSeemsToBeExtensionFunction(calledMethodName)) {
          return true;
        }
      }
    }
    for(FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      if (handler.shouldCreateStubForCallExpression(node)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Uses the stored flag when stub-backed, so no tree has to be loaded; otherwise computes it from
   * the PSI.
   */
  public boolean isRequireCall() {
    final JSCallExpressionStub stub = getStub();

    if (stub != null) {
      return stub.isRequireCall();
    }
    return CommonJSUtil.calculateIsRequireCall(this);
  }
}
