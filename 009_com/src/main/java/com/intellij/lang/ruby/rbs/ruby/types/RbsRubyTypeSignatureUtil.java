/*
 * Finds RBS type signatures for Ruby code elements: block calls and their parameters and return
 * values, call and operator arguments, constants, instance and class variables, globals, method
 * parameters and returns, and yield arguments. Most lookups follow one path. A Ruby receiver type
 * or enclosing element is resolved to an RbsContainerSymbol, and the first child symbol with the
 * wanted name is taken. The container's type-variable binding for the member's declaring container
 * is applied to each signature, followed by a fresh RbsTypeSignatureResolver. The prepared
 * signatures are then either filtered against the call site, reduced to the first match, or merged
 * into a union. Results come back as a BiOptional that pairs a context object or symbol with the
 * signature. The BiOptional is empty when no container or member is found, and the signature half
 * may be null when the member exists but no signature fits.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsContainerVariableSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.hierarchy.RbsContainerSymbolUtil;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsSingletonTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureBinding;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureResolver;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Symbol;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.RMethodSymbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.RAliasStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.RYieldStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgument;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgumentList;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RBinaryExpression;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RConstant;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RGlobalVariable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RField;
import org.jetbrains.plugins.ruby.ruby.model.impl.RubyGlobalVariableSymbol;
import org.jetbrains.plugins.ruby.util.BiOptional;
import org.jetbrains.plugins.ruby.util.StreamUtil;

/**
 * Holds only static lookups and the three context types that those lookups return.
 */
public final class RbsRubyTypeSignatureUtil {
  /**
   * Used only by the alias lookups, to report an alias of the wrong kind or an alias whose new
   * name is not a global variable.
   */
  private static final Logger LOG = Logger.getInstance(RbsRubyTypeSignatureUtil.class);

  /**
   * Private, so the class is never instantiated.
   */
  private RbsRubyTypeSignatureUtil() {
  }

  /**
   * Resolves the RBS method called with a block, picks the first method signature that matches the
   * call, and returns a CallContext together with that signature's block type. The block type is
   * null when the matched signature declares no block, but the context is still present in that
   * case.
   */
  public @NotNull
  static BiOptional<CallContext, RbsProcTypeSignature> findBlockCallTypeSignature(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull RBlockCall call) {
    // The receiver's type decides which RBS class or module is searched, so an unknown receiver
    // type usually ends in an empty result.
    RType contextType = RTypeUtil.getTypeForReceiver(call);
    RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyType(project, searchScope, contextType);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    // Only the first method symbol with the call's command name is used; overloads live inside
    // that symbol's signature list. Unlike the operator and plain call lookups, this one skips the
    // inlineInitialize step.
    RbsMethodSymbol methodSymbol = containerSymbol.allChildren(project, searchScope)
      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
      .filter(child -> child.getName().equals(RubyPsiUtil.getCallCommand(call)))
      .findFirst()
      .orElse(null);
    if (methodSymbol == null) {
      return BiOptional.empty();
    }

    // The binding map is keyed by the container that declares the member, so an inherited method
    // gets the substitution for its declaring ancestor. A missing key falls back to
    // RbsTypeSignatureBinding.UNTYPED.
    Function<RbsTypeSignature, RbsTypeSignature> binding = containerSymbol.getTypeVariableBinding(project, searchScope)
      .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    // The binding is applied before the resolver so that type variables are replaced before names
    // are resolved. A new resolver is built for each signature.
    RbsMethodTypeSignature matchingMethodTypeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
      .map(signature -> signature.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
      .collect(RbsRubyTypeUtil.matchingSignatures(call))
      .findFirst()
      .orElse(null);
    if (matchingMethodTypeSignature == null) {
      return BiOptional.empty();
    }

    // CallContext keeps the whole matched method signature, not just the block part, so callers
    // can still inspect the call's parameters and return type.
    CallContext callContext = new CallContext(containerSymbol, methodSymbol, matchingMethodTypeSignature);
    // Null when the matched method signature has no block; that null becomes the second half of
    // the pair.
    RbsProcTypeSignature matchingBlockTypeSignature = matchingMethodTypeSignature.getBlockTypeSignature();
    return BiOptional.of(callContext, matchingBlockTypeSignature);
  }

  /**
   * Builds on findBlockCallTypeSignature and then locates the given block parameter inside the
   * block type. The block's own parameter list is used to match by position or kind.
   */
  public static @NotNull BiOptional<CallContext, RbsTypeSignature> findBlockParameterTypeSignature(@NotNull Project project,
                                                                                                  @NotNull SearchScope searchScope,
                                                                                                  @NotNull RBlockCall call,
                                                                                                  @NotNull RArgument parameter) {
    return findBlockCallTypeSignature(project, searchScope, call)
      .flatMap((context, signature) -> {
        // A block written without a parameter list yields null here, which becomes an empty list,
        // so the matching below still runs.
        List<ArgumentInfo> argumentInfos = Optional.ofNullable(call.getBlock().getBlockArguments())
          .map(RArgumentList::getArgumentInfos)
          .orElse(Collections.emptyList());
        ArgumentInfo argumentInfo = parameter.getArgumentInfo();
        // When the matched method accepts no block, this stays null while the CallContext is kept,
        // so callers can tell "method found" apart from "nothing found".
        RbsTypeSignature matchingParameterTypeSignature = signature != null ? RbsRubyTypeUtil.findMatchingParameterTypeSignature(signature, argumentInfos, argumentInfo) : null;
        // The flatMap body only runs when the outer lookup found a matching signature; otherwise
        // the empty BiOptional passes straight through.
        return BiOptional.of(context, matchingParameterTypeSignature);
      });
  }

  /**
   * Returns the declared return type of the block that the matched method signature accepts,
   * paired with the CallContext.
   */
  public static @NotNull BiOptional<CallContext, RbsTypeSignature> findBlockReturnTypeSignature(@NotNull Project project,
                                                                                                @NotNull SearchScope searchScope,
                                                                                                @NotNull RBlockCall call) {
    return findBlockCallTypeSignature(project, searchScope, call)
      .flatMap((context, signature) -> BiOptional.of(context, signature.getReturnTypeSignature()));
  }

  /**
   * Handles operator expressions. The left operand's type is the receiver and the operator text is
   * the method name, so for a + b the method "+" is looked up on the type of a. The argument is
   * matched as the only element of a one-item argument list.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findCallArgumentTypeSignature(@NotNull Project project,
                                                                                                   @NotNull SearchScope searchScope,
                                                                                                   @NotNull RBinaryExpression expression,
                                                                                                   @NotNull RPsiElement argument) {
    RType contextType = RTypeUtil.getType(expression.getLeftOperand());
    RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyType(project, searchScope, contextType);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    // Operator text becomes the method name directly, with no normalisation.
    String command = expression.getOperation().getText();
    RbsMethodSymbol methodSymbol = containerSymbol.allChildren(project, searchScope)
      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
      .filter(child -> child.getName().equals(command))
      .mapMulti(RbsContainerSymbolUtil.inlineInitialize(project, searchScope, containerSymbol))
      .findFirst()
      .orElse(null);
    if (methodSymbol == null) {
      return BiOptional.empty();
    }

    Function<RbsTypeSignature, RbsTypeSignature> binding = containerSymbol.getTypeVariableBinding(project, searchScope)
      .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    MethodContext methodContext = new MethodContext(containerSymbol, methodSymbol);
    // Every overload that matches the expression adds its parameter type, and the results are
    // merged into one union. For example, if overloads taking Integer and Float both match, the
    // result is Integer | Float. A single match is returned as is, and no match gives null.
    RbsTypeSignature typeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
      .map(signature -> signature.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
      .collect(RbsRubyTypeUtil.matchingSignatures(expression, argument))
      .flatMap(signature -> Stream.ofNullable(RbsRubyTypeUtil.findMatchingParameterTypeSignature(signature, List.of(argument), argument)))
      .reduce(RbsUnionTypeSignature::of)
      .orElse(null);
    // The MethodContext is returned even when the type signature is null.
    return BiOptional.of(methodContext, typeSignature);
  }

  /**
   * Handles a general call argument. findMatchingCallSignature supplies the overloads that fit,
   * and the argument's parameter type is looked up in each of them against the call's full
   * argument list.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findCallArgumentTypeSignature(@NotNull Project project,
                                                                                                   @NotNull SearchScope searchScope,
                                                                                                   @NotNull RPossibleCall possibleCall,
                                                                                                   @NotNull PsiElement argument) {
    // The matcher closes over the argument, so the filtering can take into account which argument
    // is being asked about.
    BiOptional<MethodContext, Stream<RbsProcTypeSignature>> procSignatures = findMatchingCallSignature(project, searchScope, possibleCall,
                                                                                                       c -> RbsRubyTypeUtil.matchingSignatures(c, argument));
    // Empty here means the receiver type, the command name or the method symbol could not be
    // resolved.
    if (procSignatures.isEmpty()) {
      return BiOptional.empty();
    }
    MethodContext methodContext = procSignatures.get().getFirst();
    // The returned stream is consumed exactly once, by this reduce. Overloads where the argument
    // has no matching parameter drop out before the union is built.
    RbsTypeSignature typeSignature = procSignatures.get().getSecond()
      .flatMap(signature -> Stream.ofNullable(RbsRubyTypeUtil.findMatchingParameterTypeSignature(signature, possibleCall.getArguments(), argument)))
      .reduce(RbsUnionTypeSignature::of)
      .orElse(null);
    return BiOptional.of(methodContext, typeSignature);
  }

  /**
   * Returns the first overload that matches the call, paired with its MethodContext. The signature
   * is null when none match.
   */
  public static @NotNull BiOptional<MethodContext, RbsProcTypeSignature> findCallTypeSignature(@NotNull Project project,
                                                                                               @NotNull SearchScope searchScope,
                                                                                               @NotNull RCall call) {
    BiOptional<MethodContext, Stream<RbsProcTypeSignature>> matchingSignatures = findMatchingCallSignature(
      project, searchScope, call, RbsRubyTypeUtil::matchingSignatures);
    if (matchingSignatures.isEmpty()) {
      return BiOptional.empty();
    }
    MethodContext methodContext = matchingSignatures.get().getFirst();
    RbsProcTypeSignature procTypeSignature = matchingSignatures.get().getSecond()
      .findFirst()
      .orElse(null);
    return BiOptional.of(methodContext, procTypeSignature);
  }

  /**
   * Looks up an RBS constant declaration first and falls back to a class or module with the same
   * qualified name. For example, a path Object::Foo::BAR becomes Foo::BAR, while a path without
   * that leading prefix is left unchanged.
   */
  public static @NotNull BiOptional<RbsSymbol, RbsTypeSignature> findConstantTypeSignature(@NotNull Project project,
                                                                                           @NotNull SearchScope searchScope,
                                                                                           @NotNull RConstant constant) {
    // RBS names are not prefixed with the implicit top-level "Object::" namespace
    Fqn fqn = Fqn.of(StringUtil.trimStart(constant.getFQNWithNesting().getFullPath(), "Object::"));

    // Constant declarations are checked before containers, so a constant wins over a class or
    // module with the same name.
    RbsConstantSymbol constantSymbol = RbsConstantSymbol.find(project, searchScope, fqn).orElse(null);
    if (constantSymbol != null) {
      // Constants are not members of a generic receiver here, so only the resolver is applied and
      // no type-variable binding.
      RbsTypeSignature typeSignature = constantSymbol.getTypeSignature(project, searchScope)
        .apply(new RbsTypeSignatureResolver(project, searchScope));
      return BiOptional.of(constantSymbol, typeSignature);
    }

    // a class or module referenced as a constant has the singleton type of that container
    RbsContainerSymbol containerSymbol = RbsContainerSymbol.find(project, searchScope, fqn).findAny().orElse(null);
    // findAny is enough because several declarations of the same class share one fqn, and the
    // result type is built from the fqn rather than from the symbol.
    if (containerSymbol != null) {
      // Wraps the qualified name in a singleton type, the type of the class object itself rather
      // than of its instances, then resolves it.
      RbsTypeSignature typeSignature = new RbsSingletonTypeSignature(new RbsQualifiedNameTypeSignature(fqn))
        .apply(new RbsTypeSignatureResolver(project, searchScope));
      return BiOptional.of(containerSymbol, typeSignature);
    }

    return BiOptional.empty();
  }

  /**
   * Finds an instance variable by name in the container that encloses the call, not in the
   * receiver's type. The name is compared with getName, so it must be in the same form that
   * getName returns for RbsInstanceVariableSymbol.
   */
  public static @NotNull BiOptional<VariableContext, RbsTypeSignature> findVariableTypeSignature(@NotNull Project project,
                                                                                                @NotNull SearchScope searchScope,
                                                                                                @NotNull RCall call,
                                                                                                @NotNull String name) {
    RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyElement(project, searchScope, call);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    RbsInstanceVariableSymbol variableSymbol = containerSymbol.allChildren(project, searchScope)
      .mapMulti(StreamUtil.select(RbsInstanceVariableSymbol.class))
      .filter(child -> child.getName().equals(name))
      .findFirst()
      .orElse(null);
    if (variableSymbol == null) {
      return BiOptional.empty();
    }

    // The variable may be declared in an ancestor, so the binding for its declaring container is
    // used, with UNTYPED when the map has no entry.
    Function<RbsTypeSignature, RbsTypeSignature> binding = containerSymbol.getTypeVariableBinding(project, searchScope)
      .getOrDefault(variableSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    VariableContext variableContext = new VariableContext(containerSymbol, variableSymbol);
    RbsTypeSignature variableTypeSignature = variableSymbol.getTypeSignature(project, searchScope)
      .apply(binding)
      .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(variableContext, variableTypeSignature);
  }

  /**
   * Global variables are not tied to a container, so no binding step is needed and only the
   * resolver is applied.
   */
  public static @NotNull BiOptional<RbsGlobalVariableSymbol, RbsTypeSignature> findGlobalVariableTypeSignature(@NotNull Project project,
                                                                                                              @NotNull SearchScope searchScope,
                                                                                                              @NotNull RubyGlobalVariableSymbol globalVariable) {
    RbsGlobalVariableSymbol globalVariableSymbol = RbsGlobalVariableSymbol.find(project, searchScope, globalVariable.getName()).orElse(null);
    if (globalVariableSymbol == null) {
      return BiOptional.empty();
    }

    RbsTypeSignature globalVariableTypeSignature = globalVariableSymbol.getTypeSignature(project, searchScope)
      .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(globalVariableSymbol, globalVariableTypeSignature);
  }

  public static @NotNull BiOptional<RbsGlobalVariableSymbol, RbsTypeSignature> findGlobalVariableTypeSignature(@NotNull Project project,
                                                                                                              @NotNull SearchScope searchScope,
                                                                                                              @NotNull RGlobalVariable globalVariable) {
    // notNullize ensures that the lookup is always given a non-null name.
    String name = StringUtil.notNullize(globalVariable.getName());
    RbsGlobalVariableSymbol globalVariableSymbol = RbsGlobalVariableSymbol.find(project, searchScope, name).orElse(null);
    if (globalVariableSymbol == null) {
      return BiOptional.empty();
    }

    RbsTypeSignature globalVariableTypeSignature = globalVariableSymbol.getTypeSignature(project, searchScope)
      .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(globalVariableSymbol, globalVariableTypeSignature);
  }

  /**
   * For alias $new $old, this looks up the type declared for the new name. The assertion only logs
   * when it fails, so the lookup continues for a method alias too.
   */
  public static @NotNull BiOptional<RbsGlobalVariableSymbol, RbsTypeSignature> findGlobalVariableTypeSignature(@NotNull Project project,
                                                                                                              @NotNull SearchScope searchScope,
                                                                                                              @NotNull RAliasStatement alias) {
    LOG.assertTrue(alias.isGlobalVariableAlias(), "Trying to find a global variable type signature on aliased method!");

    PsiElement psiNewName = alias.getPsiNewName();
    // Only an RGlobalVariable new name can be looked up; any other PSI element there is logged and
    // yields an empty result.
    if (psiNewName instanceof RGlobalVariable globalVariable) {
      return findGlobalVariableTypeSignature(project, searchScope, globalVariable);
    }
    LOG.warn("Alias statement does not contain a global variable!");
    return BiOptional.empty();
  }

  /**
   * Convenience overload that delegates through the parameter's ArgumentInfo.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findMethodParameterTypeSignature(@NotNull Project project,
                                                                                                      @NotNull SearchScope searchScope,
                                                                                                      @NotNull RMethod method,
                                                                                                      @NotNull RArgument parameter) {
    return findMethodParameterTypeSignature(project, searchScope, method, parameter.getArgumentInfo());
  }

  /**
   * Merges the type of the given parameter across every overload of the RBS method declared for
   * this Ruby method. The Ruby method's own parameter list drives the matching, and there is no
   * call site to filter overloads.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findMethodParameterTypeSignature(@NotNull Project project,
                                                                                                      @NotNull SearchScope searchScope,
                                                                                                      @NotNull RMethod method,
                                                                                                      @NotNull ArgumentInfo argumentInfo) {
    MethodContext methodContext = getMethodContext(project, searchScope, method, method.getName());
    if (methodContext == null) {
      return BiOptional.empty();
    }

    List<ArgumentInfo> argumentInfos = method.getArgumentInfos();
    RbsTypeSignature parameterTypeSignature = getParameterTypeSignature(project, searchScope, methodContext, argumentInfos, argumentInfo);
    return BiOptional.of(methodContext, parameterTypeSignature);
  }

  /**
   * Same as the RMethod variant, but starts from a method symbol. getMethodContext needs the
   * symbol's PSI element to be an RPsiElement, otherwise the result is empty.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findMethodParameterTypeSignature(@NotNull Project project,
                                                                                                      @NotNull SearchScope searchScope,
                                                                                                      @NotNull RMethodSymbol methodSymbol,
                                                                                                      @NotNull ArgumentInfo argumentInfo) {
    MethodContext methodContext = getMethodContext(methodSymbol, project, searchScope);
    if (methodContext == null) {
      return BiOptional.empty();
    }

    // A null argument list is treated as empty, so matching can still fall back on whatever
    // findMatchingParameterTypeSignature does with no siblings.
    List<ArgumentInfo> argumentInfos = ObjectUtils.coalesce(methodSymbol.getArgumentInfos(), Collections.emptyList());
    RbsTypeSignature parameterTypeSignature = getParameterTypeSignature(project, searchScope, methodContext, argumentInfos, argumentInfo);
    return BiOptional.of(methodContext, parameterTypeSignature);
  }

  /**
   * Only symbols backed by an RMethod element are handled; symbols backed by any other PSI yield
   * an empty result.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findMethodReturnTypeSignature(@NotNull Project project,
                                                                                                   @NotNull SearchScope searchScope,
                                                                                                   @NotNull RMethodSymbol method) {
    return method.getPsiElement() instanceof RMethod methodElement
           ? findMethodReturnTypeSignature(project, searchScope, methodElement)
           : BiOptional.empty();
  }

  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findMethodReturnTypeSignature(@NotNull Project project,
                                                                                                   @NotNull SearchScope searchScope,
                                                                                                   @NotNull RMethod method) {
    return internalFindMethodReturnTypeSignature(project, searchScope, method, method.getName());
  }

  /**
   * For alias new_name old_name, the RBS member named new_name is searched in the container that
   * encloses the alias. The assertion only logs, so execution continues if it fails.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findMethodReturnTypeSignature(@NotNull Project project,
                                                                                                   @NotNull SearchScope searchScope,
                                                                                                   @NotNull RAliasStatement alias) {
    LOG.assertTrue(alias.isMethodAlias(), "Trying to find a method type signature on aliased global variable!");
    return internalFindMethodReturnTypeSignature(project, searchScope, alias, alias.getNewName());
  }

  /**
   * The container is taken from the elements that enclose the call, not from its receiver type, so
   * this suits implicit self calls where the name is supplied separately.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findMethodReturnTypeSignature(@NotNull Project project,
                                                                                                   @NotNull SearchScope searchScope,
                                                                                                   @NotNull RCall call,
                                                                                                   @NotNull String name) {
    return internalFindMethodReturnTypeSignature(project, searchScope, call, name);
  }

  public static @NotNull BiOptional<VariableContext, RbsTypeSignature> findVariableTypeSignature(@NotNull Project project,
                                                                                                 @NotNull SearchScope searchScope,
                                                                                                 @NotNull RField field) {
    RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyElement(project, searchScope, field);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    String name = field.getPrefix() + field.getName();
    // getFullName is compared with the prefixed name, so the symbol's full name must include the
    // same sigil the field reports.
    RbsContainerVariableSymbol variableSymbol = containerSymbol.allChildren(project, searchScope)
      .mapMulti(StreamUtil.select(RbsContainerVariableSymbol.class))
      .filter(child -> child.getFullName().equals(name))
      .findFirst()
      .orElse(null);
    if (variableSymbol == null) {
      return BiOptional.empty();
    }

    Function<RbsTypeSignature, RbsTypeSignature> binding = containerSymbol.getTypeVariableBinding(project, searchScope)
      .getOrDefault(variableSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    VariableContext variableContext = new VariableContext(containerSymbol, variableSymbol);
    RbsTypeSignature variableTypeSignature = variableSymbol.getTypeSignature(project, searchScope)
      .apply(binding)
      .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(variableContext, variableTypeSignature);
  }

  /**
   * Types an argument passed to yield. The enclosing Ruby method is found, the block types of its
   * RBS overloads are collected, those that match the yield are kept, and the argument's parameter
   * type from each is merged into a union. A yield outside any method gives an empty result.
   */
  public static @NotNull BiOptional<MethodContext, RbsTypeSignature> findYieldArgumentTypeSignature(@NotNull Project project,
                                                                                                    @NotNull SearchScope searchScope,
                                                                                                    @NotNull RYieldStatement yield,
                                                                                                    @NotNull PsiElement argument) {
    // The stub-or-PSI variant lets the parent method be found through stubs when available.
    RMethod method = PsiTreeUtil.getStubOrPsiParentOfType(yield, RMethod.class);
    if (method == null) {
      return BiOptional.empty();
    }
    RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyElement(project, searchScope, method);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    RbsMethodSymbol methodSymbol = containerSymbol.allChildren(project, searchScope)
      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
      .filter(child -> child.getName().equals(method.getName()))
      .findFirst()
      .orElse(null);
    if (methodSymbol == null) {
      return BiOptional.empty();
    }

    Function<RbsTypeSignature, RbsTypeSignature> binding = containerSymbol.getTypeVariableBinding(project, searchScope)
      .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    MethodContext methodContext = new MethodContext(containerSymbol, methodSymbol);
    RbsTypeSignature typeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
      .flatMap(signature -> Stream.ofNullable(signature.getBlockTypeSignature()))
      .map(signature -> signature.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
      .collect(RbsRubyTypeUtil.matchingSignatures(yield, argument))
      .flatMap(signature -> Stream.ofNullable(RbsRubyTypeUtil.findMatchingParameterTypeSignature(signature, yield.getArguments(), argument)))
      .reduce(RbsUnionTypeSignature::of)
      .orElse(null);
    return BiOptional.of(methodContext, typeSignature);
  }

  /**
   * Shared by both call lookups. It resolves the receiver's container, chooses the member set and
   * name (the enclosing method's name for super), and returns the bound, resolved overloads
   * filtered by the collector that signatureMatcher builds. The returned stream can be consumed
   * only once.
   */
  private static @NotNull BiOptional<MethodContext, Stream<RbsProcTypeSignature>> findMatchingCallSignature(@NotNull Project project, @NotNull SearchScope searchScope,
                                                                                                            @NotNull RPossibleCall call,
                                                                                                            @NotNull Function<RPossibleCall, Collector<? super RbsMethodTypeSignature, ?, Stream<RbsProcTypeSignature>>> signatureMatcher) {
    RType contextType = RTypeUtil.getTypeForReceiver(call);
    RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyType(project, searchScope, contextType);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    Stream<? extends Symbol> children;
    String command;
    // An ordinary call searches all members of the receiver's container under the call's command
    // name.
    if (!RubyPsiUtil.isSuperCall(call)) {
      children = containerSymbol.allChildren(project, searchScope);
      command = RubyPsiUtil.getCallCommand(call);
    }
    else {
      // `super` resolves to the enclosing method's name among the ancestors' members
      children = containerSymbol.superChildren(project, searchScope);
      // A super call searches the ancestors' members under the enclosing method's name; this is
      // null when the call is not inside a method.
      command = ObjectUtils.doIfNotNull(RubyPsiUtil.getContainingRMethod(call), PsiNamedElement::getName);
    }
    if (command == null) {
      return BiOptional.empty();
    }

    RbsMethodSymbol methodSymbol = children
      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
      .filter(child -> child.getName().equals(command))
      .mapMulti(RbsContainerSymbolUtil.inlineInitialize(project, searchScope, containerSymbol))
      .findFirst()
      .orElse(null);
    if (methodSymbol == null) {
      return BiOptional.empty();
    }

    Function<RbsTypeSignature, RbsTypeSignature> binding = containerSymbol.getTypeVariableBinding(project, searchScope)
      .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    MethodContext methodContext = new MethodContext(containerSymbol, methodSymbol);
    // The collector comes from the caller, so this method never decides which overloads match.
    Stream<RbsProcTypeSignature> typeSignatures = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
      .map(signature -> signature.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
      .collect(signatureMatcher.apply(call));
    return BiOptional.of(methodContext, typeSignatures);
  }

  /**
   * Merges the parameter type across every overload with no call-site filtering. For example,
   * overloads (Integer x) -> void and (String x) -> void give Integer | String for x. Returns null
   * when no overload has a matching parameter.
   */
  private static @Nullable RbsTypeSignature getParameterTypeSignature(@NotNull Project project,
                                                                      @NotNull SearchScope searchScope,
                                                                      @NotNull MethodContext methodContext,
                                                                      @NotNull List<ArgumentInfo> argumentInfos,
                                                                      @NotNull ArgumentInfo argumentInfo) {
    // The binding is computed once from the context and reused for every overload.
    Function<RbsTypeSignature, RbsTypeSignature> binding = methodContext.getContainerSymbol()
      .getTypeVariableBinding(project, searchScope)
      .getOrDefault(methodContext.getSymbol().getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    return methodContext.getSymbol().getMethodTypeSignatures(project, searchScope).stream()
      .map(signature -> signature.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
      .flatMap(signature -> Stream.ofNullable(RbsRubyTypeUtil.findMatchingParameterTypeSignature(signature, argumentInfos, argumentInfo)))
      .reduce(RbsUnionTypeSignature::of)
      .orElse(null);
  }

  /**
   * Returns the union of all overloads' return types. For example, () -> Integer and (Integer) ->
   * String give Integer | String, and a single overload is returned unchanged. A null method name
   * ends in an empty result through getMethodContext.
   */
  private static @NotNull BiOptional<MethodContext, RbsTypeSignature> internalFindMethodReturnTypeSignature(@NotNull Project project,
                                                                                                            @NotNull SearchScope searchScope,
                                                                                                            @NotNull RPsiElement element,
                                                                                                            @Nullable String methodName) {
    MethodContext methodContext = getMethodContext(project, searchScope, element, methodName);
    if (methodContext == null) {
      return BiOptional.empty();
    }

    RbsContainerSymbol containerSymbol = methodContext.getContainerSymbol();
    RbsMethodSymbol methodSymbol = methodContext.getSymbol();
    Function<RbsTypeSignature, RbsTypeSignature> binding = containerSymbol.getTypeVariableBinding(project, searchScope)
      .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    RbsTypeSignature returnTypeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
      .map(signature -> signature.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
      .map(RbsProcTypeSignature::getReturnTypeSignature)
      .reduce(RbsUnionTypeSignature::of)
      .orElse(null);
    return BiOptional.of(methodContext, returnTypeSignature);
  }

  /**
   * Bridges from a method symbol to the element-based lookup. A PSI element that is not an
   * RPsiElement gives null.
   */
  private static @Nullable MethodContext getMethodContext(@NotNull RMethodSymbol methodSymbol, @NotNull Project project,
                                                          @NotNull SearchScope searchScope) {
    return methodSymbol.getPsiElement() instanceof RPsiElement element
           ? getMethodContext(project, searchScope, element, methodSymbol.getName())
           : null;
  }

  /**
   * Finds the first RBS method with the given name in the container that encloses the element.
   * Unlike the call lookup, it neither searches ancestors separately nor applies inlineInitialize.
   * It returns null on a null name, an unknown container or a missing method.
   */
  private static @Nullable MethodContext getMethodContext(@NotNull Project project, @NotNull SearchScope searchScope,
                                                          @NotNull RPsiElement element, @Nullable String methodName) {
    if (methodName == null) {
      return null;
    }

    RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyElement(project, searchScope, element);
    if (containerSymbol == null) {
      return null;
    }

    RbsMethodSymbol methodSymbol = containerSymbol.allChildren(project, searchScope)
      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
      .filter(child -> child.getName().equals(methodName))
      .findFirst()
      .orElse(null);
    if (methodSymbol == null) {
      return null;
    }
    return new MethodContext(containerSymbol, methodSymbol);
  }

  /**
   * Immutable pair of the container that was searched and the RBS method found in it. The
   * declaring container may differ from the searched one and is reached through the method symbol.
   * Only this class can create instances.
   */
  public static final class MethodContext {
    private final @NotNull RbsContainerSymbol myContainerSymbol;
    private final @NotNull RbsMethodSymbol mySymbol;

    private MethodContext(@NotNull RbsContainerSymbol containerSymbol, @NotNull RbsMethodSymbol symbol) {
      myContainerSymbol = containerSymbol;
      mySymbol = symbol;
    }

    public @NotNull RbsContainerSymbol getContainerSymbol() {
      return myContainerSymbol;
    }

    public @NotNull RbsMethodSymbol getSymbol() {
      return mySymbol;
    }
  }

  /**
   * Immutable pair of the searched container and the variable found in it. The symbol is typed as
   * RbsContainerVariableSymbol so that both the instance-variable lookup and the prefixed-field
   * lookup can return it.
   */
  public static final class VariableContext {
    private final @NotNull RbsContainerSymbol myContainerSymbol;
    private final @NotNull RbsContainerVariableSymbol mySymbol;

    private VariableContext(@NotNull RbsContainerSymbol containerSymbol, @NotNull RbsContainerVariableSymbol symbol) {
      myContainerSymbol = containerSymbol;
      mySymbol = symbol;
    }

    public @NotNull RbsContainerSymbol getContainerSymbol() {
      return myContainerSymbol;
    }

    public @NotNull RbsContainerVariableSymbol getSymbol() {
      return mySymbol;
    }
  }

  /**
   * Extends the method pair with the matched overload, after binding and resolution. Instances are
   * created only by findBlockCallTypeSignature.
   */
  public static final class CallContext {
    private final @NotNull RbsContainerSymbol myContainerSymbol;
    private final @NotNull RbsMethodSymbol mySymbol;
    private final @NotNull RbsProcTypeSignature myMatchingTypeSignature;

    private CallContext(@NotNull RbsContainerSymbol containerSymbol, @NotNull RbsMethodSymbol symbol,
                        @NotNull RbsProcTypeSignature matchingTypeSignature) {
      myContainerSymbol = containerSymbol;
      mySymbol = symbol;
      myMatchingTypeSignature = matchingTypeSignature;
    }

    public @NotNull RbsContainerSymbol getContainerSymbol() {
      return myContainerSymbol;
    }

    /**
     * Type variables in this signature have already been substituted, and its names have already
     * been resolved.
     */
    public @NotNull RbsProcTypeSignature getMatchingTypeSignature() {
      return myMatchingTypeSignature;
    }

    public @NotNull RbsMethodSymbol getSymbol() {
      return mySymbol;
    }
  }
}
