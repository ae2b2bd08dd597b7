// Stand-in for the host: the SQL engine's staging copy of a model that collects changes before they are applied; this host's copy
// makes the elements in the model itself, in the parent's family of their kind.
package com.intellij.sql.database;

import com.intellij.database.Dbms;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.families.ModNamingFamily;
import com.intellij.database.util.ObjectPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Map;

public class SqlTxModelWrapper {
  private final BasicModModel myModel;
  private final Collection<BasicModElement> myDirty = new java.util.LinkedHashSet<>();

  public SqlTxModelWrapper(@NotNull BasicModModel model, @NotNull Map<DasObject, BasicElement> sources, boolean saveSources) {
    myModel = model;
  }

  /** Walks two models side by side, element by matching element. */
  public static class TwoModelVisitor {
    public void visit(@NotNull BasicElement guide, @NotNull BasicElement guided) {
      for (BasicElement child : guide.getChildren()) {
        for (BasicElement match : guided.getChildren()) {
          if (match.getKind() == child.getKind() && match.getName().equals(child.getName())) visit(child, match);
        }
      }
    }
  }

  public void modify(@NotNull Runnable change) {
    change.run();
  }

  public @NotNull Dbms getDbms() {
    return myModel.getDbms();
  }

  public @NotNull MetaModel getMetaModel() {
    return myModel.getMetaModel();
  }

  public @Nullable DatabaseDialectEx getDialect() {
    DatabaseDialectEx dialect = com.intellij.database.dialects.DatabaseDialects.findByDbms(getDbms());
    return dialect != null ? dialect : com.intellij.database.dialects.DatabaseDialects.getGenericDialect();
  }

  /** The element for the object under the parent, made if missing; null when the model cannot hold it. */
  public @Nullable BasicModElement createOrGet(@NotNull DasObject object, @Nullable BasicModElement parent, @NotNull ObjectPath path,
                                               @NotNull ObjectKind kind) {
    if (parent == null || !(parent.familyOf(kind) instanceof ModNamingFamily<?> family)) return null;
    BasicModElement element = family.createOrGet(object.getName());
    myDirty.add(element);
    return element;
  }

  /** The parent for objects of the kind that have no parent of their own. */
  public @Nullable BasicModElement getEmptyParent(@NotNull ObjectKind kind) {
    return myModel.traverser().preOrderDfsTraversal().filter(BasicModElement.class).find(e -> e.familyOf(kind) != null);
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
    return myDirty;
  }

  /** Finds each element made again in its parent's family, and so its parents, so that a model cleared meanwhile keeps them. */
  public void apply() {
    for (BasicElement element : myDirty) {
      for (BasicElement e = element, p; (p = e.getParent()) != null; e = p) {
        if (p.familyOf(e.getKind()) instanceof ModNamingFamily<?> family) family.createOrGet(e.getName());
      }
    }
    myDirty.clear();
  }

  public @Nullable BasicElement getRoot() {
    return myModel.getRoot();
  }
}
