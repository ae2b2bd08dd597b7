/*
 * Selector node, which a resource name or a selector value may contain.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetSelector extends PuppetPsiCompositeElement {}
