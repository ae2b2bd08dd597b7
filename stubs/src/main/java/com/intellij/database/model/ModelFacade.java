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

  /** The facade of the DBMS; this host knows only the metamodel of each. */
  public static @NotNull ModelFacade forDbms(@NotNull Dbms dbms) {
    return new ModelFacade(dbms) {
      @Override
      public @NotNull MetaModel getMetaModel() {
        return new MetaModel(dbms);
      }

      @Override
      protected @NotNull BasicModModel createModelImpl() {
        throw new UnsupportedOperationException();
      }

      @Override
      public @NotNull DescriptionService getDescriptionService() {
        return new DescriptionService() {
        };
      }
    };
  }

  public @NotNull ModelHelper getModelHelper() {
    return new ModelHelper() {
    };
  }
}
