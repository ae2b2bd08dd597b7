/*
 * Represents a JavaScript parameter list, built from either a stub or an AST node, and lazily
 * computes two cached arrays from its children. getParameters yields the declared parameters, and
 * getCallParameters yields the items a call binds to, wrapping destructuring parameters in
 * decorators when the dialect supports them. Both caches are filled under the same monitor with
 * double-checked locking, and clearCaches resets both so the next call recomputes. A static helper
 * deletes a list element together with its comma.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItemWithSource;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.util.JSDestructuringVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSParameterListImpl
  extends JSStubElementImpl<JSParameterListStub>
  implements JSParameterList {
  /**
   * Volatile so a thread reading outside the lock sees a fully built array; null means not yet
   * computed or cleared.
   */
  private volatile JSParameter[] myParameters;
  private volatile JSParameterItemWithSource[] myCallParameters;

  public JSParameterListImpl(final ASTNode node) {
    super(node);
  }

  public JSParameterListImpl(final JSParameterListStub stub) {
    super(stub, JSStubElementTypes.PARAMETER_LIST);
  }

  @Override
  @NotNull
  public JSParameter[] getParameters() {
    JSParameter[] parameters = myParameters;
    if (parameters == null) {
      synchronized (this) {
        // Re-read inside the lock because another thread may have filled the cache between the
        // first check and acquiring the monitor.
        parameters = myParameters;
        if (parameters == null) {
          // Direct parameter children, taken from the stub when present, otherwise from the PSI
          // tree.
          parameters = getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.PARAMETERS, JSParameter.EMPTY_ARRAY);

          JSDestructuringContainer[] destructuringContainers =
            getStubOrPsiChildren(JSElementTypes.DESTRUCTURING_CONTAINERS, JSDestructuringContainer.EMPTY_ARRAY);
          // Only when a destructuring container child exists is the direct-children result
          // discarded and rebuilt from the visitor's walk of the whole list.
          if (destructuringContainers.length != 0) {
            final List<JSParameter> destrParameters = new ArrayList<JSParameter>();
            // Only JSParameter nodes reach the list; the empty overrides for plain and local
            // variables ensure those nodes add nothing.
            class ParametersExtractor extends JSDestructuringVisitor {
              @Override
              public void visitJSVariable(JSVariable node) {
              }

              @Override
              public void visitJSLocalVariable(JSLocalVariable node) {
              }

              @Override
              public void visitJSParameter(JSParameter node) {
                destrParameters.add(node);
              }
            }
            new ParametersExtractor().visitJSParameterList(this);
            // Allocates an exactly sized array and assigns it to parameters, so the cached value
            // is the visitor's collection, not the direct children.
            destrParameters.toArray(parameters = new JSParameter[destrParameters.size()]);
          }
          myParameters = parameters;
        }
      }
    }
    return parameters;
  }

  @Override
  public JSParameterItemWithSource[] getCallParameters() {
    JSParameterItemWithSource[] parameters = myCallParameters;
    if (parameters != null) {
      return parameters;
    }

    synchronized (this) {
      parameters = myCallParameters;
      if (parameters != null) {
        return parameters;
      }

      DialectOptionHolder holder = DialectDetector.dialectOfElement(this);
      // Without a known dialect supporting destructuring parameters, the call items are just the
      // declared parameters; getParameters re-enters the same monitor, which Java locks allow.
      if (holder == null || !holder.hasFeature(JSLanguageFeature.DESTRUCTURING_PARAMETERS)) {
        JSParameterItemWithSource[] jsParameters = getParameters();
        myCallParameters = jsParameters;
        return jsParameters;
      }

      // One combined token set keeps plain and destructuring parameters in their source order in a
      // single child array.
      TokenSet allTokens = TokenSet.orSet(
        JSExtendedLanguagesTokenSetProvider.PARAMETERS,
        TokenSet.create(JSStubElementTypes.DESTRUCTURING_PARAMETER)
      );
      PsiElement[] children = getStubOrPsiChildren(allTokens, PsiElement.ARRAY_FACTORY);
      ArrayList<JSParameterItemWithSource> result = ContainerUtil.newArrayList();

      // For (a, {b, c}) the result is [a, decorator of {b, c}]; children of any other type are
      // skipped.
      for (PsiElement child : children) {
        if (child instanceof JSParameter) {
          result.add((JSParameter)child);
        }
        else if (child instanceof JSDestructuringParameter) {
          result.add(new JSDestructuringParameterDecorator((JSDestructuringParameter)child));
        }
      }

      JSParameterItemWithSource[] items = result.toArray(new JSParameterItemWithSource[0]);
      myCallParameters = items;
      return items;
    }
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript-aware visitors get the specific callback; any other visitor falls back to the
    // generic element visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSParameterList(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public void clearCaches() {
    // Both caches are dropped together, since call parameters may be derived from the parameter
    // array.
    myParameters = null;
    myCallParameters = null;
    super.clearCaches();
  }

  /** Deletes an element of a parameter list with its comma; false, deleting nothing, when its parent is no parameter list. */
  public static boolean handleChildDeletion(@NotNull PsiElement child) {
    PsiElement parent = child.getParent();
    if (!(parent instanceof JSParameterList)) return false;
    JSChangeUtil.removeRangeWithRemovalOfCommas(child.getNode(), parent.getNode());
    return true;
  }
}
