/*
 * String literal node: a DroolsExpression that adds no members of its own.
 */
package com.intellij.plugins.drools.lang.psi;


public interface DroolsStringLiteral extends DroolsExpression {}
