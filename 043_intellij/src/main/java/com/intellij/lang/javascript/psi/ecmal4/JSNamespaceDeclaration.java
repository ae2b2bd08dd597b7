package com.intellij.lang.javascript.psi.ecmal4;

/** A namespace declaration: namespace ns = "uri". */
public interface JSNamespaceDeclaration extends JSQualifiedNamedElement {
}
