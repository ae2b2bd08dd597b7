// Stand-in for the host: a :pseudo-class selector suffix.
package com.intellij.psi.css;

public interface CssPseudoClass extends CssSelectorSuffix {
}
