/*
 * Specialises the JavaScript parameter for TypeScript. Optionality is read from the stub when one
 * is present and from the tree otherwise. A parameter with an explicit public modifier takes its
 * enclosing class's use scope.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class TypeScriptParameterImpl extends JSParameterImpl {

  public TypeScriptParameterImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptParameterImpl(final JSParameterStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_PARAMETER);
  }

  @Override
  public boolean isOptional() {
    // With a stub, the tree may not be loaded, so the flag stored at indexing time is used.
    final JSParameterStub stub = (JSParameterStub)getStub();
    if (stub != null) {
      return stub.isOptional();
    }
    // A parameter with a default value, like x = 1, counts as optional even without a '?'.
    if (getInitializer() != null) return true;
    // Otherwise the parameter is optional only if a '?' token is a direct child, as in x?: string.
    return getNode().findChildByType(JSTokenTypes.QUEST) != null;
  }

  @NotNull
  public SearchScope getUseScope() {
    final JSAttributeList list = getAttributeList();
    // Only an explicit public modifier widens the scope; when no class encloses the parameter, the
    // default scope is used.
    if (list != null && list.getExplicitAccessType() == JSAttributeList.AccessType.PUBLIC) {
      final JSClass clazz = PsiTreeUtil.getParentOfType(this, JSClass.class);
      if (clazz != null) {
        return clazz.getUseScope();
      }
    }
    return super.getUseScope();
  }
}
