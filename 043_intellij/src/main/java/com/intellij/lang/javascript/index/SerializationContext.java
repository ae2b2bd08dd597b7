package com.intellij.lang.javascript.index;

/** The state shared while the index items of one file entry are written. */
public class SerializationContext {
}
