package com.intellij.lang.javascript.refactoring.introduceVariable;

/** The settings an in-place introduction starts from, with the names it offers (the first is taken). */
public interface InplaceSettings<S> {
  String[] getSuggestedNames();

  S getSettings();
}
