package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * The arguments of a change request: the range of the file from (line, offset) to (endLine, endOffset), all counted
 * from 1 with the end exclusive, is replaced by insertString.
 */
public class TypeScriptChangeRequestArgs extends TypeScriptFileLocationRequestArgs {
  public int endLine;
  public int endOffset;
  public String insertString;

  /**
   * Replaces the whole text the service last got for the file (its length, line count and last line start) by the
   * new text. Example: old text "ab\ncd" (length 5, 2 lines, last line from 3) gives the range (1, 1) to (2, 3).
   */
  @NotNull
  public static TypeScriptChangeRequestArgs build(@NotNull VirtualFile file,
                                                  @NotNull CharSequence newText,
                                                  long oldContentLength,
                                                  int oldLineCount,
                                                  int oldLastLineStartOffset) {
    TypeScriptChangeRequestArgs args = new TypeScriptChangeRequestArgs();
    args.file = JSLanguageServiceUtil.normalizeNameAndPath(file);
    args.line = 1;
    args.offset = 1;
    args.endLine = oldLineCount;
    args.endOffset = (int)(oldContentLength - oldLastLineStartOffset) + 1;
    args.insertString = newText.toString();
    return args;
  }
}
