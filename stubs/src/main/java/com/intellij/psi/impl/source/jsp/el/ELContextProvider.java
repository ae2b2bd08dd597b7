// Stand-in for the host: supplies the variables of an EL expression's context.
package com.intellij.psi.impl.source.jsp.el;

import com.intellij.openapi.util.Key;

public interface ELContextProvider {
  Key<ELContextProvider> ourContextProviderKey = Key.create("EL_CONTEXT_PROVIDER");
}
