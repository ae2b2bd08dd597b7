// Stand-in for the host: a #id selector suffix.
package com.intellij.psi.css;

public interface CssIdSelector extends CssSelectorSuffix {
}
