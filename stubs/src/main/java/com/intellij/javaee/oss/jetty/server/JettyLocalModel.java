// Stand-in for the host: the settings of a local Jetty server.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class JettyLocalModel extends JettyServerModel {
  private File myContextsFolder;

  /** Copies the file into the folder; false where it cannot. */
  public static boolean transferFile(File file, File folder) {
    try {
      Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  /** Deletes the file's copy in the folder. */
  public static boolean deleteFile(File file, File folder) {
    return new File(folder, file.getName()).delete();
  }

  /** The folder of this run's context files: a temporary folder made at the first call. */
  public File getSessionTemporalContextsFolder() {
    if (myContextsFolder == null) {
      try {
        myContextsFolder = FileUtil.createTempDirectory("jetty", "contexts", true);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return myContextsFolder;
  }
}
