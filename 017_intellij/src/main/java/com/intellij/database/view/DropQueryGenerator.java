/*
 * Builds DROP scripts for a set of elements that all belong to one model. Callers set items, the
 * current namespace and scripting options. createTask then copies them into a DROP_COMPLETE task
 * builder, and generate hands the task to the script generator for the model, by default using the
 * server version of the model's root. canDeleteAnything asks the same generator whether drop is
 * supported for at least one element. fillNamespacesToRemove reports which database and schema
 * names the selected items refer to.
 */
package com.intellij.database.view;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.ObjectName;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.script.generator.DefaultScriptingOptions;
import com.intellij.database.script.generator.ScriptCategory;
import com.intellij.database.script.generator.ScriptGenerators;
import com.intellij.database.script.generator.ScriptingOptions;
import com.intellij.database.script.generator.ScriptingResult;
import com.intellij.database.script.generator.ScriptingSingleModelTask;
import com.intellij.database.script.generator.ScriptingSingleModelTaskBuilder;
import com.intellij.database.util.Version;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.JBIterable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DropQueryGenerator {
  @NotNull private final BasicModel myModel;
  /**
   * Defaults mean generate works even if setOptions or setItems is never called; with no items the
   * task gets no elements.
   */
  @NotNull private ScriptingOptions myOptions = DefaultScriptingOptions.INSTANCE;
  @NotNull private Set<BasicElement> myItems = Collections.emptySet();
  private BasicNamespace myCurrentNamespace;

  public static boolean canDeleteAnything(@NotNull BasicModel model, @NotNull Iterable<BasicElement> elements) {
    // True if at least one element supports drop at the root's server version; an empty input
    // gives false.
    return !JBIterable.from(elements).filter(item -> canDelete(model, item)).isEmpty();
  }

  private static boolean canDelete(@NotNull BasicModel model, @NotNull BasicElement element) {
    return ScriptGenerators.INSTANCE.byModel(model)
                                    .capabilities(element)
                                    .getDrop()
                                    .get(model.getRoot().getServerVersion());
  }

  public DropQueryGenerator(@NotNull BasicModel model) {
    myModel = model;
  }

  public void setItems(@NotNull Iterable<BasicElement> items) {
    // Elements from other models are dropped silently, and duplicates collapse because the result
    // is a set.
    myItems = JBIterable.from(items).filter(item -> item.getModel() == myModel).toSet();
  }

  @NotNull
  public Set<BasicElement> getItems() {
    return myItems;
  }

  public void setCurrentNamespace(@Nullable BasicNamespace currentNamespace) {
    myCurrentNamespace = currentNamespace;
  }

  public void setOptions(@NotNull ScriptingOptions o) {
    myOptions = o;
  }

  @NotNull
  public ScriptingResult generate() {
    // Uses the server version recorded on the model root.
    return generate(myModel.getRoot().getServerVersion());
  }

  @NotNull
  public ScriptingResult generate(@Nullable Version version) {
    return ScriptGenerators.INSTANCE
                           .byModel(myModel)
                           .makeScript(createTask(version));
  }

  public @NotNull ScriptingSingleModelTask createTask(@Nullable Version version) {
    ScriptingSingleModelTaskBuilder task = new ScriptingSingleModelTaskBuilder(myModel, ScriptCategory.DROP_COMPLETE);
    task.getElements().addAll(myItems);
    task.setCurrentNamespace(myCurrentNamespace);
    task.setOptions(myOptions);
    // A null version leaves whatever version the builder chose by default.
    if (version != null) task.setVersion(version);
    return task.build();
  }

  /**
   * Appends one pair for each selected database or schema; other kinds are skipped. A database
   * gives (quoted name, null). A schema gives (quoted database name or quoted null, quoted schema
   * name). For example, schema "s" under database "d" gives ("d", "s").
   */
  public void fillNamespacesToRemove(List<Pair<ObjectName, ObjectName>> toRemove) {
    for (BasicElement namespace : myItems) {
      ObjectKind kind = namespace.getKind();
      if (kind == ObjectKind.DATABASE) {
        toRemove.add(Pair.create(ObjectName.quoted(namespace.getName()), null));
      }
      else if (kind == ObjectKind.SCHEMA) {
        // only a database parent qualifies the schema name
        DasObject parent = namespace.getDasParent();
        // A schema whose parent is not a database is reported with no database qualifier.
        if (parent != null && parent.getKind() != ObjectKind.DATABASE) {
          parent = null;
        }
        toRemove.add(Pair.create(ObjectName.quoted(parent == null ? null : parent.getName()),
                                 ObjectName.quoted(namespace.getName())));
      }
    }
  }
}
