/*
 * Regular name wrapper, a PsiPuppetAnyNameWrapper variant with no extra accessors.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetRegularNameWrapper extends PsiPuppetAnyNameWrapper {}
