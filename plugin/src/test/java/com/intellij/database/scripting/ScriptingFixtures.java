package com.intellij.database.scripting;

import com.intellij.database.model.DataType;
import com.intellij.database.model.delta.ElementAlteration;
import com.intellij.database.model.delta.ElementDelta;
import org.jetbrains.dekaf.Mysql;
import org.jetbrains.dekaf.Rdbms;

import java.util.ArrayList;
import java.util.List;

/** Models with one table of two columns (the first one its primary key), for the dialect tests. */
public final class ScriptingFixtures {
  public record Made(ScriptingModel model, ScriptingModel.Table table) {}

  public static Made table(Rdbms rdbms, String name, String keyColumn, String otherColumn) {
    ScriptingModel m = new ScriptingModel(rdbms);
    ScriptingModel.Table t = m.table(name);
    boolean my = rdbms == Mysql.RDBMS;
    m.column(t, keyColumn, my ? "int" : "integer", true, null);
    m.column(t, otherColumn, my ? "varchar(50)" : "text", false, "'none'");
    m.key(t, "pk", true, keyColumn);
    return new Made(m, t);
  }

  /** Changes the table's column at the index. */
  public static ScriptingModel.Column column(ScriptingModel.Table table, int index, String type, boolean notNull, String defaultExpression) {
    ScriptingModel.Column c = (ScriptingModel.Column)table.children.get(index);
    c.type = new DataType(type);
    c.notNull = notNull;
    c.defaultExpression = defaultExpression;
    return c;
  }

  /** The tables and their children paired by position, as alterations. */
  public static List<ElementDelta<?>> pairs(ScriptingModel.Table from, ScriptingModel.Table to) {
    List<ElementDelta<?>> deltas = new ArrayList<>();
    deltas.add(new ElementAlteration<>(from, to));
    for (int i = 0; i < from.children.size(); i++) deltas.add(new ElementAlteration<>(from.children.get(i), to.children.get(i)));
    return deltas;
  }

  /** The task that alters from's table into to's, with the default options. */
  public static ScriptingAlterTask alter(Made from, Made to) {
    return new ScriptingAlterTask(from.model(), to.model(), pairs(from.table(), to.table()), null, null, DefaultScriptingOptions.INSTANCE);
  }
}
