/*
 * Converts RBS type signatures into Ruby types with nilability, and checks each result by
 * presentable name, by nilability, or by identity with shared singletons such as the empty type.
 * Every conversion uses a project whose services come from the plugin descriptor registry, plus an
 * all-project scope built from that project. The convert helper passes no context type. The
 * keyword and type variable test instead calls the converter with an explicit context, so that
 * self, instance and container variables have something to resolve against.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ruby.rbs.psi.data.RbsBooleanLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsNilLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsOptionalTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsStringLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTupleTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeVariableReferenceSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ThreeState;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.Type;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeWithNilability;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RUnionType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RubyTypeProvider;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RubyVariance;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.REmptyType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RProcType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RSymbolTypeImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RBS type signatures built here become Ruby types with nilability. */
class RbsRubyTypeConverterTest {
  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
  /**
   * Only getService is overridden: it asks the registry for the service at the "project" level, so
   * the services the converter looks up come from the registered plugin descriptors.
   */
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return registry.getService(this, serviceClass, "project");
    }
  };
  /**
   * Field initializers run in textual order, so project must be declared above this line;
   * otherwise the scope would be built from null.
   */
  private final GlobalSearchScope scope = GlobalSearchScope.allScope(project);

  /**
   * Gives a class symbol whose FQN with nesting is just the given name; it serves as the class of
   * the context type and as the symbol handed to the type provider.
   */
  private static Symbol classSymbol(String name) {
    return new Symbol() {
      @Override
      public @NotNull FQN getFQNWithNesting() {
        return () -> name;
      }

      @Override
      public Type getType() {
        return Type.CLASS;
      }
    };
  }

  /**
   * Uses the overload that takes no context type, so self, instance and type variables have
   * nothing to resolve against.
   */
  private RTypeWithNilability convert(RbsTypeSignature signature) {
    return RbsRubyTypeConverter.convert(project, scope, signature, null);
  }

  /**
   * Reads the name of the inner type only, so nilability has to be checked separately.
   */
  private static String name(RTypeWithNilability type) {
    return type.getType().getPresentableName();
  }

  @Test
  void namesLiteralsAndNilability() {
    // A plain qualified name keeps its name and is reported as never nil.
    RTypeWithNilability string = convert(new RbsQualifiedNameTypeSignature(RbsFqns.STRING_FQN));
    assertEquals("String", name(string));
    assertEquals(ThreeState.NO, string.getCanBeNil());

    RTypeWithNilability optional = convert(new RbsOptionalTypeSignature(
      new RbsQualifiedNameTypeSignature(RbsFqns.ARRAY_FQN, List.of(new RbsQualifiedNameTypeSignature(RbsFqns.INTEGER_FQN)))));
    assertEquals("Array[Integer]", name(optional));
    assertEquals(ThreeState.YES, optional.getCanBeNil());

    // Literals widen to their class: the string literal "s" becomes String, and false becomes
    // FalseClass.
    assertEquals("String", name(convert(new RbsStringLiteralSignature("s"))));
    assertEquals("FalseClass", name(convert(new RbsBooleanLiteralSignature(false))));
    // NilClass does not become a class type but the shared empty type, which is why identity is
    // checked here.
    assertSame(REmptyType.INSTANCE, convert(new RbsQualifiedNameTypeSignature(RbsFqns.NIL_CLASS_FQN)).getType());
    // A tuple becomes an Array with one type argument per element, in order, so Integer and the
    // string literal give Array[Integer, String].
    assertEquals("Array[Integer, String]", name(convert(new RbsTupleTypeSignature(List.of(
      new RbsQualifiedNameTypeSignature(RbsFqns.INTEGER_FQN), new RbsStringLiteralSignature("s"))))));
  }

  @Test
  void unionWithNilKeepsTheEmptyTypeAndIsNilable() {
    // The union keeps its members in the order given, Foo::Bar first and then nil as the empty
    // type, and the nil member makes the result YES.
    RTypeWithNilability type = convert(RbsUnionTypeSignature.of(
      new RbsQualifiedNameTypeSignature(Fqn.of("Foo", "Bar")), RbsNilLiteralSignature.INSTANCE));
    assertEquals(ThreeState.YES, type.getCanBeNil());
    RUnionType union = assertInstanceOf(RUnionType.class, type.getType());
    assertEquals(2, union.getTypes().size());
    assertEquals("Foo::Bar", union.getTypes().get(0).getPresentableName());
    assertSame(REmptyType.INSTANCE, union.getTypes().get(1));
  }

  @Test
  void keywordsAndTypeVariablesResolveAgainstTheContextType() {
    // The context is Box with a single covariant type argument, Symbol, which is obtained through
    // the same converter.
    RType context = new RSymbolTypeImpl(classSymbol("Box"), List.of(Pair.create(RubyVariance.COVARIANT, convert(
      new RbsQualifiedNameTypeSignature(RbsFqns.SYMBOL_FQN)).getType())));
    // Both refer to container variables: Elem points at index 0, which the context has, and Other
    // points at index 1, which it lacks.
    var elem = new RbsTypeVariableReferenceSignature(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, "Elem", 0);
    var missing = new RbsTypeVariableReferenceSignature(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, "Other", 1);

    assertEquals("Symbol", name(RbsRubyTypeConverter.convert(project, scope, context, elem, null)));
    // A variable past the context's arguments gives the EMPTY constant rather than null.
    assertEquals(RTypeWithNilability.EMPTY, RbsRubyTypeConverter.convert(project, scope, context, missing, null));
    // Both self and instance give back the context object itself.
    assertSame(context, RbsRubyTypeConverter.convert(project, scope, context, RbsKeywordTypeSignature.SELF, null).getType());
    assertSame(context, RbsRubyTypeConverter.convert(project, scope, context, RbsKeywordTypeSignature.INSTANCE, null).getType());
    // keywords with no Ruby counterpart give no type
    assertNull(convert(RbsKeywordTypeSignature.UNTYPED));
    // Without a context, self also gives null.
    assertNull(convert(RbsKeywordTypeSignature.SELF));
  }

  @Test
  void procParametersKeepTheirKindsAndUnconvertibleTypesBecomeEmpty() {
    // A proc with a required positional Integer named n and an optional keyword key of type
    // untyped, returning void; the two Parameter constructors take the name and the type in
    // different orders.
    var proc = new RbsProcTypeSignature(
      List.of(new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REQUIRED,
                                                 new RbsQualifiedNameTypeSignature(RbsFqns.INTEGER_FQN), "n"),
              new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.KEYWORD_OPTIONAL, "key",
                                                 RbsKeywordTypeSignature.UNTYPED, null)),
      RbsKeywordTypeSignature.VOID);

    RProcType type = assertInstanceOf(RProcType.class, convert(proc).getType());

    // Each parameter keeps its kind and name. The expected Integer type comes from the same
    // converter, and untyped becomes the empty type.
    assertEquals(List.of(new RProcType.Parameter(RProcType.ParameterType.POSITIONAL_REQUIRED, "n", convert(
                           new RbsQualifiedNameTypeSignature(RbsFqns.INTEGER_FQN)).getType()),
                         new RProcType.Parameter(RProcType.ParameterType.KEYWORD_OPTIONAL, "key", REmptyType.INSTANCE)),
                 type.getParameters());
    // As a return type, void becomes the empty type. A proc built without a block has no block
    // type.
    assertSame(REmptyType.INSTANCE, type.getReturnType());
    assertNull(type.getBlockType());
  }

  @Test
  void typeProviderJoinedThroughTheDescriptorGivesNothingWithoutTypeParameters() {
    // The provider is found by class among the extension point's registrations, and the test fails
    // if the descriptor registers none.
    RubyTypeProvider provider = RubyTypeProvider.EP_NAME.findExtensionOrFail(RbsRubyTypeProvider.class);
    // A class symbol with an empty type argument list gives no type.
    assertNull(provider.createTypeBySymbol(classSymbol("Plain"), List.of()));
    assertTrue(RubyTypeProvider.EP_NAME.getExtensionList().contains(provider));
  }
}
