package com.intellij.lang.ruby.rbs.psi;

/**
 * The RBS PSI visitor to extend.
 */
public class RbsPsiVisitor extends RbsPsiVisitorGenerated {
}
