// Stand-in for the host: a back reference to a named group of a regular expression.
package org.intellij.lang.regexp.psi;

public interface RegExpNamedGroupRef extends RegExpElement {
  boolean isPythonNamedGroupRef();

  boolean isNamedGroupRef();
}
