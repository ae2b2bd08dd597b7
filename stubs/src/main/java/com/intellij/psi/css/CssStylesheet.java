// Stand-in for the host: the top element of a stylesheet.
package com.intellij.psi.css;

public interface CssStylesheet extends CssElement {
}
