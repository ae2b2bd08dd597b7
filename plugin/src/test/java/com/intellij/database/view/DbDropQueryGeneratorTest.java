/*
 * Checks DropQueryGenerator: which items it keeps, the drop task it builds, and the database and
 * schema name pairs it lists for namespaces to remove. A minimal Postgres Model and an Element
 * record form the tree root, database "shop", schema "sales" and table "orders". These are
 * instance fields, so each test gets a new tree.
 */
package com.intellij.database.view;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.ObjectName;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.basic.BasicRoot;
import com.intellij.database.script.generator.ScriptCategory;
import com.intellij.database.script.generator.ScriptingSingleModelTask;
import com.intellij.database.util.Version;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Postgres;
import org.jetbrains.dekaf.Rdbms;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbDropQueryGeneratorTest {
  /**
   * A model that gives only its DBMS and a root; the root's getModel returns the enclosing model.
   */
  private static final class Model implements BasicModel {
    private final BasicRoot myRoot = new BasicRoot() {
      @Override
      public @Nullable BasicModel getModel() { return Model.this; }

      @Override
      public @NotNull ObjectKind getKind() { return ObjectKind.ROOT; }

      @Override
      public @NotNull String getName() { return ""; }

      @Override
      public @Nullable BasicElement getParent() { return null; }
    };

    @Override
    public @NotNull Rdbms getRdbms() { return Postgres.RDBMS; }

    @Override
    public @NotNull BasicRoot getRoot() { return myRoot; }
  }

  /**
   * One record serves every kind of element, since it implements BasicNamespace and takes its kind
   * as a component.
   */
  private record Element(BasicModel model, ObjectKind kind, String name, BasicElement parent) implements BasicNamespace {
    @Override
    public @Nullable BasicModel getModel() { return model; }

    @Override
    public @NotNull ObjectKind getKind() { return kind; }

    @Override
    public @NotNull String getName() { return name; }

    @Override
    public @Nullable BasicElement getParent() { return parent; }
  }

  private final Model model = new Model();
  private final BasicElement root = model.getRoot();
  private final Element db = new Element(model, ObjectKind.DATABASE, "shop", root);
  private final Element schema = new Element(model, ObjectKind.SCHEMA, "sales", db);
  private final Element table = new Element(model, ObjectKind.TABLE, "orders", schema);

  @Test
  void dropTaskTakesOnlyThisModelsItems() {
    // This element belongs to another Model instance and has no parent.
    Element foreign = new Element(new Model(), ObjectKind.TABLE, "other", null);
    DropQueryGenerator generator = new DropQueryGenerator(model);
    // The table appears twice and the foreign element once; the result keeps table and schema in
    // first-seen order and drops the duplicate and the foreign item.
    generator.setItems(List.of(table, foreign, table, schema));
    assertEquals(List.of(table, schema), new ArrayList<>(generator.getItems()));

    generator.setCurrentNamespace(schema);
    // The current namespace and the version given here are carried into the task along with the
    // kept items.
    ScriptingSingleModelTask task = generator.createTask(Version.of(12));
    assertEquals(ScriptCategory.DROP_COMPLETE, task.category);
    assertEquals(List.of(table, schema), task.elements);
    assertSame(schema, task.currentNamespace);
    assertEquals(Version.of(12), task.version);
    // No version keeps the model's own (none here).
    assertNull(generator.createTask(null).version);
  }

  @Test
  void namespacesToRemoveArePairedWithTheirDatabase() {
    // A schema placed directly under the root, with no database above it.
    Element looseSchema = new Element(model, ObjectKind.SCHEMA, "public", root);
    DropQueryGenerator generator = new DropQueryGenerator(model);
    generator.setItems(List.of(db, schema, looseSchema, table));
    List<Pair<ObjectName, ObjectName>> toRemove = new ArrayList<>();
    // Four items give three pairs: the database gives (shop, null), the schema under it gives
    // (shop, sales), and the table gives none.
    generator.fillNamespacesToRemove(toRemove);

    assertEquals(3, toRemove.size());
    assertEquals(ObjectName.quoted("shop"), toRemove.get(0).first);
    assertNull(toRemove.get(0).second);
    assertEquals(ObjectName.quoted("shop"), toRemove.get(1).first);
    assertEquals(ObjectName.quoted("sales"), toRemove.get(1).second);
    // A schema whose parent is not a database has no database part.
    assertNull(toRemove.get(2).first);
    assertEquals(ObjectName.quoted("public"), toRemove.get(2).second);
  }
}
