// Stand-in for the host: an editor listener that hears nothing until a method is overridden.
package com.intellij.openapi.fileEditor;

public abstract class FileEditorManagerAdapter implements FileEditorManagerListener {
}
