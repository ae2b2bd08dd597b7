/*
 * Edge node that joins the two sides of a PuppetRelationship; it has no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetEdge extends PuppetPsiCompositeElement {}
