/*
 * Resource body node, an optional child of PuppetResource; it has no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetResourceBody extends PuppetPsiCompositeElement {}
