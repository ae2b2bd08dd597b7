/*
 * Builds and maintains a tree of build files and their tasks for one build-tool service.
 * Subclasses supply the task nodes, cell text, ids, ordering, navigation targets and runnable task
 * sets. After construction, init must be called: it configures the tree, subscribes to the file
 * manager, adds one node per known build file, restores the saved layout, and reloads tasks when
 * the tree becomes visible. Each build-file node holds a JsbtFileStructure as its user object. A
 * reload swaps that node's children for a loading node, then for the fetched tasks or a single
 * error node, keeping selection and collapsed state through id-based persistent paths. A counter
 * shared by fetch start and finish drives the busy indicator, and dispose saves the layout and
 * unsubscribes.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.icons.AllIcons;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.TreeCellHyperlink;
import com.intellij.lang.javascript.buildTools.TreeCellHyperlinkSupport;
import com.intellij.lang.javascript.buildTools.base.actions.JsbtAddBuildfileAction;
import com.intellij.lang.javascript.buildTools.base.actions.JsbtRemoveBuildfileAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.util.PopupUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.ui.ClickListener;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.ComponentUtil;
import com.intellij.ui.LoadingNode;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.PlatformColors;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Disposable so its owner can end the file-manager subscription and persist the layout.
 * The constructor only builds an empty model; build-file nodes appear once init runs.
 */
public abstract class JsbtTaskTreeView implements Disposable {
  private static final Logger LOG = Logger.getInstance(JsbtTaskTreeView.class);
  
  /**
   * User object of the hidden root node. It is never rendered because the root is not visible, and
   * toPersistentPath stops its upward walk at this node.
   */
  private static final String ROOT = "<root>";

  private final Project myProject;
  private final JsbtService myService;
  private final String myLayoutPlace;

  private final JsbtFileManager myBuildfileManager;
  private final DefaultMutableTreeNode myTreeRoot;
  private final DefaultTreeModel myTreeModel;
  private final Tree myTree;

  private final MyJsbtFileListener myListener;

  /**
   * Number of structure fetches started but not yet finished. The busy indicator is toggled only
   * when this goes from 0 to 1 and from 1 back to 0; isReloading also reads it.
   */
  private int myActiveTaskReloadCount = 0;
  
  /**
   * A copy-on-write list, so a callback can register another callback or clear the list while
   * fireAction is iterating without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<Runnable> myActionCallbacks = ContainerUtil.createEmptyCOWList(); 

  public JsbtTaskTreeView(@NotNull JsbtService service, @NotNull Project project, @Nullable String layoutPlace) {
    myProject = project;
    myService = service;
    myLayoutPlace = layoutPlace;
    // The manager is looked up once here, but getSortingMode and setSortingMode ask the service
    // for it again on each call.
    myBuildfileManager = myService.getFileManager(project);
    myTreeRoot = new DefaultMutableTreeNode(ROOT, true);
    myTreeModel = new DefaultTreeModel(myTreeRoot, false);
    myTree = new JsbtTree(project, myTreeModel, this);
    // Created here, but only registered in init and removed in dispose.
    myListener = new MyJsbtFileListener();
  }

  /**
   * Must run once before the view is used. The order matters: nodes for existing files are added
   * before restoreLayout so that saved paths can be resolved.
   */
  public void init() {
    myTree.setExpandsSelectedPaths(true);
    myTree.getEmptyText().setText(getEmptyText());
    // A toggle click count of 0 stops double-clicks from expanding or collapsing nodes, which
    // leaves double-click free to run tasks through the ClickListener.
    myTree.setToggleClickCount(0);
    myTree.setCellRenderer(new JsbtTreeCellRenderer());
    myTree.setRootVisible(false);
    TreeUtil.expandAll(myTree);
    installSpeedSearch(myTree);
    TreeUtil.installActions(myTree);
    installUpDownCycleScrollingInPopups();
    installPopupActions();
    myTree.setShowsRootHandles(true);
    myTree.putClientProperty("JTree.lineStyle", "None");

    myBuildfileManager.addListener(myListener, null);

    for (VirtualFile buildfile : myBuildfileManager.getBuildfiles()) {
      addBuildfile(buildfile);
    }
    // Runs after the nodes are added, because findNodeByPath can only resolve build-file nodes and
    // whatever children their cached structures produced.
    restoreLayout();
    // On the first show, every build file is reloaded (mySkipCached is still false). On later
    // shows after a hide, only files whose last fetch failed are reloaded. myShowing stops
    // repeated reloads while the view stays visible. Trace: show → reload(true, false); hide; show
    // → reload(true, true).
    new UiNotifyConnector(myTree, new Activatable() {
      private boolean myShowing = false;
      private boolean mySkipCached = false;

      @Override
      public void showNotify() {
        if (!myShowing) {
          reloadTasksForAllBuildfiles(true, mySkipCached);
          myShowing = true;
        }

        mySkipCached = true;
      }

      @Override
      public void hideNotify() {
        myShowing = false;
      }
    });
  }

  /**
   * Wrap-around navigation is installed only when a layout place was given and the cycle-scrolling
   * UI setting is on. It replaces the tree's standard up and down key actions.
   */
  private void installUpDownCycleScrollingInPopups() {
    if (myLayoutPlace == null || !UISettings.getShadowInstance().getCycleScrolling()) {
      return;
    }

    myTree.getActionMap().put("selectPrevious", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int size = myTree.getRowCount();
        int row = myTree.getLeadSelectionRow();
        // Wraps only from row 0 when there are at least two rows: with 5 rows and the lead at row
        // 0, row 4 gets selected. With no selection (row -1) and several rows, nothing happens.
        // Every other case moves up normally.
        if (size > 1 && row <= 0) {
          if (row == 0) {
            TreePath path = myTree.getPathForRow(size - 1);
            if (path != null) {
              TreeUtil.selectPath(myTree, path);
            }
          }
        }
        else {
          TreeUtil.moveUp(myTree);
        }
      }
    });

    myTree.getActionMap().put("selectNext", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int size = myTree.getRowCount();
        int row = myTree.getLeadSelectionRow();
        // Wraps from the last row to the first: with 5 rows and the lead at row 4, the first row
        // is selected. With no selection, row -1 fails the test and the selection moves down
        // normally.
        if (size > 1 && row >= size - 1) {
          TreeUtil.promiseSelectFirst(myTree);
        }
        else {
          TreeUtil.moveDown(myTree);
        }
      }
    });
  }

  @NotNull
  private String getEmptyText() {
    // Mentions the add-file shortcut only when the add action has a keyboard shortcut bound.
    Shortcut shortcut = JsbtAddBuildfileAction.getKeyboardShortcut();
    if (shortcut != null) {
      return "Add " + myService.getBuildfileCommonName() + " with " + KeymapUtil.getShortcutText(shortcut);
    }
    else {
      return "No files added";
    }
  }

  /**
   * Called by setBuildfileChildren after the node's children are cleared and its user object is
   * set to this structure; the children it adds are then sorted by the current mode.
   */
  protected abstract void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileNode,
                                               @NotNull JsbtFileStructure structure);

  /**
   * Used only by silent reloads: when this returns true, the existing task nodes stay on screen
   * during the fetch instead of a loading placeholder.
   */
  protected abstract boolean hasTaskNodes(@NotNull DefaultMutableTreeNode buildfileTreeNode);

  /**
   * The renderer delegates here for every node that is neither a loading node nor a fetch-error
   * node, including build-file nodes.
   */
  protected abstract void customizeCell(@NotNull Project project, @NotNull ColoredTreeCellRenderer renderer,
                                        @NotNull DefaultMutableTreeNode node);

  /**
   * These ids make up persistent paths. Returning null leaves the node and its whole subtree out
   * of saved layout and UI state, and makes toPersistentPath return null for any node below it.
   */
  @Nullable
  protected abstract String getPersistentId(@NotNull DefaultMutableTreeNode node);
  
  /**
   * Build-file nodes show their path relative to the project; every other node uses the subclass
   * task name. Speed search matches against this value.
   */
  @Nullable
  protected final String getPresentableName(@NotNull DefaultMutableTreeNode node) {
    JsbtFileStructure structure = JsbtTree.getUserObject(node, JsbtFileStructure.class);
    if (structure != null) {
      return JsbtUtil.getRelativePath(myProject, structure.getBuildfile());
    }
    return getPresentableTaskName(node);
  }
  
  protected abstract String getPresentableTaskName(@NotNull DefaultMutableTreeNode node);

  /**
   * Returning null hides the run, debug and edit-settings actions and makes double-click do
   * nothing.
   */
  @Nullable
  protected abstract JsbtTaskSet createTaskSetFromSelectedNodes();

  /**
   * Used by jump-to-source for nodes that are not build files; null disables the action for that
   * node.
   */
  @Nullable
  protected abstract Navigatable createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node);

  protected boolean shouldShowSettingMenuItem() {
    return true;
  }

  /**
   * The view position is applied only on first show, when the tree has a scroll-pane parent to
   * scroll. Saved selections are resolved from the hidden root, and paths that no longer match any
   * node are skipped.
   */
  private void restoreLayout() {
    if (myLayoutPlace == null) {
      return;
    }
    JsbtTreeLayout layout = JsbtTreeLayoutManager.getInstance(myProject).getLayout(myLayoutPlace);
    if (layout == null) {
      return;
    }

    Point viewPosition = layout.getScrollPaneViewPosition();
    if (viewPosition != null) {
      UiNotifyConnector.doWhenFirstShown(myTree, () -> {
        JScrollPane scrollPane = (JScrollPane)ComponentUtil.getParentOfType((Class<? extends JScrollPane>)JScrollPane.class, myTree);
        if (scrollPane != null) {
          scrollPane.getViewport().setViewPosition(viewPosition);
        }
      });
    }
    for (JsbtPersistentPath path : layout.getSelectedPaths()) {
      TreeNode nodeToSelect = findNodeByPath(path);
      if (nodeToSelect != null) {
        myTree.addSelectionPath(TreeUtil.getPathFromRoot(nodeToSelect));
      }
    }
  }

  /**
   * Records the scroll position (null when the tree is not inside a scroll pane) and the
   * persistent paths of selected nodes. Selected nodes without a full id chain are dropped, and
   * the manager receives the layout under this view's place key.
   */
  private void saveLayout() {
    if (myLayoutPlace == null) {
      return;
    }
    Point scrollPaneViewPosition = null;
    JScrollPane scrollPane = (JScrollPane)ComponentUtil.getParentOfType((Class<? extends JScrollPane>)JScrollPane.class, myTree);
    if (scrollPane != null) {
      scrollPaneViewPosition = scrollPane.getViewport().getViewPosition();
    }

    List<DefaultMutableTreeNode> selectedNodes = getSelectedNodes();
    List<JsbtPersistentPath> selectedPaths = new ArrayList<>();
    for (DefaultMutableTreeNode node : selectedNodes) {
      JsbtPersistentPath path = toPersistentPath(node);
      if (path != null) {
        selectedPaths.add(path);
      }
    }
    JsbtTreeLayout layout = new JsbtTreeLayout(myLayoutPlace, scrollPaneViewPosition, selectedPaths);
    JsbtTreeLayoutManager.getInstance(myProject).add(layout);
  }

  @Nullable
  private JsbtPersistentPath toPersistentPath(@NotNull DefaultMutableTreeNode node) {
    List<String> ids = new ArrayList<>();
    TreeNode n = (TreeNode)node;
    while (n != myTreeRoot && n instanceof DefaultMutableTreeNode) {
      String id = getPersistentId((DefaultMutableTreeNode)n);
      if (id == null) {
        return null;
      }
      ids.add(id);
      n = n.getParent();
    }
    Collections.reverse(ids);
    return n == myTreeRoot ? new JsbtPersistentPath(ids) : null;
  }

  @Override
  public void dispose() {
    saveLayout();
    myBuildfileManager.removeListener(myListener);
    myActionCallbacks.clear();
  }

  /**
   * When the file node is expanded and has children, the code scrolls to its first child instead
   * of the file row itself, so the first task becomes visible as well.
   */
  private void selectBuildfile(@NotNull VirtualFile buildfile) {
    DefaultMutableTreeNode node = findBuildfileNode(buildfile);
    if (node != null) {
      TreePath path = TreeUtil.getPathFromRoot(node);
      myTree.setSelectionPath(path);

      TreePath scrollPath = path;
      if (myTree.isExpanded(path) && node.getChildCount() > 0) {
        DefaultMutableTreeNode child = ObjectUtils.tryCast(node.getChildAt(0), DefaultMutableTreeNode.class);
        if (child != null) {
          scrollPath = TreeUtil.getPathFromRoot(child);
        }
      }
      myTree.scrollPathToVisible(scrollPath);
    }
  }
  
  public void addActionCallback(@NotNull Runnable callback) {
    myActionCallbacks.add(callback);
  }

  /**
   * Called within this class after a double-click run, a run or debug action, or a jump-to-source
   * navigation.
   */
  public void fireAction() {
    for (Runnable callback : myActionCallbacks) {
      callback.run();
    }
  }
  
  private void installSpeedSearch(@NotNull Tree tree) {
    // Paths that do not map to a node match as an empty string, and nodes without a presentable
    // name match as empty too.
    new TreeSpeedSearch(tree, path -> {
      DefaultMutableTreeNode node = JsbtTree.toNode(path);
      if (node != null) {
        return StringUtil.notNullize(getPresentableName(node));
      }
      return "";
    }, true);
  }

  /**
   * Every action in the popup list also gets its shortcut registered on the tree, so the keys work
   * without opening the menu. The IDE copy action gets only its shortcut and stays out of the
   * menu. CopyPaths is added only when it is registered.
   */
  private void installPopupActions() {
    List<AnAction> actionList = ContainerUtil.newArrayList(
      new RunAction(),
      new DebugAction(),
      new EditRunSettingsAction(),
      new Separator(),
      new ShowTaskListSettingAction(),
      new JumpToSourceAction(),
      new ReloadTasks()
    );
    AnAction copyAction = ActionManager.getInstance().getAction(IdeActions.ACTION_COPY);
    if (copyAction != null) {
      copyAction.registerCustomShortcutSet(copyAction.getShortcutSet(), myTree);
    }
    AnAction copyPathsAction = ActionManager.getInstance().getAction("CopyPaths");
    if (copyPathsAction != null) {
      actionList.add(copyPathsAction);
    }
    actionList.add(new JsbtRemoveBuildfileAction(myService, this));
    DefaultActionGroup actionGroup = new DefaultActionGroup(actionList);
    for (AnAction action : actionList) {
      action.registerCustomShortcutSet(action.getShortcutSet(), myTree);
    }
    PopupHandler.installPopupHandler(myTree, actionGroup, "JavaScriptBuildTool", ActionManager.getInstance());
    new ClickListener() {
      @Override
      public boolean onClick(@NotNull MouseEvent event, int clickCount) {
        // A double left-click runs the selected task set through JsbtExecutor.run and consumes the
        // event. When no task set can be built, the event is left to other listeners.
        if (event.getButton() == MouseEvent.BUTTON1 && clickCount == 2) {
          JsbtTaskSet taskSet = createTaskSetFromSelectedNodes();
          if (taskSet != null) {
            new JsbtExecutor(myProject, myService, taskSet).run();
            fireAction();
            return true;
          }
        }
        return false;
      }
    }.installOn(myTree);
  }

  @Nullable
  private DefaultMutableTreeNode findBuildfileNode(@NotNull VirtualFile buildfile) {
    Ref<DefaultMutableTreeNode> buildfileNodeRef = Ref.create(null);
    iterateBuildfileNodes(node -> {
      JsbtFileStructure structure = JsbtTree.getUserObject(node, JsbtFileStructure.class);
      if (structure != null && structure.getBuildfile().equals(buildfile)) {
        buildfileNodeRef.set(node);
        return false;
      }
      return true;
    });
    return buildfileNodeRef.get();
  }

  /**
   * With reloadFailedOnly set, only nodes that currently show an error child are reloaded;
   * otherwise every build-file node is reloaded.
   */
  public void reloadTasksForAllBuildfiles(boolean silently, boolean reloadFailedOnly) {
    iterateBuildfileNodes(node -> {
      if (!reloadFailedOnly || getErrorInfo(node) != null) {
        reloadTasksFor(node, silently);
      }
      return true;
    });
  }

  /**
   * Reads the child count once and stops as soon as the processor returns false. A processor that
   * adds or removes top-level nodes would therefore make this loop skip nodes or index past the
   * end.
   */
  private void iterateBuildfileNodes(@NotNull Processor<DefaultMutableTreeNode> processor) {
    int childCount = myTreeRoot.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      DefaultMutableTreeNode buildfileTreeNode = ObjectUtils.tryCast(myTreeRoot.getChildAt(i), DefaultMutableTreeNode.class);
      if (buildfileTreeNode != null && !processor.process(buildfileTreeNode)) {
        break;
      }
    }
  }

  /**
   * Invalid files and directories are ignored. The node shows cached tasks immediately when a
   * cached structure exists, otherwise an empty structure. It is appended after the other files,
   * and the fetch is deferred to showNotify when the tree is not on screen.
   */
  private void addBuildfile(@NotNull VirtualFile buildfile) {
    if (!buildfile.isValid() || buildfile.isDirectory()) return;
    JsbtFileStructure structure = myBuildfileManager.getCachedStructure(buildfile);
    if (structure == null) {
      structure = myService.createEmptyFileStructure(buildfile);
    }

    DefaultMutableTreeNode buildfileTreeNode = new DefaultMutableTreeNode(structure, true);
    myTreeModel.insertNodeInto(buildfileTreeNode, myTreeRoot, myTreeRoot.getChildCount());
    setBuildfileChildren(buildfileTreeNode, structure, null);

    if (myTree.isShowing()) {
      reloadTasksFor(buildfileTreeNode, true);
    }
  }

  /**
   * Increments the fetch counter before fetching. Both callbacks decrement it, so the busy
   * indicator clears only if the file manager calls back exactly once per fetch. A node that does
   * not hold a JsbtFileStructure only logs a warning.
   */
  private void reloadTasksFor(@NotNull DefaultMutableTreeNode buildfileTreeNode,
                              boolean silently) {
    JsbtFileStructure structure = JsbtTree.getUserObject(buildfileTreeNode, JsbtFileStructure.class);
    if (structure == null) {
      LOG.warn("reloadTasksFor called on wrong tree node");
      return;
    }

    structureFetchStarted();

    boolean showLoadingNode = true;
    if (silently) {
      // A silent reload keeps existing task nodes visible; it shows the placeholder only when the
      // node has no task nodes yet.
      showLoadingNode = !hasTaskNodes(buildfileTreeNode);
    }

    StructureFetchErrorInfo errorInfo = getErrorInfo(buildfileTreeNode);
    if (errorInfo != null) {
      // Hides any notification left from this node's previous failure before fetching again.
      JsbtTaskListingFailUtil.hideError(myProject, errorInfo.getException());
    }

    if (showLoadingNode) {
      // The node is expanded only if it had no children at all, so a node the user had collapsed
      // stays collapsed while it loads.
      boolean expand = buildfileTreeNode.getChildCount() == 0;
      buildfileTreeNode.removeAllChildren();
      buildfileTreeNode.add(new LoadingNode());
      myTreeModel.nodeStructureChanged(buildfileTreeNode);
      if (expand) {
        expandNode(buildfileTreeNode);
      }
    }

    // The callback parameter shadows the outer structure, so the fetched structure, not the one in
    // the node, is what gets installed.
    myBuildfileManager.fetchStructure(structure.getBuildfile(), new CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException>() {
      @Override
      public void consume(JsbtFileStructure structure) {
        setBuildfileChildren(buildfileTreeNode, structure, null);
        structureFetchDone();
      }

      @Override
      public void consume(JsbtTaskFetchException e) {
        setBuildfileChildren(buildfileTreeNode, null, e);
        structureFetchDone();
      }
    });
  }

  @Nullable
  private static StructureFetchErrorInfo getErrorInfo(@NotNull DefaultMutableTreeNode buildfileTreeNode) {
    int childCount = buildfileTreeNode.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      DefaultMutableTreeNode childNode = ObjectUtils.tryCast(buildfileTreeNode.getChildAt(i), DefaultMutableTreeNode.class);
      StructureFetchErrorInfo errorInfo = StructureFetchErrorInfo.getUserObject(childNode);
      if (errorInfo != null) return errorInfo;
    }
    return null;
  }

  /**
   * Trace: two fetches start → the counter goes 0→1 and painting turns busy, then 1→2. One
   * finishes → 1, still busy. The other finishes → 0, busy off.
   */
  private void structureFetchStarted() {
    if (myActiveTaskReloadCount == 0) {
      myTree.setPaintBusy(true);
    }
    myActiveTaskReloadCount++;
  }

  private void structureFetchDone() {
    myActiveTaskReloadCount--;
    if (myActiveTaskReloadCount == 0) {
      myTree.setPaintBusy(false);
    }
  }

  /**
   * Expects exactly one of structure and e; when both are null it logs an error and leaves the
   * children untouched. When children exist, UI state is captured before they are cleared, so
   * selection and collapsed paths survive the rebuild.
   */
  private void setBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileTreeNode,
                                    @Nullable JsbtFileStructure structure,
                                    @Nullable JsbtTaskFetchException e) {
    if (structure == null && e == null) {
      LOG.error("Undefined structure and exception");
      return;
    }
    JsbtTreeUiState uiState = buildfileTreeNode.getChildCount() > 0 ? getUiState(buildfileTreeNode) : null;
    buildfileTreeNode.removeAllChildren();
    if (structure != null) {
      buildfileTreeNode.setUserObject(structure);
      addBuildfileChildren(buildfileTreeNode, structure);
      sort(buildfileTreeNode, getSortingMode());
    }
    else {
      // On failure, the user object becomes an empty structure for the exception's file, so
      // findBuildfileNode, reload and the settings action still treat the node as a build file.
      // The single error leaf does not allow children.
      buildfileTreeNode.setUserObject(myService.createEmptyFileStructure(e.getBuildfile()));
      buildfileTreeNode.add(new DefaultMutableTreeNode(new StructureFetchErrorInfo(myProject, e, this), false));
    }
    myTreeModel.nodeStructureChanged(buildfileTreeNode);

    // With captured state, the saved selection and collapsed paths are reapplied; with none (a
    // node that had no children), the node is expanded instead.
    if (uiState != null) {
      restoreUiState(uiState, buildfileTreeNode);
    }
    else {
      expandNode(buildfileTreeNode);
    }
  }
  
  /**
   * Applies a new sorting mode to every file's subtree. For each one it captures the UI state,
   * sorts, fires a structure change and reapplies the captured selection and collapsed paths.
   */
  private void sortAll(@NotNull JsbtSortingMode newSortingMode) {
    iterateBuildfileNodes(buildfileNode -> {
      JsbtTreeUiState uiState = buildfileNode.getChildCount() > 0 ? getUiState(buildfileNode) : null;
      sort(buildfileNode, newSortingMode);
      myTreeModel.nodeStructureChanged(buildfileNode);
      if (uiState != null) {
        restoreUiState(uiState, buildfileNode);
      }
      return true;
    });
  }

  /**
   * Sorts all descendants at every depth with the subclass comparator. The casts require every
   * node under the file to be a DefaultMutableTreeNode.
   */
  private void sort(@NotNull DefaultMutableTreeNode buildfileNode, @NotNull JsbtSortingMode newSortingMode) {
    TreeUtil.sortRecursively(buildfileNode, (TreeNode node1, TreeNode node2) -> {
      return compareNodes((DefaultMutableTreeNode)node1, (DefaultMutableTreeNode)node2, newSortingMode);
    });
  }

  protected abstract int compareNodes(@NotNull DefaultMutableTreeNode node1, @NotNull DefaultMutableTreeNode node2,
                                      @NotNull JsbtSortingMode sortingMode);

  @NotNull
  private JsbtTreeUiState getUiState(@NotNull DefaultMutableTreeNode root) {
    JsbtTreeUiState state = new JsbtTreeUiState();
    addUiState(state, root, new JsbtPersistentPath(Collections.emptyList()));
    return state;
  }

  /**
   * Loading nodes are skipped. Only expanded nodes are descended into, so nothing inside a
   * collapsed subtree is recorded, and children without an id are skipped with their subtrees.
   * Example: an expanded file with a collapsed child "lint" records the collapsed path [lint].
   */
  private void addUiState(@NotNull JsbtTreeUiState state, @NotNull TreeNode node, @NotNull JsbtPersistentPath path) {
    if (node instanceof LoadingNode) return;
    TreePath treePath = TreeUtil.getPathFromRoot(node);
    if (myTree.isPathSelected(treePath)) {
      state.addSelectedPath(path);
    }
    boolean expanded = myTree.isExpanded(treePath);
    if (!expanded) {
      state.addCollapsedPath(path);
    }
    if (expanded) {
      int childCount = node.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        DefaultMutableTreeNode child = ObjectUtils.tryCast(node.getChildAt(i), DefaultMutableTreeNode.class);
        String childId = child != null ? getPersistentId(child) : null;
        if (childId != null) {
          addUiState(state, child, path.createChildPath(childId));
        }
      }
    }
  }

  /**
   * Adds to the existing selection rather than replacing it, then collapses the recorded paths.
   * Paths whose nodes vanished in the new structure, such as a removed task, are ignored.
   */
  private void restoreUiState(@NotNull JsbtTreeUiState state, @NotNull DefaultMutableTreeNode root) {
    for (JsbtPersistentPath path : state.getSelectedPaths()) {
      TreeNode node = findNodeByPath(path, root);
      if (node != null) {
        myTree.addSelectionPath(TreeUtil.getPathFromRoot(node));
      }
    }
    for (JsbtPersistentPath path : state.getCollapsedPaths()) {
      TreeNode node = findNodeByPath(path, root);
      if (node != null) {
        myTree.collapsePath(TreeUtil.getPathFromRoot(node));
      }
    }
  }

  @Nullable
  private TreeNode findNodeByPath(@NotNull JsbtPersistentPath path) {
    return findNodeByPath(path, myTreeRoot);
  }

  @Nullable
  private TreeNode findNodeByPath(@NotNull JsbtPersistentPath path, @NotNull TreeNode root) {
    TreeNode parent = root;
    for (String id : path.getIds()) {
      TreeNode newParent = null;
      int childCount = parent.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        DefaultMutableTreeNode child = ObjectUtils.tryCast(parent.getChildAt(i), DefaultMutableTreeNode.class);
        String childId = child != null ? getPersistentId(child) : null;
        if (childId != null && childId.equals(id)) {
          newParent = child;
          break;
        }
      }
      if (newParent == null) {
        return null;
      }
      parent = newParent;
    }
    return parent;
  }

  private void expandNode(@NotNull DefaultMutableTreeNode node) {
    myTree.expandPath(TreeUtil.getPathFromRoot(node));
  }

  public boolean isReloading() {
    return myActiveTaskReloadCount > 0;
  }

  @NotNull
  public JsbtService getService() {
    return myService;
  }

  @NotNull
  public Tree getComponent() {
    return myTree;
  }

  @NotNull
  public List<DefaultMutableTreeNode> getSelectedNodes() {
    return JsbtTree.getSelectedNodes(myTree);
  }

  /**
   * Invalid settings open the settings dialog, and all files are reloaded silently when the dialog
   * is confirmed. A recorded fetch failure is shown by the failure utility. Otherwise the build
   * file is opened, or a warning balloon appears when the file no longer exists.
   */
  public void showError(@NotNull Project project, @NotNull JsbtTaskFetchException e) {
    if (e.hasInvalidSettings()) {
      boolean ok = myService.showTaskListingSettingsDialog(project, e.getBuildfile());
      if (ok) {
        reloadTasksForAllBuildfiles(true, false);
      }
    }
    else {
      JsbtTaskListFetchFail fetchFail = e.getFetchFail();
      if (fetchFail != null) {
        JsbtTaskListingFailUtil.showError(project, fetchFail);
      }
      else {
        VirtualFile buildfile = e.getBuildfile();
        if (buildfile.isValid()) {
          PsiNavigationSupport.getInstance().createNavigatable(myProject, buildfile, -1).navigate(true);
        }
        else {
          PopupUtil.showBalloonForComponent(myTree, "No such file", MessageType.WARNING, true, null);
        }
      }
    }
  }

  @Nullable
  private JsbtFileStructure getSelectedBuildfileStructure() {
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    if (nodes.size() == 1) {
      DefaultMutableTreeNode node = ContainerUtil.getFirstItem(nodes);
      return JsbtTree.getUserObject(node, JsbtFileStructure.class);
    }
    else {
      return null;
    }
  }
  
  /**
   * The mode is stored by the file manager; setSortingMode does not re-sort the tree itself, which
   * happens only in onSortingModeChanged.
   */
  @NotNull
  public JsbtSortingMode getSortingMode() {
    return myService.getFileManager(myProject).getSortingMode();
  }

  public void setSortingMode(@NotNull JsbtSortingMode sortingMode) {
    myService.getFileManager(myProject).setSortingMode(sortingMode);
  }

  /**
   * Renders three kinds of node: a grey loading text, a fetch error with a clickable "details"
   * link, and everything else through customizeCell.
   */
  private class JsbtTreeCellRenderer extends ColoredTreeCellRenderer {
    private final TreeCellHyperlinkSupport myCellHyperlinkSupport;

    private JsbtTreeCellRenderer() {
      myCellHyperlinkSupport = TreeCellHyperlinkSupport.installOn(myTree);
    }

    @Override
    public void customizeCellRenderer(@NotNull JTree tree,
                                      Object value,
                                      boolean selected,
                                      boolean expanded,
                                      boolean leaf,
                                      int row,
                                      boolean hasFocus) {
      if (value instanceof DefaultMutableTreeNode) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        if (node instanceof LoadingNode) {
          // Shows the loading node's own string user object when it has one, and the default
          // loading text otherwise.
          String text = ObjectUtils.tryCast(node.getUserObject(), String.class);
          text = StringUtil.notNullize(text, LoadingNode.getText());
          append(text, SimpleTextAttributes.GRAYED_ATTRIBUTES);
          return;
        }

        StructureFetchErrorInfo errorInfo = StructureFetchErrorInfo.getUserObject(node);
        if (errorInfo != null) {
          setIcon(AllIcons.General.ExclMark);
          setIconOnTheRight(false);
          append("Failed to list tasks", SimpleTextAttributes.ERROR_ATTRIBUTES);
          append("  ");
          // Adds a style bit while the mouse is over the link, so the link's look changes on
          // hover.
          int style = 0;

          if (myCellHyperlinkSupport.isMouseInsideHyperlink()) {
            style |= 0x10;
          }

          // The link bounds are measured only once per error info: preferred width before and
          // after appending "details" give its x-offset and width. Example: 140 wide before, 185
          // after, 18 high → Rectangle(140, 0, 45, 18). The result is exposed through
          // getHyperlinkBounds.
          boolean hyperlinkBoundsUndefined = errorInfo.getHyperlinkBounds() == null;
          Dimension dimensionBefore = null;
          if (hyperlinkBoundsUndefined) {
            dimensionBefore = computePreferredSize(false);
          }

          append("details", new SimpleTextAttributes(null, PlatformColors.BLUE, null, style));

          if (hyperlinkBoundsUndefined) {
            Dimension dimensionAfter = computePreferredSize(false);
            Rectangle b = new Rectangle(dimensionBefore.width, 0, dimensionAfter.width - dimensionBefore.width, dimensionAfter.height);
            errorInfo.setHyperlinkBounds(b);
          }
        }
        else {
          customizeCell(myProject, this, node);
        }
      }
    }
  }

  /**
   * Visible only when a single build-file node is selected. It runs a non-silent reload, so a
   * loading node replaces the tasks during the fetch.
   */
  private class ReloadTasks extends AnAction implements DumbAware {
    private ReloadTasks() {
      super(myService.getReloadTasksActionName(), null, AllIcons.Actions.Refresh);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      JsbtFileStructure structure = getSelectedBuildfileStructure();
      e.getPresentation().setEnabledAndVisible(structure != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      List<DefaultMutableTreeNode> nodes = getSelectedNodes();
      if (nodes.size() == 1) {
        DefaultMutableTreeNode node = ContainerUtil.getFirstItem(nodes);
        if (node != null) {
          reloadTasksFor(node, false);
        }
      }
    }
  }

  /**
   * Takes its presentation and shortcut from the IDE edit-source action. On an error node it shows
   * the error details; on a build file it opens the file; on other nodes it navigates to the
   * subclass descriptor. Callbacks fire only after a real navigation.
   */
  private class JumpToSourceAction extends AnAction implements DumbAware {
    private JumpToSourceAction() {
      ActionUtil.copyFrom(this, IdeActions.ACTION_EDIT_SOURCE);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      List<DefaultMutableTreeNode> nodes = getSelectedNodes();
      boolean enabled = false;
      if (nodes.size() == 1) {
        DefaultMutableTreeNode node = nodes.get(0);
        StructureFetchErrorInfo errorInfo = StructureFetchErrorInfo.getUserObject(node);
        if (errorInfo != null) {
          e.getPresentation().setText("Show error details");
          enabled = true;
        }
        else {
          Navigatable descriptor = createDescriptor(node);
          if (descriptor != null) {
            enabled = true;
          }
        }
      }
      // Always visible but enabled only for a single selected node that is an error node or has a
      // navigation target, so the menu entry stays in place when greyed out.
      e.getPresentation().setVisible(true);
      e.getPresentation().setEnabled(enabled);
    }

    @Nullable
    private Navigatable createDescriptor(@NotNull DefaultMutableTreeNode node) {
      // Build-file nodes open the file itself, and a file that is no longer valid disables the
      // action. Other nodes go to the subclass descriptor.
      JsbtFileStructure structure = JsbtTree.getUserObject(node, JsbtFileStructure.class);
      if (structure != null) {
        VirtualFile buildfile = structure.getBuildfile();
        return buildfile.isValid() ? PsiNavigationSupport.getInstance().createNavigatable(myProject, buildfile, -1) : null;
      }
      return createJumpToSourceDescriptor(myProject, node);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      List<DefaultMutableTreeNode> nodes = getSelectedNodes();
      if (nodes.size() == 1) {
        DefaultMutableTreeNode node = nodes.get(0);
        StructureFetchErrorInfo errorInfo = StructureFetchErrorInfo.getUserObject(node);
        if (errorInfo != null) {
          showError(myProject, errorInfo.getException());
        }
        else {
          Navigatable descriptor = createDescriptor(node);
          if (descriptor != null) {
            descriptor.navigate(true);
            fireAction();
          }
        }
      }
    }
  }

  /**
   * Shown only for a single selected build file and only when shouldShowSettingMenuItem allows it.
   * The dialog result is ignored here, unlike in showError.
   */
  private class ShowTaskListSettingAction extends AnAction implements DumbAware {
    private ShowTaskListSettingAction() {
      super(myService.getToolWindowSettingsActionName(), null, AllIcons.General.GearPlain);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      JsbtFileStructure structure = getSelectedBuildfileStructure();
      e.getPresentation().setEnabledAndVisible(shouldShowSettingMenuItem() && structure != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      JsbtFileStructure structure = getSelectedBuildfileStructure();
      if (structure != null) {
        myService.showTaskListingSettingsDialog(myProject, structure.getBuildfile());
      }
    }
  }

  /**
   * Opens the run settings for the selected task set without running anything, so no action
   * callbacks fire. Its label is built from the bundle with the task set name.
   */
  private class EditRunSettingsAction extends AnAction implements DumbAware {
    private EditRunSettingsAction() {
      super(AllIcons.Actions.EditSource);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      JsbtTaskSet taskSet = createTaskSetFromSelectedNodes();
      e.getPresentation().setEnabledAndVisible(taskSet != null);
      if (taskSet != null) {
        e.getPresentation().setText(JavaScriptBundle.message("buildTools.EditRunSettingsAction.text", taskSet.getName()));
      }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      JsbtTaskSet taskSet = createTaskSetFromSelectedNodes();
      if (taskSet != null) {
        JsbtExecutor executor = new JsbtExecutor(myProject, myService, taskSet);
        executor.editSettings();
      }
    }
  }

  /**
   * Shared by run and debug: the label and icon come from the executor, Enter is the default
   * shortcut, and the task set is rebuilt from the selection on every update and run.
   */
  private abstract class ExecuteAction extends AnAction implements DumbAware {
    private final Executor myExecutor;

    private ExecuteAction(@NotNull Executor executor) {
      super(executor.getStartActionText(), null, executor.getIcon());
      myExecutor = executor;
      setShortcutSet(CommonShortcuts.ENTER);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      JsbtTaskSet taskSet = createTaskSetFromSelectedNodes();
      e.getPresentation().setEnabledAndVisible(taskSet != null);
      if (taskSet != null) {
        e.getPresentation().setText(myExecutor.getStartActionText(taskSet.getName()));
      }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      JsbtTaskSet taskSet = createTaskSetFromSelectedNodes();
      if (taskSet != null) {
        new JsbtExecutor(myProject, myService, taskSet).execute(myExecutor);
        fireAction();
      }
    }
  }

  private class RunAction extends ExecuteAction {
    private RunAction() {
      super(DefaultRunExecutor.getRunExecutorInstance());
      setShortcutSet(CommonShortcuts.ENTER);
    }
  }

  /**
   * Copies the debug executor's context action, so its presentation and shortcut replace the Enter
   * shortcut set in the base constructor.
   */
  private class DebugAction extends ExecuteAction {
    private DebugAction() {
      super(DefaultDebugExecutor.getDebugExecutorInstance());
      ActionUtil.copyFrom(this, DefaultDebugExecutor.getDebugExecutorInstance().getContextActionId());
    }
  }

  /**
   * Keeps the tree in step with the file manager's events: files added, selected, replaced,
   * removed, and sorting mode changes.
   */
  private class MyJsbtFileListener implements JsbtFileListener {
    @Override
    public void onBuildfileAdded(@NotNull VirtualFile buildfile) {
      // The new file is appended first so that selectBuildfile can find its node.
      addBuildfile(buildfile);
      selectBuildfile(buildfile);
    }

    @Override
    public void onBuildfileSelected(@NotNull VirtualFile buildfile) {
      selectBuildfile(buildfile);
    }

    @Override
    public void onBuildfileChanged(@NotNull VirtualFile oldBuildfile, @NotNull VirtualFile newBuildfile) {
      DefaultMutableTreeNode buildfileNode = findBuildfileNode(oldBuildfile);
      if (buildfileNode != null) {
        JsbtFileStructure structure = myBuildfileManager.getCachedStructure(newBuildfile);
        if (structure == null) {
          structure = myService.createEmptyFileStructure(newBuildfile);
        }
        buildfileNode.setUserObject(structure);

        reloadTasksFor(buildfileNode, true);
        myTreeModel.nodeChanged(buildfileNode);
      }
    }

    @Override
    public void onBuildfileRemoved(@NotNull VirtualFile buildfile) {
      DefaultMutableTreeNode buildfileNode = findBuildfileNode(buildfile);
      if (buildfileNode != null) {
        DefaultMutableTreeNode nodeToSelect = null;
        // When the removed node was selected, the selection moves to its next sibling, or to the
        // previous one when it was last. The sibling is chosen before removal, while the node
        // still has siblings.
        if (myTree.isPathSelected(TreeUtil.getPathFromRoot(buildfileNode))) {
          nodeToSelect = buildfileNode.getNextSibling();
          if (nodeToSelect == null) {
            nodeToSelect = buildfileNode.getPreviousSibling();
          }
        }
        myTreeModel.removeNodeFromParent(buildfileNode);
        if (nodeToSelect != null) {
          myTree.setSelectionPath(TreeUtil.getPathFromRoot(nodeToSelect));
        }
      }
    }
    
    @Override
    public void onSortingModeChanged(@NotNull JsbtSortingMode newSortingMode) {
      sortAll(newSortingMode);  
    }
  }

  /**
   * User object of the error leaf added after a failed fetch. Its click handler routes to
   * showError, and the renderer sets the link bounds on first paint, so they stay null until the
   * node has been rendered.
   */
  public static class StructureFetchErrorInfo implements TreeCellHyperlink {
    private final Project myProject;
    private final JsbtTaskFetchException myException;
    private final JsbtTaskTreeView myTreeView;
    private Rectangle myHyperlinkBounds;

    public StructureFetchErrorInfo(@NotNull Project project, @NotNull JsbtTaskFetchException e, @NotNull JsbtTaskTreeView treeView) {
      myProject = project;
      myException = e;
      myTreeView = treeView;
    }

    @NotNull
    public JsbtTaskFetchException getException() {
      return myException;
    }

    @NotNull
    @Override
    public Runnable getClickHandler() {
      return () -> myTreeView.showError(myProject, myException);
    }

    @Nullable
    @Override
    public Rectangle getHyperlinkBounds() {
      return myHyperlinkBounds;
    }

    @Nullable
    @Override
    public String getToolTipText() {
      return "Click to show error details";
    }

    public void setHyperlinkBounds(Rectangle hyperlinkBounds) {
      myHyperlinkBounds = hyperlinkBounds;
    }

    @Nullable
    public static StructureFetchErrorInfo getUserObject(@Nullable DefaultMutableTreeNode node) {
      if (node == null) return null;
      return ObjectUtils.tryCast(node.getUserObject(), StructureFetchErrorInfo.class);
    }
  }
}
