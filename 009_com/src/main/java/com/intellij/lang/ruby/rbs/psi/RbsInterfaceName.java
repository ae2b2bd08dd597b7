/*
 * A marker type over RbsQualifiedNameElement that adds no members, so its instances are told apart
 * by type alone.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsInterfaceName extends RbsQualifiedNameElement {
}
