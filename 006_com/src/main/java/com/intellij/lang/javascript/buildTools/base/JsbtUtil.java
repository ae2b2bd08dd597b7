package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.WebModuleTypeBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.execution.ParametersListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers shared by the build tools: finding buildfiles by name, showing their paths, comparing task lists.
 */
public final class JsbtUtil {
  private JsbtUtil() {
  }

  /**
   * True when the file name is {@code nameWithoutExtension.ext} for one of the extensions, ignoring letter case:
   * "Gruntfile.js" and "gruntfile.JS" both match ("Gruntfile", {"js"}).
   */
  public static boolean isFilenameMatched(@NotNull CharSequence fileName, @NotNull String nameWithoutExtension, String @NotNull [] extensions) {
    for (String extension : extensions) {
      if (StringUtil.equalsIgnoreCase(fileName.toString(), nameWithoutExtension + "." + extension)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Buildfiles anywhere in the project named {@code name.ext} for a name of {@code namesWithoutExtension} and an extension,
   * whose file name starts with {@code namePrefix} (ignoring case).
   */
  @NotNull
  public static List<VirtualFile> detectAllBuildfiles(@NotNull Project project,
                                                      @NotNull String namePrefix,
                                                      String @NotNull [] namesWithoutExtension,
                                                      String @NotNull [] extensions) {
    Set<VirtualFile> result = new LinkedHashSet<>();
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    for (String name : namesWithoutExtension) {
      for (String extension : extensions) {
        String fileName = name + "." + extension;
        if (!StringUtil.startsWithIgnoreCase(fileName, namePrefix)) continue;
        for (PsiFile file : FilenameIndex.getFilesByName(project, fileName, scope)) {
          VirtualFile virtualFile = file.getVirtualFile();
          if (virtualFile != null && virtualFile.isValid()) {
            result.add(virtualFile);
          }
        }
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * The children of every content root whose names match ({@link #isFilenameMatched}); directories count only with
   * {@code includeDirectories}.
   */
  @NotNull
  public static List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project,
                                                                    boolean webModulesOnly,
                                                                    @NotNull String nameWithoutExtension,
                                                                    String @NotNull [] extensions,
                                                                    boolean includeDirectories) {
    List<VirtualFile> result = new ArrayList<>();
    iterateOverContentRoots(project, webModulesOnly, contentRoot -> {
      for (VirtualFile child : contentRoot.getChildren()) {
        if ((includeDirectories || !child.isDirectory()) && isFilenameMatched(child.getNameSequence(), nameWithoutExtension, extensions)) {
          result.add(child);
        }
      }
    });
    return result;
  }

  /** Calls the consumer once for each content root of the project's modules (web modules only, if asked). */
  public static void iterateOverContentRoots(@NotNull Project project, boolean webModulesOnly, @NotNull Consumer<VirtualFile> consumer) {
    Set<VirtualFile> visited = new LinkedHashSet<>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      if (webModulesOnly && !WebModuleTypeBase.isWebModule(module)) continue;
      for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
        if (contentRoot.isValid() && contentRoot.isDirectory() && visited.add(contentRoot)) {
          consumer.accept(contentRoot);
        }
      }
    }
  }

  @NotNull
  public static String getRelativePath(@NotNull Project project, @NotNull VirtualFile file) {
    return getRelativePath(project, file, true);
  }

  /**
   * The path of the file relative to the project directory ("web/Gruntfile.js"), prefixed by the project name when
   * {@code withProjectName} ("app/web/Gruntfile.js"); the file's own path when it lies outside the project directory.
   */
  @NotNull
  public static String getRelativePath(@NotNull Project project, @NotNull VirtualFile file, boolean withProjectName) {
    VirtualFile baseDir = project.getBaseDir();
    String relativePath = baseDir != null ? VfsUtilCore.getRelativePath(file, baseDir, '/') : null;
    if (relativePath == null) {
      return file.getPath();
    }
    return withProjectName ? project.getName() + "/" + relativePath : relativePath;
  }

  /**
   * Folds the console text at the offset into the placeholder when the text there is exactly the given one, e.g. the
   * long command line a run printed first into "npm run build".
   */
  public static void foldMatchingTextAtOffset(@NotNull ConsoleView consoleView, int offset, @NotNull String text, @NotNull String placeholder) {
    Editor editor = consoleView instanceof ConsoleViewImpl ? ((ConsoleViewImpl)consoleView).getEditor() : null;
    if (editor == null) {
      return;
    }
    CharSequence chars = editor.getDocument().getCharsSequence();
    if (offset < 0 || offset + text.length() > chars.length() || !text.contentEquals(chars.subSequence(offset, offset + text.length()))) {
      return;
    }
    FoldingModel foldingModel = editor.getFoldingModel();
    foldingModel.runBatchFoldingOperation(() -> {
      FoldRegion region = foldingModel.addFoldRegion(offset, offset + text.length(), placeholder);
      if (region != null) {
        region.setExpanded(false);
      }
    });
  }

  /** True when both lists hold the same names, each as often, in any order. */
  public static boolean equalsOrderless(@NotNull List<String> names1, @NotNull List<String> names2) {
    if (names1.size() != names2.size()) return false;
    List<String> sorted1 = new ArrayList<>(names1);
    List<String> sorted2 = new ArrayList<>(names2);
    Collections.sort(sorted1);
    Collections.sort(sorted2);
    return sorted1.equals(sorted2);
  }

  /** Each name as it is typed into a task field, quoted where it holds a space ("build all" stays one name). */
  @NotNull
  public static List<String> encodeNames(@NotNull List<String> names) {
    List<String> result = new ArrayList<>(names.size());
    for (String name : names) {
      result.add(ParametersListUtil.join(Collections.singletonList(name)));
    }
    return result;
  }
}
