/*
 * Base for IDE actions that transfer files between the project and deployment servers; it decides
 * when the action is offered and which server it acts on. update works out candidate servers from
 * the event context and sets the action's text, visibility or enablement. Candidates come from VCS
 * changes, selected local files or items picked in a remote server browser. actionPerformed works
 * out the servers again from the same context, then either calls execute directly or first asks
 * the user to pick a server. Subclasses supply the messages and execute, and may override
 * isChooseServer and isHandleVcsChanges, which steer both phases.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LoadFilesAction extends DumbAwareAction {
  private static final Logger LOG = Logger.getInstance(LoadFilesAction.class);

  @Override
  public void update(final AnActionEvent e) {
    // A server tree in the data context means the action was invoked from the remote browser.
    final boolean invokedAtRemoteBrowser = WebDeploymentDataKeys.SERVER_TREE.getData(e.getDataContext()) != null;
    final Collection<Deployable> servers = getExtraServers(e, invokedAtRemoteBrowser, isChooseServer(), isHandleVcsChanges());
    // Only the fixed-server variant renames itself; choose-server variants keep their registered
    // text.
    if (!isChooseServer()) {
      if (invokedAtRemoteBrowser) {
        e.getPresentation().setText(getLoadHereMessage());
      } else if (!servers.isEmpty()) {
        // Without server choice findServers yields at most the default server, so this names the
        // default.
        e.getPresentation().setText(getLoadToServerMessage(servers.iterator().next()));
      }
    }
    // In popup menus an action with no servers is hidden entirely; in toolbars and main menus it
    // stays visible but disabled.
    if (ActionPlaces.isPopupPlace(e.getPlace())) {
      e.getPresentation().setVisible(!servers.isEmpty());
    } else {
      e.getPresentation().setEnabled(!servers.isEmpty());
    }
  }

  protected @Nls @NotNull abstract String getLoadHereMessage();

  protected @Nls @NotNull abstract String getLoadToServerMessage(final Deployable server);

  protected @Nls @NotNull abstract String getServerChooserTitle();

  /**
   * The choose-server variant never offers servers when invoked from the remote browser. In a
   * popup, a choose-server result whose only entry is the default server is replaced by empty,
   * hiding the variant. For example, with candidates {A} and default id A the result is empty,
   * while {B} with default A stays {B}. A null project also counts as default.
   */
  static @NotNull Collection<Deployable> getExtraServers(final AnActionEvent e, final boolean invokedAtRemoteBrowser,
                                                         final boolean chooseServer, final boolean handleVcsChanges) {
    final Collection<Deployable> servers;
    if (chooseServer && invokedAtRemoteBrowser) {
      servers = Collections.emptyList();
    } else {
      servers = isEnabled(e, chooseServer, handleVcsChanges);
      if (chooseServer && servers.size() == 1 && ActionPlaces.isPopupPlace(e.getPlace())) {
        final Project project = e.getProject();
        final boolean isDefault = project == null || StringUtil.equals(servers.iterator().next().getId(),
          PublishConfig.getInstance(project).getDefaultServerIdAndName().first);
        if (isDefault) {
          return Collections.emptyList();
        }
      }
    }
    return servers;
  }

  protected boolean isChooseServer() {
    return false;
  }

  protected boolean isHandleVcsChanges() {
    return true;
  }

  /**
   * Sources are tried in a fixed order: VCS changes (only if handleVcsChanged), then selected
   * local files, then remote items. The first non-null source alone decides the result, so changes
   * that map to no server yield empty even when files are also selected.
   */
  static @NotNull Collection<Deployable> isEnabled(final AnActionEvent e, final boolean chooseServer, final boolean handleVcsChanged) {
    // Invocations from this popup place never enable the action.
    if ("RemoteHostDialogPopup".equals(e.getPlace())) {
      return Collections.emptyList();
    }
    final Project project = e.getProject();
    if (project == null || project.isDisposed() || project.isDefault()) {
      return Collections.emptyList();
    }
    final PublishConfig publishConfig = PublishConfig.getInstance(project);

    final Change[] changes = handleVcsChanged ? e.getData(VcsDataKeys.CHANGES) : null;
    if (changes != null) {
      return findSuitableServers(project, publishConfig, changes, chooseServer);
    }
    final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    if (files != null) {
      // The selection is reduced to distinct roots, so nested files are not checked twice.
      Collection<VirtualFile> roots = new VfsUtilCore.DistinctVFilesRootsCollection(files);
      return findSuitableServers(project, publishConfig, roots, chooseServer);
    }

    final FileObject[] remoteFiles = WebDeploymentDataKeys.REMOTE_ITEMS.getData(e.getDataContext());
    if (remoteFiles != null) {
      final Deployable deployable = WebDeploymentDataKeys.DEPLOYABLE.getData(e.getDataContext());
      LOG.assertTrue(deployable != null);
      final String errorMessage = deployable.validateFastInternal();
      // A non-null message means the deployable failed quick validation, so nothing is offered.
      if (errorMessage != null) return Collections.emptyList();
      // A remote item qualifies if it maps to a local file or has any child mapping; the first
      // qualifying item returns the deployable.
      for (FileObject remoteFile : remoteFiles) {
        final Pair<VirtualFile, String> localFile = publishConfig.getNearestMappingDeploy2Local(remoteFile, false, deployable);
        if (localFile.getFirst() != null) return Collections.singletonList(deployable);
        final Pair<List<FileObject>,String> list = publishConfig.getChildMappingsDeploy2Local(remoteFile, deployable);
        if (!list.getFirst().isEmpty()) return Collections.singletonList(deployable);
      }
    }

    return Collections.emptyList();
  }

  /**
   * With server choice, all servers from the manager are candidates; otherwise only the default
   * server, which may be null and is then skipped. A server is kept only if its transfer config
   * passes quick validation and the include condition accepts it.
   */
  private static @NotNull Collection<Deployable> findServers(final @NotNull Project project, final @NotNull PublishConfig publishConfig,
                                      final @NotNull Condition<WebServerConfig> include,
                                      final boolean chooseServer) {
    final Collection<WebServerConfig> servers;
    servers = chooseServer ? WebServersConfigManager.getInstance(project).getServers(true)
                           : Collections.singletonList(publishConfig.findDefaultServer());
    final Collection<Deployable> result = new ArrayList<>();
    for (WebServerConfig server : servers) {
      if (server != null && server.getFileTransferConfig().validateFast() == null && include.value(server)) {
        result.add(Deployable.create(server));
      }
    }
    return result;
  }

  private static @NotNull Collection<Deployable> findSuitableServers(@NotNull final Project project,
                                                                    @NotNull final PublishConfig publishConfig,
                                                                    @NotNull final Collection<VirtualFile> roots,
                                                                    final boolean chooseServer) {
    return findServers(project, publishConfig, server -> checkServer(publishConfig, server, roots), chooseServer);
  }

  private static @NotNull Collection<Deployable> findSuitableServers(@NotNull final Project project, @NotNull final PublishConfig publishConfig, @NotNull final Change[] changes,
                                                final boolean chooseServer) {
    return findServers(project, publishConfig,
                       server -> checkServer(publishConfig, server, changes),
                       chooseServer);
  }

  /**
   * The server must need transfer and have a valid transfer config. Each change is judged by its
   * before-revision path when present, otherwise by its after-revision path, so a newly added
   * file, whose before is null, is checked by its new path. The first change mapped on this server
   * accepts it.
   */
  private static boolean checkServer(PublishConfig publishConfig, WebServerConfig server, Change[] changes) {
    if (server.needsTransfer() && server.getFileTransferConfig().validateFast() == null) {

      for (Change change : changes) {
        final ContentRevision before = change.getBeforeRevision();
        if (before != null) {
          Pair<FileObject, String> mapping =
            publishConfig.getNearestMappingForLocal(before.getFile().getPath(), false, true, false, server);
          if (mapping.getFirst() != null) return true;
        }
        else {
          final ContentRevision after = change.getAfterRevision();
          if (after != null) {
            final Pair<FileObject, String> mapping =
              publishConfig.getNearestMappingForLocal(after.getFile().getPath(), false, true, false, server);
            if (mapping.getFirst() != null) return true;
          }
        }
      }
      return false;
    }
    return false;
  }

  /**
   * One root with a mapping on the server is enough to accept it.
   */
  private static boolean checkServer(final PublishConfig publishConfig, final WebServerConfig server, final Collection<VirtualFile> roots) {
    for (VirtualFile root : roots) {
      if (PublishActionUtil.checkMapping(publishConfig, server, root.getPath(), true)) return true;
    }
    return false;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    LOG.assertTrue(project != null);
    final PublishConfig publishConfig = PublishConfig.getInstance(project);

    // update's result is not reused; everything is read again from the event here.
    final Change[] changes = e.getData(VcsDataKeys.CHANGES);
    final ChangeList[] changeLists = e.getData(VcsDataKeys.CHANGE_LISTS);
    final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    final FileObject[] remoteFiles = WebDeploymentDataKeys.REMOTE_ITEMS.getData(e.getDataContext());
    // Roots are null when no local files are selected, and execute receives them as they are.
    final Collection<VirtualFile> roots = files != null ? new VfsUtilCore.DistinctVFilesRootsCollection(files) : null;
    final RemoteConnection connection = WebDeploymentDataKeys.REMOTE_CONNECTION.getData(e.getDataContext());
    final Collection<Deployable> servers;

    // Same precedence as isEnabled. Changes are still passed to execute even when this variant
    // ignores them for server selection.
    if (changes != null && isHandleVcsChanges()) {
      servers = findSuitableServers(project, publishConfig, changes, isChooseServer());
    }
    else if (files != null) {
      servers = findSuitableServers(project, publishConfig, Arrays.asList(files), isChooseServer());
    }
    else {
      // The remote-browser case takes the event's deployable as is, without mapping checks.
      final Deployable deployable = WebDeploymentDataKeys.DEPLOYABLE.getData(e.getDataContext());
      if (deployable == null) return;
      servers = Collections.singletonList(deployable);
    }
    LOG.assertTrue(!servers.isEmpty());
    // A single server without forced choice runs at once. Otherwise the chooser popup opens and
    // execute runs only when it completes with a selected server.
    if (servers.size() == 1 && !isChooseServer()) {
      execute(project, publishConfig, servers.iterator().next(), changes, changeLists, remoteFiles, connection, roots);
    } else {
      PublishActionUtil.chooseServer(publishConfig, servers, e, getServerChooserTitle()).
        doWhenDone((Consumer<Deployable>)server -> execute(project, publishConfig, server, changes, changeLists, remoteFiles, connection, roots));
    }
  }

  /**
   * Depending on where the action was invoked, changes, changeLists, remoteFiles and roots may be
   * null, and connection is non-null only when the context supplied one.
   */
  protected abstract void execute(final @NotNull Project project, final PublishConfig config, final @NotNull Deployable server, final Change[] changes, final ChangeList[] changeLists,
                                  final FileObject[] remoteFiles, final @Nullable RemoteConnection connection, final Collection<VirtualFile> roots);
}
