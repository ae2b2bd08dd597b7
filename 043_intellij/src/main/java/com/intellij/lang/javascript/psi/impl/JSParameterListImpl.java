/*
 * Gives a JavaScript parameter list element, built from either a syntax-tree node or a stub, and
 * answers getParameters from a lazily filled cache. The first call collects parameter children,
 * and when destructuring containers are present it replaces them with every parameter a visitor
 * finds inside the list. clearCaches drops the cache so the next call recomputes it.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.StubElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSParameterListImpl extends JSStubElementImpl<JSParameterListStub> implements JSParameterList {
  /**
   * Null means not yet computed; volatile so a fully built array written under the lock is seen by
   * readers that skip the lock.
   */
  private volatile JSParameter[] myParameters;

  public JSParameterListImpl(final ASTNode node) {
    super(node);
  }

  public JSParameterListImpl(final JSParameterListStub stub) {
    super((StubElement)stub, JSElementTypes.PARAMETER_LIST);
  }

  @Override
  @NotNull
  public JSParameter[] getParameters() {
    // Double-checked locking: the field is read once into a local, the lock is taken only while it
    // is null, and it is read again inside in case another thread filled it meanwhile.
    JSParameter[] parameters = myParameters;
    if (parameters == null) {
      synchronized (this) {
        parameters = myParameters;
        if (parameters == null) {
          parameters = getStubOrPsiChildren(JSElementTypes.PARAMETERS, JSParameter.EMPTY_ARRAY);
          final JSDestructuringContainer[] destrContainers = getStubOrPsiChildren(JSElementTypes.DESTRUCTURING_CONTAINER, JSDestructuringContainer.EMPTY_ARRAY);
          if (destrContainers.length != 0) {
            // With destructuring, walk the whole list so parameters nested in patterns are collected too
            final List<JSParameter> destrParameters = new ArrayList<JSParameter>();
            // The empty overrides ignore local variables and plain variables, so only parameter
            // nodes are gathered, in visit order.
            JSResolveUtil.DestructuringVisitor visitor = new JSResolveUtil.DestructuringVisitor() {
              @Override
              public void visitJSLocalVariable(JSLocalVariable node) {
              }

              @Override
              public void visitJSParameter(JSParameter node) {
                destrParameters.add(node);
              }

              @Override
              public void visitJSVariable(JSVariable node) {
              }
            };
            visitor.visitJSParameterList(this);
            // The visitor's result fully replaces the direct-children array from above.
            destrParameters.toArray(parameters = new JSParameter[destrParameters.size()]);
          }
          myParameters = parameters;
        }
      }
    }
    return parameters;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Visitors that are not JavaScript element visitors fall back to the generic element callback.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSParameterList(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public void clearCaches() {
    // Reset before delegating so a changed tree is re-read on the next getParameters call.
    myParameters = null;
    super.clearCaches();
  }
}
