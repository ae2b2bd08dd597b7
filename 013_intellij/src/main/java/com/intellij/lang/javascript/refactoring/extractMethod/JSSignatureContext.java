package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** Where a new function is asked for: the element it is made for, the scopes it can go to and what its signature depends on. */
public interface JSSignatureContext {
  boolean isActionScript();

  boolean isAsync();

  PsiElement getAnchor();

  @NotNull
  List<JSExtractFunctionHandler.IntroductionScope> getIntroductionScopes();
}
