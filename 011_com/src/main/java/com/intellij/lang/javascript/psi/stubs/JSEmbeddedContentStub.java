package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSEmbeddedContent;

/** The stub of script embedded in a file of another language. */
public interface JSEmbeddedContentStub extends JSStubElement<JSEmbeddedContent> {
}
