package com.intellij.lang.javascript.psi;

/** An element that has a control flow of its own: a file, a function, a module. */
public interface JSControlFlowScope extends JSElement {
}
