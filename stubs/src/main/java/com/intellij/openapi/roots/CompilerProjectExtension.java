// Stand-in for the host: the project's compiler output folder (a project service), as the project's settings name it.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;

public class CompilerProjectExtension {
  private final Project myProject;

  public CompilerProjectExtension(@NotNull Project project) {
    myProject = project;
  }

  public static CompilerProjectExtension getInstance(@NotNull Project project) {
    return project.getService(CompilerProjectExtension.class);
  }

  /** The folder the {@code <output url=…/>} of the "ProjectRootManager" component in {@code .idea/misc.xml} names, else none. */
  public @Nullable VirtualFile getCompilerOutput() {
    String base = myProject.getBasePath();
    File misc = base == null ? null : new File(base, ".idea/misc.xml");
    if (misc == null || !misc.isFile()) return null;
    try {
      for (Object child : JDOMUtil.load(misc).getChildren("component")) {
        Element output = ((Element)child).getChild("output");
        if ("ProjectRootManager".equals(((Element)child).getAttributeValue("name")) && output != null) {
          String url = output.getAttributeValue("url");
          return url == null ? null : VirtualFileManager.getInstance().findFileByUrl(url.replace("$PROJECT_DIR$", base));
        }
      }
    }
    catch (JDOMException | IOException e) {
      return null;
    }
    return null;
  }
}
