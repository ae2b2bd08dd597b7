/*
 * Checks how the SpEL language support is wired into the platform and how some of its PSI pieces
 * behave. The language, highlighter, file type, brace matcher and color settings page are looked
 * up through the same language and extension registries the IDE uses, and compared to the plugin's
 * singletons. A small hand-built AST, made from Node objects linked by first and next, drives the
 * inline map entry's key and value lookup and its visitor dispatch. The injector and the
 * static-field inspection are run on stubs that must produce no injection and no problem.
 */
package com.intellij.spring.el;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.BracePair;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.jsp.el.ELLanguage;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.spring.el.highlighting.SpringELColorSettingsPage;
import com.intellij.spring.el.highlighting.SpringELHighlighter;
import com.intellij.spring.el.inspections.SpringElStaticFieldInjectionInspection;
import com.intellij.spring.el.lexer.SpringELTokenType;
import com.intellij.spring.el.psi.SpringELExpression;
import com.intellij.spring.el.psi.SpringELGeneratedVisitor;
import com.intellij.spring.el.psi.SpringELInlineMapEntry;
import com.intellij.spring.el.psi.impl.SpringELExpressionImpl;
import com.intellij.spring.el.psi.impl.SpringELInlineMapEntryImpl;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class SpringELLanguageTest {
  @Test
  void spelIsAKindOfElWithItsHighlighterAndFileType() {
    assertEquals("SpEL", SpringELLanguage.INSTANCE.getID());
    assertTrue(SpringELLanguage.INSTANCE.isKindOf(ELLanguage.INSTANCE));
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(SpringELLanguage.INSTANCE, null, null);
    assertInstanceOf(SpringELHighlighter.class, highlighter);
    // A second lookup must return the very same highlighter instance.
    assertSame(highlighter, SyntaxHighlighterFactory.getSyntaxHighlighter(SpringELLanguage.INSTANCE, null, null), "created once");

    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The file type extension is found by its "SpEL" name attribute and must be the file type
    // singleton itself.
    Object fileType = registry.getInstance(registry.getExtensions("com.intellij.fileType").stream()
                                             .filter(r -> "SpEL".equals(r.attributes.get("name"))).findFirst().orElseThrow());
    assertSame(SpringELFileType.INSTANCE, fileType);
    assertSame(SpringELLanguage.INSTANCE, SpringELFileType.INSTANCE.getLanguage());
  }

  @Test
  void tokenTypesBelongToSpelExceptTheElLiterals() {
    assertSame(SpringELLanguage.INSTANCE, SpringELTokenType.SPEL_IDENTIFIER.getLanguage());
    // String literal tokens belong to the base EL language, not to SpEL.
    assertSame(ELLanguage.INSTANCE, SpringELTokenType.SPEL_STRING_LITERAL.getLanguage());
    assertTrue(SpringELTokenType.SPEL_STRING_LITERALS.contains(SpringELTokenType.SPEL_ESCAPED_STRING_LITERAL));
    assertTrue(SpringELTokenType.SELECTIONS.contains(SpringELTokenType.SPEL_LAST_MATCHING));
    assertFalse(SpringELTokenType.OPERATIONS.contains(SpringELTokenType.SPEL_PLUS));
  }

  @Test
  void braceMatcherPairsBracketsParenthesesAndCurlies() {
    PairedBraceMatcher matcher =
      new LanguageExtension<PairedBraceMatcher>("com.intellij.lang.braceMatcher").forLanguage(SpringELLanguage.INSTANCE);
    assertInstanceOf(SpringELPairedBraceMatcher.class, matcher);
    List<String> pairs = new ArrayList<>();
    for (BracePair pair : matcher.getPairs()) {
      assertFalse(pair.isStructural());
      pairs.add(pair.getLeftBraceType() + " " + pair.getRightBraceType());
    }
    assertEquals(List.of("SPEL_LBRACKET SPEL_RBRACKET", "SPEL_LPARENTH SPEL_RPARENTH", "SPEL_L_CURLY SPEL_R_CURLY"), pairs);
    // The construct start is the opening brace offset unchanged, e.g. 7 gives 7; the file argument
    // may be null.
    assertEquals(7, matcher.getCodeConstructStart(null, 7));
  }

  @Test
  void inlineMapEntryTakesKeyAndValueFromItsChildExpressions() {
    // Tree: ENTRY has children KEY, SPEL_COLON and VALUE; only KEY and VALUE are expression nodes,
    // so the entry must pick them as key and value and skip the colon.
    Node key = new Node("KEY", true);
    Node colon = new Node("SPEL_COLON", false);
    Node value = new Node("VALUE", true);
    key.next = colon;
    colon.next = value;
    Node entryNode = new Node("ENTRY", false);
    entryNode.first = key;
    SpringELInlineMapEntryImpl entry = new SpringELInlineMapEntryImpl(entryNode);
    assertSame(key.getPsi(), entry.getKeyExpression());
    assertSame(value.getPsi(), entry.getValueExpression());

    // With a single expression child the key is found and the value is null.
    Node lonely = new Node("KEY", true);
    Node incomplete = new Node("ENTRY", false);
    incomplete.first = lonely;
    SpringELInlineMapEntryImpl partial = new SpringELInlineMapEntryImpl(incomplete);
    assertSame(lonely.getPsi(), partial.getKeyExpression());
    assertNull(partial.getValueExpression());
  }

  @Test
  void inlineMapEntryDispatchesToTheGeneratedVisitor() {
    SpringELInlineMapEntryImpl entry = new SpringELInlineMapEntryImpl(new Node("ENTRY", false));
    List<String> seen = new ArrayList<>();
    // The generated visitor gets visitELInlineMapEntry, while a plain element visitor falls back
    // to visitElement; the list order shows both calls happened in turn.
    entry.accept(new SpringELGeneratedVisitor() {
      @Override
      public void visitELInlineMapEntry(@NotNull SpringELInlineMapEntry o) {
        seen.add("entry");
      }
    });
    entry.accept(new PsiElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        seen.add("element");
      }
    });
    assertEquals(List.of("entry", "element"), seen);
  }

  @Test
  void colorSettingsPageMapsEveryDemoTag() {
    ColorSettingsPage page = (ColorSettingsPage)PluginDescriptorRegistry.getInstance().getInstance(
      PluginDescriptorRegistry.getInstance().getExtensions("com.intellij.colorSettingsPage").stream()
        .filter(r -> SpringELColorSettingsPage.class.getName().equals(r.getClassName())).findFirst().orElseThrow());
    assertEquals(18, page.getAttributeDescriptors().length);
    Map<String, TextAttributesKey> tags = page.getAdditionalHighlightingTagToDescriptorMap();
    // Each opening tag in the demo text must have an entry in the tag map; closing tags do not
    // match because "/" is not a word character.
    Matcher matcher = Pattern.compile("<(\\w+)>").matcher(page.getDemoText());
    while (matcher.find()) assertTrue(tags.containsKey(matcher.group(1)), matcher.group(1));
    assertSame(SpringELHighlighter.SPEL_BRACES, tags.get("bracesWorkaround"));
  }

  @Test
  void nothingIsInjectedOrReportedWithoutTheSpringLibrary() {
    SpringElInjector injector = new SpringElInjector();
    // Injection is offered into XML attribute values and Java literal expressions, in that order.
    assertEquals(List.of(XmlAttributeValue.class, PsiLiteralExpression.class), injector.elementsToInjectIn());
    // Any call on this registrar fails the test, so even a SpEL-looking literal such as "#{1}"
    // must not be injected into.
    MultiHostRegistrar registrar = (MultiHostRegistrar)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{MultiHostRegistrar.class}, (proxy, method, args) -> fail("injected"));
    injector.getLanguagesToInject(registrar, new PsiLiteralExpression() {
      @Override
      public Object getValue() {
        return "#{1}";
      }
    });

    PsiField field = new PsiField() {
      @Override
      public @NotNull PsiType getType() {
        return new PsiType() {
        };
      }
    };
    InspectionManager manager = new InspectionManager(ProjectManager.getInstance().getDefaultProject());
    // A field whose type is an anonymous PsiType yields no problem descriptors, shown by the null
    // result.
    assertNull(new SpringElStaticFieldInjectionInspection().checkField(field, manager, true));
  }

  /** A syntax node; expression nodes stand for SpEL expressions. */
  private static final class Node implements ASTNode {
    private final IElementType myType;
    private final PsiElement myPsi;
    /**
     * Child and sibling links are plain mutable fields set by the test; null ends the chain.
     */
    Node first;
    Node next;

    Node(String type, boolean expression) {
      // The element type is made with Language.ANY under the given debug name, e.g. "KEY".
      myType = new IElementType(type, Language.ANY);
      // Expression nodes get a SpEL expression PSI so map entries can find them; other nodes get a
      // generic wrapper.
      myPsi = expression ? new SpringELExpressionImpl(this) : new ASTWrapperPsiElement(this);
    }

    @Override
    public @NotNull IElementType getElementType() {
      return myType;
    }

    @Override
    public PsiElement getPsi() {
      return myPsi;
    }

    @Override
    public ASTNode getFirstChildNode() {
      return first;
    }

    @Override
    public ASTNode getTreeNext() {
      return next;
    }
  }
}
