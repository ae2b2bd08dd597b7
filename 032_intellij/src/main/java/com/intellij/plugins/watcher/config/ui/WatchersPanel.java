/*
 * Editable table of a project's file watchers. reset loads a FileWatchersState into two parallel
 * lists, options and enabled flags at the same index, and tells the table to reload; the table
 * model reads those lists and writes check-box edits back into the flags; getState pairs the lists
 * into a new state.
 */
package com.intellij.plugins.watcher.config.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.plugins.watcher.config.FileWatchersState;
import com.intellij.plugins.watcher.model.TaskOptions;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * The file watchers page: one row per watcher of the project, with its enabled flag, which the user
 * may switch; the suppressed watcher names are kept as they were reset.
 */
public class WatchersPanel {
  private final List<TaskOptions> myTasks = new ArrayList<>();
  private final List<Boolean> myEnabled = new ArrayList<>();
  /**
   * Not shown in the table; reset and getState each copy it, so the panel and the states never
   * share this list.
   */
  private List<String> mySuppressedTaskNames = new ArrayList<>();
  private final TasksModel myModel = new TasksModel();
  private final JPanel myComponent = new JPanel(new BorderLayout());

  public WatchersPanel(@NotNull Project project) {
    myComponent.add(new JScrollPane(new JTable(myModel)), BorderLayout.CENTER);
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  /** The watchers as edited, in their order. */
  @NotNull
  public FileWatchersState getState() {
    List<Pair<TaskOptions, Boolean>> tasks = new ArrayList<>();
    for (int i = 0; i < myTasks.size(); i++) {
      tasks.add(Pair.create(myTasks.get(i), myEnabled.get(i)));
    }
    return new FileWatchersState(tasks, new ArrayList<>(mySuppressedTaskNames));
  }

  /** Shows the saved watchers again; edits not applied are dropped. */
  public void reset(@NotNull FileWatchersState state) {
    myTasks.clear();
    myEnabled.clear();
    for (Pair<TaskOptions, Boolean> task : state.getTasks()) {
      myTasks.add(task.getFirst());
      myEnabled.add(task.getSecond());
    }
    mySuppressedTaskNames = new ArrayList<>(state.getSuppressedTaskNames());
    // Without this event the table keeps showing the old row count and values.
    myModel.fireTableDataChanged();
  }

  /** Selects the row of the named watcher, if there is one. */
  public void selectTaskByName(String name) {
    // Reaches the table through the scroll pane added first in the constructor; changing what is
    // added there breaks these casts.
    JTable table = (JTable)((JScrollPane)myComponent.getComponent(0)).getViewport().getView();
    for (int i = 0; i < myTasks.size(); i++) {
      // The first watcher with the name is selected; a null name matches a watcher whose name is
      // null, and no match leaves the selection as it was.
      if (java.util.Objects.equals(myTasks.get(i).getName(), name)) {
        table.getSelectionModel().setSelectionInterval(i, i);
        return;
      }
    }
  }

  private class TasksModel extends AbstractTableModel {
    @Override
    public int getRowCount() {
      return myTasks.size();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // Boolean.class makes JTable draw and edit column 0 as a check box; column 1 shows the name.
      return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return columnIndex == 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return columnIndex == 0 ? myEnabled.get(rowIndex) : myTasks.get(rowIndex).getName();
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      // Only the flag column is written back; names cannot be edited here.
      if (columnIndex == 0) myEnabled.set(rowIndex, (Boolean)value);
    }
  }
}
