/*
 * Puppet default wrapper, a name wrapper kind with no extra accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetDefaultWrapper extends PsiPuppetAnyNameWrapper {}
