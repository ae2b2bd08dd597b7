/*
 * Type PSI base, a type element adding no members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsType extends RbsTypeElement {
}
