// Stand-in for the host: virtual file helpers.
package com.intellij.openapi.vfs;

import java.io.IOException;

public class VfsUtil extends VfsUtilCore {
  public static void saveText(VirtualFile file, String text) throws IOException {
  }
}
