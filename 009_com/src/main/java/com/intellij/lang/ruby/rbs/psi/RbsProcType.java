/*
 * Type PSI subtype that adds no members to RbsType.
 */
package com.intellij.lang.ruby.rbs.psi;

public interface RbsProcType extends RbsType {
}
