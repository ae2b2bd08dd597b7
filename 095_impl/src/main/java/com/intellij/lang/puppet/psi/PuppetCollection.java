/*
 * Collection node that may appear on either side of a relationship.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetCollection extends PuppetPsiCompositeElement {}
