// Stand-in for the host: joins a DBMS's metamodel, model implementation and description service.
package com.intellij.database.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.basic.BasicModModel;
import org.jetbrains.annotations.NotNull;

public abstract class ModelFacade {
  private final Dbms myDbms;

  protected ModelFacade(@NotNull Dbms dbms) {
    myDbms = dbms;
  }

  public @NotNull Dbms getDbms() {
    return myDbms;
  }

  public abstract @NotNull MetaModel getMetaModel();

  protected abstract @NotNull BasicModModel createModelImpl();

  public abstract @NotNull DescriptionService getDescriptionService();
}
