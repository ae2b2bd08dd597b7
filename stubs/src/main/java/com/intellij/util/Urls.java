// Stand-in for the host: makes URLs of schemes, hosts and paths, and of files; for the debugger's callers.
package com.intellij.util;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class Urls {
  private Urls() {
  }

  public static @NotNull Url newUrl(@NotNull String scheme, @Nullable String authority, @NotNull String path) {
    return new UrlImpl(scheme, authority == null ? "" : authority, path);
  }

  public static @NotNull Url newLocalFileUrl(@NotNull String path) {
    return new UrlImpl("file", "", path);
  }

  /** A local file's URL for a file on disk; otherwise the file's own URL ("scheme://path"). */
  public static @NotNull Url newFromVirtualFile(@NotNull VirtualFile file) {
    if (file.isInLocalFileSystem()) {
      return newLocalFileUrl(file.getPath());
    }
    String url = file.getUrl();
    int separator = url.indexOf("://");
    return separator < 0 ? newLocalFileUrl(file.getPath()) : new UrlImpl(url.substring(0, separator), "", url.substring(separator + 3));
  }

  private static final class UrlImpl implements Url {
    private final String myScheme;
    private final String myAuthority;
    private final String myPath;

    UrlImpl(@NotNull String scheme, @NotNull String authority, @NotNull String path) {
      myScheme = scheme;
      myAuthority = authority;
      myPath = path;
    }

    @Override
    public @NotNull String getPath() {
      return myPath;
    }

    @Override
    public boolean isInLocalFileSystem() {
      return "file".equals(myScheme);
    }

    @Override
    public @NotNull String getScheme() {
      return myScheme;
    }

    @Override
    public @NotNull String getAuthority() {
      return myAuthority;
    }

    @Override
    public @NotNull String toExternalForm() {
      return myScheme + "://" + myAuthority + myPath;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof UrlImpl url && myScheme.equals(url.myScheme) && myAuthority.equals(url.myAuthority) && myPath.equals(url.myPath);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myScheme, myAuthority, myPath);
    }

    @Override
    public String toString() {
      return toExternalForm();
    }
  }
}
