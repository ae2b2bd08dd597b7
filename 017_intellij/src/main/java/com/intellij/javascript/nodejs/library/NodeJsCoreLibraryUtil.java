/*
 * Deprecated static facade whose methods each pass their arguments straight to the method of the
 * same name on NodeCoreLibraryUtil and return its result.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * @deprecated Use {@link NodeCoreLibraryUtil} instead
 */
@Deprecated
public class NodeJsCoreLibraryUtil {

  /**
   * The private constructor keeps the class from being instantiated, since every member is static.
   */
  private NodeJsCoreLibraryUtil() {
  }

  @NotNull
  public static Set<VirtualFile> getNodeGlobalStubFiles() {
    return NodeCoreLibraryUtil.getNodeGlobalStubFiles();
  }

  public static boolean isOldLibraryOrderEntry(@NotNull OrderEntry orderEntry) {
    return NodeCoreLibraryUtil.isOldLibraryOrderEntry(orderEntry);
  }

  @NotNull
  public static List<ScriptingLibraryModel> listOldLibraries(@NotNull Project project) {
    return NodeCoreLibraryUtil.listOldLibraries(project);
  }

  public static boolean removeOldLibraries(@NotNull Project project) {
    return NodeCoreLibraryUtil.removeOldLibraries(project);
  }

}
