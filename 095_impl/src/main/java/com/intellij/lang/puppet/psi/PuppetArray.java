/*
 * Array node interface: a marker over PuppetPsiCompositeElement with no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetArray extends PuppetPsiCompositeElement {}
