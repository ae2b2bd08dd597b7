/*
 * Superclass PSI; its behaviour comes from the superclass element interface.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsSuperClass extends RbsSuperClassElement {
}
