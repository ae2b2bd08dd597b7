/*
 * Puppet default selector value. It is a selector value with nothing added.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetDefaultSelectorValue extends PsiPuppetSelectorValue {}
