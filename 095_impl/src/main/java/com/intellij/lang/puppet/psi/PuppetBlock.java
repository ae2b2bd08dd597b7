/*
 * Block node, returned as an optional child by PuppetResource and PuppetUnlessStatement.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetBlock extends PuppetPsiCompositeElement {}
