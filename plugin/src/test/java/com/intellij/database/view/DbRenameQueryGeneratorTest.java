/*
 * Tests RenameQueryGenerator over a hand-built Postgres model whose elements are records. The
 * generator works on a copy of the table it is given. createTask pairs each element from the table
 * up to the root with a target counterpart, leaves the root out, and records the server version.
 * generate then puts the new name on the copy and marks the generator as renamed.
 */
package com.intellij.database.view;

import com.intellij.database.model.ElementDelta;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamedElement;
import com.intellij.database.model.basic.BasicRoot;
import com.intellij.database.script.generator.ScriptingAlterTask;
import com.intellij.database.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Postgres;
import org.jetbrains.dekaf.Rdbms;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbRenameQueryGeneratorTest {
  /**
   * The smallest BasicModel the generator is given here: the Postgres RDBMS and a ROOT element
   * with an empty name and no parent, which ends every parent chain.
   */
  private static final class Model implements BasicModel {
    final Named root = new Named(this, ObjectKind.ROOT, "", null);

    @Override
    public @NotNull Rdbms getRdbms() { return Postgres.RDBMS; }

    @Override
    public @NotNull BasicRoot getRoot() { return root; }
  }

  /**
   * One record type serves for the root and for every named element. As a record, it compares
   * equal by its four components, so the tests use assertSame and assertNotSame where identity
   * matters.
   */
  private record Named(BasicModel model, ObjectKind kind, String name, BasicElement parent) implements BasicNamedElement, BasicRoot {
    @Override
    public @Nullable BasicModel getModel() { return model; }

    @Override
    public @NotNull ObjectKind getKind() { return kind; }

    @Override
    public @NotNull String getName() { return name; }

    @Override
    public @Nullable BasicElement getParent() { return parent; }
  }

  @Test
  void renameCopiesTheElementAndPairsEveryLevelButTheRoot() {
    // The chain built here is root, then database "shop", then schema "sales", then table
    // "orders", each element pointing to the one before it as parent.
    Model model = new Model();
    Named db = new Named(model, ObjectKind.DATABASE, "shop", model.root);
    Named schema = new Named(model, ObjectKind.SCHEMA, "sales", db);
    Named table = new Named(model, ObjectKind.TABLE, "orders", schema);

    RenameQueryGenerator generator = new RenameQueryGenerator(model, table);
    BasicNamedElement target = generator.getTargetElement();
    // The target is a separate object from the table, although it starts with the same name and is
    // not yet renamed.
    assertNotSame(table, target);
    assertEquals("orders", target.getName());
    assertFalse(generator.isRenamed());

    ScriptingAlterTask task = generator.createTask(Version.of(15));
    List<ElementDelta<?>> pairs = task.correspondence;
    // Sources run from the table upward, one per level: table, schema, database. The root has no
    // pair.
    assertEquals(List.of(table, schema, db), pairs.stream().map(ElementDelta::getSource).toList());
    assertSame(target, pairs.get(0).getTarget());
    // The schema's target is its own counterpart under the unchanged name "sales", not the renamed
    // copy.
    assertEquals("sales", pairs.get(1).getTarget().getName());
    assertEquals(Version.of(15), task.version);

    // "Orders" differs from the current name "orders" only in the case of its first letter.
    generator.generate("Orders");
    assertEquals("Orders", target.getName());
    // A change of case alone is a rename.
    assertTrue(generator.isRenamed());
  }
}
