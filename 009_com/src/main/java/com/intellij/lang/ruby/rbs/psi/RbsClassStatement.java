package com.intellij.lang.ruby.rbs.psi;

/**
 * A statement of a class, module or interface body (or of a file), as PSI or as stub.
 */
public interface RbsClassStatement {
}
