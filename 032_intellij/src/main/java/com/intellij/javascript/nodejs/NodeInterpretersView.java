/*
 * Shows the known Node.js interpreters as (path, version) rows in a single-selection table, with a
 * toolbar to add, edit and remove entries. The rows come from loadInterpretersData. It merges
 * local interpreters from NodeLocalVersionsManager with remote ones, but only when remote
 * selection is allowed, then sorts them with COMPARATOR. Each toolbar action first changes the
 * managers' data and then calls resetAndSelectNew, which reloads the whole model and restores or
 * moves the selection. configureAndSelect wraps the panel in a dialog and returns the row chosen
 * there.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.PopupFactoryImpl;
import com.intellij.ui.table.TableView;
import com.intellij.util.Consumer;
import com.intellij.util.NotNullFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeInterpretersView {

  /**
   * Sorts by version descending, then by path ascending; e.g. (b, 10.0.0) comes before (a, 8.1.0),
   * and two entries with equal versions are ordered by path; both parts of each pair must be
   * non-null.
   */
  public static final Comparator<Pair<String, SemVer>> COMPARATOR = new Comparator<Pair<String, SemVer>>() {
    public int compare(final Pair<String, SemVer> o1, final Pair<String, SemVer> o2) {
      final int versionsCompare = o2.getSecond().compareTo(o1.getSecond());
      if (versionsCompare != 0) return versionsCompare;
      return o1.getFirst().compareTo(o2.getFirst());
    }
  };

  private final Project myProject;
  /**
   * When false, the add button skips the local/remote popup, remote interpreters are not loaded
   * into the table, and configureAndSelect refuses a remote pick.
   */
  private final boolean myAllowRemoteSelection;

  /**
   * Raw TableView whose model is the ListTableModel built in initUI; getTableModelModel casts it
   * back to the typed model.
   */
  private TableView myTable;
  private ToolbarDecorator myDecorator;
  private JPanel myMain;

  public NodeInterpretersView(@Nullable Project project, boolean allowRemoteSelection) {
    myProject = project;
    myAllowRemoteSelection = allowRemoteSelection;
    // The table stays empty until reset or resetAndSelectNew loads data.
    initUI();
  }

  /**
   * Preselects the row whose path equals initialValue, or the first row otherwise; returns null
   * when the dialog is cancelled, no row is selected, or a remote row is picked while remote
   * selection is disallowed.
   */
  @Nullable
  public static Pair<String, SemVer> configureAndSelect(@Nullable Project project, boolean allowRemoteSelection,
                                                        @Nullable String initialValue) {
    final NodeInterpretersView view = new NodeInterpretersView(project, allowRemoteSelection);
    view.resetAndSelectNew(initialValue);
    final DialogBuilder builder = new DialogBuilder();
    builder.setTitle("Configure Node.js Interpreters");
    builder.setCenterPanel(view.getComponent());
    // Dialog bounds are remembered under this class name, so every instance of the dialog shares
    // them.
    builder.setDimensionServiceKey(NodeInterpretersView.class.getName());
    builder.setPreferredFocusComponent(view.getPreferredFocusComponent());
    if (builder.showAndGet()) {
      final Pair<String, SemVer> selected = view.getSelected();
      if (selected != null && !allowRemoteSelection && NodeLocalVersionsManager.isRemote(StringUtil.notNullize(selected.getFirst()))) {
        // no remote selection allowed
        return null;
      }
      return selected;
    }
    return null;
  }

  public JComponent getPreferredFocusComponent() {
    return myTable;
  }

  @Nullable
  public Pair<String, SemVer> getSelected() {
    final int row = myTable.getSelectedRow();
    // No selection yields null rather than an exception.
    if (row < 0) return null;
    return getTableModelModel().getRowValue(row);
  }

  private void initUI() {
    final NodeJSRemoteInterpreterManager remoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstance();

    myTable = new TableView(new ListTableModel(getColumnInfos()));
    myTable.getEmptyText().setText("Add Node.js interpreter with the + button");

    new TableSpeedSearch(myTable);

    // The cast assumes the table's default editor is a DefaultCellEditor; a click count of 1 makes
    // a single click start editing.
    DefaultCellEditor defaultEditor = (DefaultCellEditor)myTable.getDefaultEditor(Object.class);
    defaultEditor.setClickCountToStart(1);
    myTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Column 1 is Version; its fixed width is the wider of the header text padded by "ww" and a
    // sample version string, so typical versions fit without resizing.
    final TableColumn column = myTable.getColumnModel().getColumn(1);
    String s = column.getHeaderValue().toString();
    FontMetrics fm = myTable.getFontMetrics(myTable.getTableHeader().getFont());
    int width = Math.max(fm.stringWidth(s + "ww"), fm.stringWidth("v01.10.10"));
    TableUtil.setupCheckboxColumn(column, width);

    myTable.getTableHeader().setReorderingAllowed(false);
    myTable.getTableHeader().setResizingAllowed(false);

    myDecorator = ToolbarDecorator.createDecorator(myTable)
      .setAddAction(new AnActionButtonRunnable() {
        public void run(AnActionButton button) {
          // The popup offering Local or Remote appears only when remote selection is allowed and a
          // remote manager is registered; otherwise the file chooser opens directly. In both cases
          // the returned path or id, or null on cancel, goes to resetAndSelectNew.
          if (myAllowRemoteSelection && remoteInterpreterManager != null) {
            final DefaultActionGroup group = new DefaultActionGroup();
            group.add(new DumbAwareAction("Add Local") {
              public void actionPerformed(AnActionEvent e) {
                resetAndSelectNew(addLocal());
              }
            });
            group.add(new DumbAwareAction("Add Remote") {
              public void actionPerformed(AnActionEvent e) {
                resetAndSelectNew(addRemote(remoteInterpreterManager));
              }
            });
            final ListPopup popup =
              PopupFactoryImpl.getInstance().createActionGroupPopup(null, group, button.getDataContext(), false, true, true, null, -1, null);
            final RelativePoint point = button.getPreferredPopupPoint();
            // Without a preferred point from the button, the popup falls back to the best position
            // for the data context.
            if (point != null) {
              popup.show(point);
            } else {
              popup.showInBestPositionFor(button.getDataContext());
            }
          } else {
            resetAndSelectNew(addLocal());
          }
        }
      }).setEditAction(new AnActionButtonRunnable() {
        public void run(AnActionButton button) {
          editLine(remoteInterpreterManager);
        }
      }).setEditActionUpdater(new AnActionButtonUpdater() {
        @Override
        public boolean isEnabled(AnActionEvent e) {
          int row = myTable.getSelectedRow();
          if (row < 0) return false;

          final Pair<String, SemVer> item = getTableModelModel().getItem(row);
          // Only remote rows can be edited, matching the check in editLine.
          return NodeLocalVersionsManager.isRemote(item.getFirst());
        }
      }).setRemoveAction(new AnActionButtonRunnable() {
        public void run(AnActionButton button) {
          int row = myTable.getSelectedRow();
          if (row < 0) return;
          final Pair<String, SemVer> item = getTableModelModel().getItem(row);
          // Remote rows are deleted through getInstanceOrPrompt, which returns null and schedules
          // an error dialog when no remote manager is registered; local rows go to
          // NodeLocalVersionsManager.
          if (NodeLocalVersionsManager.isRemote(item.getFirst())) {
            NodeJSRemoteInterpreterManager remoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstanceOrPrompt("Delete Remote Interpreter");
            if (remoteInterpreterManager == null) return;
            remoteInterpreterManager.deleteRemoteInterpreter(item.getFirst());
          } else {
            NodeLocalVersionsManager.getInstance().deleteInterpreter(item.getFirst());
          }
          // Null means "keep the selected path": it is read from the old model, so it names the
          // deleted entry, no row matches it after the reload, and row 0 gets selected.
          resetAndSelectNew(null);
        }
      }).disableUpAction().disableDownAction();
    myTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click edits like the edit button; on a local row editLine does nothing.
        if (e.getClickCount() >= 2) {
          editLine(remoteInterpreterManager);
        }
      }
    });

    final JPanel panel = myDecorator.createPanel();
    myMain = new JPanel(new BorderLayout());
    myMain.add(panel, BorderLayout.CENTER);
  }

  /**
   * Edits only remote rows, and only when a manager exists; a null id from editRemoteInterpreter
   * is treated as cancel and leaves the table untouched, while a non-null id reloads the table and
   * selects it.
   */
  private void editLine(NodeJSRemoteInterpreterManager remoteInterpreterManager) {
    int row = myTable.getSelectedRow();
    if (row < 0) return;
    final Pair<String, SemVer> item = getTableModelModel().getItem(row);
    if (NodeLocalVersionsManager.isRemote(item.getFirst()) && remoteInterpreterManager != null) {
      final String createdId = remoteInterpreterManager.editRemoteInterpreter(myProject, item.getFirst());
      if (createdId == null) return;
      resetAndSelectNew(createdId);
    }
  }

  private String addRemote(NodeJSRemoteInterpreterManager remoteInterpreterManager) {
    final String id = remoteInterpreterManager.createRemoteInterpreter(myProject);
    if (id == null) return null;
    return id;
  }

  /**
   * Registers the chosen file right away, so it appears at once, then starts version detection;
   * its callback reloads the table when the version is known. The path comes back in
   * system-dependent form so it equals the path strings built by loadInterpretersData, which lets
   * resetAndSelectNew find the new row.
   */
  private String addLocal() {
    final VirtualFile file = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor(), myProject, null);
    if (file == null) return null;
    final NodeLocalVersionsManager manager = NodeLocalVersionsManager.getInstance();
    manager.addInterpreterPath(file.getPath());
    final Consumer<SemVer> consumer = new Consumer<SemVer>() {
      @Override
      public void consume(SemVer ver) {
        resetInAwt();
      }
    };
    manager.getVersionAsync(new File(file.getPath()), consumer);
    return FileUtil.toSystemDependentName(file.getPath());
  }

  private void resetInAwt() {
    // The version callback may run off the event thread; invokeLaterIfNeeded moves the Swing
    // update onto it, and null keeps the current selection.
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      public void run() {
        resetAndSelectNew(null);
      }
    });
  }

  private void resetAndSelectNew(@Nullable String newPath) {
    String pathToSelect = null;
    if (newPath == null) {
      // The selected path must be read before reset, because the full data-changed event clears
      // the table selection.
      final int row = myTable.getSelectedRow();
      if (row >= 0) {
        pathToSelect = getTableModelModel().getItem(row).getFirst();
      }
    } else {
      pathToSelect = newPath;
    }
    reset();
    final ListTableModel<Pair<String, SemVer>> model = getTableModelModel();
    // An empty table returns here, before any selection is attempted.
    if (model.getRowCount() == 0) {
      // nothing to select
      return;
    }

    if (pathToSelect != null) {
      // Linear search by path; e.g. if pathToSelect matches the third row, index 2 is selected,
      // and if nothing matches (removed, or id not listed), the first row is selected below.
      for (int i = 0; i < model.getRowCount(); i++) {
        final Pair<String, SemVer> item = model.getItem(i);
        if (Comparing.equal(item.getFirst(), pathToSelect)) {
          myTable.addRowSelectionInterval(i, i);
          return;
        }
      }
    }
    myTable.addRowSelectionInterval(0, 0);
  }

  public JPanel getComponent() {
    return myMain;
  }

  /**
   * Replaces all rows with freshly loaded manager data.
   */
  public void reset() {
    final List<Pair<String, SemVer>> list = loadInterpretersData();
    getTableModelModel().setItems(list);
    getTableModelModel().fireTableDataChanged();
  }

  public boolean isModified() {
    final List<Pair<String, SemVer>> list = loadInterpretersData();
    final List<Pair<String, SemVer>> items = getTableModelModel().getItems();
    // Compares element by element using Pair equality, so the order counts; data loaded via reset
    // is sorted the same way.
    return !Comparing.equal(list, items);
  }

  private ListTableModel<Pair<String, SemVer>> getTableModelModel() {
    return (ListTableModel<Pair<String, SemVer>>)myTable.getModel();
  }

  @SuppressWarnings("unchecked")
  private List<Pair<String, SemVer>> loadInterpretersData() {
    // Local paths are converted to system-dependent separators so they match the strings returned
    // by addLocal.
    final List<Pair<String, NodeLocalVersionsManager.VersionData>> localVersions = NodeLocalVersionsManager.getInstance().getVersions();
    // An empty local list yields a fresh ArrayList, to which remote entries can still be appended.
    List<Pair<String, SemVer>> result = localVersions.isEmpty()
                                        ? new ArrayList<Pair<String, SemVer>>()
                                        : ContainerUtil.map(localVersions,
                                                            new NotNullFunction<Pair<String, NodeLocalVersionsManager.VersionData>, Pair<String, SemVer>>() {
                                                              @NotNull
                                                              @Override
                                                              public Pair<String, SemVer> fun(Pair<String, NodeLocalVersionsManager.VersionData> dom) {
                                                                final Pair<String, SemVer> pair = Pair
                                                                  .create(FileUtil.toSystemDependentName(dom.getFirst()), dom.getSecond().getVer());
                                                                assert pair != null;
                                                                return pair;
                                                              }
                                                            });
    if (myAllowRemoteSelection) {
      final NodeJSRemoteInterpreterManager remoteInterpreterManager = NodeJSRemoteInterpreterManager.getInstance();
      if (remoteInterpreterManager != null) {
        final List<Pair<String, SemVer>> interpreters = remoteInterpreterManager.getRemoteInterpretersWithVersions();
        result.addAll(interpreters);
      }
    }
    // Sorting happens after the merge, so local and remote entries are interleaved by version.
    Collections.sort(result, COMPARATOR);
    return result;
  }

  /**
   * Two columns, path and raw version text; valueOf for the version column needs a non-null SemVer
   * in each pair.
   */
  private static ColumnInfo[] getColumnInfos() {
    return new ColumnInfo[]{
      new ColumnInfo<Pair<String, SemVer>, String>("Path") {
        @Nullable
        @Override
        public String valueOf(Pair<String, SemVer> pair) {
          return pair.getFirst();
        }
      },
      new ColumnInfo<Pair<String, SemVer>, String>("Version") {
        @Nullable
        @Override
        public String valueOf(Pair<String, SemVer> pair) {
          return pair.getSecond().getRawVersion();
        }
      }
    };
  }
}
