package com.intellij.lang.javascript.structureView;

/**
 * What a framework's structure-view extension hands back for an element it accepts.
 */
public interface JSFrameworkSpecificNodeProvider {
}
