package com.intellij.lang.javascript.types;

/** Marks the type of a node that holds a block of script embedded in a file of another language. */
public interface JEEmbeddedBlockElementType {
}
