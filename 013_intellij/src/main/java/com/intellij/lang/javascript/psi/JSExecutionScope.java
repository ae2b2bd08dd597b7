package com.intellij.lang.javascript.psi;

/** An element whose code runs as one unit: a file, a function, a module. */
public interface JSExecutionScope extends JSControlFlowScope {
}
