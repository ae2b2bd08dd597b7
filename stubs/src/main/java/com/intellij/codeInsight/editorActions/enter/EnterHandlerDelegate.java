// Stand-in for the host: a language's hook into the Enter key handler.
package com.intellij.codeInsight.editorActions.enter;

public interface EnterHandlerDelegate {
}
