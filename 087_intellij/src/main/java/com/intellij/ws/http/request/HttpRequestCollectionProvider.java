package com.intellij.ws.http.request;

import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.net.URL;

/** The requests collection: the folder of request files shipped with the plug-in's resources. */
public final class HttpRequestCollectionProvider {
  /** Found on first use; null when the plug-in ships no collection. */
  public static final NullableLazyValue<VirtualFile> COLLECTION = NullableLazyValue.createValue(() -> {
    final URL url = HttpRequestCollectionProvider.class.getResource("/com/intellij/ws/http/request/collection");
    return url == null ? null : VfsUtil.findFileByURL(url);
  });

  private HttpRequestCollectionProvider() {
  }
}
