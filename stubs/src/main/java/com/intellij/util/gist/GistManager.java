// Stand-in for the host: creates gists; the stand-in keeps no cache and computes on each request.
package com.intellij.util.gist;

import com.intellij.util.io.DataExternalizer;
import org.jetbrains.annotations.NotNull;

public class GistManager {
  private static final GistManager ourInstance = new GistManager();

  public static @NotNull GistManager getInstance() {
    return ourInstance;
  }

  public @NotNull <Data> VirtualFileGist<Data> newVirtualFileGist(@NotNull String id,
                                                                  int version,
                                                                  @NotNull DataExternalizer<Data> externalizer,
                                                                  @NotNull VirtualFileGist.GistCalculator<Data> calculator) {
    return calculator::calcData;
  }
}
