/*
 * Checks that the registered RBS resolve-scope enlarger widens resolution for RBS files only. The
 * enlarger is looked up through its extension point and fed fake virtual files and projects. A
 * fake file carries only a path, a name derived from it and a file type. A fake project serves
 * only a PsiManager whose findFile decides whether a file counts as having PSI. An RBS file with
 * PSI must get a scope that holds other RBS files but not Ruby files, and every other case must
 * get null.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveScopeEnlarger;
import com.intellij.psi.search.SearchScope;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.RubyFileType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbsResolveScopeEnlargerTest {
  /**
   * The extension point is looked up by its string name, so findExtensionOrFail throws if
   * RbsResolveScopeEnlarger is not registered under it.
   */
  private static final ExtensionPointName<ResolveScopeEnlarger> EP = ExtensionPointName.create("com.intellij.resolveScopeEnlarger");

  /** A project outside any module whose every file has PSI. */
  static @NotNull Project projectWithPsi() {
    // One fake PsiFile with no stubbed answers is returned for every lookup, so any virtual file
    // counts as having PSI in this project.
    PsiFile psiFile = RbsRubyTestFakes.fake(PsiFile.class, Map.of());
    return new Project() {
      private final PsiManager myPsiManager = new PsiManager(this) {
        @Override
        public PsiFile findFile(@NotNull VirtualFile file) {
          return psiFile;
        }
      };

      @Override
      @SuppressWarnings("unchecked")
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // The service lookup answers only PsiManager, and any other service class gets null.
        return serviceClass == PsiManager.class ? (T)myPsiManager : null;
      }
    };
  }

  static @NotNull VirtualFile file(@NotNull String path, @NotNull FileType type) {
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        // The name is the text after the last '/', so "/p/sig/a.rbs" gives "a.rbs", and a path
        // without '/' gives lastIndexOf -1 and thus the whole path.
        return path.substring(path.lastIndexOf('/') + 1);
      }

      @Override
      public @NotNull String getPath() {
        return path;
      }

      @Override
      public FileType getFileType() {
        // The file type, not the extension in the path, is what these fakes offer to tell RBS from
        // Ruby.
        return type;
      }
    };
  }

  @Test
  void rbsFileOutsideModulesSeesAllRbsFiles() {
    ResolveScopeEnlarger enlarger = EP.findExtensionOrFail(RbsResolveScopeEnlarger.class);
    Project project = projectWithPsi();

    // The file sits under /p/sig, yet the scope is then tested on a file under the unrelated /lib
    // tree, so the scope is not tied to the file's directory.
    SearchScope scope = enlarger.getAdditionalResolveScope(file("/p/sig/a.rbs", RbsFileType.INSTANCE), project);
    assertNotNull(scope);
    assertTrue(scope.contains(file("/lib/core/kernel.rbs", RbsFileType.INSTANCE)));
    // A Ruby file in the same project tree is outside the added scope.
    assertFalse(scope.contains(file("/p/lib/a.rb", RubyFileType.RUBY)));
  }

  @Test
  void otherFilesAndFilesWithoutPsiGetNoScope() {
    ResolveScopeEnlarger enlarger = EP.findExtensionOrFail(RbsResolveScopeEnlarger.class);
    // A Ruby file gets null even though its project would find PSI for it.
    assertNull(enlarger.getAdditionalResolveScope(file("/p/lib/a.rb", RubyFileType.RUBY), projectWithPsi()));

    // This project's PsiManager finds nothing, so every file lacks PSI here.
    Project withoutPsi = new Project() {
      private final PsiManager myPsiManager = new PsiManager(this) {
        @Override
        public PsiFile findFile(@NotNull VirtualFile file) {
          return null;
        }
      };

      @Override
      @SuppressWarnings("unchecked")
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return serviceClass == PsiManager.class ? (T)myPsiManager : null;
      }
    };
    // The same RBS path that got a scope above now gets null only because findFile returns null.
    assertNull(enlarger.getAdditionalResolveScope(file("/p/sig/a.rbs", RbsFileType.INSTANCE), withoutPsi));
  }
}
