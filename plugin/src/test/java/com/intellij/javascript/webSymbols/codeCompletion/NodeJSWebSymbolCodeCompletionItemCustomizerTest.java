/*
 * Checks how the completion customizer registered for JS web symbols sets item icons. iconOf
 * builds a completion item for a symbol with a given preset icon, runs it through the customizer
 * for a namespace and kind, and returns the resulting icon. Symbols have no PSI source and carry
 * only a kind property. For the "js" namespace with properties or symbols, an item without an icon
 * gets the icon of its kind, while a preset icon, a missing kind, another kind or another
 * namespace leave it as it was.
 */
package com.intellij.javascript.webSymbols.codeCompletion;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.psi.PsiElement;
import com.intellij.webSymbols.PsiSourcedWebSymbol;
import com.intellij.webSymbols.WebSymbol;
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItem;
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItemCustomizer;
import com.intellij.webSymbols.js.WebSymbolJsKind;
import icons.JavaScriptPsiIcons;
import org.junit.jupiter.api.Test;

import javax.swing.Icon;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The customizer as the descriptor registers it: icons of JS properties and symbols by their kind. */
class NodeJSWebSymbolCodeCompletionItemCustomizerTest {
  /**
   * Taken from the extension point, so the test covers the registration as well as the class.
   */
  private static final WebSymbolCodeCompletionItemCustomizer CUSTOMIZER =
    WebSymbolCodeCompletionItemCustomizer.EP_NAME.findExtensionOrFail(JSWebSymbolCodeCompletionItemCustomizer.class);

  /** A symbol from no PSI source whose "kind" property is the given kind (none for null). */
  private static PsiSourcedWebSymbol symbol(WebSymbolJsKind kind) {
    // Source and type are null, so the customizer can only go by the kind property.
    return new PsiSourcedWebSymbol() {
      @Override public PsiElement getSource() { return null; }
      @Override public Map<String, Object> getProperties() { return kind == null ? Map.of() : Map.of("kind", kind); }
      @Override public Object getType() { return null; }
    };
  }

  /**
   * A PsiElement built by a dynamic proxy whose handler returns null for every call, passed as the
   * completion location.
   */
  private static final PsiElement LOCATION = (PsiElement)java.lang.reflect.Proxy.newProxyInstance(
    PsiElement.class.getClassLoader(), new Class<?>[]{PsiElement.class}, (proxy, method, args) -> null);

  private static Icon iconOf(String namespace, String kind, WebSymbol symbol, Icon preset) {
    // The item is named "name" at offset 0; preset is the icon it starts with, null for none.
    WebSymbolCodeCompletionItem item = WebSymbolCodeCompletionItem.create("name", 0, symbol, preset, null);
    return CUSTOMIZER.customize(item, null, namespace, kind, LOCATION).getIcon();
  }

  @Test
  void jsPropertiesAndSymbolsGetTheIconOfTheirKind() {
    // Enum and Module map to TypeScript icons, Variable to the plain variable icon.
    assertSame(JavaScriptPsiIcons.Classes.Typescript_Enum, iconOf("js", "properties", symbol(WebSymbolJsKind.Enum), null));
    assertSame(JavaScriptPsiIcons.Classes.Typescript_Module, iconOf("js", "symbols", symbol(WebSymbolJsKind.Module), null));
    assertSame(AllIcons.Nodes.Variable, iconOf("js", "symbols", symbol(WebSymbolJsKind.Variable), null));
    // Interface and Namespace take the interface and class icons of the JS icon provider looked up
    // for a null language.
    assertSame(JSIconProvider.getForLanguage(null).getInterfaceIcon(), iconOf("js", "symbols", symbol(WebSymbolJsKind.Interface), null));
    assertSame(JSIconProvider.getForLanguage(null).getClassIcon(), iconOf("js", "symbols", symbol(WebSymbolJsKind.Namespace), null));
  }

  @Test
  void aPresetIconAMissingKindAndOtherNamespacesOrKindsLeaveTheItemAlone() {
    // The item already has an icon, so the Method kind does not replace it.
    assertSame(AllIcons.Nodes.Property, iconOf("js", "properties", symbol(WebSymbolJsKind.Method), AllIcons.Nodes.Property));
    assertNull(iconOf("js", "properties", symbol(null), null));
    assertNull(iconOf("js", "events", symbol(WebSymbolJsKind.Method), null));
    WebSymbolCodeCompletionItem item = WebSymbolCodeCompletionItem.create("name", 0, symbol(WebSymbolJsKind.Method), null, null);
    // Outside the js namespace the very same item object comes back, not a copy.
    assertSame(item, CUSTOMIZER.customize(item, null, "html", "properties", LOCATION));
  }
}
