/*
 * Qualified-name element for general qualified names, adding no members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsQualifiedName extends RbsQualifiedNameElement {
}
