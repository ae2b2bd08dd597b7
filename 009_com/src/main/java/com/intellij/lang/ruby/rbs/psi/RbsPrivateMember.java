/*
 * Class statement PSI with no members of its own.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsPrivateMember extends RbsClassStatementElement {
}
