package com.intellij.lang.javascript.imports;

/**
 * The ES6 import optimizer that the TypeScript optimizer runs on each external module of a file: it reads and rewrites
 * the module's ES6 import declarations as the ES6 one does.
 */
public class FlowImportOptimizer extends ES6ImportOptimizer {
}
