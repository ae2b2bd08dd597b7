// Stand-in for the host: an expression of the unified syntax tree.
package org.jetbrains.uast;

public interface UExpression extends UElement {
}
