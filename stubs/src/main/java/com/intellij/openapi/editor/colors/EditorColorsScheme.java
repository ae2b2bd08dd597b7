// Stand-in for the host: a color scheme of the editor.
package com.intellij.openapi.editor.colors;

public interface EditorColorsScheme {
}
