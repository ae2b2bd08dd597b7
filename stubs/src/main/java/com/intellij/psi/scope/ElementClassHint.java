// Stand-in for the host: tells which kinds of declarations a scope processor wants.
package com.intellij.psi.scope;

import com.intellij.openapi.util.Key;

public interface ElementClassHint {
  Key<ElementClassHint> KEY = Key.create("ElementClassHint");

  enum DeclarationKind { CLASS }

  boolean shouldProcess(DeclarationKind kind);
}
