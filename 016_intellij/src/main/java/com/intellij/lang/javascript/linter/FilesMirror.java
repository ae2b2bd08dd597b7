package com.intellij.lang.javascript.linter;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies of files with their unsaved editor text, in a temporary directory of their own, for linters
 * that read files from disk only. Each original file keeps one copy with its own name (so its
 * extension still tells the linter the language), rewritten on every request.
 */
public final class FilesMirror {
  private static final Logger LOG = Logger.getInstance(FilesMirror.class);

  private final String myDirName;
  private final Map<String, File> myMirrorByPath = new HashMap<>();
  private File myDir;

  public FilesMirror(@NotNull String dirName) {
    myDirName = dirName;
  }

  /** The text with its line breaks turned into the separator the file is saved with. */
  @NotNull
  public static String convertLineSeparatorsToFileOriginal(@NotNull String content, @NotNull VirtualFile file) {
    String separator = FileDocumentManager.getInstance().getLineSeparator(file, null);
    return StringUtil.convertLineSeparators(content, separator);
  }

  /** The copy of the file holding this content, or null when it cannot be written. */
  @Nullable
  public synchronized File getOrCreateFileWithActualContent(@NotNull VirtualFile file, @NotNull String content) {
    try {
      File mirror = myMirrorByPath.get(file.getPath());
      if (mirror == null) {
        if (myDir == null) {
          myDir = FileUtil.createTempDirectory(myDirName, null, true);
        }
        // One subdirectory per original file, so files of the same name in different folders do
        // not overwrite each other's copies.
        File subDir = new File(myDir, String.valueOf(myMirrorByPath.size()));
        if (!subDir.isDirectory() && !subDir.mkdirs()) {
          throw new IOException("Cannot create " + subDir.getAbsolutePath());
        }
        mirror = new File(subDir, file.getName());
        mirror.deleteOnExit();
        myMirrorByPath.put(file.getPath(), mirror);
      }
      FileUtil.writeToFile(mirror, convertLineSeparatorsToFileOriginal(content, file));
      return mirror;
    }
    catch (IOException e) {
      LOG.warn("Cannot mirror " + file.getPath(), e);
      return null;
    }
  }
}
