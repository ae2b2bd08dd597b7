/*
 * Opens a popup listing Gulp tasks for the current project. update shows the action only in a
 * non-default project where GulpfileManager already has build files or one can be found for the
 * event. actionPerformed does nothing while the previous popup is still visible. Otherwise it
 * registers a found gulpfile when the manager has none, then builds and shows a new popup.
 * showPopup puts a GulpTaskTreeView in a scroll pane with an add/remove/reload toolbar, and the
 * popup and tree view are tied together so that closing one cleans up the other.
 */
package com.intellij.lang.javascript.buildTools.gulp.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpTaskTreeView;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunGulpTaskAction extends AnAction implements DumbAware {

  /**
   * Holds the last popup shown so a second invocation can detect it is still open; being weak, it
   * does not keep a closed popup in memory, and get() may then return null.
   */
  private WeakReference<JBPopup> myPopupRef = null;

  public RunGulpTaskAction() {
    super("Run Gulp Task", null, JavaScriptLanguageIcons.BuildTools.Gulp16);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null || project.isDefault()) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }

    // Known build files are enough; the detection in getGulpfile runs only when the manager has
    // none.
    boolean visible = GulpfileManager.getInstance(project).hasBuildfiles();
    if (!visible) {
      VirtualFile currentDataGulpfile = getGulpfile(project, e);
      visible = currentDataGulpfile != null;
    }

    e.getPresentation().setEnabledAndVisible(visible);
  }

  /**
   * Prefers the file in the event context when GulpService treats it as a build file; otherwise
   * takes the first build file detected in the content roots, or null when none is found.
   */
  @Nullable
  private static VirtualFile getGulpfile(@NotNull Project project, @NotNull AnActionEvent e) {
    VirtualFile virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
    if (virtualFile != null && GulpService.getInstance().isBuildfile(virtualFile)) {
      return virtualFile;
    }

    return ContainerUtil.getFirstItem(GulpService.getInstance().detectAllBuildfilesInContentRoots(project, false));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null || project.isDefault()) return;

    // The reference is null before the first popup and may be cleared after garbage collection, so
    // both cases fall through to opening a new popup.
    JBPopup popup = (myPopupRef != null) ? myPopupRef.get() : null;
    if (popup != null && popup.isVisible()) {
      return;
    }

    GulpfileManager gulpfileManager = GulpfileManager.getInstance(project);
    // A detected gulpfile is added only when the manager has no build files, so an editor's file
    // is not appended to an existing list.
    if (!gulpfileManager.hasBuildfiles()) {
      VirtualFile currentDataGulpfile = getGulpfile(project, e);
      if (currentDataGulpfile != null) {
        gulpfileManager.addBuildfile(currentDataGulpfile);
      }
    }

    popup = showPopup(project);
    // Remembered after showPopup returns, so a popup already visible blocks the next
    // actionPerformed call.
    myPopupRef = new WeakReference<JBPopup>(popup);
  }

  @NotNull
  private static JBPopup showPopup(@NotNull Project project) {
    final GulpTaskTreeView treeView = new GulpTaskTreeView(GulpService.getInstance(), project, "tools.popup");
    treeView.init();
    final Tree tree = treeView.getComponent();

    AnAction[] actions = new AnAction[]{
      new AddGulpfileAction(),
      new RemoveGulpfileAction(treeView),
      new ReloadGulpTaskAction(treeView)
    };

    // Binds each toolbar action's shortcuts to the tree so they fire while the tree has focus;
    // actions without a shortcut set are skipped.
    for (AnAction action : actions) {
      final ShortcutSet shortcutSet = action.getShortcutSet();
      if (shortcutSet != null) {
        action.registerCustomShortcutSet(shortcutSet, tree);
      }
    }

    final ActionToolbar actionToolbar =
      ActionManager.getInstance().createActionToolbar(ActionPlaces.UNKNOWN, new DefaultActionGroup(actions), true);
    actionToolbar.setReservePlaceAutoPopupIcon(false);
    actionToolbar.setMinimumButtonSize(new Dimension(22, 22));
    final JComponent toolbarComponent = actionToolbar.getComponent();
    toolbarComponent.setOpaque(false);

    final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    final Dimension treePrefSize = tree.getPreferredSize();
    // Each side of the tree's preferred size is clamped: width to 250..400 and height to 250..500.
    // For example, a 600x100 tree gives a 400x250 viewport.
    scrollPane.getViewport().setPreferredSize(
      new Dimension(Math.max(250, Math.min(treePrefSize.width, 400)), Math.max(250, Math.min(treePrefSize.height, 500)))
    );

    ComponentPopupBuilder builder = JBPopupFactory.getInstance()
      .createComponentPopupBuilder(scrollPane, tree)
      .setTitle("Gulp")
      .setMayBeParent(true)
      .setRequestFocus(true)
      .setFocusOwners(new Component[]{tree})
      .setLocateWithinScreenBounds(true)
      .setCancelOnOtherWindowOpen(true)
      .setMovable(true)
      .setResizable(true)
      .setSettingButtons(toolbarComponent)
      .setCancelOnWindowDeactivation(true)
      .setCancelOnClickOutside(true)
      .setDimensionServiceKey(project, "jetbrains.javascript.buildTools.gulp", false)
      .setMinSize(new Dimension(200, 200));
    builder.setCancelButton(new IconButton("Close", AllIcons.Actions.CloseNew, AllIcons.Actions.CloseNewHovered));

    final JBPopup popup = builder.createPopup();
    // Disposing the popup also disposes the tree view, so the view's resources end with the popup.
    Disposer.register(popup, treeView);
    // Whenever the tree view fires its action callback, the popup is cancelled.
    treeView.addActionCallback(new Runnable() {
      @Override
      public void run() {
        popup.cancel();
      }
    });

    popup.showCenteredInCurrentWindow(project);

    return popup;
  }
}
