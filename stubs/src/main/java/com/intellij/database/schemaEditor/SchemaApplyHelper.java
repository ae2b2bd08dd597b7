// Stand-in for the host: applies schema editor objects to a modifiable target model.
package com.intellij.database.schemaEditor;

import com.intellij.database.Dbms;
import com.intellij.database.model.MemoryTextStorage;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.schemaEditor.model.DeModel;
import com.intellij.database.schemaEditor.model.DeObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SchemaApplyHelper {
  private final BasicModModel myTargetModel = new ModelFactory(new MemoryTextStorage()).createModel(Dbms.UNKNOWN);

  public SchemaApplyHelper(@NotNull SchemaExporters exporters, @NotNull DeModel.ExportContext context, @NotNull DeModel model) {
  }

  /** The base model under the editor model's layers, or null when it is not a database model. */
  public static @Nullable BasicModel unwrapDeModel(@NotNull DeModel model) {
    Object m = model.getModel();
    while (m instanceof DeModel) m = ((DeModel)m).getModel();
    return m instanceof BasicModel ? (BasicModel)m : null;
  }

  public @NotNull BasicModModel getTargetModel() {
    return myTargetModel;
  }

  public void markDirty() {
  }

  /** The target element made of the object; this host makes none. */
  public @Nullable BasicModElement apply(@NotNull DeObject object) {
    return null;
  }

  public @Nullable BasicElement getAlreadyApplied(@NotNull DeObject object) {
    return null;
  }

  public void cleanup() {
  }
}
