// Stand-in for the host: the Ruby plug-in's Mongoid document model of a class (none here).
package org.jetbrains.plugins.ruby.mongoid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;

import java.util.List;

public class MongoModel {
  public static @Nullable MongoModel fromClass(@Nullable RClass rClass) {
    return null;
  }

  public @NotNull List<MongoField> getFields() {
    return List.of();
  }
}
