package com.intellij.lang.javascript.psi;

/** JavaScript embedded in another language's file (a script block, an attribute value). */
public interface JSEmbeddedContent extends JSElement {
}
