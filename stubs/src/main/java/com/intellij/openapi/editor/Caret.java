// Stand-in for the host: a caret of an editor.
package com.intellij.openapi.editor;

public interface Caret {
}
