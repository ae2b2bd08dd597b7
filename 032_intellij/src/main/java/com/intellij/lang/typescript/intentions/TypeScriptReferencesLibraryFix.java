/*
 * Collects the files that a JS file references from outside the project and puts them into a
 * project-level scripting library named LIBRARY_NAME. If that library exists it merges them into
 * it, and otherwise it creates the library. It then associates the library with the project and
 * with modules, commits the library manager's changes and restarts code analysis. Availability and
 * the file list both come from the same reference path validator, so the fix is offered only when
 * it has files to add.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.ModuleHelper;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryTable;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReferencesLibraryFix extends FixAndIntentionAction implements HighPriorityAction {
  /**
   * The same name is used to look up, create and map the library, so repeated runs reuse one
   * library instead of making new ones.
   */
  public static final String LIBRARY_NAME = "ts-external-references";

  public TypeScriptReferencesLibraryFix(PsiElement e) {
    registerElementRefForFix(e, null);
  }

  @Override
  protected void applyFix(Project project, PsiElement element, PsiFile psiFile, Editor editor) {
    if (!(psiFile instanceof JSFile)) {
      return;
    }
    final JSFile file = (JSFile) psiFile;
    final Collection<VirtualFile> files = getFilesForLibrary(file);
    // With nothing to add, the method returns before touching libraries and before restarting
    // analysis.
    if (files.isEmpty()) {
      return;
    }
    final ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    LibraryTable libTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.PROJECT);
    Library library = libTable.getLibraryByName(LIBRARY_NAME);
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    ScriptingLibraryModel libraryModel = null;

    if (library != null) {
      ScriptingLibraryTable libraryTable = libraryManager.getScriptingLibraryTable();
      // If the library exists but has no scripting model, nothing is changed or committed, but
      // analysis is still restarted below.
      libraryModel = libraryTable.getModel(library);

      if (libraryModel != null) {
        Set<VirtualFile> oldFiles = libraryModel.getSourceFiles();
        // The merged set keeps old sources that are still valid and lie outside the project scope.
        // It drops invalid or in-project ones, then adds the new files, and the hash set removes
        // duplicates.
        Set<VirtualFile> resultSet = ContainerUtil.newHashSet();

        for (VirtualFile source : oldFiles) {
          if (source.isValid() && !scope.accept(source)) {
            resultSet.add(source);
          }
        }
        resultSet.addAll(files);
        libraryModel.setSourceFiles(VfsUtilCore.toVirtualFileArray(resultSet));
      }
    } else {
      libraryModel = libraryManager.createLibrary(LIBRARY_NAME, VfsUtilCore.toVirtualFileArray(files), VirtualFile.EMPTY_ARRAY,
                                                  ArrayUtil.EMPTY_STRING_ARRAY, ScriptingLibraryModel.LibraryLevel.PROJECT,
                                                  false);
    }

    if (libraryModel != null) {
      final ScriptingLibraryMappings mappings = libraryManager.getLibraryMappings();
      // The mapping is added only once; on later runs isAssociatedWithProject is true and this is
      // skipped.
      if (!mappings.isAssociatedWithProject(LIBRARY_NAME)) {
        mappings.associate(null, LIBRARY_NAME);
      }

      configureModules(project, libraryModel, file.getVirtualFile());

      // Commit comes after the mappings and module associations are set, so all of them are
      // applied together.
      libraryManager.commitChanges();
    }
    // Restarting the analyzer re-runs highlighting, so the reference errors can clear once the
    // library is in place.
    DaemonCodeAnalyzer.getInstance(project).restart();
  }

  /**
   * Adds the owner file's module to the library's associated modules. If the owner is in no
   * module, it adds every module instead. It leaves things as they are when the project has
   * exactly one module, the library is predefined, or the owner's module is already associated.
   * Example: associated {A} and owner in B gives {A, B}.
   */
  private static void configureModules(@NotNull Project project, @NotNull ScriptingLibraryModel libraryModel, @Nullable VirtualFile owner) {
    Module[] allModules = ModuleHelper.getModules(project);
    // This early return comes before the predefined check, so single-module projects skip all
    // module configuration.
    if (allModules.length == 1) return;

    ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(project);
    Module module = null;
    if (owner != null) {
      module = index.getModuleForFile(owner);
    }

    if (libraryModel.isPredefined()) {
      return;
    }

    Set<Module> modules = libraryModel.getAssociatedModules();
    if (modules != null && module != null) {
      for (Module associatedModule : modules) {
        if (module.equals(associatedModule)) {
          return;
        }
      }
    }

    Set<Module> newModules = ContainerUtil.newHashSet();
    if (modules != null) {
      newModules.addAll(modules);
    }

    if (module != null) {
      newModules.add(module);
    } else {
      ContainerUtil.addAll(newModules, allModules);
    }

    libraryModel.setAssociatedModules(newModules);
  }

  @NotNull
  private static Collection<VirtualFile> getFilesForLibrary(JSFile file) {
    return JSFixFactory.getInstance().typeScriptReferencePathValidator().getOutOfProjectReferences(file);
  }

  @Override
  protected boolean isAvailable(Project project, PsiElement element, Editor editor, PsiFile psiFile) {
    // Like applyFix, this requires a JSFile; otherwise the fix is hidden.
    if(!(psiFile instanceof JSFile)) {
      return false;
    }

    final JSFile file = (JSFile) psiFile;
    return JSFixFactory.getInstance().typeScriptReferencePathValidator().hasOutOfProjectReferences(file);
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return "Create library with files outside the project";
  }

  @Override
  public boolean startInWriteAction() {
    // Returning true makes applyFix run inside a write action, which the library table and mapping
    // edits need.
    return true;
  }
}
