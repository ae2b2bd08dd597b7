/*
 * Regular-expression node used by resource names, selector hands and selector values.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetRegExp extends PuppetPsiCompositeElement {}
