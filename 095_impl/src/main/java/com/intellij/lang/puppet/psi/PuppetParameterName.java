/*
 * Parameter name node, the required half of a PuppetResourceParameter.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetParameterName extends PuppetPsiCompositeElement {}
