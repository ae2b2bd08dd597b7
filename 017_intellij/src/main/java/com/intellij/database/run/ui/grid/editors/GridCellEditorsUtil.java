/*
 * Helpers for grid cell editors: deciding whether a cell can be edited as a boolean, showing the
 * cell-editor context popup, and building a completion provider for a column's text editor. The
 * boolean check reads the database data model, while completion reads the model that includes
 * pending mutations. Completion offers the column's declared enum values if there are any, and
 * otherwise the distinct formatted values found in the loaded rows.
 */
package com.intellij.database.run.ui.grid.editors;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.database.Dbms;
import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataConsumer.Column;
import com.intellij.database.datagrid.DataConsumer.Row;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.extractors.ObjectFormatter;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DataType;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.JdbcUtil;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.TextFieldWithAutoCompletion.StringsCompletionProvider;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.textCompletion.TextCompletionProvider;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.database.datagrid.DataGridUtil.getDatabaseColumn;
import static com.intellij.database.datagrid.DataGridUtil.getDbms;
import static com.intellij.database.run.ReservedCellValue.NULL;
import static com.intellij.database.run.ui.DataAccessType.DATABASE_DATA;
import static com.intellij.database.run.ui.DataAccessType.DATA_WITH_MUTATIONS;
import static com.intellij.util.containers.ContainerUtil.newHashSet;

public class GridCellEditorsUtil {
  private GridCellEditorsUtil() {}

  /**
   * Returns true only for a boolean column whose current value is null, the NULL marker, or
   * something the formatter can read as a boolean. For example, a boolean column holding a value
   * for which getBooleanValue returns null gives false, so that cell is not treated as boolean.
   */
  public static boolean isBooleanCell(@NotNull DataGrid grid, @NotNull ModelIndex<DataConsumer.Row> row, @NotNull ModelIndex<Column> column) {
    GridModel<Row, Column> model = grid.getDataModel(DATABASE_DATA);

    Column c = model.getColumn(column);
    if (c == null || !ObjectFormatter.isBooleanColumn(c)) {
      return false;
    }
    Object value = model.getValueAt(row, column);
    return value == null || value == NULL || ObjectFormatter.getBooleanValue(value) != null;
  }

  public static void showCellEditorPopup(DataGrid grid, Component component, int x, int y) {
    ActionManager actionManager = ActionManager.getInstance();
    ActionGroup popupActions = (ActionGroup)actionManager.getAction("Console.TableResult.CellEditor.Popup");
    JPopupMenu popup = actionManager.createActionPopupMenu("EditorPopup", popupActions).getComponent();
    // When the popup hides, focus goes back to the grid's preferred focused component. Without
    // this, focus could stay wherever the popup left it.
    popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        IdeFocusManager fm = IdeFocusManager.findInstanceByComponent(component);
        fm.requestFocus(grid.getPreferredFocusedComponent(), true);
      }
    });
    popup.show(component, x, y);
  }

  @NotNull
  private static List<String> getColumnValuesByDataType(@NotNull DataGrid grid, Column c) {
    DasColumn dasColumn = getDatabaseColumn(grid, c);
    if (dasColumn == null) return ContainerUtil.emptyList();
    DataType dataType = dasColumn.getDataType();
    return dataType.enumValues != null ? ContainerUtil.map(dataType.enumValues, item -> StringUtil.unquoteString(item)) : ContainerUtil.emptyList();
  }

  @Nullable
  public static TextCompletionProvider createCompletionProvider(@NotNull DataGrid grid, @NotNull ModelIndex<Column> column) {
    GridModel<Row, Column> model = grid.getDataModel(DATA_WITH_MUTATIONS);
    Column c = model.getColumn(column);
    if (!canComplete(c)) return null;

    // The item list is not stored here. It is built again on each getItems call, so it follows the
    // rows currently in the model.
    return new StringsCompletionProvider(null, null) {
      @Override
      @NotNull
      public Collection<String> getItems(String prefix, boolean cached, CompletionParameters parameters) {
        List<String> items = getColumnValuesByDataType(grid, c);
        // Enum values take priority, and the rows are scanned only when the type declares none.
        if (!items.isEmpty()) return items;

        List<Row> rows = model.getRows();
        // The hash set drops duplicate formatted values, so a value repeated across many rows is
        // suggested once. The set has no fixed order.
        Set<String> objects = newHashSet(rows.size());
        Dbms dbms = getDbms(grid);
        for (Row r : rows) {
          Object v = c.getValue(r);
          // Cells whose raw value is null add no suggestion.
          if (v == null) continue;
          objects.add(grid.getObjectFormatter().getPlainValue(c, r, dbms));
        }
        return objects;
      }
    };
  }

  /**
   * Refuses a null column and any column into which a blob can be inserted. It also refuses a
   * column whose Java class is Integer but whose type is neither numeric nor string. An Integer
   * column with a numeric type still passes.
   */
  private static boolean canComplete(@Nullable Column c) {
    return c != null && !(DbImplUtil.canInsertBlob(c)
                          || (!JdbcUtil.isNumberType(c.type) &&
                          c.clazz.equals(Integer.class.getName()) && !JdbcUtil.isStringType(c.type)));
  }
}
