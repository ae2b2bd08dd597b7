/*
 * Builds the deployment servers settings page as a master-detail tree of server entries. Each
 * entry is edited in a tabbed form whose tabs come from extension-point tab providers. Each
 * provider gets one SharedDataHolder, created in the constructor and passed to that provider in
 * every callback (copy, equality, tab creation, reset, apply, create, delete, actions), so it can
 * keep data between those calls. The editor is built lazily by createComponent, which must run
 * before reset, isModified or apply. Apply stores the computed server configs, lets providers
 * apply, then publishes change events that lead back into reset.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.NamedConfigurable;
import com.intellij.openapi.ui.NamedItemsListEditor;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.Cloner;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteMappingsListener;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.AddServerDialog;
import com.jetbrains.plugins.webDeployment.ui.PublishOptionsConfigurable;

import gnu.trove.Equality;
import gnu.trove.THashMap;

import java.awt.event.KeyEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeploymentConfigurable implements SearchableConfigurable, Configurable.Composite, Configurable.NoMargin, Configurable.NoScroll, Disposable {

  private static final Logger LOG = Logger.getInstance(DeploymentConfigurable.class);

  /**
   * Application-wide boolean preference. It is set to true once the user ticks the "don't ask" box
   * and confirms a server removal, and nothing here clears it.
   */
  @NonNls
  private static final String DELETE_SERVERS_SILENTLY_KEY = "webDeployment.deleteServersSilently";

  private final Project myProject;

  /**
   * Last selected tab index, shared by every server form so switching servers keeps the same tab;
   * -1 means nothing is remembered. The tab listener updates it, item creation sets it to 0, and
   * form setup and updateSelection read it.
   */
  private int myTabIndex = -1;

  private final DeploymentConfigurableTabProvider[] myProviders;
  /**
   * Unmodifiable after construction, so the set of providers and their holders stays fixed for the
   * lifetime of this page.
   */
  private final Map<DeploymentConfigurableTabProvider, SharedDataHolder> mySharedDataHolders;

  private MyNamedItemsListEditor myEditor;

  /**
   * Filled lazily by getConfigurables and then reused.
   */
  private Configurable[] myChildren;
  /**
   * Lets only the first reset after creation or disposal preselect the default server;
   * disposeUIResources sets it back to true.
   */
  private boolean myIsFirstReset = true;

  public DeploymentConfigurable(@Nullable final Project project) {
    myProject = project;
    myProviders = DeploymentConfigurableTabProvider.EP_NAME.getExtensions();
    // Sized to the number of providers, which is also its final entry count.
    final Map<DeploymentConfigurableTabProvider, SharedDataHolder> holdersMap = new THashMap<>(myProviders.length);
    for (DeploymentConfigurableTabProvider provider : myProviders) {
      holdersMap.put(provider, new SharedDataHolder());
    }
    mySharedDataHolders = Collections.unmodifiableMap(holdersMap);
  }

  private SharedDataHolder getHolder(DeploymentConfigurableTabProvider provider) {
    return mySharedDataHolders.get(provider);
  }

  private void createEditor() {
    // Copy strategy handed to the editor. cloneOf clones the item, then lets each provider copy
    // its own per-item data from the original into the clone.
    final Cloner<SettingsDeployable> cloner = new Cloner<SettingsDeployable>() {
      @Override
      public SettingsDeployable cloneOf(SettingsDeployable attr) {
        final SettingsDeployable clone = attr.clone();
        for (DeploymentConfigurableTabProvider provider : myProviders) {
          provider.copyData(myProject, attr, clone, getHolder(provider));
        }
        return clone;
      }

      // Used when duplicating an entry. The fresh id makes the copy a separate server, and
      // applying the source's form writes its unsaved UI edits into the copy, so the duplicate
      // matches what the user sees rather than the last saved state. If that apply fails, the
      // error is logged and the copy is still returned.
      @Override
      public SettingsDeployable copyOf(SettingsDeployable attr) {
        final SettingsDeployable copy = cloneOf(attr);
        copy.setId(WebServerConfig.getNextId());
        final DeploymentConfigurableForm form = (DeploymentConfigurableForm)myEditor.getItemConfigurable(attr);
        LOG.assertTrue(form != null);
        try {
          form.applyTo(copy);
        }
        catch (ConfigurationException e) {
          LOG.error(e);
        }
        return copy;
      }
    };
    // Two items count as equal only when their names match and every provider reports equal data;
    // the first mismatch returns false. The editor uses this to decide whether anything was
    // modified.
    final Equality<SettingsDeployable> comparer = new Equality<SettingsDeployable>() {
      @Override
      public boolean equals(final SettingsDeployable o1, final SettingsDeployable o2) {
        if (!Comparing.equal(o1.getName(), o2.getName())) {
          return false;
        }
        for (DeploymentConfigurableTabProvider provider : myProviders) {
          if (!provider.dataIsEqual(myProject, o1, o2, getHolder(provider))) {
            return false;
          }
        }
        return true;
      }
    };

    myEditor = new MyNamedItemsListEditor(cloner, comparer, new NodeComparator(myProject), new WebServerConfigNamer());
    myEditor.setShowIcons(true);
  }

  @Nls
  public String getDisplayName() {
    return WDBundle.message("deployment.configurable.name");
  }

  /**
   * Opens a fresh instance of this page in a settings dialog. The lambda is passed to
   * editConfigurable as its initialization callback, so it acts on the built editor: it can create
   * a new server entry, select a server and pick a tab.
   */
  public static void show(final @Nullable WebServerConfig server, final boolean addNewServer, final @Nullable Project project,
                          final int tabIndex) {
    final DeploymentConfigurable configurable = new DeploymentConfigurable(project);

    SettingsDeployable settingsDeployable = SettingsDeployable.create(server);

    ShowSettingsUtil.getInstance().editConfigurable(project, configurable, () -> {
      if (addNewServer) {
        // The item is first registered through onItemCreated, so providers and the tree know it
        // before the key event is sent.
        configurable.myEditor.onItemCreated(settingsDeployable);
        // simulate a space key press on the toolbar
        configurable.myEditor.getToolbar().dispatchEvent(new KeyEvent(configurable.myEditor.getToolbar(), KeyEvent.KEY_PRESSED, System
        .currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
      }

      // Without an explicit server, the project's default server is selected; with neither a
      // server nor a project, nothing is selected.
      @Nullable SettingsDeployable selectedItem = settingsDeployable;
      if (selectedItem == null && project != null) {
        WebServerConfig defaultServer = PublishConfig.getInstance(project).findDefaultServer();
        selectedItem = SettingsDeployable.create(defaultServer);
      }

      if (selectedItem != null) {
        // selectItem matches by id, so this newly created wrapper finds the existing tree node,
        // and getSelectedItem then returns the editor's own instance.
        configurable.myEditor.selectItem(selectedItem);
        SettingsDeployable item = (SettingsDeployable)configurable.myEditor.getSelectedItem();
        // A tabIndex of -1 leaves the form on its current tab.
        if (tabIndex != -1 && item != null) {
          final DeploymentConfigurableForm form = (DeploymentConfigurableForm)configurable.myEditor.getItemConfigurable(item);
          LOG.assertTrue(form != null);
          form.setSelectedTabIndex(tabIndex);
        }
      }
    });
  }

  @NotNull
  @NonNls
  public String getId() {
    return "web.server";
  }

  public String getHelpTopic() {
    return "reference.settings.deployment";
  }

  public JComponent createComponent() {
    // The null check makes both the subscription and the editor creation happen once; the bus
    // connection is tied to this Disposable and closes with it.
    if (myEditor == null) {
      // Any DEPLOYMENT_CONFIG publication, including the one from this page's own apply, triggers
      // reset so the tree reloads from the stored servers.
      ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(
        WebDeploymentTopics.DEPLOYMENT_CONFIG,
        new DeploymentConfigChangeListener() {
          @Override
          public void deploymentConfigChanged() {
            reset();
          }
        });

      createEditor();
    }
    final JComponent component = myEditor.createComponent();
    return component;
  }

  public boolean isModified() {
    // Provider data not tied to a server is checked first. After that, the editor compares its
    // items using the equality defined in createEditor.
    for (DeploymentConfigurableTabProvider provider : myProviders) {
      if (provider.isNonServerDataModified(myProject, getHolder(provider))) {
        return true;
      }
    }

    return myEditor.isModified();
  }

  public void reset() {
    myEditor.reset();

    // Only the first reset selects the default server, without requesting focus; later resets,
    // such as the one after apply, do not move the selection here.
    if (myIsFirstReset && myProject != null) {
      myIsFirstReset = false;
      final WebServerConfig defaultServer = PublishConfig.getInstance(myProject).findDefaultServer();
      if (defaultServer != null) {
        final SettingsDeployable defaultSettingsDeployable = SettingsDeployable.create(defaultServer);
        myEditor.selectItem(defaultSettingsDeployable, false);
      }
    }
  }

  public void apply() throws ConfigurationException {
    // After the editor stores the servers, listeners on REMOTE_MAPPINGS_CHANGED are told
    // synchronously through the message bus.
    myEditor.apply();

    ((RemoteMappingsListener) ApplicationManager.getApplication().getMessageBus().syncPublisher(RemoteMappingsListener
    .REMOTE_MAPPINGS_CHANGED)).mappingsChanged();
  }

  public void disposeUIResources() {
    // Setting the flag back makes the next showing of the page preselect the default server again.
    // Disposing this also closes the message bus connection opened in createComponent.
    myIsFirstReset = true;
    if (myEditor != null) {
      myEditor.disposeUIResources();
    }
    Disposer.dispose(this);
  }

  public void dispose() {}

  @NotNull
  public Configurable[] getConfigurables() {
    if (myChildren == null) {
      // A PublishOptionsConfigurable child page exists only when there is a project; otherwise the
      // array is empty.
      myChildren = myProject != null ? new Configurable[]{new PublishOptionsConfigurable(myProject)} : new Configurable[0];
    }
    return myChildren;
  }

  @NotNull
  private static List<SettingsDeployable> getServersWithCredentials(final Project project) {
    final List<WebServerConfig> servers = WebServersConfigManager.getInstance(project).getServers(false);
    // Wraps the manager's server list lazily instead of converting it up front.
    return new MyWrappingList(servers);
  }

  /**
   * Read-only view that turns each server config into a SettingsDeployable on first access and
   * caches it, so repeated get calls for the same config return the same wrapper object. Its size
   * always follows the backing list.
   */
  private static class MyWrappingList extends AbstractList<SettingsDeployable> {
    @NotNull
    private final List<WebServerConfig> myList;
    private final Map<WebServerConfig, SettingsDeployable> myWraps;

    public MyWrappingList(@NotNull List<WebServerConfig> list) {
      myList = list;
      myWraps = new com.intellij.util.containers.hash.HashMap<>();
    }

    @Override
    public SettingsDeployable get(int index) {
      final WebServerConfig serverConfig = myList.get(index);
      SettingsDeployable result = myWraps.get(serverConfig);
      if (result == null) {
        result = SettingsDeployable.create(serverConfig);
        myWraps.put(serverConfig, result);
      }
      return result;
    }

    @Override
    public int size() {
      return myList.size();
    }
  }

  private class MyNamedItemsListEditor extends NamedItemsListEditor<SettingsDeployable> {

    private final Comparator<MyNode> myComparator;

    public MyNamedItemsListEditor(Cloner<SettingsDeployable> cloner, Equality<SettingsDeployable> comparer,
                                  final NodeComparator comparator, WebServerConfigNamer namer) {
      // The initial items are the wrapped servers from the manager.
      super(namer, null, cloner, comparer, getServersWithCredentials(myProject));
      myComparator = comparator;
      getTree().getEmptyText().setText(WDBundle.message("deployment.not.configured"));
    }

    protected UnnamedConfigurable createConfigurable(final SettingsDeployable item) {
      // Each item's form builds its tabs from the providers; a provider returning null adds no tab
      // for that item. Collections.sort is stable, so tabs with equal weight keep the provider
      // order.
      return new DeploymentConfigurableForm(item, myProject) {
        @Override
        protected void setUpComponent() {
          final List<DeploymentConfigurableTab> tabs = new ArrayList<>();
          for (DeploymentConfigurableTabProvider provider : myProviders) {
            final DeploymentConfigurableTab tab = provider.createTab(myProject, this, getHolder(provider));
            if (tab != null) {
              tabs.add(tab);
            }
          }
          Collections.sort(tabs, Comparator.comparingInt(DeploymentConfigurableTab::getWeight));

          for (DeploymentConfigurableTab tab: tabs) {
            addTab(tab);
          }

          addTabChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
              // Records the user's tab choice so other forms and later selections can restore it.
              myTabIndex = getSelectedTabIndex();
            }
          });

          // Restores the remembered tab after the listener is attached, so the shared index stays
          // consistent.
          if (myTabIndex != -1) {
            setSelectedTabIndex(myTabIndex);
          }

          addItemPresentationChangeListener(new DeploymentConfigurableTab.ItemPresentationChangeListener() {
            @Override
            public void presentationChanged(@Nullable final Boolean shouldDisplayInBold) {
              final MyNode node = findNodeByObject(myRoot, item);
              if (node != null && node.getConfigurable() != null) {
                if (shouldDisplayInBold != null) {
                  node.setDisplayInBold(shouldDisplayInBold);
                }
                runUpdater();
              }
            }
          }, this);

          // Any change in the form refreshes the tree.
          addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
              runUpdater();
            }
          }, this);

          // Loads the item's values into the tabs only after all tabs and listeners are in place.
          reset();
        }
      };
    }

    @Nls
    public String getDisplayName() {
      return DeploymentConfigurable.this.getDisplayName();
    }

    @Override
    public void apply() throws ConfigurationException {
      super.apply();

      final List<SettingsDeployable> items = getItems();
      final List<WebServerConfig> list = new ArrayList<>(items.size());
      for (SettingsDeployable item : items) {
        list.add(item.computeWebServerConfig());
      }
      WebServerConfig.fixDuplicatingNames(list);

      WebServersConfigManager.getInstance(myProject).setServers(list);

      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.apply(myProject, items, getHolder(provider));
      }

      ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG)
      .deploymentConfigChanged();

      reset();
    }

    /**
     * Existing forms are disposed first so they are not reused with stale content. Provider
     * holders are reset before super.reset rebuilds the items, so forms created during the rebuild
     * read fresh holder data.
     */
    public void reset() {
      for (SettingsDeployable item : getCurrentItems()) {
        final UnnamedConfigurable configurable = getItemConfigurable(item);
        if (configurable != null) {
          configurable.disposeUIResources();
        }
      }

      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.reset(myProject, getHolder(provider));
      }
      super.reset();
    }

    protected String subjDisplayName() {
      return WDBundle.message("web.server");
    }

    public SettingsDeployable createItem() {
      // Opens the add-server dialog anchored on the tree and wraps its result.
      final WebServerConfig webServerConfig = new AddServerDialog(myTree, false, myProject).showAndReturnResult();
      return SettingsDeployable.create(webServerConfig);
    }

    protected String getEmptySelectionString() {
      // With no servers, a welcome message is shown; with servers but no selection, an unselected
      // message is shown.
      return WDBundle.message(getCurrentItems().isEmpty() ? "deployment.config.welcome.message" : "deployment.config.unselected.message");
    }

    @Override
    public void selectItem(final SettingsDeployable item) {
      selectItem(item, true);
    }

    /**
     * Selects only when a current item has the same id; StringUtil.equals also treats two null ids
     * as equal. If no item matches, the call does nothing.
     */
    void selectItem(final SettingsDeployable item, boolean requestFocus) {
      for (SettingsDeployable server : getCurrentItems()) {
        if (StringUtil.equals(server.getId(), item.getId())) {
          selectNodeInTree(findNodeByObject(myRoot, item), requestFocus);
          return;
        }
      }
    }

    public void onItemCreated(SettingsDeployable newItem) {
      // Providers see the list as it stands before super.onItemCreated adds the new item. Setting
      // the tab index to 0 opens the new server on its first tab.
      final List<SettingsDeployable> items = getCurrentItems();
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.onItemCreated(myProject, newItem, items, getHolder(provider));
      }

      myTabIndex = 0;
      super.onItemCreated(newItem);
    }

    protected void onItemDeleted(Object deletedObject) {
      // The deleted item's form is disposed first. Providers are told after super removes the
      // item, so they get the list of remaining items.
      final UnnamedConfigurable configurable = getItemConfigurable((SettingsDeployable) deletedObject);
      if (configurable != null) {
        configurable.disposeUIResources();
      }

      super.onItemDeleted(deletedObject);

      final List<SettingsDeployable> items = getCurrentItems();
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.onItemDeleted(myProject, (SettingsDeployable) deletedObject, items, getHolder(provider));
      }
    }

    @Override
    protected ArrayList<AnAction> createActions(final boolean fromPopup) {
      // Swaps the first standard delete action for the confirming one at the same position. If
      // super returns null, the list starts empty. Providers may then append actions; their
      // selection supplier reads the selected item at the moment it is called.
      ArrayList<AnAction> result = super.createActions(fromPopup);
      if (result != null) {
        for (int i = 0; i < result.size(); i++) {
          final AnAction action = result.get(i);
          if (action instanceof MyDeleteAction) {
            result.set(i, new MyCautiousDeleteAction());
            break;
          }
        }
      }
      else {
        result = new ArrayList<>();
      }

      for (DeploymentConfigurableTabProvider provider : myProviders) {
        provider.createActions(fromPopup, myProject, result, () -> (SettingsDeployable)getSelectedItem(), TREE_UPDATER, getHolder(provider));
      }

      return result;
    }

    @Override
    protected void updateSelection(@Nullable NamedConfigurable configurable) {
      if (configurable != null) {
        final DeploymentConfigurableForm form = (DeploymentConfigurableForm)getItemConfigurable((SettingsDeployable) configurable.getEditableObject());
        LOG.assertTrue(form != null);
        if (myTabIndex != -1) {
          form.setSelectedTabIndex(myTabIndex);
        }
      }
      super.updateSelection(configurable);
    }

    @Override
    protected void addNode(MyNode nodeToAdd, MyNode parent) {
      // A node is shown in bold if any provider says so; the check stops at the first such
      // provider.
      final SettingsDeployable item = (SettingsDeployable) nodeToAdd.getConfigurable().getEditableObject();
      for (DeploymentConfigurableTabProvider provider : myProviders) {
        if (provider.isDisplayInBold(myProject, item, getHolder(provider))) {
          nodeToAdd.setDisplayInBold(true);
          break;
        }
      }
      super.addNode(nodeToAdd, parent);
    }

    /**
     * The public override lets code outside this inner class, such as show and the namer, fetch
     * item forms.
     */
    @Override
    public UnnamedConfigurable getItemConfigurable(SettingsDeployable item) {
      return super.getItemConfigurable(item);
    }

    /**
     * Refreshes the tree only when the selected node has a configurable.
     */
    protected void runUpdater() {
      if (myTree.getSelectionPath() != null){
        final MyNode node = (MyNode) myTree.getSelectionPath().getLastPathComponent();
        if (node != null && node.getConfigurable() != null) {
          TREE_UPDATER.run();
        }
      }
    }

    @Override
    protected Comparator<MyNode> getNodeComparator() {
      // Falls back to the default ordering when no comparator was given.
      return myComparator == null ? super.getNodeComparator() : myComparator;
    }

    /**
     * Delete action that asks for confirmation before removing servers that are not project-level,
     * unless the silent-delete preference is set.
     */
    private class MyCautiousDeleteAction extends MyDeleteAction {
      private MyCautiousDeleteAction() {
        MyNamedItemsListEditor.this.super();
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        if (!shouldDeleteServersSilently()) {
          // With nothing selected, it returns without deleting.
          final TreePath[] paths = myTree.getSelectionPaths();
          if (paths == null || paths.length == 0) {
            return;
          }

          // Only servers that are not project-level are collected for the prompt; project-level
          // ones are deleted without asking. The set collapses duplicate names.
          Set<String> appLevelServers = new HashSet<>();
          for (TreePath path : paths) {
            final MyNode node = (MyNode) path.getLastPathComponent();
            final SettingsDeployable settingsDeployable = (SettingsDeployable) node.getConfigurable().getEditableObject();
            if (!settingsDeployable.isProjectLevel()) {
              appLevelServers.add(settingsDeployable.getName());
            }
          }

          if (!appLevelServers.isEmpty()) {
            String s;
            if (appLevelServers.size() == 1) {
              s = WDBundle.message("deployment.configurable.remove.server.0.message", appLevelServers.iterator().next());
            } else {
              // For two servers a and b this produces the prefix, then 'a', 'b', then the suffix:
              // the trailing ", " is cut before the suffix is added. The order of names follows
              // HashSet iteration.
              final StringBuilder sb = new StringBuilder(WDBundle.message("deployment.configurable.remove.servers.message.prefix"))
                .append(' ');
              for (String server : appLevelServers) {
                sb.append('\'').append(server).append("', ");
              }
              sb.setLength(sb.length() - 2);
              sb.append(' ').append(WDBundle.message("deployment.configurable.remove.servers.message.suffix"));
              s = sb.toString();
            }

            final int yesNo = Messages.showYesNoDialog(s, "Server Removal", Messages.YES_BUTTON, Messages.NO_BUTTON, Messages
              .getQuestionIcon(), new DialogWrapper.DoNotAskOption() {
              @Override
              public boolean isToBeShown() {
                return true;
              }

              @Override
              public void setToBeShown(boolean value, int exitCode) {
                // The "don't ask" choice is remembered only when the box is unchecked while
                // confirming with Yes. Choosing No, or cancelling, does not save it, since options
                // are not saved on cancel.
                if (exitCode == Messages.YES && !value) {
                  setDeleteServersSilently();
                }
              }

              @Override
              public boolean canBeHidden() {
                return true;
              }

              @Override
              public boolean shouldSaveOptionsOnCancel() {
                return false;
              }

              @NotNull
              @Override
              public String getDoNotShowMessage() {
                return WDBundle.message("deployment.configurable.remove.servers.delete.silently.dont.ask");
              }
            });

             // Only an explicit No stops the deletion here; any other result falls through to the
             // standard delete.
             if (yesNo == Messages.NO) return;
          }
        }
        super.actionPerformed(e);
      }
    }
  }

  private static boolean shouldDeleteServersSilently() {
    // Defaults to false, so the confirmation is shown until the user opts out.
    return PropertiesComponent.getInstance().getBoolean(DELETE_SERVERS_SILENTLY_KEY, false);
  }

  private static void setDeleteServersSilently() {
    PropertiesComponent.getInstance().setValue(DELETE_SERVERS_SILENTLY_KEY, true);
  }

  private class WebServerConfigNamer implements Namer<SettingsDeployable> {
    public String getName(final SettingsDeployable item) {
      return item.getName();
    }

    public boolean canRename(final SettingsDeployable item) {
      return true;
    }

    /**
     * After renaming, the form fires a change so its listener refreshes the tree and the modified
     * state is recomputed.
     */
    public void setName(final SettingsDeployable item, final String name) {
      item.setName(name);
      final DeploymentConfigurableForm form = (DeploymentConfigurableForm)myEditor.getItemConfigurable(item);
      if (form != null) {
        form.fireChanged();
      }
    }
  }

  /**
   * Sorts servers before nodes that are not servers. Nodes that are not servers are ordered among
   * themselves by display name, ignoring case. With a project, servers are compared through
   * compareTo with the PublishConfig; without one, by name ignoring case, so "alpha" sorts before
   * "Beta".
   */
  private static class NodeComparator implements Comparator<MasterDetailsComponent.MyNode> {
    private final PublishConfig myConfig;

    private NodeComparator(@Nullable final Project project) {
      myConfig = project == null ? null : PublishConfig.getInstance(project);
    }

    @Override
    public int compare(MasterDetailsComponent.MyNode o1, MasterDetailsComponent.MyNode o2) {
      final Object object1 = o1.getConfigurable().getEditableObject();
      final Object object2 = o2.getConfigurable().getEditableObject();

      final SettingsDeployable server1 = object1 instanceof SettingsDeployable ? (SettingsDeployable)object1 : null;
      final SettingsDeployable server2 = object2 instanceof SettingsDeployable ? (SettingsDeployable)object2 : null;

      if (server1 == null && server2 == null) {
        return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
      } else if (server1 == null) {
        return 1;
      }
      if (server2 == null) {
        return -1;
      }

      if (myConfig != null) {
        return server1.compareTo(server2, myConfig);
      } else {
        return server1.getName().compareToIgnoreCase(server2.getName());
      }
    }
  }

  /**
   * Keeps only entries whose keys are ids of current servers; null values are dropped just like
   * missing keys. For example, elements {s1: A, s9: B} with servers s1 and s2 gives {s1: A}. The
   * result is a new mutable HashMap.
   */
  public static <E> Map<String, E> filterExistingServers(final Map<String, E> elements, final List<SettingsDeployable> currentServers) {
    final Map<String, E> result = new HashMap<>();
    for (SettingsDeployable server : currentServers) {
      final String id = server.getId();
      final E element = elements.get(id);
      if (element != null) {
        result.put(id, element);
      }
    }
    return result;
  }
}
