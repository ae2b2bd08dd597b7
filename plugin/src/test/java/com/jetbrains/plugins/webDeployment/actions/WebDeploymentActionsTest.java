package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WebDeploymentActionsTest {
  /** A default server that maps /web to /var/www; deployPath "" stands for a mapping without a server path. */
  private static final class Settings extends PublishConfig {
    final WebServerConfig server;
    final String deployPath;

    /**
     * valid controls validateFast on the server's transfer settings: it returns null when valid
     * and an error message otherwise.
     */
    Settings(boolean valid, String deployPath) {
      this.deployPath = deployPath;
      server = new WebServerConfig() {
        @Override public boolean needsTransfer() { return true; }
        @Override public FileTransferConfig getFileTransferConfig() {
          return new FileTransferConfig() {
            @Override public String validateFast() { return valid ? null : "host is not set"; }
          };
        }
      };
    }

    @Override public WebServerConfig findDefaultServer() { return server; }

    private Pair mapping(String localPath) {
      // Any path starting with /web gets the mapping; other paths get a pair of two nulls.
      if (!localPath.startsWith("/web")) return Pair.create(null, null);
      return Pair.create(new DeploymentPathMapping() {
        @Override public String getDeployPath() { return deployPath; }
        @Override public WebServerConfig.RemotePath mapToDeployPath(String path, WebServerConfig s) {
          // For example, /web/index.html maps to /var/www/index.html.
          return new WebServerConfig.RemotePath("/var/www" + path.substring("/web".length()));
        }
      }, null);
    }

    @Override public Pair getNearestMappingForLocal(String localPath, boolean ignoreExcluded, boolean checkDownloadOnly, boolean strict,
                                                    WebServerConfig server) {
      return mapping(localPath);
    }

    /**
     * Both overloads give the same answer, so the result does not depend on which one the code
     * under test calls.
     */
    @Override public Pair getNearestMappingForLocal(String localPath, boolean ignoreExcluded, boolean checkDownloadOnly, boolean strict,
                                                    WebServerConfig server, boolean ignoreExcludedPaths) {
      return mapping(localPath);
    }
  }

  private static Project project(PublishConfig settings) {
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, PublishConfig.class, settings);
    return project;
  }

  private static VirtualFile file(String path) {
    return new VirtualFile() {
      @Override public @NotNull String getName() { return path.substring(path.lastIndexOf('/') + 1); }
      @Override public @NotNull String getPath() { return path; }
    };
  }

  /**
   * The project entry is left out when the project is null, and the file array is left out when no
   * files are given.
   */
  private static AnActionEvent event(Project project, String place, VirtualFile... files) {
    Map<String, Object> data = new HashMap<>();
    if (project != null) data.put("project", project);
    data.put("place", place);
    if (files.length > 0) data.put("virtualFileArray", files);
    return new AnActionEvent(data);
  }

  @Test
  void uploadFromVcsIsOfferedForMappedFilesOnly() {
    // The action is fetched from ActionManager by its registered id, so the test also covers that
    // registration.
    UploadFilesFromVcsAction action = (UploadFilesFromVcsAction)ActionManager.getInstance().getAction("WebDeployment.UploadFilesFromVcs");
    assertNotNull(action);
    Project project = project(new Settings(true, "/var/www"));

    AnActionEvent mapped = event(project, "MainMenu", file("/web/index.html"));
    action.update(mapped);
    assertTrue(mapped.getPresentation().isEnabled());
    // The presentation text is expected to be exactly this key string.
    assertEquals("action.title.upload.local.version.to", mapped.getPresentation().getText());

    AnActionEvent unmapped = event(project, "MainMenu", file("/docs/notes.txt"));
    action.update(unmapped);
    assertFalse(unmapped.getPresentation().isEnabled());

    // In the remote-host dialog popup the action is hidden, even for a mapped file.
    AnActionEvent remoteDialog = event(project, "RemoteHostDialogPopup", file("/web/index.html"));
    action.update(remoteDialog);
    assertFalse(remoteDialog.getPresentation().isVisible());

    AnActionEvent noProject = event(null, "MainMenu", file("/web/index.html"));
    action.update(noProject);
    // Without a project the action is disabled.
    assertFalse(noProject.getPresentation().isEnabled());
  }

  @Test
  void mappingOfAFileNeedsAValidDefaultServerAndAServerPath() {
    VirtualFile page = file("/web/index.html");
    Project valid = project(new Settings(true, "/var/www"));
    // A non-null pair means a valid default server and a mapping for the file.
    Pair<WebServerConfig, DeploymentPathMapping> pair = PublishActionUtil.findMappingFor(page, valid, false);
    assertNotNull(pair);
    // The deploy path is the mapped one, /var/www/index.html.
    assertEquals("/var/www/index.html", PublishActionUtil.findDeployPathFor(page, valid, false).path);
    assertTrue(PublishActionUtil.canUploadToDefaultServer(valid, page));
    assertNull(PublishActionUtil.findMappingFor(file("/docs/a.txt"), valid, false));

    // A mapping whose deploy path is empty counts as no mapping.
    assertNull(PublishActionUtil.findMappingFor(page, project(new Settings(true, "")), false));
    Project invalid = project(new Settings(false, "/var/www"));
    // A server whose validateFast returns a message yields no mapping, and
    // canUploadToDefaultServer is false as well.
    assertNull(PublishActionUtil.findMappingFor(page, invalid, false));
    assertFalse(PublishActionUtil.canUploadToDefaultServer(invalid, page));
    // The default project, for which this test registers no settings, and a null file both give
    // null.
    assertNull(PublishActionUtil.findMappingFor(page, ProjectManager.getInstance().getDefaultProject(), false));
    assertNull(PublishActionUtil.findMappingFor(null, valid, false));
  }

  @Test
  void uploadToDefaultServerIsRejectedWithoutAUsableServer() {
    VirtualFile page = file("/web/index.html");
    // The upload is rejected when the default server is invalid and done when it is valid.
    AsyncResult<Void> rejected = PublishActionUtil.uploadToDefaultServer(project(new Settings(false, "/var/www")), page);
    assertTrue(rejected.isRejected());
    AsyncResult<Void> done = PublishActionUtil.uploadToDefaultServer(project(new Settings(true, "/var/www")), page);
    assertTrue(done.isDone());
  }

  @Test
  void serverChooserNumbersItsItems() throws Exception {
    // ChooseServerStep is a nested class reached by its binary name; numberingText is static,
    // hence the null receiver below.
    Class<?> step = Class.forName("com.jetbrains.plugins.webDeployment.actions.PublishActionUtil$ChooseServerStep");
    Method numbering = step.getDeclaredMethod("numberingText", int.class, String.class);
    numbering.setAccessible(true);
    // The index is zero-based: 0 to 8 give mnemonics 1 to 9, 9 gives 0, and 10 gives A. The
    // ampersand marks the mnemonic character.
    assertEquals("&1. staging", numbering.invoke(null, 0, "staging"));
    assertEquals("&9. ninth", numbering.invoke(null, 8, "ninth"));
    assertEquals("&0. tenth", numbering.invoke(null, 9, "tenth"));
    assertEquals("&A. eleventh", numbering.invoke(null, 10, "eleventh"));
  }
}
