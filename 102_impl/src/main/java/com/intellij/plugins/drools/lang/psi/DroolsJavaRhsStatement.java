/*
 * Simple right-hand-side statement kind that adds no members of its own.
 */
package com.intellij.plugins.drools.lang.psi;


public interface DroolsJavaRhsStatement extends DroolsSimpleRhsStatement {}
