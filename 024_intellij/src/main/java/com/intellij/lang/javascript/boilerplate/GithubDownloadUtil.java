package com.intellij.lang.javascript.boilerplate;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.io.HttpRequests;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Downloads files published in a GitHub repository.
 */
public final class GithubDownloadUtil {
  private GithubDownloadUtil() {
  }

  /**
   * Saves the content at the url to the output file. The content goes to a temporary file beside
   * it first and is then moved into place, so the output file is either complete or absent. A
   * failure is thrown as an IOException whose cause is the original error (an
   * HttpRequests.HttpStatusException for an HTTP error status).
   */
  public static void downloadAtomically(@Nullable ProgressIndicator indicator,
                                        @NotNull String url,
                                        @NotNull File outputFile,
                                        @NotNull String userName,
                                        @NotNull String repositoryName) throws IOException {
    Path target = outputFile.toPath();
    Path directory = target.toAbsolutePath().getParent();
    Files.createDirectories(directory);
    Path temp = Files.createTempFile(directory, outputFile.getName(), ".download");
    try {
      HttpRequests.request(url).connect(request -> {
        try (InputStream input = request.getInputStream()) {
          Files.copy(input, temp, StandardCopyOption.REPLACE_EXISTING);
        }
        return null;
      });
      Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException e) {
      throw new IOException("Cannot download " + url + " of " + userName + "/" + repositoryName, e);
    }
    finally {
      Files.deleteIfExists(temp);
    }
  }
}
