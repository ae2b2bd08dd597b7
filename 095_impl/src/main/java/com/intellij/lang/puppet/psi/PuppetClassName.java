/*
 * Class name node, an optional child of PuppetResource; it has no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetClassName extends PuppetPsiCompositeElement {}
