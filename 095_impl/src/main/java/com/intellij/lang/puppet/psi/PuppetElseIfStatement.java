/*
 * Else-if branch node, an optional child of PuppetUnlessStatement; it has no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetElseIfStatement extends PuppetPsiCompositeElement {}
