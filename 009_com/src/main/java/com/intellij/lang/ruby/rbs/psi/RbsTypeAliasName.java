/*
 * Qualified-name element for type alias names, adding no members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsTypeAliasName extends RbsQualifiedNameElement {
}
