package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a file in the service. The file's content goes with it only when the IDE holds unsaved text (otherwise the
 * service reads the file); the stamp and the content's length, line count and last line start are what the IDE
 * remembers of the text sent, so that later changes replace exactly that text.
 */
public class TypeScriptOpenEditorCommand extends TypeScriptCommandWithArguments<TypeScriptOpenEditorCommand.Arguments> {
  /** What the request carries: the file, its unsaved content and the config it should be opened under. */
  public static class Arguments extends TypeScriptFileWithConfigArgs {
    public String fileContent;

    Arguments(@Nullable String file) {
      super(file);
    }
  }

  @NotNull private final VirtualFile myFile;
  private final long myTimestamp;
  private final long myContentLength;
  private final int myLineCount;
  private final int myLastLineStartOffset;

  public TypeScriptOpenEditorCommand(@NotNull VirtualFile file,
                                     long timestamp,
                                     long contentLength,
                                     int lineCount,
                                     int lastLineStartOffset,
                                     @Nullable CharSequence content,
                                     @Nullable String projectFileName) {
    super("open", new Arguments(JSLanguageServiceUtil.normalizeNameAndPath(file)));
    myFile = file;
    myTimestamp = timestamp;
    myContentLength = contentLength;
    myLineCount = lineCount;
    myLastLineStartOffset = lastLineStartOffset;
    myArguments.fileContent = content == null ? null : content.toString();
    myArguments.projectFileName = LocalFilePath.create(projectFileName);
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  public long getTimestamp() {
    return myTimestamp;
  }

  public long getContentLength() {
    return myContentLength;
  }

  public int getLineCount() {
    return myLineCount;
  }

  public int getLastLineStartOffset() {
    return myLastLineStartOffset;
  }
}
