// Stand-in for the host: a declaration of the unified syntax tree.
package org.jetbrains.uast;

public interface UDeclaration extends UElement {
}
