/*
 * Boolean value node, an optional child of selector hands and selector values.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetBooleanValue extends PuppetPsiCompositeElement {}
