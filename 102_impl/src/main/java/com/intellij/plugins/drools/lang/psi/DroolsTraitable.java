/*
 * Traitable node, an optional part of a type declaration, with no members.
 */
package com.intellij.plugins.drools.lang.psi;


public interface DroolsTraitable extends DroolsPsiCompositeElement {}
