/*
 * Produces a rename script for one named element. The constructor copies the element into a new
 * in-memory model of the same DBMS and records source/target pairs for the element and its
 * non-root ancestors. generate renames the copy and has the script generator for the original
 * model build an alter task from the original model to the copy. Quoting, options and current
 * namespace set beforehand shape that task.
 */
package com.intellij.database.view;

import com.intellij.database.model.ElementDelta;
import com.intellij.database.model.MemoryTextStorage;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.basic.BasicModRoot;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamedElement;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.script.generator.DefaultScriptingOptions;
import com.intellij.database.script.generator.ScriptGenerator;
import com.intellij.database.script.generator.ScriptGenerators;
import com.intellij.database.script.generator.ScriptingAlterTask;
import com.intellij.database.script.generator.ScriptingAlterTaskBuilder;
import com.intellij.database.script.generator.ScriptingCapabilities;
import com.intellij.database.script.generator.ScriptingOptions;
import com.intellij.database.script.generator.ScriptingResult;
import com.intellij.database.util.Version;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameQueryGenerator {
  private final BasicModel myModel;
  private final BasicNamedElement myElement;
  private final BasicModModel myTargetModel;
  private final BasicModNamedElement myTargetElement;
  private final ScriptGenerator myScriptGenerator;
  private final List<ElementDelta<?>> myCorrespondence;
  private final RenameHelper myRenameHelper;
  private BasicNamespace myCurrentNamespace;
  private ScriptingOptions myOptions = DefaultScriptingOptions.INSTANCE;

  public RenameQueryGenerator(@NotNull BasicModel model, @NotNull BasicNamedElement element) {
    myModel = model;
    myElement = element;
    // The target model is empty apart from the light copy, so the alter task compares only the
    // element and its copied ancestors.
    myTargetModel = new ModelFactory(new MemoryTextStorage()).createModel(model.getMetaModel().dbms);
    myCorrespondence = ContainerUtil.newArrayList();
    myTargetElement = (BasicModNamedElement)ModelLightCopier.copy(myTargetModel, element);
    // The copy's name is marked as scripted and starts unquoted; setQuoted changes this later.
    myTargetElement.setNameScripted(true);
    myTargetElement.setNameQuoted(false);
    BasicElement current = myElement;
    BasicElement currentTarget = myTargetElement;
    // Walks both parent chains in step until either ends, skipping ROOT; for example column,
    // table, schema, root yields three deltas.
    for (; current != null && currentTarget != null; current = current.getParent(), currentTarget = currentTarget.getParent()) {
      if (current.getKind() != ObjectKind.ROOT) {
        myCorrespondence.add(ElementDelta.create(current, currentTarget));
      }
    }
    myScriptGenerator = ScriptGenerators.INSTANCE.byModel(model);
    myRenameHelper = new RenameHelper(myTargetModel);
  }

  public void setQuoted(boolean quoted) {
    myTargetElement.setNameQuoted(quoted);
  }

  public void setOptions(@NotNull ScriptingOptions o) {
    myOptions = o;
  }

  public @NotNull ScriptingResult generate(@NotNull String newName, @Nullable Version ver) {
    // The rename happens inside a modify of the target model; calling generate again renames the
    // same copy again.
    myTargetModel.modify(BasicModRoot.class, r -> myRenameHelper.rename(myTargetElement, newName));
    return myScriptGenerator.makeScript(createTask(ver));
  }

  public static boolean canRename(@NotNull BasicModel model, @NotNull BasicNamedElement element) {
    // Uses the server version stored on the model root.
    return canRename(model, element, model.getRoot().getServerVersion());
  }

  public static boolean canRename(@NotNull BasicModel model, @NotNull BasicNamedElement element, @Nullable Version ver) {
    // Rename capability is looked up for the given version, which may be null.
    return getCapabilities(model, element).getRename().get(ver);
  }

  public boolean isRenamed() {
    // Compares the copy's current name with the original's, so the result reflects the last rename
    // applied to the copy.
    return !myTargetElement.getName().equals(myElement.getName());
  }

  public @NotNull ScriptingResult generate(@NotNull String newName) {
    return generate(newName, myModel.getRoot().getServerVersion());
  }

  public static @NotNull ScriptingCapabilities getCapabilities(@NotNull BasicModel model, @NotNull BasicElement element) {
    ScriptingCapabilities capabilities = ScriptGenerators.INSTANCE.byModel(model).capabilities(element);
    return capabilities;
  }

  public @NotNull BasicNamedElement getTargetElement() {
    return myTargetElement;
  }

  public @NotNull ScriptingAlterTask createTask(@Nullable Version ver) {
    ScriptingAlterTaskBuilder builder = new ScriptingAlterTaskBuilder(myModel, myTargetModel);
    builder.setCorrespondence(myCorrespondence);
    builder.setCurrentNamespace(myCurrentNamespace);
    builder.setOptions(myOptions);
    // A null version leaves the builder's own version setting untouched.
    if (ver != null) builder.setVersion(ver);

    ScriptingAlterTask task = builder.build();
    return task;
  }

  public @Nullable BasicElement getCurrentNamespace() {
    return myCurrentNamespace;
  }

  public void setCurrentNamespace(@Nullable BasicNamespace currentNamespace) {
    // The namespace must belong to the original model, since the task's source side is that model.
    assert currentNamespace == null || currentNamespace.getModel() == myModel;
    myCurrentNamespace = currentNamespace;
  }
}
