// Stand-in for the host: the folder of the HTTP client's requests collection (none here).
package com.intellij.ws.http.request;

import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.vfs.VirtualFile;

public final class HttpRequestCollectionProvider {
  /** Found on first use; null when there is no collection, as always here. */
  public static final NullableLazyValue<VirtualFile> COLLECTION = new NullableLazyValue<VirtualFile>() {
  };

  private HttpRequestCollectionProvider() {
  }
}
