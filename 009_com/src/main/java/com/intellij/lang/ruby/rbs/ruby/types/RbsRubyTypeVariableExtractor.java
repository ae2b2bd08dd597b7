package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeVariableReferenceSignature;
import com.intellij.lang.ruby.rbs.ruby.codeInsight.types.RbsRubyAliasType;
import com.intellij.lang.ruby.rbs.ruby.codeInsight.types.RbsRubyInterfaceType;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.ArgMapping;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeWithNilability;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RSymbolTypeImpl;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;

/**
 * Finds the Ruby types bound to RBS type variables: a generic type's arguments (container
 * variables), and for a call the types of the arguments passed where the matched overload declares
 * a method type variable.
 */
public final class RbsRubyTypeVariableExtractor {
  private RbsRubyTypeVariableExtractor() {
  }

  /**
   * The type arguments of a generic class, module or interface type (of an alias: of the type it
   * stands for), in declaration order; none for any other type.
   */
  public static @NotNull List<RType> getTypeArguments(@Nullable RType type) {
    if (type instanceof RSymbolTypeImpl symbolType) {
      return ContainerUtil.map(symbolType.getTypeArguments(), Pair::getSecond);
    }
    if (type instanceof RbsRubyInterfaceType interfaceType) {
      return ContainerUtil.map(interfaceType.getTypeArguments(), RTypeWithNilability::getType);
    }
    if (type instanceof RbsRubyAliasType aliasType) {
      return getTypeArguments(aliasType.getType());
    }
    return List.of();
  }

  public static @NotNull List<RTypeWithNilability> getTypeArguments(@NotNull RTypeWithNilability type) {
    return ContainerUtil.map(getTypeArguments(type.getType()), RTypeWithNilability::new);
  }

  /**
   * Position i holds the type bound to the overload's i-th method type variable: the union of the
   * types of the positional arguments whose parameter is declared as that variable, or the empty
   * type when no argument binds it.
   */
  public static @NotNull List<RTypeWithNilability> extractMethodTypeVariableTypes(@NotNull RBlockCall call,
                                                                                  @NotNull RbsProcTypeSignature signature) {
    List<RTypeWithNilability> types = new ArrayList<>();
    if (signature instanceof RbsMethodTypeSignature methodTypeSignature) {
      methodTypeSignature.getTypeVariableNames().forEach(name -> types.add(RTypeWithNilability.EMPTY));
    }

    int index = 0;
    for (RPsiElement argument : call.getCall().getArguments()) {
      if (ArgMapping.getIncomingType(argument) != ArgMapping.IncomingType.NONE) continue;
      RbsProcTypeSignature.Parameter parameter = ObjectUtils.coalesce(
        signature.findParameter(RbsProcTypeSignature.ParameterType.POSITIONAL_TYPES, index++),
        signature.findParameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REST)
      );
      if (parameter == null ||
          !(parameter.getTypeSignature() instanceof RbsTypeVariableReferenceSignature reference) ||
          reference.getReferenceType() != RbsTypeVariableReferenceSignature.ReferenceType.METHOD_VARIABLE) {
        continue;
      }
      while (types.size() <= reference.getPosition()) {
        types.add(RTypeWithNilability.EMPTY);
      }
      RTypeWithNilability argumentType = new RTypeWithNilability(RTypeUtil.getType(argument));
      RTypeWithNilability boundType = types.get(reference.getPosition());
      types.set(reference.getPosition(), boundType == RTypeWithNilability.EMPTY ? argumentType : boundType.union(argumentType));
    }
    return types;
  }
}
