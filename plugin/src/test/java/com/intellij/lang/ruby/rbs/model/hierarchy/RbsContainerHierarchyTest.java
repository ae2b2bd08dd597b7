/*
 * Tests RBS container ancestry and the mapping of container children. Ancestor lists run from the
 * container itself outward: a class without a declared superclass goes on to Object then
 * BasicObject, a module reaches Object through its default self type, and a singleton walks the
 * singletons of each ancestor before Class and its ancestors. The composite hierarchy mapper turns
 * aliases, attributes and module methods into method and instance variable symbols, and
 * inlineInitialize decides whether Class#new is passed on. Expected symbols are built fresh and
 * compared with equals, so symbol equality goes by value, not identity.
 */
package com.intellij.lang.ruby.rbs.model.hierarchy;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The RBS container hierarchy: implicit superclasses, lookup order and the child mappers the descriptor joins. */
class RbsContainerHierarchyTest {
  /**
   * Default project and a scope covering all of it; every hierarchy call here takes both.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private final SearchScope scope = GlobalSearchScope.allScope(project);

  private static RbsClassSymbol cls(String name) {
    return new RbsClassSymbol(Fqn.of(name));
  }

  /**
   * The container's full ancestor list, starting with the container itself.
   */
  private List<RbsContainerSymbol> allAncestors(RbsContainerSymbol container) {
    return new ArrayList<>(container.allAncestors(project, scope).toList());
  }

  @Test
  void classWithoutDeclaredSuperclassInheritsObjectThenBasicObject() {
    // Foo has no declared superclass, so the chain is Foo, Object, BasicObject; BasicObject's own
    // chain is just itself.
    assertEquals(List.of(cls("Foo"), cls("Object"), cls("BasicObject")), allAncestors(cls("Foo")));
    assertEquals(List.of(cls("BasicObject")), allAncestors(cls("BasicObject")));
    // superAncestors leaves out the container itself: for Foo it is Object then BasicObject.
    assertEquals(List.of(cls("Object"), cls("BasicObject")), cls("Foo").superAncestors(project, scope).toList());
  }

  @Test
  void moduleDefaultsToObjectSelfType() {
    RbsModuleSymbol module = new RbsModuleSymbol(Fqn.of("Util"));
    // A module without a declared self type gets Object, which also puts Object and BasicObject
    // after the module in its ancestors.
    assertEquals(List.of(cls("Object")), module.getSelfTypeSymbols(project, scope));
    assertEquals(List.of(module, cls("Object"), cls("BasicObject")), allAncestors(module));
  }

  @Test
  void singletonChainEndsInClass() {
    // The singleton of BasicObject has Class as superclass, ending the singleton chain; a module's
    // singleton has Module instead.
    assertEquals(cls("Class"), new RbsSingletonSymbol(cls(RbsFqns.BASIC_OBJECT_FQN.join())).getSuperclassSymbol(project, scope));
    assertEquals(cls("Module"), new RbsSingletonSymbol(new RbsModuleSymbol(Fqn.of("Util"))).getSuperclassSymbol(project, scope));
    // Six entries: the singletons of Foo, Object and BasicObject, then Class, Object and
    // BasicObject.
    assertEquals(List.of(new RbsSingletonSymbol(cls("Foo")), new RbsSingletonSymbol(cls("Object")),
                         new RbsSingletonSymbol(cls("BasicObject")), cls("Class"), cls("Object"), cls("BasicObject")),
                 allAncestors(new RbsSingletonSymbol(cls("Foo"))));
  }

  @Test
  void aliasesOfAliasesBecomeMethodsWithTheVisibilityOfTheirTarget() {
    RbsClassSymbol foo = cls("Foo");
    RbsMethodSymbol run = new RbsMethodSymbol(RbsVisibility.PRIVATE_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION, foo, "run");
    RbsMethodAliasSymbol start = new RbsMethodAliasSymbol(RbsDeclarationType.INSTANCE_DECLARATION, foo, "start", "run");
    RbsMethodAliasSymbol go = new RbsMethodAliasSymbol(RbsDeclarationType.INSTANCE_DECLARATION, foo, "go", "start");
    RbsMethodAliasSymbol dangling = new RbsMethodAliasSymbol(RbsDeclarationType.INSTANCE_DECLARATION, foo, "stop", "missing");

    // Children are mixed: go aliases start, start aliases run, and stop aliases missing, a name
    // with no method.
    List<? extends Symbol> mapped = List.copyOf(RbsContainerHierarchyMapper.getComposite()
                                                  .mapChildren(project, scope, foo, List.of(go, run, start, dangling)));

    // Nothing is dropped, not even the dangling alias; each child comes out as a method symbol.
    assertEquals(4, mapped.size());
    for (Symbol symbol : mapped) {
      assertInstanceOf(RbsMethodSymbol.class, symbol);
    }
    // Output keeps the input order, and each alias takes its own name, not its target's.
    assertEquals(List.of("go", "run", "start", "stop"), mapped.stream().map(it -> ((RbsMethodSymbol)it).getName()).toList());
    // go reaches run through start and takes run's PRIVATE visibility, as does start; stop's
    // target is missing, so it is PUBLIC.
    assertEquals(List.of(RbsVisibility.PRIVATE_VISIBILITY, RbsVisibility.PRIVATE_VISIBILITY, RbsVisibility.PRIVATE_VISIBILITY,
                         RbsVisibility.PUBLIC_VISIBILITY),
                 mapped.stream().map(it -> ((RbsMethodSymbol)it).getVisibility()).toList());
    // The method made from go keeps the alias as its original declaration.
    assertEquals(go, ((RbsMethodSymbol)mapped.get(0)).getOriginalDeclaration());
  }

  @Test
  void attributesAndModuleMethodsAreExpanded() {
    RbsModuleSymbol util = new RbsModuleSymbol(Fqn.of("Util"));
    RbsAttributeSymbol accessor = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsAttributeType.ATTRIBUTE_ACCESSOR,
                                                         RbsDeclarationType.INSTANCE_DECLARATION, util, "name", false);
    RbsModuleMethodSymbol helper = new RbsModuleMethodSymbol(util, "helper");

    Collection<? extends Symbol> instanceSide = RbsContainerHierarchyMapper.getComposite()
      .mapChildren(project, scope, util, List.of(accessor, helper));
    // On the instance side the accessor name yields a reader name, a writer name= and an instance
    // variable name, in that order, and the module method helper becomes a private instance
    // method.
    assertEquals(List.of(
      new RbsMethodSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION, util, "name"),
      new RbsMethodSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION, util, "name="),
      new RbsInstanceVariableSymbol(RbsDeclarationType.INSTANCE_DECLARATION, util, "name"),
      new RbsMethodSymbol(RbsVisibility.PRIVATE_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION, util, "helper")
    ), List.copyOf(instanceSide));

    Collection<? extends Symbol> singletonSide = RbsContainerHierarchyMapper.getComposite()
      .mapChildren(project, scope, new RbsSingletonSymbol(util), List.of(helper));
    // Seen from the module's singleton, helper becomes a public singleton method instead.
    assertEquals(List.of(new RbsMethodSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsDeclarationType.SINGLETON_DECLARATION, util, "helper")),
                 List.copyOf(singletonSide));
  }

  @Test
  void classNewIsReplacedByInitializeOnlyForSingletons() {
    RbsMethodSymbol classNew = new RbsMethodSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION,
                                                   cls("Class"), "new");
    List<RbsMethodSymbol> passed = new ArrayList<>();

    // Foo declares no initialize, so nothing stands for Class#new
    RbsContainerSymbolUtil.inlineInitialize(project, scope, new RbsSingletonSymbol(cls("Foo"))).accept(classNew, passed::add);
    assertEquals(List.of(), passed);

    // For the class itself rather than its singleton, Class#new passes through unchanged, so the
    // shared list now holds it once.
    RbsContainerSymbolUtil.inlineInitialize(project, scope, cls("Foo")).accept(classNew, passed::add);
    assertEquals(List.of(classNew), passed);
  }
}
