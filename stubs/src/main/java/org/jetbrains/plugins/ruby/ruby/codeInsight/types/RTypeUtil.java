// Stand-in for the host: helpers of the Ruby type engine (no inference here: element types are empty).
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import com.intellij.psi.PsiElement;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.REmptyType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RSymbolTypeImpl;

import java.util.List;

public final class RTypeUtil {
  private RTypeUtil() {
  }

  /** The members of a union or intersection, or the type itself. */
  public static @NotNull List<RType> flattenUnionAndIntersectionType(@Nullable RType type) {
    if (type instanceof RUnionType union) return union.getTypes();
    if (type instanceof RIntersectionType intersection) return intersection.getTypes();
    return type == null ? List.of() : List.of(type);
  }

  /** The class/module symbol a type was made from, if any. */
  public static @Nullable Symbol getBirthTypeSymbol(@Nullable RType type) {
    return type instanceof RSymbolTypeImpl symbolType ? symbolType.getSymbol() : null;
  }

  public static @NotNull RType getType(@Nullable PsiElement element) {
    return REmptyType.INSTANCE;
  }

  public static @NotNull RType getTypeForReceiver(@NotNull PsiElement call) {
    return REmptyType.INSTANCE;
  }

  /** YES for the same type, otherwise UNSURE (nothing is inferred here). */
  public static @NotNull ThreeState isSubtype(@Nullable RType child, @Nullable RType parent) {
    return child != null && child.equals(parent) ? ThreeState.YES : ThreeState.UNSURE;
  }
}
