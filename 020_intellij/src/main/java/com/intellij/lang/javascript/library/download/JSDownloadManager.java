package com.intellij.lang.javascript.library.download;

import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.progress.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Downloads a library file into the external libraries folder, trying the library's development
 * (non-minified) version first. With a test root, a location is read from the file of the same
 * name in that folder instead of the network.
 */
public class JSDownloadManager {
  private final @Nullable String myTestRoot;
  private final @Nullable String myTargetDirPath;
  private @Nullable ProgressIndicator myProgressIndicator;
  private @Nullable String myLastError;
  private @Nullable String myActualSource;
  private @Nullable String myTargetFilePath;

  public JSDownloadManager(@Nullable String testRoot) {
    this(null, testRoot);
  }

  /** Downloads into the given folder (null: the external libraries folder). */
  public JSDownloadManager(@Nullable String targetDirPath, @Nullable String testRoot) {
    myTargetDirPath = targetDirPath;
    myTestRoot = testRoot;
  }

  /** The folder downloaded libraries are kept in. */
  public static @NotNull String getTargetDirPath() {
    return JSUtils.getExtLibsDirPath();
  }

  public void setProgressIndicator(@Nullable ProgressIndicator progressIndicator) {
    myProgressIndicator = progressIndicator;
  }

  /** Why the last download failed; null after a success. */
  public @Nullable String getLastError() {
    return myLastError;
  }

  /** The location the last successful download read. */
  public @Nullable String getActualSource() {
    return myActualSource;
  }

  /** The path of the file the last successful download wrote. */
  public @Nullable String getTargetFilePath() {
    return myTargetFilePath;
  }

  /**
   * Downloads the location into the sub-folder of the target folder ("" for the folder itself)
   * under a file name unique to the location; the path of the written file, or null with the last
   * error set.
   */
  public @Nullable String download(@NotNull String location, @NotNull String subDirectory) {
    myLastError = null;
    myActualSource = null;
    myTargetFilePath = null;
    String devLocation = JSLibraryUtil.getDevVersionLocation(location);
    IOException failure = null;
    for (String source : devLocation.equals(location) ? List.of(location) : List.of(devLocation, location)) {
      // The source being fetched is the actual source while the result file is named.
      myActualSource = source;
      File target = new File(new File(myTargetDirPath != null ? myTargetDirPath : getTargetDirPath(), subDirectory),
                             getResultFileName(subDirectory, false));
      try {
        fetch(source, target);
        myTargetFilePath = target.getPath();
        return myTargetFilePath;
      }
      catch (IOException | IllegalArgumentException e) {
        failure = e instanceof IOException ? (IOException)e : new IOException(e.getMessage(), e);
      }
    }
    myActualSource = null;
    myLastError = failure.getMessage() != null ? failure.getMessage() : failure.toString();
    return null;
  }

  /**
   * The name of the file the actual source is written to, given the second argument of download;
   * by default a name unique to the source.
   */
  protected @NotNull String getResultFileName(@NotNull String extension, boolean adjustFileName) {
    return JSLibraryUtil.makeUniqueFileName(myActualSource, adjustFileName);
  }

  private void fetch(@NotNull String source, @NotNull File target) throws IOException {
    if (myProgressIndicator != null) {
      myProgressIndicator.setIndeterminate(true);
      myProgressIndicator.setText("Downloading " + source);
    }
    URL url = myTestRoot != null ? new File(myTestRoot, JSLibraryUtil.extractFileName(source)).toURI().toURL() : URI.create(source).toURL();
    Files.createDirectories(target.getParentFile().toPath());
    try (InputStream stream = url.openStream()) {
      Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
