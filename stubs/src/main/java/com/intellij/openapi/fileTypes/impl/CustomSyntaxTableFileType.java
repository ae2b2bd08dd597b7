// Stand-in for the host: a file type highlighted by a syntax table instead of a language.
package com.intellij.openapi.fileTypes.impl;

import com.intellij.ide.highlighter.custom.SyntaxTable;
import com.intellij.openapi.fileTypes.FileType;

public interface CustomSyntaxTableFileType extends FileType {
  SyntaxTable getSyntaxTable();
}
