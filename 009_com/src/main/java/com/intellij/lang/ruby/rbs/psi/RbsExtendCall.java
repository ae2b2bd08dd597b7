/*
 * Marker for an extend member, a module inclusion call without extra members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsExtendCall extends RbsModuleInclusionCall {
}
