/*
 * Boolean literal node; counts as a DroolsExpression and adds no members.
 */
package com.intellij.plugins.drools.lang.psi;


public interface DroolsBooleanLiteral extends DroolsExpression {}
