/*
 * Checks which scripting task ModelTraverserEx builds from table dialog settings and an editor
 * model. Nodes form a small Postgres tree under the Model root, and DeModel layers wrap that
 * model. The traverser helper sets the code type and builds a traverser over an EditorModelBase of
 * the given DeModel. ALTER_CODE over an editor model that wraps another editor model over the
 * database model yields an alter task from the base model; every other case tried yields a
 * single-model task.
 */
package com.intellij.database.view;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicRoot;
import com.intellij.database.model.basic.BasicSchema;
import com.intellij.database.schemaEditor.model.DeModel;
import com.intellij.database.script.generator.ScriptCategory;
import com.intellij.database.script.generator.ScriptingAlterTask;
import com.intellij.database.script.generator.ScriptingSingleModelTask;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.models.EditorModelBase;
import com.intellij.database.view.ui.TableDialogSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Postgres;
import org.jetbrains.dekaf.Rdbms;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbModelTraverserExTest {
  private static final class Model implements BasicModel {
    /**
     * The root node belongs to this model and has no parent.
     */
    final Node root = new Node(this, ObjectKind.ROOT, "", null);

    @Override
    public @NotNull Rdbms getRdbms() { return Postgres.RDBMS; }

    @Override
    public @NotNull BasicRoot getRoot() { return root; }
  }

  /**
   * Implements both BasicSchema and BasicRoot, so one class can serve as the root and as a schema.
   */
  private static final class Node implements BasicSchema, BasicRoot {
    final BasicModel model;
    final ObjectKind kind;
    final String name;
    final Node parent;
    final List<Node> children = new ArrayList<>();

    Node(BasicModel model, ObjectKind kind, String name, Node parent) {
      this.model = model;
      this.kind = kind;
      this.name = name;
      this.parent = parent;
      // Each node adds itself to its parent's children, so creating a node is enough to link it
      // into the tree.
      if (parent != null) parent.children.add(this);
    }

    @Override
    public @Nullable BasicModel getModel() { return model; }

    @Override
    public @NotNull ObjectKind getKind() { return kind; }

    @Override
    public @NotNull String getName() { return name; }

    @Override
    public @Nullable BasicElement getParent() { return parent; }

    @Override
    public @NotNull List<? extends BasicElement> getChildren() { return children; }
  }

  /**
   * The settings keep their defaults apart from the code type.
   */
  private static ModelTraverserEx traverser(TableDialogSettings.Settings.CodeType codeType, DeModel model) {
    TableDialogSettings.Settings settings = new TableDialogSettings.Settings();
    settings.codeType = codeType;
    return new ModelTraverserEx(settings, new EditorModelBase(model), model, null);
  }

  @Test
  void alterCodeOverAnEditedModelComparesWithTheBaseModelInTheSessionSchema() {
    Model base = new Model();
    Node sales = new Node(base, ObjectKind.SCHEMA, "sales", base.root);
    // Two DeModel layers over the base model; the search path names schema "sales", which is then
    // found among the base model's nodes.
    DeModel edited = new DeModel(new DeModel(base));
    edited.getExportHelper().getContext().setSearchPath(SearchPath.of(ObjectPath.create("sales", ObjectKind.SCHEMA)));

    ScriptingAlterTask alter = (ScriptingAlterTask)traverser(TableDialogSettings.Settings.CodeType.ALTER_CODE, edited).createTask();
    // from is the base model itself, not one of the editor layers.
    assertSame(base, alter.from);
    // The current namespace is looked up in the base model.
    assertSame(sales, alter.currentNamespace);

    // Asking for new code, or a model that does not wrap an editor model, gives a complete CREATE script.
    ScriptingSingleModelTask create =
      (ScriptingSingleModelTask)traverser(TableDialogSettings.Settings.CodeType.CREATE_NEW_CODE, edited).createTask();
    // CREATE_NEW_CODE over the same edited model gives CREATE_COMPLETE instead of an alter task.
    assertEquals(ScriptCategory.CREATE_COMPLETE, create.category);
    assertInstanceOf(ScriptingSingleModelTask.class,
                     traverser(TableDialogSettings.Settings.CodeType.ALTER_CODE, new DeModel(base)).createTask());
    // An editor model with no database model under it cannot be altered.
    assertInstanceOf(ScriptingSingleModelTask.class,
                     traverser(TableDialogSettings.Settings.CodeType.ALTER_CODE, new DeModel(new DeModel(null))).createTask());
  }
}
