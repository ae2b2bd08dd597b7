/*
 * Checks InstallNodeModuleQuickFix: its text and name, that it stays available only while the
 * module element keeps its name, how install-all and single-module fixes sort, the package-manager
 * flags chosen by the presence of yarn.lock, and that an invalid package.json is not chosen.
 * projectAt builds a minimal Project whose base directory is a temporary folder and whose services
 * come from PluginDescriptorRegistry. Module has a mutable name so a test can rename it after the
 * fix is created.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The quick fix that installs a missing Node module: its texts, when it is offered, its order and the package manager flags. */
class NodeInstallNodeModuleQuickFixTest {
  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();

  /** A project whose base folder is the given directory; its services come from the descriptor. */
  private Project projectAt(Path dir) {
    VirtualFile baseDir = new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return dir.getFileName().toString();
      }

      @Override
      public @NotNull String getPath() {
        return dir.toString();
      }
    };
    return new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // Services are requested at "project" level with this project as owner.
        return registry.getService(this, serviceClass, "project");
      }

      @Override
      public VirtualFile getBaseDir() {
        return baseDir;
      }

      @Override
      public String getBasePath() {
        return dir.toString();
      }
    };
  }

  /** A module element whose name can change, as when the user edits the import. */
  private static final class Module implements InstallNodeModuleQuickFix.ModuleElement {
    private final Project myProject;
    /**
     * Not final, so a test can rename the module after creating the fix.
     */
    private String myName;

    Module(Project project, String name) {
      myProject = project;
      myName = name;
    }

    @Override
    public @Nullable String getModuleName() {
      return myName;
    }

    @Override
    public @NotNull Project getProject() {
      return myProject;
    }
  }

  @Test
  void theFixNamesTheModuleIsOfferedWhileTheNameStaysAndInstallAllSortsFirst(@TempDir Path dir) {
    Project project = projectAt(dir);
    Module module = new Module(project, "left-pad");
    InstallNodeModuleQuickFix install = new InstallNodeModuleQuickFix(module, List.of());
    InstallNodeModuleQuickFix dev = new InstallNodeModuleQuickFix(module, false, true, List.of());
    // The (true, false) form's text names no module and mentions "npm install"; the (false, true)
    // form differs from the plain one in text but sorts equal to it.
    InstallNodeModuleQuickFix all = new InstallNodeModuleQuickFix(module, true, false, List.of());

    assertTrue(install.getText().contains("left-pad"), install.getText());
    assertNotEquals(install.getText(), dev.getText());
    assertTrue(dev.getText().contains("left-pad"), dev.getText());
    assertFalse(all.getText().contains("left-pad"), all.getText());
    // installing everything runs the project's package manager
    assertTrue(all.getText().contains("npm install"), all.getText());
    assertEquals(install.getText(), install.getName());

    // The fix is offered while the element still has the name it was created for. Renaming it to
    // right-pad withdraws it.
    assertTrue(install.isAvailable(project, null, null));
    module.myName = "right-pad";
    assertFalse(install.isAvailable(project, null, null));

    // compareTo puts the install-all fix before single-module fixes, and the two single-module
    // fixes compare equal.
    assertTrue(all.compareTo(install) < 0);
    assertTrue(install.compareTo(all) > 0);
    assertEquals(0, install.compareTo(dev));
  }

  @Test
  void npmSavesTheDependencyAndYarnNeedsAFlagOnlyForDevDependencies(@TempDir Path dir) throws IOException {
    Path npmDir = Files.createDirectory(dir.resolve("npm"));
    Project npm = projectAt(npmDir);
    // Without yarn.lock in the base directory, npm flags are used: --save for regular
    // dependencies, --save-dev for dev ones.
    assertEquals("--save", InstallNodeModuleQuickFix.buildExtraOptions(npm, false));
    assertEquals("--save-dev", InstallNodeModuleQuickFix.buildExtraOptions(npm, true));

    Path yarnDir = Files.createDirectory(dir.resolve("yarn"));
    // A yarn.lock file in the base directory switches to yarn, which gets no flag for a regular
    // dependency and --dev for a dev one.
    Files.writeString(yarnDir.resolve("yarn.lock"), "# yarn lockfile v1\n");
    Project yarn = projectAt(yarnDir);
    assertNull(InstallNodeModuleQuickFix.buildExtraOptions(yarn, false));
    assertEquals("--dev", InstallNodeModuleQuickFix.buildExtraOptions(yarn, true));
  }

  @Test
  void aDeletedPackageJsonIsDroppedSoTheChoiceIsNull() {
    VirtualFile gone = new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return "package.json";
      }

      @Override
      public @NotNull String getPath() {
        return "/gone/package.json";
      }

      @Override
      public boolean isValid() {
        return false;
      }
    };
    // The slot starts as the invalid file, so a null at the end shows that the callback ran and
    // received null, rather than never being called.
    VirtualFile[] chosen = {gone};
    InstallNodeModuleQuickFix.showSelectPackagePopupIfRequired(projectAt(Path.of("/")), List.of(gone), file -> chosen[0] = file);
    assertNull(chosen[0]);
  }
}
