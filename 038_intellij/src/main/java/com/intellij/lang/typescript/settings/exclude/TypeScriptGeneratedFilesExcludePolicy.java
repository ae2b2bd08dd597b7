/*
 * Feeds the exclusion list kept by TypeScriptExcludeManager into the platform's directory index as
 * project-wide excluded URLs. getExcludeUrlsForProject checks the manager's flags, then turns each
 * stored path into a file URL under a read action, leaving out .d.ts paths when declaration files
 * are not to be excluded. Module roots get no excludes.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.SmartList;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TypeScriptGeneratedFilesExcludePolicy implements DirectoryIndexExcludePolicy {
  private final TypeScriptExcludeManager myManager;
  
  public TypeScriptGeneratedFilesExcludePolicy(@NotNull Project project) {
    myManager = TypeScriptExcludeManager.getInstance(project);
  }
  
  @NotNull
  @Override
  public String[] getExcludeUrlsForProject() {
    if (myManager == null) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }
    
    // Nothing is excluded when generated-file exclusion is off, and nothing is excluded in unit
    // test mode.
    if (!myManager.isExcludeGeneratedFiles() || ApplicationManager.getApplication().isUnitTestMode()) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }
    
    Collection<String> result = new SmartList<>();
    ReadAction.run(() -> {
      result.addAll(filterFilesToExclude(myManager.getExcludedPaths()));
    });
    return ArrayUtilRt.toStringArray(result);
  }
  
  @NotNull
  private Collection<String> filterFilesToExclude(@NotNull Collection<String> allFiles) {
    // Returns the given empty collection itself instead of a new one.
    if (allFiles.isEmpty()) return allFiles;
    assert myManager != null;
    return allFiles.stream()
                   .filter((el) -> myManager.isExcludeDeclarationFiles() || !el.endsWith(".d.ts"))
                   .map((el) -> VirtualFileManager.constructUrl(StandardFileSystems.FILE_PROTOCOL, el)).collect(Collectors.toList());
  }
  
  @NotNull
  @Override
  public VirtualFilePointer[] getExcludeRootsForModule(@NotNull ModuleRootModel rootModel) {
    return VirtualFilePointer.EMPTY_ARRAY; //use getExcludeUrlsForProject instead
  }
}
