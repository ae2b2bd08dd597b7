package com.intellij.diagram.rails.associations;

import com.intellij.openapi.module.Module;
import org.jetbrains.plugins.ruby.mongoid.MongoField;
import org.jetbrains.plugins.ruby.rails.migrations.MigrationField;

/**
 * A row of a model class on the associations diagram: a database column, a Mongo field or an
 * association, with its type.
 */
public class AssociationProperty {
  private final Module myModule;
  private final String myName;
  private String myDataType;

  public AssociationProperty(Module module, String name) {
    myModule = module;
    myName = name;
  }

  public AssociationProperty(Module module, MigrationField field) {
    this(module, field.getName());
  }

  public AssociationProperty(Module module, MongoField field) {
    this(module, field.getName());
  }

  public String getName() {
    return myName;
  }

  public void setDataType(String dataType) {
    myDataType = dataType;
  }
}
