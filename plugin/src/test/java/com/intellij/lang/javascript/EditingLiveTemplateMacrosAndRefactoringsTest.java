/*
 * Tests JavaScript plugin pieces by looking up registered extensions through
 * PluginDescriptorRegistry, or by building handlers and panels directly, then driving them with
 * PSI elements made by TestElements.of from maps of method name to returned value. Macros are run
 * through calculateResult with a lambda ExpressionContext. The usage view listener is run through
 * beforeUsageAdded and isExcludedByDefault. The punctuation panel goes through reset, isModified
 * and apply in that order. The Extract handlers get a dialog factory whose dialogs record their
 * class on show. Each test builds its own objects, so no state passes between tests.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.findUsages.JSUsageViewElementsListener;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.extractSuper.JSExtractInterfaceHandler;
import com.intellij.lang.javascript.refactoring.extractSuper.JSExtractSuperClassHandler;
import com.intellij.lang.javascript.formatter.punctuation.JSCodeStylePunctuationPanel;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewPresentation;
import com.intellij.usages.impl.UsageViewElementsListener;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static org.junit.jupiter.api.Assertions.*;

/** The live-template macro that suggests a variable's name and the usage view listener that flags dynamic usages, as the descriptor registers them, the punctuation tab of the code-style page and the checks of Extract Superclass and Extract Interface. */
class EditingLiveTemplateMacrosAndRefactoringsTest {
  /**
   * Instantiates every extension of the live-template macro point through the registry, casts each
   * to Macro and keeps the first whose getName equals the name. If none matches, orElseThrow
   * throws NoSuchElementException, so a macro that is not registered fails the test here.
   */
  private static Macro registeredMacro(String name) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.liveTemplateMacro").stream()
      .map(registry::getInstance).map(Macro.class::cast)
      .filter(macro -> name.equals(macro.getName())).findFirst().orElseThrow();
  }

  private static Macro suggestVariableNameMacro() {
    return registeredMacro("jsSuggestVariableName");
  }

  /** A scope that declares elements of the given names to every walk that passes it. */
  private static PsiElement scopeDeclaring(String... names) {
    // The scope answers processDeclarations by handing the processor passed as its first argument
    // one JSNamedElement per name, with the initial resolve state. It returns true, which to a PSI
    // walk means processing may go on.
    InvocationHandler handler = (proxy, method, args) -> {
      if (method.getName().equals("processDeclarations")) {
        for (String name : names) {
          ((PsiScopeProcessor)args[0]).execute(TestElements.of(JSNamedElement.class, Map.of("getName", name)), ResolveState.initial());
        }
        return true;
      }
      // Proxy sends equals, hashCode and toString through the handler too, so they are answered
      // here: equality by identity, hashCode 0 and the text "scope".
      if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "scope";
      // Default interface methods run their own bodies. Every other method returns null, which
      // Proxy cannot turn into a primitive return value, so the macro must only call
      // object-returning methods here apart from processDeclarations.
      return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
    };
    return (PsiElement)Proxy.newProxyInstance(PsiElement.class.getClassLoader(), new Class<?>[]{PsiElement.class}, handler);
  }

  /** The text the macro gives where the template variable starts at the name of a variable of the type, in a scope declaring the names. */
  private static String suggestedName(String variableType, String... visibleNames) {
    // Builds the chain the macro walks upward: an IDENTIFIER token, its parent that holds the
    // name, then the variable giving the type string, whose parent is the scope declaring the
    // visible names.
    JSVariable variable = TestElements.of(JSVariable.class, Map.of("getTypeString", variableType, "getParent", scopeDeclaring(visibleNames)));
    PsiElement nameHolder = TestElements.of(PsiElement.class, Map.of("getParent", variable));
    ASTNode identifierNode = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.IDENTIFIER));
    PsiElement identifier = TestElements.of(PsiElement.class, Map.of("getNode", identifierNode, "getParent", nameHolder));
    // The lambda answers the context's one abstract method with the identifier, the element at
    // which the template variable starts.
    ExpressionContext context = () -> identifier;
    // The macro is given no argument expressions. Its Result turns into the suggested text through
    // toString.
    Result result = suggestVariableNameMacro().calculateResult(new Expression[0], context);
    return result.toString();
  }

  @Test
  void aVariableIsNamedAfterItsDeclaredTypeWithoutAnInterfacePrefix() {
    assertEquals("point", suggestedName("Point"));
    assertEquals("list", suggestedName("IList"));
    // an I followed by two capitals is part of the name, as is the I of a two-letter type
    assertEquals("iOError", suggestedName("IOError"));
    assertEquals("iA", suggestedName("IA"));
  }

  @Test
  void aTypeThatStartsLowerCaseGivesIAndATakenNameGetsTheFirstFreeNumber() {
    // A type that starts lower case such as "number" gives "i" instead of a name derived from the
    // type.
    assertEquals("i", suggestedName("number"));
    // "point" and "point1" are already declared, so numbering goes on to "point2". "other" takes
    // no part.
    assertEquals("point2", suggestedName("Point", "point", "point1", "other"));
  }

  @Test
  void awayFromATypedVariableTheNameIsObjMadeUnique() {
    // This element has only a parent, the scope declaring "obj", so the fallback "obj" is taken
    // and becomes "obj1".
    PsiElement notAnIdentifier = TestElements.of(PsiElement.class, Map.of("getParent", scopeDeclaring("obj")));
    ExpressionContext context = () -> notAnIdentifier;
    assertEquals("obj1", suggestVariableNameMacro().calculateResult(new Expression[0], context).toString());
  }

  private static UsageViewElementsListener usageViewListener() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Several plugins may register listeners on this point, so only the JavaScript plugin's
    // instance is kept.
    return registry.getExtensions("com.intellij.usageViewElementsListener").stream()
      .map(registry::getInstance).filter(JSUsageViewElementsListener.class::isInstance)
      .map(UsageViewElementsListener.class::cast).findFirst().orElseThrow();
  }

  /** A reference at the range (0,3) of its element that resolves to results of the given validity. */
  private static PsiReference referenceResolvingTo(boolean... validResults) {
    // Builds one ResolveResult per flag, each answering isValidResult with it. A flag list of
    // (true, false) gives one strict result and one loose one.
    ResolveResult[] results = new ResolveResult[validResults.length];
    for (int i = 0; i < validResults.length; i++) results[i] = TestElements.of(ResolveResult.class, Map.of("isValidResult", validResults[i]));
    // The range (0,3) matches the usage range built by usageOf, so the listener finds this
    // reference at that usage.
    return TestElements.of(PsiPolyVariantReference.class, Map.of("getRangeInElement", new TextRange(0, 3), "multiResolve", results));
  }

  /** The usage at the range (0,3) of a JavaScript element holding the references. */
  private static UsageInfo usageOf(PsiReference... references) {
    // Offsets 0 and 3 give the usage range, and false marks it as a code usage. The element
    // answers getReferences with the given references.
    return new UsageInfo(TestElements.of(JSElement.class, Map.of("getReferences", references)), 0, 3, false);
  }

  @Test
  void aUsageIsDynamicWhenTheOneReferenceAtItsRangeResolvesNotStrictly() {
    // One valid result and one invalid one make the single reference resolve loosely, which marks
    // the usage dynamic.
    UsageInfo loose = usageOf(referenceResolvingTo(true, false));
    usageViewListener().beforeUsageAdded(new UsageInfo2UsageAdapter(loose));
    assertTrue(loose.isDynamicUsage());

    UsageInfo strict = usageOf(referenceResolvingTo(true));
    usageViewListener().beforeUsageAdded(new UsageInfo2UsageAdapter(strict));
    assertFalse(strict.isDynamicUsage());

    // two references at the usage's range are ambiguous, and an ambiguous usage is not dynamic
    UsageInfo ambiguous = usageOf(referenceResolvingTo(false), referenceResolvingTo(false));
    usageViewListener().beforeUsageAdded(new UsageInfo2UsageAdapter(ambiguous));
    assertFalse(ambiguous.isDynamicUsage());
  }

  @Test
  void onlyTheRefactoringPreviewExcludesDynamicUsagesAtFirst() {
    UsageInfo loose = usageOf(referenceResolvingTo(false));
    loose.setDynamicUsage(true);
    // The preview gets the refactoring bundle's usage-view tab text, and the search view gets some
    // other text. The two asserts show that this tab text is what tells the preview apart from a
    // plain search.
    UsageViewPresentation preview = new UsageViewPresentation();
    preview.setTabText(RefactoringBundle.message("usageView.tabText"));
    UsageViewPresentation search = new UsageViewPresentation();
    search.setTabText("Usages of f");
    // Each lambda answers the view's only abstract method with its presentation.
    UsageView previewView = () -> preview;
    UsageView searchView = () -> search;
    assertTrue(usageViewListener().isExcludedByDefault(previewView, new UsageInfo2UsageAdapter(loose)));
    assertFalse(usageViewListener().isExcludedByDefault(searchView, new UsageInfo2UsageAdapter(loose)));

    // a usage not flagged as dynamic stays in, as does a flagged one whose reference now resolves strictly
    assertFalse(usageViewListener().isExcludedByDefault(previewView, new UsageInfo2UsageAdapter(usageOf(referenceResolvingTo(false)))));
    UsageInfo nowStrict = usageOf(referenceResolvingTo(true));
    nowStrict.setDynamicUsage(true);
    assertFalse(usageViewListener().isExcludedByDefault(previewView, new UsageInfo2UsageAdapter(nowStrict)));
  }

  private static JSCodeStylePunctuationPanel punctuationPanel(CodeStyleSettings settings) {
    // The panel takes its file type from this override, here plain JavaScript.
    return new JSCodeStylePunctuationPanel(JavascriptLanguage.INSTANCE, settings) {
      @Override
      protected FileType getFileType() {
        return JavaScriptFileType.INSTANCE;
      }
    };
  }

  @Test
  void thePunctuationTabWritesBackWhatItReadAndTellsOtherSettingsApart() {
    CodeStyleSettings stored = new CodeStyleSettings();
    JSCodeStyleSettings storedJs = stored.getCustomSettings(JSCodeStyleSettings.class);
    // All five options get values set on purpose, so writing them back can be checked one by one.
    storedJs.USE_DOUBLE_QUOTES = false;
    storedJs.FORCE_QUOTE_STYlE = true;
    storedJs.USE_SEMICOLON_AFTER_STATEMENT = false;
    storedJs.FORCE_SEMICOLON_STYLE = true;
    storedJs.ENFORCE_TRAILING_COMMA = JSCodeStyleSettings.TrailingCommaOption.WhenMultiline;
    JSCodeStylePunctuationPanel panel = punctuationPanel(stored);
    // reset loads the panel from the stored settings. Comparing against the same settings must
    // then report no change.
    panel.reset(stored);
    assertFalse(panel.isModified(stored));

    CodeStyleSettings defaults = new CodeStyleSettings();
    // Fresh settings differ from the loaded values in at least one option, so the panel reports a
    // modification before apply writes into them.
    assertTrue(panel.isModified(defaults));
    panel.apply(defaults);
    JSCodeStyleSettings written = defaults.getCustomSettings(JSCodeStyleSettings.class);
    assertFalse(written.USE_DOUBLE_QUOTES);
    assertTrue(written.FORCE_QUOTE_STYlE);
    assertFalse(written.USE_SEMICOLON_AFTER_STATEMENT);
    assertTrue(written.FORCE_SEMICOLON_STYLE);
    assertSame(JSCodeStyleSettings.TrailingCommaOption.WhenMultiline, written.ENFORCE_TRAILING_COMMA);
    // After apply, the panel and the written settings agree again.
    assertFalse(panel.isModified(defaults));

    // one option changed after the reset is a modification
    written.FORCE_SEMICOLON_STYLE = false;
    assertTrue(panel.isModified(defaults));
  }

  /** The classes an Extract refactoring opened its dialog for, when run on each element alone. */
  private static List<Object> dialogsOpenedOn(boolean superclass, PsiElement... elements) {
    List<Object> opened = new ArrayList<>();
    // The factory receives the class and the selected element. Its dialog records the class on
    // show instead of displaying anything, so a refused element shows up only as a missing entry.
    BiFunction<JSClass, Object, RefactoringDialog> factory = (aClass, selected) -> new RefactoringDialog() {
      @Override
      public void show() {
        opened.add(aClass);
      }
    };
    RefactoringActionHandler handler = superclass ? new JSExtractSuperClassHandler(factory) : new JSExtractInterfaceHandler(factory);
    for (PsiElement element : elements) {
      // Each element is handled in a call of its own against the default project with an empty
      // data context, so entries appear in the order of the elements.
      handler.invoke(ProjectManager.getInstance().getDefaultProject(), new PsiElement[]{element}, DataContext.EMPTY_CONTEXT);
    }
    return opened;
  }

  @Test
  void aSuperclassIsExtractedOnlyFromAClassAndAnInterfaceAlsoFromAnInterfaceButNeitherFromATypeAlias() {
    JSClass aClass = TestElements.of(JSClass.class, Map.of("getName", "C"));
    JSClass anInterface = TestElements.of(JSClass.class, Map.of("getName", "I", "isInterface", true));
    TypeScriptTypeAlias alias = TestElements.of(TypeScriptTypeAlias.class, Map.of("getName", "T"));
    PsiElement outsideAClass = TestElements.of(PsiElement.class, Map.of());
    PsiElement inClass = TestElements.of(PsiElement.class, Map.of("getParent", aClass));

    // Extract Superclass accepts the class itself and an element whose parent is that class,
    // giving aClass twice. The interface, the type alias and the element with no class parent open
    // nothing.
    assertEquals(List.of(aClass, aClass), dialogsOpenedOn(true, aClass, anInterface, alias, outsideAClass, inClass));
    // Extract Interface additionally accepts the interface, so three dialogs open in element
    // order.
    assertEquals(List.of(aClass, anInterface, aClass), dialogsOpenedOn(false, aClass, anInterface, alias, outsideAClass, inClass));

    // the refactorings run on exactly one element
    List<Object> opened = new ArrayList<>();
    new JSExtractSuperClassHandler((c, e) -> new RefactoringDialog() {
      @Override
      public void show() {
        opened.add(c);
      }
    }).invoke(ProjectManager.getInstance().getDefaultProject(), new PsiElement[]{aClass, aClass}, DataContext.EMPTY_CONTEXT);
    assertEquals(List.of(), opened);
  }

  /** A reference expression of the dotted text, each qualifier a reference of its own. */
  private static JSReferenceExpression reference(String text) {
    // Splits at the last dot and recurses on the part before it. "ns.Foo.bar" becomes name "bar"
    // with qualifier "ns.Foo", whose name is "Foo" with qualifier "ns", and "ns" has no qualifier.
    // getText gives the full dotted text at each level.
    int dot = text.lastIndexOf('.');
    return TestElements.of(JSReferenceExpression.class, dot < 0
                                                        ? Map.of("getText", text, "getReferencedName", text)
                                                        : Map.of("getText", text, "getReferencedName", text.substring(dot + 1),
                                                                 "getQualifier", reference(text.substring(0, dot))));
  }

  /** The class name the macro gives where the template starts right after the element. */
  private static String qualifiedClassNameAfter(PsiElement previous) {
    // The template starts at an element whose previous sibling is the given one. A null Result
    // means the macro found no name, and it is passed on as null.
    PsiElement atCaret = TestElements.of(PsiElement.class, Map.of("getPrevSibling", previous));
    ExpressionContext context = () -> atCaret;
    Result result = registeredMacro("jsQualifiedClassName").calculateResult(new Expression[0], context);
    return result == null ? null : result.toString();
  }

  private static JSExpressionStatement assignmentTo(String target) {
    // Nests the target as the macro reads it: statement, then assignment, then left operand
    // definition, then reference expression.
    JSDefinitionExpression definition = TestElements.of(JSDefinitionExpression.class, Map.of("getExpression", reference(target)));
    JSAssignmentExpression assignment = TestElements.of(JSAssignmentExpression.class, Map.of("getLOperand", definition));
    return TestElements.of(JSExpressionStatement.class, Map.of("getExpression", assignment));
  }

  @Test
  void theQualifiedClassNameIsTheOwnerOfTheMemberAssignedBeforeTheCaretWithoutItsPrototype() {
    // The owner of "bar" is its qualifier "ns.Foo".
    assertEquals("ns.Foo", qualifiedClassNameAfter(assignmentTo("ns.Foo.bar")));
    // Here the qualifier "ns.Foo.prototype" has "prototype" dropped, which gives "ns.Foo" again.
    assertEquals("ns.Foo", qualifiedClassNameAfter(assignmentTo("ns.Foo.prototype.bar")));
    // an unqualified target has no owner
    assertNull(qualifiedClassNameAfter(assignmentTo("x")));
    // a function declared before the caret names the class
    assertEquals("Point", qualifiedClassNameAfter(TestElements.of(JSFunction.class, Map.of("getName", "Point"))));
  }

  @Test
  void withoutAKnownDialectAnAccessTypeIsWrittenAsItsKeywordAndPackageLocalAsInternal() {
    // A null second argument stands for no known dialect, so each access type is written as its
    // plain keyword.
    assertEquals("private", JSChangeVisibilityUtil.accessTypeToCodeString(JSAttributeList.AccessType.PRIVATE, null));
    assertEquals("public", JSChangeVisibilityUtil.accessTypeToCodeString(JSAttributeList.AccessType.PUBLIC, null));
    assertEquals("internal", JSChangeVisibilityUtil.accessTypeToCodeString(JSAttributeList.AccessType.PACKAGE_LOCAL, null));
  }
}
