/*
 * Parameter value node, the optional half of a PuppetResourceParameter.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetParameterValue extends PuppetPsiCompositeElement {}
