package com.intellij.lang.javascript.modules;

/**
 * Marks a quick fix that acts on the modules a file uses (installing or recording a Node module).
 */
public interface JSModulesQuickFix {
}
