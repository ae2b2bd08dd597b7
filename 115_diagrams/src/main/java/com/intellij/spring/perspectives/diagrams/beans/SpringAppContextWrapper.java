/*
 * Wraps a Spring XML context file as a diagram element, reading its icon, name and module from the
 * PSI file and its Spring model from SpringManager. getFqn encodes the file as a ";"-joined
 * key=value string, and resolveElementByFQN turns that string back into a wrapper. Resolution
 * reads only the path entry and looks the file up through findFile, so the name entry is written
 * but not needed to resolve.
 */
package com.intellij.spring.perspectives.diagrams.beans;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.CommonSpringModel;
import com.intellij.spring.SpringManager;
import com.intellij.spring.contexts.model.SpringModel;

import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringAppContextWrapper extends SpringElementWrapperBase<XmlFile> {
  private static final String APP_CONTEXT_PATH = "appContextPath";
  private static final String APP_CONTEXT_NAME = "appContextName";

  public SpringAppContextWrapper(@NotNull XmlFile file) {
    super(file);
  }

  @Override
  public Icon getIcon() {
    return getWrapped().getIcon(0);
  }

  @Override
  public Module getModule() {
    return ModuleUtilCore.findModuleForPsiElement(getWrapped());
  }

  @Override
  public String getName() {
    return getWrapped().getName();
  }

  @Override
  public CommonSpringModel getProcessingSpringModel(boolean local) {
    final XmlFile file = getWrapped();
    final SpringManager springManager = SpringManager.getInstance(file.getProject());
    // With local set, only the model built for this file alone is used; otherwise the model found
    // for the file through SpringManager.
    final CommonSpringModel model = local? springManager.getLocalSpringModel(file) : springManager.getSpringModelByFile(file);
    // Falls back to SpringModel.UNKNOWN so this method never returns null.
    return model != null ? model : SpringModel.UNKNOWN;
  }

  @Override
  public String getFqn() {
    final XmlFile file = getWrapped();
    final VirtualFile virtualFile = file.getVirtualFile();
    // For a file at /p/ctx.xml this gives "appContextPath=/p/ctx.xml;appContextName=ctx"; the
    // result is null when the PSI file has no virtual file.
    return virtualFile == null ? null : APP_CONTEXT_PATH + "=" + virtualFile.getPath() + ";" + APP_CONTEXT_NAME + "=" + virtualFile.getNameWithoutExtension();
  }

  @Nullable
  public static SpringElementWrapper resolveElementByFQN(String fqn, Project project) {
    final Map<String, String> map = split(fqn);
    final String path = map.get(APP_CONTEXT_PATH);
    // findFile returns null for a blank or unresolvable path, and then no wrapper is made.
    final XmlFile file = findFile(project, path);
    if (file != null) {
      return new SpringAppContextWrapper(file);
    }
    return null;
  }
}
