// Stand-in for the host: a document listener whose methods do nothing until overridden.
package com.intellij.openapi.editor.event;

public abstract class DocumentAdapter implements DocumentListener {
}
