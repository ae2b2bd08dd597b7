// Stand-in for the host: the SQL engine's staging copy of a model that collects changes before they are applied; this host's copy holds nothing.
package com.intellij.sql.database;

import com.intellij.database.Dbms;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.util.ObjectPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class SqlTxModelWrapper {
  private final BasicModModel myModel;

  public SqlTxModelWrapper(@NotNull BasicModModel model, @NotNull Map<DasObject, BasicElement> sources, boolean saveSources) {
    myModel = model;
  }

  /** Walks two models side by side, element by matching element. */
  public static class TwoModelVisitor {
    public void visit(@NotNull BasicElement guide, @NotNull BasicElement guided) {
    }
  }

  public void modify(@NotNull Runnable change) {
    change.run();
  }

  public @NotNull Dbms getDbms() {
    return myModel.getDbms();
  }

  public @NotNull MetaModel getMetaModel() {
    return new MetaModel(getDbms());
  }

  public @Nullable DatabaseDialectEx getDialect() {
    return null;
  }

  /** The element for the object under the parent, made if missing; null when the model cannot hold it. */
  public @Nullable BasicModElement createOrGet(@NotNull DasObject object, @Nullable BasicModElement parent, @NotNull ObjectPath path,
                                               @NotNull ObjectKind kind) {
    return null;
  }

  /** The parent for objects of the kind that have no parent of their own. */
  public @Nullable BasicModElement getEmptyParent(@NotNull ObjectKind kind) {
    return null;
  }

  /** The element, with the "no element" mark turned back into null. */
  public @Nullable BasicModElement nullize(@Nullable BasicModElement element) {
    return element;
  }

  /** The element, with null turned into a "no element" mark. */
  public @Nullable BasicModElement notNullize(@Nullable BasicModElement element) {
    return element;
  }

  public @NotNull Collection<BasicModElement> getDirty() {
    return Collections.emptyList();
  }

  public void apply() {
  }

  public @Nullable BasicElement getRoot() {
    return myModel.getRoot();
  }
}
