/*
 * Marker for a prepend member, a module inclusion call without extra members.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsPrependCall extends RbsModuleInclusionCall {
}
