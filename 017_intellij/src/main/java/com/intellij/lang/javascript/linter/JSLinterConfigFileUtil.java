package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterConfigFileUtil {

  /**
   * Search for a basename in content roots meanwhile traversing up the directory tree.
   *
   * @param project    the project
   * @param initialDir lookup that folder and all its parents to the root directory
   * @param basename   searching basename
   * @return the found file that lies under a content root, or {@code null}
   */
  @Nullable
  public static VirtualFile findFile(@NotNull Project project, @NotNull VirtualFile initialDir, @NotNull String basename) {
    // Runs under a read action because it reads the VFS and the project file index; a disposed
    // project yields null instead of querying its index.
    return ReadAction.compute(() -> {
      if (project.isDisposed()) {
        return null;
      }
      VirtualFile dir = initialDir;
      while (dir != null) {
        VirtualFile config = dir.findChild(basename);
        // A matching file outside every content root is skipped and the walk continues to the
        // parent, so a nearer match outside the project never wins over one higher up inside it.
        if (config != null && config.isValid() && !config.isDirectory() &&
            ProjectFileIndex.SERVICE.getInstance(project).getContentRootForFile(config, false) != null)
        {
          return config;
        }
        dir = dir.getParent();
      }
      return null;
    });
  }

  /** The nearest file of this name in the file's directory or above it, up to the file system root. */
  @Nullable
  public static VirtualFile findFileUpFileSystemRoot(@NotNull VirtualFile file, @NotNull String basename) {
    VirtualFile dir = file.getParent();
    return dir != null ? lookupFileByName(dir, basename) : null;
  }

  @Nullable
  public static VirtualFile lookupFileByName(@NotNull VirtualFile initialDir, @NotNull String basename) {
    return lookupFileByName(initialDir, new String[] {basename});
  }

  @Nullable
  public static VirtualFile lookupFileByName(@NotNull VirtualFile initialDir, @NotNull String[] fileNames) {
    return lookupFileByName(initialDir, fileNames, null);
  }

  /**
   * Each directory is checked against all names in array order before moving up, so a nearer
   * directory always wins over an earlier name further up. The stopAt directory is still searched;
   * if it is not an ancestor, the walk goes to the file system root.
   */
  @Nullable
  public static VirtualFile lookupFileByName(@NotNull VirtualFile initialDir, @NotNull String[] fileNames, @Nullable VirtualFile stopAt) {
    VirtualFile dir = initialDir;
    while (dir != null) {
      for (String basename : fileNames) {
        VirtualFile config = dir.findChild(basename);
        if (config != null && config.isValid() && !config.isDirectory()) {
          return config;
        }
      }
      if (dir.equals(stopAt)) {
        break;
      }
      dir = dir.getParent();
    }
    return null;
  }

  @NotNull
  public static String loadActualText(@NotNull VirtualFile file) throws IOException {
    // A cached document holds unsaved editor edits, so its text wins over disk contents; no
    // document is created when none is cached.
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) {
      return document.getText();
    }
    return VfsUtilCore.loadText(file);
  }

  @Nullable
  public static VirtualFile findLocalFileByPath(@NotNull String path) {
    // Blank or whitespace-only paths return null without a lookup; separators are normalised
    // because LocalFileSystem expects forward slashes.
    if (StringUtil.isEmptyOrSpaces(path)) return null;
    return LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(path));
  }

  @Nullable
  public static JsonProperty getProperty(@NotNull PsiElement position) {
    // With strict set to false, the position itself counts when it is a JsonProperty.
    JsonProperty property = PsiTreeUtil.getParentOfType(position, JsonProperty.class, false);
    if (property != null) {
      JsonObject objectLiteralExpression = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
      if (objectLiteralExpression != null) {
        return property;
      }
    }
    return null;
  }

  @Nullable
  public static PsiElement getFirstChildAsStringLiteral(@NotNull JsonProperty property) {
    PsiElement firstElement = property.getFirstChild();
    if (firstElement != null && isStringLiteral(firstElement)) {
      return firstElement;
    }
    return null;
  }

  public static boolean isStringLiteral(@NotNull PsiElement element) {
    return element instanceof JsonStringLiteral;
  }

  public static boolean isArray(@NotNull PsiElement element) {
    return element instanceof JsonArray;
  }

  public static void skipOtherCompletionContributors(CompletionParameters parameters, CompletionResultSet result) {
    // Runs the remaining contributors and drops everything they produce
    result.runRemainingContributors(parameters, completionResult -> { }, true);
  }

  public static boolean projectHasConfigFiles(@NotNull Project project, @NotNull FileType type) {
    return FileTypeIndex.containsFileOfType(type, JSLibraryUtil.getContentScopeWithoutLibraries(project));
  }

  /**
   * @return config file only if it is distinct in all content roots
   * <p>{@code null} if there is no config in each root directory even one or more if there are several config the same directory
   * <p>{@code null} in any other not distinct cases
   */
  @Nullable
  public static VirtualFile findDistinctConfigInContentRoots(@NotNull Project project, @NotNull Collection<String> names) {
    return findDistinctConfigInContentRoots(project, names, Conditions.alwaysTrue());
  }

  /**
   * @return config file only if it is distinct in all content roots
   * <p>{@code null} if there is no config in each root directory even one or more if there are several config the same directory
   * <p>{@code null} in any other not distinct cases
   */
  @Nullable
  public static VirtualFile findDistinctConfigInContentRoots(@NotNull Project project,
                                                             @NotNull Collection<String> names,
                                                             @NotNull Condition<? super VirtualFile> filter) {
    // Only the direct children of each content root are checked, with no descent. For example, two
    // matching names in one root, or one in each of two roots, give 2 matches and so null; zero
    // matches also give null.
    VirtualFile[] stopDirs = ProjectRootManager.getInstance(project).getContentRoots();
    List<VirtualFile> configs = ContainerUtil.newSmartList();
    for (VirtualFile dir : stopDirs) {
      configs.addAll(names.stream()
                       .map(el -> dir.findChild(el))
                       .filter(el -> el != null && filter.value(el))
                       .collect(Collectors.toList()));
    }
    return configs.size() == 1 ? ContainerUtil.getFirstItem(configs) : null;
  }

  @NotNull
  public static List<VirtualFile> findAllConfigs(@NotNull Project project,
                                                 @NotNull String[] filenames) {
    List<VirtualFile> result = ContainerUtil.newArrayList();
    // The processor always returns true so that every match is collected.
    configFilesSearch(project, file -> {result.add(file); return true;}, filenames);
    return result;
  }

  public static boolean hasConfigFiles(@NotNull Project project,
                                             @NotNull String[] filenames) {
    Ref<Boolean> ref = new Ref<>(false);
    // Returning false ends the search for the current name after its first hit; the remaining
    // names are still searched, which does not change the result.
    configFilesSearch(project, file -> {ref.set(true); return false;}, filenames);
    return Boolean.TRUE.equals(ref.get());
  }

  private static void configFilesSearch(@NotNull Project project,
                                         @NotNull Processor<VirtualFile> processor,
                                         String[] filenames) {
    GlobalSearchScope scope = JSLibraryUtil.getContentScopeWithoutLibraries(project);
    for (String name : filenames) {
      // The processor only receives valid entries that are not directories.
      FilenameIndex.processFilesByName(name, false,
                                       (PsiFileSystemItem file) -> !file.isValid() || file.isDirectory() || processor.process(file.getVirtualFile()),
                                       scope, project, null);
    }
  }
}
