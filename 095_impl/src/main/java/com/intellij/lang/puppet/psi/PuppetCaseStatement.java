/*
 * Case statement node that may appear on either side of a relationship; it has no accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PuppetCaseStatement extends PuppetPsiCompositeElement {}
