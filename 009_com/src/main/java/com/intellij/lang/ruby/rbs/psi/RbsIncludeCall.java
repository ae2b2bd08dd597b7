/*
 * Marker for an include member, a module inclusion call without extra members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsIncludeCall extends RbsModuleInclusionCall {
}
