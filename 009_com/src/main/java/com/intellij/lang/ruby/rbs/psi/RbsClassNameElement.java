/*
 * Qualified-name element specialised for class names, adding no members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsClassNameElement extends RbsQualifiedNameElement {
}
