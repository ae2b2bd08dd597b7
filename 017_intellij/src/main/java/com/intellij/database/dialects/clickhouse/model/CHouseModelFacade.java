/*
 * Supplies the ClickHouse-specific pieces of the generic model facade: the shared metamodel, a
 * fresh implementation model and a description service.
 */
package com.intellij.database.dialects.clickhouse.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.DescriptionService;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ModelFacade;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.meta.BasicMetaModel;

import org.jetbrains.annotations.NotNull;

public class CHouseModelFacade extends ModelFacade {

  public CHouseModelFacade(@NotNull Dbms dbms) {
    super(dbms);
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    // Every caller receives the same static metamodel instance.
    BasicMetaModel model = CHouseMetaModel.MODEL;
    return model;
  }

  @Override
  protected @NotNull BasicModModel createModelImpl() {
    // Each call builds a new model object.
    return new CHouseImplModel();
  }

  @Override
  public @NotNull DescriptionService getDescriptionService() {
    // A new description service is created on each call, unlike the shared metamodel.
    return new CHouseDescriptionService();
  }
}
