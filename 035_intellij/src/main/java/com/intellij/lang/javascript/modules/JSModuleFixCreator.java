/*
 * Collects import fix descriptors for one reference, dropping duplicates and files outside the
 * project's all-scope that are not Node core library files. A descriptor whose file is predefined
 * sets myNoFixesShouldBeSuggested, clears the list and blocks every later addition. Callers
 * therefore check isNoFixesShouldBeSuggested or isEmpty after adding. addShortModulesFor can then
 * append package-level descriptors for deep node_modules paths, and getFixDescriptors returns the
 * live list.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JSModuleFixCreator {
  private final @NotNull List<JSModuleFixDescriptor> myFixDescriptors;
  private final @NotNull Set<VirtualFile> myPredefinedFiles;
  private final @NotNull ModuleReferenceInfo myModuleReferenceInfo;
  /**
   * Set at most once and never reset, so a single predefined hit suppresses all fixes for this
   * creator.
   */
  private boolean myNoFixesShouldBeSuggested;
  private final @NotNull GlobalSearchScope myScope;

  public JSModuleFixCreator(@NotNull Project project, @NotNull Set<VirtualFile> predefinedFiles, @NotNull ModuleReferenceInfo moduleReferenceInfo) {
    myPredefinedFiles = predefinedFiles;
    myModuleReferenceInfo = moduleReferenceInfo;
    myFixDescriptors = new ArrayList<>();
    myScope = GlobalSearchScope.allScope(project);
  }

  public void addFix(@NotNull JSModuleFixDescriptor fixDescriptor) {
    if (myNoFixesShouldBeSuggested) return;
    VirtualFile file = fixDescriptor.getFromFile();
    if (myPredefinedFiles.contains(file)) {
      myNoFixesShouldBeSuggested = true; // no fixes should be added if reference is to predefined file
      myFixDescriptors.clear();
      return;
    }
    // Deduplication relies on JSModuleFixDescriptor.equals, which compares module type, path, file
    // and the base import fields.
    if (myFixDescriptors.contains(fixDescriptor)) return;
    assert myScope.getProject() != null;
    if (!myScope.contains(file) && !NodeCoreLibraryManager.getInstance(myScope.getProject()).isCoreModuleLibraryFile(file)) {
      return;
    }
    myFixDescriptors.add(fixDescriptor);
  }

  /**
   * True only for a top-level element, one with no namespace, declared in a valid file from the
   * predefined set.
   */
  public boolean isGlobalPredefinedElement(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file != null &&
           file.isValid() &&
           myPredefinedFiles.contains(file.getVirtualFile()) &&
           element instanceof JSQualifiedNamedElement &&
           ((JSQualifiedNamedElement)element).getNamespace() == null;
  }

  public boolean isNoFixesShouldBeSuggested() {
    return myNoFixesShouldBeSuggested;
  }

  /**
   * Find for module names, where entire module is imported by e.g. require('node_modules/moduleName/lib/index') then we can
   * suggest to import via shorter package's main file e.g. require('moduleName')
   */
  public void addShortModulesFor(@NotNull List<JSModuleFixDescriptor> fixDescriptors) {
    if (fixDescriptors.isEmpty()) {
      return;
    }
    // Iterating a copy lets callers pass getFixDescriptors() itself without failing while new
    // descriptors are appended below.
    List<JSModuleFixDescriptor> descriptors = new ArrayList<>(fixDescriptors);

    // Holds paths already offered so no package path is added twice, including ones added earlier
    // in this loop.
    Set<String> existingPaths = descriptors.stream().map(JSModuleFixDescriptor::getFromPath).collect(Collectors.toSet());
    for (JSModuleFixDescriptor descriptor : descriptors) {
      if (descriptor.getModuleType().equals(JSModuleFixDescriptor.ModuleType.AMD)) {
        continue;
      }
      String path = descriptor.getFromPath();
      // Relative, root-based and absolute paths are not package names and are skipped.
      if (path.startsWith(".") || path.startsWith("/") || FileUtil.isAbsolute(path)) { // only modules
        continue;
      }

      // The key is the package name. "lodash/lib/map" gives "lodash" and "@scope/pkg/lib/x" gives
      // "@scope/pkg". "@scope/pkg" has no second slash, so the whole path is kept and then skipped
      // as already present.
      int idx = path.indexOf('/');
      if (path.startsWith("@") && idx > 0) idx = path.indexOf('/', idx + 1);
      String key = idx > 0 ? path.substring(0, idx) : path;
      // The "react" key is excluded in any letter case.
      if (existingPaths.contains(key) || key.isEmpty() || "react".equalsIgnoreCase(key)) {
        continue;
      }
      VirtualFile file = descriptor.getFromFile();

      // Locates the package folder under node_modules that contains the file; files outside such a
      // folder are skipped.
      VirtualFile libModuleRoot = JSLibraryUtil.getLibraryFolder(file, "node_modules");
      if (libModuleRoot == null) continue;
      Pair<Boolean, NodeModuleSearchUtil.ModuleMainFiles> moduleInPackage = NodeModuleSearchUtil.findMainModuleInPackage(libModuleRoot);
      NodeModuleSearchUtil.ModuleMainFiles mainFiles = moduleInPackage.getSecond();
      // The main entry is used, but when the file is not that main entry and a jsnext main exists,
      // the jsnext main wins.
      VirtualFile selectedMainFile = mainFiles.getMain();
      if (!file.equals(selectedMainFile) && mainFiles.getJsNextMain() != null) {
        selectedMainFile = mainFiles.getJsNextMain();
      }
      if (selectedMainFile == null) continue;
      // The key is recorded only after a main file is found, so a failed package can still be
      // matched by a later descriptor.
      existingPaths.add(key);

      JSModuleFixDescriptor newDescriptor;
      // With no parent name the names and import type are kept, and the exported name falls back
      // to the imported one. Otherwise a whole-module binding import with no exported name and no
      // type context is built.
      if (myModuleReferenceInfo.getParentName() == null) {
        String target = descriptor.getExportedName();
        if (target == null) target = descriptor.getImportedName();
        newDescriptor = new JSModuleFixDescriptor(descriptor.getModuleType(), key, selectedMainFile, descriptor.getImportedName(), target, descriptor.isTypeContext(), descriptor.getImportType());
      }
      else {
        newDescriptor = new JSModuleFixDescriptor(descriptor.getModuleType(), key, selectedMainFile, descriptor.getImportedName(), null, false, ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL);
      }
      myFixDescriptors.add(newDescriptor);
    }
  }

  public @NotNull List<JSModuleFixDescriptor> getFixDescriptors() {
    return myFixDescriptors;
  }

  public boolean isEmpty() {
    return myFixDescriptors.isEmpty();
  }
}
