package com.intellij.javascript.protractor;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Protractor run configurations: their settings as XML, the protractor package and its bin/protractor script, and
 * the project's Protractor configuration files.
 */
public final class ProtractorUtil {
  private static final String PACKAGE_NAME = "protractor";
  /** The configuration file that protractor's command line reads when it is given none. */
  private static final String CONFIG_FILE_NAME = "protractor.conf.js";
  /** Stored in run-configuration XML: renaming it loses the value of existing configurations. */
  private static final String TAG__CONFIG_FILE = "config-file";

  private ProtractorUtil() {
  }

  /** A missing config-file element is read as no configuration file (""). */
  @NotNull
  public static ProtractorRunSettings readXml(@NotNull Element element) {
    String configFilePath = StringUtil.notNullize(JDOMExternalizerUtil.getFirstChildValueAttribute(element, TAG__CONFIG_FILE));
    return ProtractorRunSettings.builder().setConfigFilePath(configFilePath).build();
  }

  /** The path is stored with '/' separators; a blank one is not stored at all. */
  public static void writeXml(@NotNull Element element, @NotNull ProtractorRunSettings settings) {
    String configFilePath = settings.getConfigFileSystemDependentPath();
    if (!StringUtil.isEmptyOrSpaces(configFilePath)) {
      JDOMExternalizerUtil.addElementWithValueAttribute(element, TAG__CONFIG_FILE, FileUtil.toSystemIndependentName(configFilePath));
    }
  }

  /**
   * The first protractor package found for the interpreter (near the context file first, when one is given), or a
   * package with an empty path when there is none.
   */
  @NotNull
  public static NodePackage getProtractorPackage(@NotNull Project project,
                                                 @Nullable VirtualFile contextFileOrDirectory,
                                                 @Nullable NodeJsInterpreter interpreter,
                                                 boolean directDependenciesInsideProject) {
    List<NodePackage> packages = new NodePackageDescriptor(PACKAGE_NAME)
      .listAvailable(project, interpreter, contextFileOrDirectory, directDependenciesInsideProject);
    NodePackage pkg = ContainerUtil.getFirstItem(packages);
    return pkg != null ? pkg : new NodePackage("");
  }

  /** The package's bin/protractor script; whether it exists is left to the caller. */
  @NotNull
  public static File getProtractorMainJsFile(@NotNull NodePackage pkg) {
    return new File(pkg.getSystemDependentPath(), "bin" + File.separator + "protractor");
  }

  /** The files of the project named exactly as protractor's default configuration file. */
  @NotNull
  public static List<VirtualFile> listExactConfigFilesInProject(@NotNull Project project) {
    return new ArrayList<>(FilenameIndex.getVirtualFilesByName(project, CONFIG_FILE_NAME, GlobalSearchScope.projectScope(project)));
  }

  /** Only the exact file name matches; a path or another extension does not. */
  public static boolean isProtractorConfigFile(@NotNull String fileName) {
    return CONFIG_FILE_NAME.equals(fileName);
  }
}
