// Stand-in for the host: a web resource directory of a web facet and where it goes in the war.
package com.intellij.javaee.web;

import com.intellij.openapi.vfs.VirtualFile;

public interface WebRoot {
  VirtualFile getFile();
}
