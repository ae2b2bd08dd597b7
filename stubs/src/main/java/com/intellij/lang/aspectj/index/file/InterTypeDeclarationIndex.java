// Stand-in for the host: the AspectJ file index of inter-type declarations by target class name (empty here).
package com.intellij.lang.aspectj.index.file;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;
import java.util.Collections;

public class InterTypeDeclarationIndex {
  public static Collection<VirtualFile> getFilesByKey(String key, Project project) {
    return Collections.emptyList();
  }
}
