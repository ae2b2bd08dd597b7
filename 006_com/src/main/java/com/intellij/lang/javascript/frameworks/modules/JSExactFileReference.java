package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Reference to a file named by an exact path; also resolves a folder the way an npm package is resolved. */
public class JSExactFileReference extends PsiPolyVariantReferenceBase<PsiElement> implements JSModuleBaseReference {
  private final Collection<String> myPaths;
  private final String @Nullable [] myExtensions;

  /** A reference over {@code range} of {@code host} to the files at {@code paths}, each tried as is, then with each extension added. */
  public JSExactFileReference(@NotNull PsiElement host, @NotNull TextRange range, @NotNull Collection<String> paths, String @Nullable [] extensions) {
    super(host, range);
    myPaths = paths;
    myExtensions = extensions;
  }

  /** The processor that resolves a package folder to its entry file. */
  protected NodeModuleDirectorySearchProcessor createNodeProcessor() {
    return NodeModuleDirectorySearchProcessor.PROCESSOR;
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    PsiManager manager = PsiManager.getInstance(getElement().getProject());
    List<PsiFileSystemItem> result = new ArrayList<>();
    for (String path : myPaths) {
      VirtualFile file = findFile(path);
      if (file == null) continue;
      VirtualFile entry = file.isDirectory() ? resolveForNpmPackages(file, createNodeProcessor()) : file;
      PsiFileSystemItem item = entry != null ? (PsiFileSystemItem)manager.findFile(entry) : manager.findDirectory(file);
      if (item != null) result.add(item);
    }
    return PsiElementResolveResult.createResults(result);
  }

  @Nullable
  private VirtualFile findFile(@NotNull String path) {
    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    VirtualFile file = fileSystem.findFileByPath(path);
    if (file != null || myExtensions == null) return file;
    for (String extension : myExtensions) {
      file = fileSystem.findFileByPath(path + extension);
      if (file != null) return file;
    }
    return null;
  }

  /**
   * The entry file of the package folder as the search processor resolves it (package.json first, then the index file);
   * null for a plain file or when nothing resolves.
   */
  @Nullable
  public static VirtualFile resolveForNpmPackages(@NotNull VirtualFile pathFile, @NotNull NodeModuleDirectorySearchProcessor processor) {
    if (!pathFile.isDirectory()) return null;
    ResolvedModuleInfo info = processor.loadDirectory(null, pathFile, ModuleType.NODE_MODULES_DIR, true);
    return info == null ? null : info.getModuleMainFile();
  }
}
