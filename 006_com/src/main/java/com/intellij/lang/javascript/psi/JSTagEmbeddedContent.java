package com.intellij.lang.javascript.psi;

/**
 * JavaScript that fills a whole tag of its host file (a script block), as opposed to an attribute
 * value: it can take import declarations of its own.
 */
public interface JSTagEmbeddedContent extends JSEmbeddedContent {
}
