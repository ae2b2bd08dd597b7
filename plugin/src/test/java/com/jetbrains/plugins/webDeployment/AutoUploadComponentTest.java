/*
 * Checks AutoUploadComponent, which watches file changes in a project and, while auto-upload is
 * on, resolves the server path of each changed file. The registered Settings records every local
 * path it is asked to map, so an entry in lookedUp shows that an event got past the listener's
 * filters. addOrRemoveListener reads the auto-upload state on each call and installs or drops the
 * listener, which is read through reflection. Muting, explicit-save mode and silent write actions
 * each hold events back at a different point.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.ide.actions.SaveAllAction;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.jetbrains.plugins.webDeployment.autoupload.MuteFilter;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AutoUploadComponentTest {
  /** Deployment settings with one valid default server mapping /web to /var/www; it records the local paths looked up. */
  private static final class Settings extends PublishConfig {
    /**
     * Final and set once in the constructor, so any shallow copy of these settings refers to the
     * same list.
     */
    final List<String> lookedUp;
    /**
     * Not final, so a test can switch the mode and then call addOrRemoveListener again.
     */
    AutoUploadState state;
    boolean external;

    Settings(List<String> lookedUp, AutoUploadState state, boolean external) {
      this.lookedUp = lookedUp;
      this.state = state;
      this.external = external;
    }

    @Override public AutoUploadState getAutoUploadState() { return state; }
    @Override public boolean isAutoUploadExternalChanges() { return external; }
    @Override public WebServerConfig findDefaultServer() {
      return new WebServerConfig() {
        @Override public boolean needsTransfer() { return true; }
      };
    }
    @Override public Pair<DeploymentPathMapping, Boolean> getNearestMappingForLocal(String localPath, boolean ignoreExcluded, boolean checkDownloadOnly,
                                                                                    boolean strict, WebServerConfig server) {
      lookedUp.add(localPath);
      // Paths outside /web/ are still recorded but get no mapping.
      if (!localPath.startsWith("/web/")) return Pair.create(null, false);
      return Pair.create(new DeploymentPathMapping() {
        @Override public WebServerConfig.RemotePath mapToDeployPath(String path, WebServerConfig s) {
          // For example, /web/index.html maps to /var/www/index.html.
          return new WebServerConfig.RemotePath("/var/www/" + path.substring("/web/".length()));
        }
      }, false);
    }
  }

  /**
   * Services come from PluginDescriptorRegistry at project scope, so configure must register the
   * settings before the component reads them.
   */
  private static Project project() {
    return new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
  }

  private static VirtualFile file(String path) {
    return file(path, null);
  }

  private static VirtualFile file(String path, VirtualFile parent) {
    return new VirtualFile() {
      // The name is the text after the last slash: /web/app.js gives app.js, and /web gives web.
      @Override public @NotNull String getName() { return path.substring(path.lastIndexOf('/') + 1); }
      @Override public @NotNull String getPath() { return path; }
      @Override public VirtualFile getParent() { return parent; }
    };
  }

  /**
   * Reads the private myListener field; null means that no listener is installed.
   */
  private static Object listener(AutoUploadComponent component) throws Exception {
    Field field = AutoUploadComponent.class.getDeclaredField("myListener");
    field.setAccessible(true);
    return field.get(component);
  }

  private static Settings configure(Project project, PublishConfig.AutoUploadState state, boolean external) {
    Settings settings = new Settings(new ArrayList<>(), state, external);
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, PublishConfig.class, settings);
    return settings;
  }

  @Test
  void componentIsAProjectService() {
    Project project = project();
    AutoUploadComponent component = AutoUploadComponent.getInstance(project);
    assertNotNull(component);
    // A second lookup returns the same instance, so the listener and the mutes belong to the
    // project and are not recreated per lookup.
    assertSame(component, AutoUploadComponent.getInstance(project));
    assertEquals("AutoUploadComponent", component.getComponentName());
  }

  @Test
  void listensOnlyWhileAutoUploadIsOnAndSkipsMutedAndExternalChanges() throws Exception {
    Project project = project();
    Settings settings = configure(project, PublishConfig.AutoUploadState.NEVER, false);
    AutoUploadComponent component = AutoUploadComponent.getInstance(project);
    // NEVER leaves no listener installed.
    component.addOrRemoveListener();
    assertNull(listener(component));

    settings.state = PublishConfig.AutoUploadState.ALWAYS;
    // Changing the state alone does nothing until addOrRemoveListener is called again.
    component.addOrRemoveListener();
    VirtualFileListener listener = (VirtualFileListener)listener(component);
    assertNotNull(listener);

    VirtualFile page = file("/web/index.html");
    // Changed outside the IDE (a refresh, no requestor): skipped while external changes are off.
    listener.contentsChanged(new VirtualFileEvent(null, page, page.getName(), null));
    assertEquals(List.of(), settings.lookedUp);
    // Saved from the IDE: its server path is looked up (the clone in the listener shares the recorder).
    listener.contentsChanged(new VirtualFileEvent(FileDocumentManager.getInstance(), page, page.getName(), null));
    assertEquals(List.of("/web/index.html"), settings.lookedUp);

    settings.lookedUp.clear();
    // Mutes only this exact page object; nothing is muted by parent and name.
    AutoUploadComponent.MuteLock lock = component.mutePaths(new MuteFilter() {
      @Override public boolean isMuted(VirtualFile file) { return file == page; }
      @Override public boolean isMuted(VirtualFile parent, String fileName) { return false; }
    });
    listener.contentsChanged(new VirtualFileEvent(FileDocumentManager.getInstance(), page, page.getName(), null));
    assertEquals(List.of(), settings.lookedUp);
    // unmutePaths takes the lock that mutePaths returned; after that, events for the page pass
    // again.
    component.unmutePaths(lock);
    VirtualFile other = file("/other/readme.txt");
    listener.contentsChanged(new VirtualFileEvent(FileDocumentManager.getInstance(), other, other.getName(), null));
    // Not mapped: looked up once, nothing queued.
    assertEquals(List.of("/other/readme.txt"), settings.lookedUp);

    // Turning auto-upload off and calling addOrRemoveListener removes the listener.
    settings.state = PublishConfig.AutoUploadState.NEVER;
    component.addOrRemoveListener();
    assertNull(listener(component));
  }

  @Test
  void onExplicitSaveChangesWaitForSaveAll() throws Exception {
    Project project = project();
    // External changes are on, so the null requestor of the creation event below does not filter
    // it out; only the explicit-save mode holds it back.
    Settings settings = configure(project, PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE, true);
    AutoUploadComponent component = AutoUploadComponent.getInstance(project);
    component.addOrRemoveListener();
    // The same listener object also receives action events, as the casts below show.
    Object listener = listener(component);

    VirtualFile script = file("/web/app.js");
    ((VirtualFileListener)listener).fileCreated(new VirtualFileEvent(null, script, script.getName(), null));
    assertEquals(List.of(), settings.lookedUp);

    // The before and after callbacks are both sent, as for a real action; once both have run, the
    // held file has been looked up.
    SaveAllAction saveAll = new SaveAllAction();
    AnActionEvent event = new AnActionEvent(Map.of("project", project));
    ((AnActionListener)listener).beforeActionPerformed(saveAll, event.getDataContext(), event);
    ((AnActionListener)listener).afterActionPerformed(saveAll, event.getDataContext(), event);
    // The check uses contains rather than equals, since other paths may be looked up as well.
    assertTrue(settings.lookedUp.contains("/web/app.js"), settings.lookedUp.toString());
  }

  @Test
  void changesUnderRootsWrittenSilentlyAreNotUploaded() throws Exception {
    Project project = project();
    Settings settings = configure(project, PublishConfig.AutoUploadState.ALWAYS, true);
    AutoUploadComponent component = AutoUploadComponent.getInstance(project);
    component.addOrRemoveListener();
    VirtualFileListener listener = (VirtualFileListener)listener(component);
    VirtualFile web = file("/web");
    // style has web as its parent, so muting the web root covers it.
    VirtualFile style = file("/web/style.css", web);

    // The change event fires inside the silent write action while web is muted, so it is dropped.
    AutoUploadComponent.executeWriteActionSilently(project, MuteFilter.create(List.of(web)),
      () -> listener.contentsChanged(new VirtualFileEvent(null, style, style.getName(), web)));
    assertEquals(List.of(), settings.lookedUp);
    // The paths are unmuted afterwards.
    listener.contentsChanged(new VirtualFileEvent(null, style, style.getName(), web));
    assertEquals(List.of("/web/style.css"), settings.lookedUp);
  }
}
