// Stand-in for the host: a property declaration of a CSS block.
package com.intellij.psi.css;

public interface CssDeclaration extends CssElement {
  CssDeclaration[] EMPTY_ARRAY = new CssDeclaration[0];
}
