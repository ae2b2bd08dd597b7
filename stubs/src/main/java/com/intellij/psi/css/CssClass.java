// Stand-in for the host: a .class selector suffix.
package com.intellij.psi.css;

public interface CssClass extends CssSelectorSuffix {
}
