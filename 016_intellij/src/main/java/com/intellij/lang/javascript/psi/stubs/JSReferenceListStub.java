package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;

import org.jetbrains.annotations.NotNull;

/** The stub of a reference list: the texts of its accurate references. */
public interface JSReferenceListStub<T extends JSReferenceList> extends JSStubElement<T> {
  @NotNull
  String[] getReferenceTexts();
}
