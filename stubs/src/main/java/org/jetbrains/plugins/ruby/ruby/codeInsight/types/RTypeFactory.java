// Stand-in for the host: the Ruby type engine's type factory (types by name are plain named types here; by symbol, empty).
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RUnionTypeImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.stream.Collectors;

public final class RTypeFactory {
  private static final RType EMPTY = new RType() { };

  private RTypeFactory() {
  }

  public static @NotNull RType createTypeBySymbol(@Nullable Symbol symbol) {
    return EMPTY;
  }

  public static @NotNull RType createTypeByFQN(@NotNull Project project, @NotNull String fqn, @NotNull List<RType> typeArguments,
                                               @Nullable PsiElement invocationPoint) {
    return new NamedType(fqn, typeArguments);
  }

  public static @NotNull RType createSingletonTypeByFqn(@NotNull Project project, @NotNull String fqn, @Nullable PsiElement invocationPoint) {
    return new NamedType("singleton(" + fqn + ")", List.of());
  }

  public static @NotNull RType createRCollectionType(@NotNull Project project, @NotNull List<RType> elementTypes, @NotNull String fqn) {
    return new NamedType(fqn, elementTypes);
  }

  public static @NotNull RType createTrueType(@NotNull Project project) {
    return new NamedType("TrueClass", List.of());
  }

  public static @NotNull RType createFalseType(@NotNull Project project) {
    return new NamedType("FalseClass", List.of());
  }

  public static @NotNull RType createBoolType(@NotNull Project project) {
    return RUnionTypeImpl.create(List.of(createTrueType(project), createFalseType(project)));
  }

  public static @NotNull RType createIntType(@NotNull Project project) {
    return new NamedType("Integer", List.of());
  }

  public static @NotNull RType createStringType(@NotNull Project project) {
    return new NamedType("String", List.of());
  }

  public static @NotNull RType createSymbolType(@NotNull Project project) {
    return new NamedType("Symbol", List.of());
  }

  /** A type known by its name and type arguments only. */
  private record NamedType(@NotNull String name, @NotNull List<RType> typeArguments) implements RType {
    @Override
    public @NotNull String getPresentableName() {
      return typeArguments.isEmpty() ? name
             : name + "[" + typeArguments.stream().map(RType::getPresentableName).collect(Collectors.joining(", ")) + "]";
    }
  }
}
