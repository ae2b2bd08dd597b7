/*
 * Builds a project whose only service is a PsiManager that returns the same file for any virtual
 * file. It also builds virtual files on a "file"-protocol file system that give back their path.
 * With these it asks the registered enlarger for extra resolve scopes of Ruby, RBS and Ruby stub
 * files. A Ruby file outside any module gets a scope that reaches RBS files, while RBS files and
 * stubs without an SDK get none.
 */
package com.intellij.lang.ruby.rbs.ruby.model.psi;

import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveScopeEnlarger;
import com.intellij.psi.search.SearchScope;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;

import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.RubyFileType;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbsRubyResolveScopeEnlargerTest {
  private static final ExtensionPointName<ResolveScopeEnlarger> EP = ExtensionPointName.create("com.intellij.resolveScopeEnlarger");

  /**
   * getService returns null for every class except PsiManager.
   */
  private static final Project PROJECT = new Project() {
    private final PsiFile myPsiFile = RbsRubyTestFakes.fake(PsiFile.class, Map.of());
    // findFile returns the same file for every virtual file, so a lookup of any file succeeds.
    private final PsiManager myPsiManager = new PsiManager(this) {
      @Override
      public PsiFile findFile(@NotNull VirtualFile file) {
        return myPsiFile;
      }
    };

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return serviceClass == PsiManager.class ? (T)myPsiManager : null;
    }
  };

  /** A file of the local file system at the path. */
  private static @NotNull VirtualFile file(@NotNull Path path, @NotNull FileType type) {
    // A new file system per file. It reports the "file" protocol and maps the file to the path
    // given, so getNioPath works.
    VirtualFileSystem fileSystem = new VirtualFileSystem() {
      @Override
      public @NotNull String getProtocol() {
        return "file";
      }

      @Override
      public Path getNioPath(@NotNull VirtualFile file) {
        return path;
      }
    };
    // Answers only name, path, file type and file system, all taken from the arguments.
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return path.getFileName().toString();
      }

      @Override
      public @NotNull String getPath() {
        return path.toString();
      }

      @Override
      public FileType getFileType() {
        return type;
      }

      @Override
      public VirtualFileSystem getFileSystem() {
        return fileSystem;
      }
    };
  }

  @Test
  void rubyFileOutsideModulesSeesAllRbsFiles() {
    ResolveScopeEnlarger enlarger = EP.findExtensionOrFail(RbsRubyResolveScopeEnlarger.class);

    // The Ruby file /p/lib/a.rb is in no module of this project.
    SearchScope scope = enlarger.getAdditionalResolveScope(file(Path.of("/p/lib/a.rb"), RubyFileType.RUBY), PROJECT);
    assertNotNull(scope);
    // The scope contains the RBS file in /p/sig but not another Ruby file in /p/lib, so it adds
    // RBS files only.
    assertTrue(scope.contains(file(Path.of("/p/sig/a.rbs"), RbsFileType.INSTANCE)));
    assertFalse(scope.contains(file(Path.of("/p/lib/b.rb"), RubyFileType.RUBY)));
  }

  @Test
  void onlyRubyFilesAndRubyStubsWithAnSdkGetAScope() {
    ResolveScopeEnlarger enlarger = EP.findExtensionOrFail(RbsRubyResolveScopeEnlarger.class);
    // An RBS file gets null, not an empty scope.
    assertNull(enlarger.getAdditionalResolveScope(file(Path.of("/p/sig/a.rbs"), RbsFileType.INSTANCE), PROJECT));

    // a Ruby stub file belongs to no SDK here, so it gets no rbs gem or rubysigs scope
    Path stub = RubySdkUtil.getRubystubsRoot().resolve("kernel.rb");
    assertNull(enlarger.getAdditionalResolveScope(file(stub, RubyFileType.RUBY), PROJECT));
  }
}
