// Stand-in for the host: a kind of usage, used to group found usages.
package com.intellij.usages.impl.rules;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public final class UsageType {
  private final Supplier<String> myName;

  /**
   * These names are fixed English text; in the host each name comes from a message bundle and
   * follows the IDE language.
   */
  public static final UsageType CLASS_IMPORT = new UsageType("Class import");
  public static final UsageType CLASS_EXTENDS_IMPLEMENTS_LIST = new UsageType("Usage in extends/implements clause");
  public static final UsageType CLASS_NEW_OPERATOR = new UsageType("New instance creation");
  public static final UsageType CLASS_INSTANCE_OF = new UsageType("Usage in instanceof");
  public static final UsageType CLASS_CAST_TO = new UsageType("Usage in cast target type");
  public static final UsageType CLASS_STATIC_MEMBER_ACCESS = new UsageType("Usage in static member access");
  public static final UsageType CLASS_METHOD_PARAMETER_DECLARATION = new UsageType("Method parameter declaration");
  public static final UsageType CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION = new UsageType("Catch clause parameter declaration");
  public static final UsageType CLASS_METHOD_RETURN_TYPE = new UsageType("Method return type");
  public static final UsageType CLASS_FIELD_DECLARATION = new UsageType("Field declaration");
  public static final UsageType CLASS_LOCAL_VAR_DECLARATION = new UsageType("Local variable declaration");

  public UsageType(@NotNull Supplier<String> name) {
    myName = name;
  }

  public UsageType(@NotNull String name) {
    this(() -> name);
  }

  @Override
  public String toString() {
    return myName.get();
  }
}
