package com.intellij.ws.http.request;

import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The requests collection: the folder of request files shipped with the plug-in's resources. Run from a class folder, it
 * is that folder on disk; run from the plug-in's jar, whose folders are no files on disk, its files are copied out to a
 * temporary folder.
 */
public final class HttpRequestCollectionProvider {
  private static final String FOLDER = "/com/intellij/ws/http/request/collection";

  /** Found on first use; null when the plug-in ships no collection. */
  public static final NullableLazyValue<VirtualFile> COLLECTION =
    NullableLazyValue.createValue(HttpRequestCollectionProvider::findCollection);

  private HttpRequestCollectionProvider() {
  }

  @Nullable
  private static VirtualFile findCollection() {
    final URL url = HttpRequestCollectionProvider.class.getResource(FOLDER);
    if (url == null) return null;
    if ("file".equals(url.getProtocol())) return VfsUtil.findFileByURL(url);
    try (FileSystem jar = FileSystems.newFileSystem(url.toURI(), Collections.emptyMap());
         Stream<Path> entries = Files.list(jar.getPath(FOLDER))) {
      final Path folder = Files.createTempDirectory("requests-collection");
      folder.toFile().deleteOnExit();
      for (Path entry : entries.toList()) {
        Files.copy(entry, folder.resolve(entry.getFileName().toString())).toFile().deleteOnExit();
      }
      return LocalFileSystem.getInstance().findFileByIoFile(folder.toFile());
    }
    catch (IOException | URISyntaxException e) {
      return null;
    }
  }
}
