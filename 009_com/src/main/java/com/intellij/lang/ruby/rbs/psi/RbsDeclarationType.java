package com.intellij.lang.ruby.rbs.psi;

/**
 * Whether a member belongs to instances or to the singleton ({@code self.}) of its container.
 */
public enum RbsDeclarationType {
  INSTANCE_DECLARATION,
  SINGLETON_DECLARATION
}
