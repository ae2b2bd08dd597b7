// Stand-in for the host: a [attribute] selector suffix.
package com.intellij.psi.css;

public interface CssAttribute extends CssSelectorSuffix {
}
