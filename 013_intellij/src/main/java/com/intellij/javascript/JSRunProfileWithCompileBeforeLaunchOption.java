package com.intellij.javascript;

/**
 * Marks a run profile that offers the option to compile the project's compiled-to-JavaScript sources (such as
 * TypeScript) before it is launched.
 */
public interface JSRunProfileWithCompileBeforeLaunchOption {
}
