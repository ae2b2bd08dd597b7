// Stand-in for the host: the Ruby type of a proc/lambda with typed parameters, block and return type.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;

import java.util.List;

public class RProcType implements RType {
  public enum ParameterType {
    POSITIONAL_REQUIRED, POSITIONAL_OPTIONAL, POSITIONAL_REST, KEYWORD_REQUIRED, KEYWORD_OPTIONAL, KEYWORD_REST
  }

  public record Parameter(@NotNull ParameterType parameterType, @Nullable String name, @NotNull RType type) {
  }

  private final List<Parameter> myParameters;
  private final @Nullable RProcType myBlockType;
  private final RType myReturnType;

  public RProcType(@NotNull Project project, @NotNull List<Parameter> parameters, @Nullable RProcType blockType, @NotNull RType returnType) {
    myParameters = List.copyOf(parameters);
    myBlockType = blockType;
    myReturnType = returnType;
  }

  public @NotNull List<Parameter> getParameters() {
    return myParameters;
  }

  public @Nullable RProcType getBlockType() {
    return myBlockType;
  }

  public @NotNull RType getReturnType() {
    return myReturnType;
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Proc";
  }
}
