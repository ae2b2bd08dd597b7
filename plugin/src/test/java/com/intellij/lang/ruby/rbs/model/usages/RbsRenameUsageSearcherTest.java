/*
 * Checks RBS rename in two steps. First, RbsSymbolRenameTargetFactory turns a symbol into a rename
 * target of the right kind, and second, RbsRenameUsageSearcher turns that target into search
 * requests. Both are created directly here, not taken from the extension points. The helpers read
 * a target's text search strings and the texts its text targets produce for a new name. Classes,
 * attribute readers and writers, attribute-generated symbols, plain methods and module methods are
 * covered, as well as a target from outside RBS.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Symbol;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.api.RenameTarget;
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters;
import com.intellij.refactoring.rename.api.RenameUsageSearcher;
import com.intellij.refactoring.rename.api.ReplaceTextTarget;
import com.intellij.refactoring.rename.api.ReplaceTextTargetContext;
import com.intellij.refactoring.rename.symbol.SymbolRenameTargetFactory;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** RBS rename: a symbol becomes a rename target, and the target becomes search requests. */
class RbsRenameUsageSearcherTest {
  /**
   * Every target and every set of parameters in this class is built for the default project.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  // 009's copy of the rename targets; the descriptor registers 097's (RbsDelegatingRenameTargetTest)
  private RenameTarget renameTarget(Symbol symbol) {
    // requireNonNull makes the test fail at once if the factory has no target for the symbol.
    return Objects.requireNonNull(new RbsSymbolRenameTargetFactory().renameTarget(project, symbol));
  }

  private RenameUsageSearcher searcher() {
    return new RbsRenameUsageSearcher();
  }

  /**
   * The parameters always search the whole project for the given target.
   */
  private RenameUsageSearchParameters parameters(RenameTarget target) {
    return new RenameUsageSearchParameters() {
      @Override
      public @NotNull Project getProject() {
        return project;
      }

      @Override
      public @NotNull RenameTarget getTarget() {
        return target;
      }

      @Override
      public @NotNull SearchScope getSearchScope() {
        return GlobalSearchScope.allScope(project);
      }
    };
  }

  private static List<String> searchStrings(RenameTarget target) {
    // The cast throws for a target that is not an RBS search rename target, so it is used only on
    // targets already known to be one.
    return ((RbsSearchRenameTarget<?>)target).getTextSearchRequests().stream().map(SearchRequest::getSearchString).toList();
  }

  /**
   * Each text target's mapper is applied to the same new name, keeping the order of the text
   * targets.
   */
  private static List<String> renamedTexts(RenameTarget target, String newName) {
    return target.textTargets(ReplaceTextTargetContext.IN_PLAIN_TEXT).stream()
      .map(ReplaceTextTarget::getUsageTextByName)
      .map(mapper -> mapper.apply(newName))
      .toList();
  }

  @Test
  void classTargetSearchesDeclarationsAndItsNameAndRenamesOnlyTheLastComponent() {
    // Fqn.of with two parts builds the class Foo::Bar.
    RenameTarget target = renameTarget(new RbsClassSymbol(Fqn.of("Foo", "Bar")));

    assertInstanceOf(RbsContainerSearchRenameTarget.class, target);
    assertEquals("Bar", target.getTargetName());
    // one query of the declarations, one word search per reference search string
    assertEquals(2, searcher().collectSearchRequests(parameters(target)).size());
    assertEquals(List.of("Bar", "Foo::Bar"), searchStrings(target));
    // Only the last component is replaced: "Bar" gives "Baz" and "Foo::Bar" gives "Foo::Baz".
    assertEquals(List.of("Baz", "Foo::Baz"), renamedTexts(target, "Baz"));
  }

  @Test
  void otherTargetsGetNoRequests() {
    // A minimal target that is not of any RBS target type.
    RenameTarget foreign = new RenameTarget() {
      @Override
      public @NotNull com.intellij.model.Pointer<? extends RenameTarget> createPointer() {
        return com.intellij.model.Pointer.hardPointer(this);
      }

      @Override
      public @NotNull String getTargetName() {
        return "x";
      }

      @Override
      public com.intellij.platform.backend.presentation.@NotNull TargetPresentation presentation() {
        return com.intellij.platform.backend.presentation.TargetPresentation.builder("x").presentation();
      }
    };
    // The RBS searcher adds nothing for a target of another kind.
    assertTrue(searcher().collectSearchRequests(parameters(foreign)).isEmpty());
  }

  @Test
  void attributeWriterIsSearchedWithItsEqualsSign() {
    RbsAttributeSymbol writer = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsAttributeType.ATTRIBUTE_WRITER,
                                                       RbsDeclarationType.INSTANCE_DECLARATION, new RbsClassSymbol(Fqn.of("Foo")),
                                                       "name", false);
    RenameTarget target = renameTarget(writer);

    assertInstanceOf(RbsAttributeSearchRenameTarget.class, target);
    // References are looked up only under the writer's "name=".
    assertEquals(Set.of("name="), ((RbsSearchRenameTarget<?>)target).getReferenceSearchStrings());
    assertEquals(List.of("name=", "Foo#name=", "Foo.name=", "@name"), searchStrings(target));
    // The new name "title" takes the same suffix, qualifiers and "@" as the old one.
    assertEquals(List.of("title=", "Foo#title=", "Foo.title=", "@title"), renamedTexts(target, "title"));
  }

  @Test
  void attributeReaderOverridingItsVariableLeavesTheVariableAlone() {
    RbsAttributeSymbol reader = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsAttributeType.ATTRIBUTE_READER,
                                                       RbsDeclarationType.INSTANCE_DECLARATION, new RbsClassSymbol(Fqn.of("Foo")),
                                                       "name", true);
    RenameTarget target = renameTarget(reader);

    // With the last constructor argument true, no "@name" form is searched or rewritten.
    assertEquals(List.of("name", "Foo#name", "Foo.name"), searchStrings(target));
    assertEquals(List.of("title", "Foo#title", "Foo.title"), renamedTexts(target, "title"));
  }

  @Test
  void generatedMethodsAreRenamedThroughTheSymbolThatMadeThem() {
    RbsAttributeSymbol accessor = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsAttributeType.ATTRIBUTE_ACCESSOR,
                                                         RbsDeclarationType.INSTANCE_DECLARATION, new RbsClassSymbol(Fqn.of("Foo")),
                                                         "name", false);
    // getDynamicSymbols is asked over the whole project for the symbols the accessor generates.
    List<? extends Symbol> generated = accessor.getDynamicSymbols(project, GlobalSearchScope.allScope(project));
    // name, name= and @name all rename the attribute
    assertEquals(3, generated.size());
    for (Symbol symbol : generated) {
      RenameTarget target = renameTarget(symbol);
      assertInstanceOf(RbsAttributeSearchRenameTarget.class, target);
      // Each generated symbol's target wraps the accessor itself, so renaming any of them renames
      // the attribute.
      assertEquals(accessor, ((RbsSearchRenameTarget<?>)target).getTarget());
    }

    RbsMethodSymbol plain = new RbsMethodSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION,
                                                new RbsClassSymbol(Fqn.of("Foo")), "run");
    RenameTarget methodTarget = renameTarget(plain);
    assertInstanceOf(RbsMethodSearchRenameTarget.class, methodTarget);
    // A plain method has no "=" or "@" forms, only the bare and the two qualified ones.
    assertEquals(List.of("run", "Foo#run", "Foo.run"), searchStrings(methodTarget));
  }

  @Test
  void moduleMethodReferencesResolveToBothOfItsMethods() {
    RbsModuleSymbol module = new RbsModuleSymbol(Fqn.of("Util"));
    RbsModuleMethodSymbol moduleMethod = new RbsModuleMethodSymbol(module, "helper");
    RenameTarget target = renameTarget(moduleMethod);

    assertInstanceOf(RbsModuleMethodSearchRenameTarget.class, target);
    List<? extends Symbol> targets = ((RbsSearchRenameTarget<?>)target).getReferenceTargets();
    // List equality makes the order matter: the private instance method comes first, then the
    // public singleton method.
    assertEquals(List.of(
      new RbsMethodSymbol(RbsVisibility.PRIVATE_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION, module, "helper"),
      new RbsMethodSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsDeclarationType.SINGLETON_DECLARATION, module, "helper")
    ), targets);
  }
}
