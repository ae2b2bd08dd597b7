/*
 * Checks four TypeScript editor services on PSI elements built from method-name answers. The
 * quick-navigate builder's initializer text and variable prefix come first, then the documentation
 * provider's generated @param lines and its handling of proxy elements. The auto-import options
 * page's checkboxes follow, and last the enum value inlay hints. The options page and the inlay
 * provider are found among registered plugin extensions rather than constructed, so their
 * registration is tested too. The enum case builds a four-field enum and traces hint offsets,
 * value notation and the hint's action text.
 */
package com.intellij.lang.typescript.documentation;

import com.intellij.codeInsight.hints.InlayHintsCollector;
import com.intellij.codeInsight.hints.InlayHintsSink;
import com.intellij.codeInsight.hints.NoSettings;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.editing.PresentationWithActions;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.typescript.editing.TypeScriptEnumValuesInlayProvider;
import com.intellij.lang.typescript.settings.JSImportOptionsProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.ui.components.JBCheckBox;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** TypeScript documentation and UI jobs: quick-navigate text of variables, the auto-import options page, enum value hints. */
class TypeScriptDocumentationImportOptionsAndEnumInlayTest {
  /**
   * Runs appendVariableInitializer on an empty buffer and returns only what it appended, so ""
   * means no initializer was shown. The cast fails for anything that is not a TypeScriptVariable.
   */
  private static String initializerShown(TypeScriptQuickNavigateBuilder builder, Object variable) {
    StringBuilder result = new StringBuilder();
    builder.appendVariableInitializer((TypeScriptVariable)variable, result);
    return result.toString();
  }

  @Test
  void quickNavigateShowsOnlyLiteralOrReferenceInitializersAndNoneForConstants() {
    TypeScriptQuickNavigateBuilder builder = new TypeScriptQuickNavigateBuilder();
    // Source text of a computed initializer; the assertions below show it is never what gets
    // printed.
    JSExpression call = TestElements.of(JSExpression.class, Map.of("getText", "compute()"));

    // With literal text "1", the builder writes " = 1" even though getInitializer also answers the
    // call.
    assertEquals(" = 1", initializerShown(builder, TestElements.of(TypeScriptVariable.class,
      Map.of("getLiteralOrReferenceInitializerText", "1", "getInitializer", call))));
    // a computed initializer has no literal text: TypeScript shows nothing where JavaScript would show its source
    assertEquals("", initializerShown(builder, TestElements.of(TypeScriptVariable.class, Map.of("getInitializer", call))));
    // a constant never shows its value
    assertEquals("", initializerShown(builder, TestElements.of(TypeScriptVariable.class,
      Map.of("isConst", true, "getLiteralOrReferenceInitializerText", "1"))));

    // fields and parameters are named without a declaring keyword
    assertEquals("", builder.getVarPrefix(TestElements.of(TypeScriptField.class, Map.of())));
    assertEquals("", builder.getVarPrefix(TestElements.of(JSParameter.class, Map.of())));
  }

  @Test
  void generatedParameterDocCarriesTheParameterTypeAndDocumentationFollowsProxiesToTheirBackingElement() {
    TypeScriptDocumentationProvider provider = new TypeScriptDocumentationProvider();
    Project project = ProjectManager.getInstance().getDefaultProject();
    // The expected line is built from the type's own presentable text, so the test does not depend
    // on how a number type prints.
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    StringBuilder typed = new StringBuilder();
    // The parameter answers getName, getJSType and getProject; the type ends up in braces between
    // @param and the name.
    provider.appendParameterDoc(typed, TestElements.of(JSParameter.class, Map.of("getName", "count", "getJSType", number, "getProject", project)));
    assertEquals("* @param {" + number.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + "} count", typed.toString());
    // with no type known, the plain JavaScript line
    StringBuilder untyped = new StringBuilder();
    provider.appendParameterDoc(untyped, TestElements.of(JSParameter.class, Map.of("getName", "count", "getProject", project)));
    assertEquals("* @param count", untyped.toString());

    // a reference to a proxy element is documented through the element behind it
    PsiElement backing = TestElements.of(PsiElement.class, Map.of());
    PsiElement proxy = TestElements.of(TypeScriptProxyImplicitElementWithBackingItem.class, Map.of("getBackingElement", backing));
    // resolve on this reference yields the proxy, and the proxy's getBackingElement yields the
    // plain element.
    JSReferenceExpression toProxy = TestElements.of(JSReferenceExpression.class, Map.of("resolve", proxy));
    // The caret element answers getContext with the reference. The provider follows it through
    // resolve and then through the proxy, and gives the backing element itself.
    assertSame(backing, provider.getCustomDocumentationElement(TestElements.of(Editor.class, Map.of()), TestElements.of(com.intellij.lang.javascript.psi.JSFile.class, Map.of()),
                                                                TestElements.of(PsiElement.class, Map.of("getContext", toProxy))));
    JSReferenceExpression toPlain = TestElements.of(JSReferenceExpression.class, Map.of("resolve", backing));
    // When the reference resolves straight to a plain element, there is nothing to follow and the
    // provider gives null.
    assertNull(provider.getCustomDocumentationElement(TestElements.of(Editor.class, Map.of()), TestElements.of(com.intellij.lang.javascript.psi.JSFile.class, Map.of()),
                                                      TestElements.of(PsiElement.class, Map.of("getContext", toPlain))));
  }

  /**
   * Depth-first walk that collects checkbox texts in component order. A JBCheckBox is itself a
   * Container, so its own children are walked as well.
   */
  private static void collectCheckBoxes(Container container, List<String> texts) {
    for (Component child : container.getComponents()) {
      if (child instanceof JBCheckBox) texts.add(((JBCheckBox)child).getText());
      if (child instanceof Container) collectCheckBoxes((Container)child, texts);
    }
  }

  @Test
  void registeredAutoImportOptionsPageOffersTheJavaScriptAndTypeScriptImportOptions() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // First registered auto-import options provider that is a JSImportOptionsProvider; orElseThrow
    // fails the test if none is registered.
    JSImportOptionsProvider provider = registry.getExtensions("com.intellij.autoImportOptionsProvider").stream()
      .map(registry::getInstance).filter(JSImportOptionsProvider.class::isInstance)
      .map(JSImportOptionsProvider.class::cast).findFirst().orElseThrow();
    List<String> options = new ArrayList<>();
    collectCheckBoxes(provider.createComponent(), options);
    // The expected order is the depth-first order of the checkboxes within the page's component
    // tree.
    assertEquals(List.of("Add ES6 imports on code completion", "Add TypeScript imports automatically", "On code completion",
                         "Show import popup", "Add unambiguous imports on the fly"), options);
  }

  /**
   * Builds an enum field whose name identifier covers one character ending at nameEnd, e.g. 17
   * gives TextRange(16, 17); each hint is then expected at that end offset. The answers are copied
   * into a HashMap because the given Map.of is immutable. The name, owner and project answers are
   * added after the copy, so they win over same-named entries.
   */
  private static TypeScriptEnumField enumField(Map<String, Object> answers, int nameEnd, TypeScriptEnum owner) {
    Project project = ProjectManager.getInstance().getDefaultProject();
    PsiElement name = TestElements.of(PsiElement.class, Map.of("getTextRange", new TextRange(nameEnd - 1, nameEnd)));
    Map<String, Object> all = new java.util.HashMap<>(answers);
    all.putAll(Map.of("getNameIdentifier", name, "getOwner", owner, "getProject", project));
    return TestElements.of(TypeScriptEnumField.class, all);
  }

  /**
   * A constant value that answers only getNumericValue, as a double.
   */
  private static EnumConstantValue number(double value) {
    return TestElements.of(EnumConstantValue.class, Map.of("getNumericValue", value));
  }

  @Test
  void registeredEnumHintsShowImplicitValuesInTheNotationOfTheNearestEarlierInitializer() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    TypeScriptEnumValuesInlayProvider provider = registry.getExtensions("com.intellij.codeInsight.inlayProvider").stream()
      .map(registry::getInstance).filter(TypeScriptEnumValuesInlayProvider.class::isInstance)
      .map(TypeScriptEnumValuesInlayProvider.class::cast).findFirst().orElseThrow();

    // enum Flags { None, Read = 0x10, Write, Label }: None and Write are implicit, Label's value is a string
    TypeScriptEnumField[] fields = new TypeScriptEnumField[4];
    // The array is filled after the enum is created, so every field's owner already answers
    // getFields with the full, filled array.
    TypeScriptEnum flags = TestElements.of(TypeScriptEnum.class, Map.of("getFields", fields));
    // Read's initializer text is hexadecimal, and this is the notation the later implicit field
    // follows.
    JSExpression hex = TestElements.of(JSExpression.class, Map.of("getText", "0x10"));
    // Name ends, which are also the hint offsets: None 17, Read 23, Write 37, Label 44.
    fields[0] = enumField(Map.of("getConstantValue", number(0)), 17, flags);
    fields[1] = enumField(Map.of("getInitializer", hex, "getConstantValue", number(16)), 23, flags);
    // Write's value 17 is written in Read's hexadecimal notation, which gives 0x11.
    fields[2] = enumField(Map.of("getConstantValue", number(17)), 37, flags);
    // Label's constant answers only getAsString, with the quotes already part of the text.
    fields[3] = enumField(Map.of("getConstantValue", TestElements.of(EnumConstantValue.class, Map.of("getAsString", "\"label\""))), 44, flags);

    List<String> hints = new ArrayList<>();
    List<Object> presentations = new ArrayList<>();
    // Records offset and presentation text for each hint, and keeps the presentation object so its
    // actions can be checked afterwards.
    InlayHintsSink sink = (offset, relatesToPrecedingText, presentation, placeAtTheEndOfLine) -> {
      hints.add(offset + ":" + presentation);
      presentations.add(presentation);
    };
    Editor editor = TestElements.of(Editor.class, Map.of());
    InlayHintsCollector collector = provider.getCollectorFor(TestElements.of(com.intellij.lang.javascript.psi.JSFile.class, Map.of()), editor, new NoSettings(), sink);
    // collect must return true for every field. Read has an explicit initializer and gets no hint,
    // so four fields give three hints.
    for (TypeScriptEnumField field : fields) assertTrue(collector.collect(field, editor, sink));

    // the first field has no earlier initializer: decimal; Write follows Read's hexadecimal notation
    assertEquals(List.of("17: = 0", "37: = 0x11", "44: = \"label\""), hints);
    // a click on the hint offers to write the value out
    assertEquals("Add explicit value '0x11'", ((PresentationWithActions)presentations.get(1)).getActions().get(0).getTemplateText());
  }
}
