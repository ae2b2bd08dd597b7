package com.intellij.lang.javascript.psi;

/**
 * A property of an object pattern written by its name alone ({@code a} in {@code {a}}): the name is also the variable.
 */
public interface JSDestructuringShorthandedProperty extends JSDestructuringProperty {
}
