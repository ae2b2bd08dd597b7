// Stand-in for the host: a file of the built-in web server found for a request path.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class PathInfo {
  final VirtualFile myFile;

  PathInfo(@NotNull VirtualFile file) {
    myFile = file;
  }
}
