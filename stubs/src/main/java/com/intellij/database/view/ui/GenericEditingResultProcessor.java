// Stand-in for the host: turns schema editor results into SQL.
package com.intellij.database.view.ui;

import com.intellij.database.schemaEditor.model.DeModel;
import com.intellij.database.schemaEditor.model.DeObject;
import com.intellij.database.view.editors.DdlPreview;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;

public class GenericEditingResultProcessor {
  /** The SQL element the object was read from; this host keeps none. */
  public static @Nullable PsiElement getSqlElement(@Nullable DeObject object, @NotNull DeModel.ExportContext context) {
    return null;
  }

  /** Gives the actions for an object together with the drops of its removed siblings; this host gives none. */
  public static class AppendDroppedSiblings implements Function<DeObject, Iterable<DdlPreview.ObjectAction>> {
    public AppendDroppedSiblings(@NotNull TableDialogSettings.Settings settings) {
    }

    @Override
    public Iterable<DdlPreview.ObjectAction> fun(DeObject object) {
      return Collections.emptyList();
    }
  }
}
