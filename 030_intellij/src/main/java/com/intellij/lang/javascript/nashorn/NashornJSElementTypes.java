package com.intellij.lang.javascript.nashorn;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;
import com.intellij.psi.tree.IElementType;

/**
 * The node types of the Nashorn dialect of JavaScript.
 */
public interface NashornJSElementTypes {
  /** The argument list of a Nashorn call, an argument list like any other. */
  IElementType ARGUMENT_LIST = new JSCompositeElementType("NASHORN_ARGUMENT_LIST") {
    @Override
    public JSElement construct(ASTNode node) {
      return new JSArgumentListImpl(node);
    }
  };
}
