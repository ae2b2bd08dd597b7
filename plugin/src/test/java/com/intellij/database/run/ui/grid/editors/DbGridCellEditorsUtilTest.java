/*
 * Checks two grid cell editor helpers on a one-column grid built from stubs: whether a cell is
 * edited as a boolean, and which completion provider a column gets. The stub model returns the
 * column only for index 0 and reads each cell through that column from the row list. The data grid
 * returns this model for any access type, together with a plain object formatter.
 */
package com.intellij.database.run.ui.grid.editors;

import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.GridModel;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.extractors.ObjectFormatter;
import com.intellij.database.run.ReservedCellValue;
import com.intellij.database.run.ui.DataAccessType;
import com.intellij.ui.TextFieldWithAutoCompletion;
import org.junit.jupiter.api.Test;

import javax.swing.JComponent;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DbGridCellEditorsUtilTest {
  private static DataGrid grid(DataConsumer.Column column, List<DataConsumer.Row> rows) {
    GridModel<DataConsumer.Row, DataConsumer.Column> model = new GridModel<>() {
      // Any other column index gives null, which the no-column case relies on.
      @Override public DataConsumer.Column getColumn(ModelIndex<DataConsumer.Column> c) { return c.value == 0 ? column : null; }
      // The cell value is read through the column from the row at the row index, so rows are
      // indexed from 0 here.
      @Override public Object getValueAt(ModelIndex<DataConsumer.Row> r, ModelIndex<DataConsumer.Column> c) { return column.getValue(rows.get(r.value)); }
      @Override public List<DataConsumer.Row> getRows() { return rows; }
    };
    ObjectFormatter formatter = new ObjectFormatter();
    return new DataGrid() {
      @Override public GridModel<DataConsumer.Row, DataConsumer.Column> getDataModel(DataAccessType accessType) { return model; }
      @Override public ObjectFormatter getObjectFormatter() { return formatter; }
      @Override public JComponent getPreferredFocusedComponent() { return null; }
    };
  }

  private static DataConsumer.Column column(int type, String clazz) {
    // Only the SQL type and Java class name vary between tests; the other arguments are fixed
    // filler.
    return new DataConsumer.Column(0, "c", type, "t", clazz, 0, 0, null, null, "t");
  }

  private static List<DataConsumer.Row> rows(Object... values) {
    DataConsumer.Row[] rows = new DataConsumer.Row[values.length];
    // Each row holds one value, and the row numbers passed to create start at 1.
    for (int i = 0; i < values.length; i++) rows[i] = DataConsumer.Row.create(i + 1, new Object[]{values[i]});
    return Arrays.asList(rows);
  }

  @Test
  void booleanCellsNeedABooleanColumnAndAReadableValue() {
    DataConsumer.Column bit = column(Types.BIT, "java.lang.Boolean");
    // The rows hold true, the NULL marker, the string maybe and the integer 0.
    DataGrid grid = grid(bit, rows(true, ReservedCellValue.NULL, "maybe", 0));
    ModelIndex<DataConsumer.Column> c = ModelIndex.forColumn(0);
    assertTrue(GridCellEditorsUtil.isBooleanCell(grid, ModelIndex.forRow(0), c));
    assertTrue(GridCellEditorsUtil.isBooleanCell(grid, ModelIndex.forRow(1), c));
    // maybe cannot be read as a boolean, while the NULL marker and 0 can.
    assertFalse(GridCellEditorsUtil.isBooleanCell(grid, ModelIndex.forRow(2), c));
    assertTrue(GridCellEditorsUtil.isBooleanCell(grid, ModelIndex.forRow(3), c));
    // A VARCHAR string column is not boolean even when its value is true.
    assertFalse(GridCellEditorsUtil.isBooleanCell(grid(column(Types.VARCHAR, "java.lang.String"), rows(true)), ModelIndex.forRow(0), c));
    // No column at the index.
    assertFalse(GridCellEditorsUtil.isBooleanCell(grid, ModelIndex.forRow(0), ModelIndex.forColumn(1)));
  }

  @Test
  void completionOffersTheDistinctValuesOfTheColumn() {
    DataGrid grid = grid(column(Types.VARCHAR, "java.lang.String"), rows("a", "b", null, "a"));
    TextFieldWithAutoCompletion.StringsCompletionProvider provider =
      (TextFieldWithAutoCompletion.StringsCompletionProvider)GridCellEditorsUtil.createCompletionProvider(grid, ModelIndex.forColumn(0));
    // From a, b, null, a, the duplicates collapse and null is left out, leaving a and b.
    assertEquals(Set.of("a", "b"), new HashSet<>(provider.getItems("", false, null)));
    // Nothing to complete for binary columns or for integer-valued columns of other types.
    assertNull(GridCellEditorsUtil.createCompletionProvider(grid(column(Types.BLOB, "[B"), rows()), ModelIndex.forColumn(0)));
    // The Integer class alone does not decide: with type OTHER there is no provider, while INTEGER
    // gets one even with no rows.
    assertNull(GridCellEditorsUtil.createCompletionProvider(grid(column(Types.OTHER, "java.lang.Integer"), rows()), ModelIndex.forColumn(0)));
    assertNotNull(GridCellEditorsUtil.createCompletionProvider(grid(column(Types.INTEGER, "java.lang.Integer"), rows()), ModelIndex.forColumn(0)));
  }
}
