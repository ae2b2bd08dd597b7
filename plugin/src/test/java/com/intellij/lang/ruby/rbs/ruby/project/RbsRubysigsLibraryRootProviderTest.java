/*
 * Covers the rubysigs library pieces in the default project, which has no Ruby SDK: the library
 * roots provider, two editor banner providers and the project view node provider. A proxy entity
 * stands in for a workspace library with a chosen RBS version.
 */
package com.intellij.lang.ruby.rbs.ruby.project;

import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationProvider;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RbsRubysigsLibraryRootProviderTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  @Test
  void aProjectWithoutRubySdkGetsNoRubysigsLibrary() {
    // findExtensionOrFail also checks that the provider is registered.
    AdditionalLibraryRootsProvider provider =
      AdditionalLibraryRootsProvider.EP_NAME.findExtensionOrFail(RbsRubysigsLibraryRootProvider.class);
    // No SDK means no libraries at all.
    assertEquals(0, provider.getAdditionalProjectLibraries(PROJECT).size());
  }

  @Test
  void noBannerOutsideTheRubysigsLibrary() {
    EditorNotificationProvider provider =
      EditorNotificationProvider.EP_NAME.findExtensionOrFail(RbsRubysigsEditorNotificationsProvider.class);
    // an RBS file, but the project has no Ruby SDK and so no rubysigs library
    VirtualFile rbs = new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return "kernel.rbs";
      }

      @Override
      public @NotNull String getPath() {
        return "/sdk/rubysigs/core/kernel.rbs";
      }

      @Override
      public FileType getFileType() {
        return RbsFileType.INSTANCE;
      }
    };
    // This provider returns a function. Applied to a null editor, it yields null, meaning no
    // banner.
    assertNull(provider.collectNotificationData(PROJECT, rbs).apply(null));
  }

  @Test
  void rubysigsEntitiesShowAsLibraryNodesNamedWithTheirRbsVersionAndNoEntityMeansNoBanner() {
    // The unchecked cast is needed because the extension list is typed by a raw point name. The
    // stream picks the first extension of the node provider class.
    @SuppressWarnings("unchecked")
    com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNodesProvider<com.intellij.lang.ruby.rbs.ruby.workspace.storage.RbsRubysigsLibraryEntity> nodes =
      (com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNodesProvider<com.intellij.lang.ruby.rbs.ruby.workspace.storage.RbsRubysigsLibraryEntity>)
        com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.externalLibrariesWorkspaceModelNodesProvider").getExtensionList().stream()
          .filter(RbsRubysigsLibraryWorkspaceModelNodesProvider.class::isInstance).findFirst().orElseThrow();
    // An entity with version "3.1" is named with the "with version" key, and a null version falls
    // back to the plain name key.
    assertEquals("rbs.rubysigs.name.with.version", ((com.intellij.navigation.ItemPresentation)nodes.createNode(entity("3.1"), PROJECT, null).getValue()).getPresentableText());
    assertEquals("rbs.rubysigs.name", ((com.intellij.navigation.ItemPresentation)nodes.createNode(entity(null), PROJECT, null).getValue()).getPresentableText());

    EditorNotificationProvider banner =
      EditorNotificationProvider.EP_NAME.findExtensionOrFail(RbsRubysigsLibraryEditorNotificationsProvider.class);
    VirtualFile rbs = new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return "kernel.rbs";
      }

      @Override
      public @NotNull String getPath() {
        return "/sdk/rubysigs/core/kernel.rbs";
      }

      @Override
      public FileType getFileType() {
        return RbsFileType.INSTANCE;
      }
    };
    // Unlike the provider at 696, this one returns null itself, so no entity for the file means no
    // function at all.
    assertNull(banner.collectNotificationData(PROJECT, rbs));
  }

  /**
   * A proxy answers getRoots with an empty list and getUsedRbsVersion with the given value. Every
   * other method returns null.
   */
  private static com.intellij.lang.ruby.rbs.ruby.workspace.storage.RbsRubysigsLibraryEntity entity(String rbsVersion) {
    return (com.intellij.lang.ruby.rbs.ruby.workspace.storage.RbsRubysigsLibraryEntity)java.lang.reflect.Proxy.newProxyInstance(
      RbsRubysigsLibraryRootProviderTest.class.getClassLoader(), new Class<?>[]{com.intellij.lang.ruby.rbs.ruby.workspace.storage.RbsRubysigsLibraryEntity.class},
      (proxy, method, args) -> method.getName().equals("getRoots") ? java.util.List.of() : method.getName().equals("getUsedRbsVersion") ? rbsVersion : null);
  }
}
