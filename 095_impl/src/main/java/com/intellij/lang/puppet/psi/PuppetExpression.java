/*
 * General expression node, offered as an optional child by many node interfaces.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetExpression extends PuppetPsiCompositeElement {}
