/*
 * Function statement node, an optional child of PuppetSelectorValue; it has no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetFunctionStatement extends PuppetPsiCompositeElement {}
