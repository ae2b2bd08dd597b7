/*
 * Generics bound PSI; all its behaviour comes from the bound element interface.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsGenericsBound extends RbsGenericsBoundElement {
}
