/*
 * Keeps a scalar index from global variable names declared in RBS files to the files that declare
 * them, with no per-file value. The indexer records the name of each global declaration the
 * visitor reaches from the file's children. Lookups run inside a caller-given scope, and
 * getAllKeys takes every key known in the project and keeps only those that containsKey finds in
 * that scope.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.lang.ruby.rbs.psi.RbsGlobalDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public final class RbsGlobalVariableNameIndex extends ScalarIndexExtension<String> {
  /**
   * Void values: only whether a name occurs in a file matters.
   */
  private static final ID<String, Void> KEY = ID.create("rbs.globalVariable.name");

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  @NotNull
  public DataIndexer<String, Void, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      @NotNull
      public Map<String, Void> map(@NotNull FileContent content) {
        // Keyed by name, so a name declared twice in one file collapses to one entry.
        Map<String, Void> data = new LinkedHashMap<>();

        content.getPsiFile().acceptChildren(new RbsPsiVisitor() {
          @Override
          public void visitGlobalDeclarationElement(@NotNull RbsGlobalDeclarationElement declaration) {
            // A declaration whose getName returns null is stored under the null key, which
            // LinkedHashMap accepts.
            data.put(declaration.getName(), null);
          }
        });
        // Drops that null key so no null name reaches the index.
        data.remove(null);

        return Collections.unmodifiableMap(data);
      }
    };
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return new DefaultFileTypeSpecificInputFilter(RbsFileType.INSTANCE);
  }

  @Override
  @NotNull
  public KeyDescriptor<String> getKeyDescriptor() {
    // Names are stored as strings through the shared enumerator string descriptor.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  @NotNull
  public ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // Must be raised when the indexer output changes, so stored data is rebuilt.
    return 1;
  }

  public static boolean containsKey(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull String key) {
    final GlobalSearchScope globalSearchScope = GlobalSearchScopeUtil.toGlobalSearchScope(searchScope, project);
    // On the first file, compareAndSet(false, true) returns true, and !isFound.get() then makes
    // the processor return false, so at most one file is looked at.
    final var isFound = new AtomicBoolean();
    // Stops at the first file in scope that has the key
    FileBasedIndex.getInstance().processValues(
      KEY,
      key,
      null,
      (file, unused) -> isFound.compareAndSet(false, true) && !isFound.get(),
      globalSearchScope
    );
    return isFound.get();
  }

  @NotNull
  public static Collection<String> getAllKeys(@NotNull Project project, @NotNull SearchScope searchScope) {
    // Each project-wide key costs one scoped containsKey lookup, so the work grows with the number
    // of keys in the whole project, not just in the scope.
    return ContainerUtil.filter(
      FileBasedIndex.getInstance().getAllKeys(KEY, project),
      key -> containsKey(project, searchScope, key)
    );
  }
}
