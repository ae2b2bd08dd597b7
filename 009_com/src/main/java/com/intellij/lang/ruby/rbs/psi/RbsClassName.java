/*
 * Class name PSI, a class-name element with no extra members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsClassName extends RbsClassNameElement {
}
