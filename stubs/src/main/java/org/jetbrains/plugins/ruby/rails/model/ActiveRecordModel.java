// Stand-in for the host: the Ruby plug-in's ActiveRecord model of a Ruby file (none here).
package org.jetbrains.plugins.ruby.rails.model;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

/**
 * Every method returns null, so no file or class yields a model.
 */
public class ActiveRecordModel extends RailsModel {
  public static @Nullable ActiveRecordModel fromFile(@Nullable PsiFile file) {
    return null;
  }

  public @Nullable String getTableName() {
    return null;
  }

  public Module getModule() {
    return null;
  }

  public static @Nullable ActiveRecordModel fromClass(@Nullable org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass rClass) {
    return null;
  }

  public @Nullable java.util.Collection<org.jetbrains.plugins.ruby.rails.migrations.MigrationField> getDBFields() {
    return null;
  }
}
