/*
 * Element type for JavaScript embedded in another file's text. Its node is a lazy chameleon: text
 * is stored unparsed and only parsed when its contents are first needed. There are two parse
 * paths, one producing a full AST through TemplateDataElementType range handling and one producing
 * a light tree from the chameleon's text. Both choose a dialect with
 * JSEmbeddedContentImpl.getLanguageForParser and lex with a layered stripper lexer. Both then run
 * the JavaScript parser through doParseJS with this type as the root.
 */
package com.intellij.lang.javascript.types;

import com.intellij.embedding.EmbeddingElementType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.LighterLazyParseableNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSLanguageUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript._JSInHtmlStripper;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSEmbeddedContentStubImpl;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.psi.tree.ILightLazyParseableElementType;
import com.intellij.util.CharTable;
import com.intellij.util.diff.FlyweightCapableTreeStructure;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEmbeddedContentElementType extends JSStubElementType<JSEmbeddedContentStub, JSEmbeddedContent>
  implements EmbeddingElementType, ICustomParsingType, ILazyParseableElementTypeBase, ILightLazyParseableElementType,
             JEEmbeddedBlockElementType, TemplateDataElementType.TemplateAwareElementType {
  /**
   * An optional dialect fixed for this element type, or null. It is read through
   * getForcedLanguage.
   */
  @Nullable
  private final JSLanguageDialect myForcedLanguage;

  public JSEmbeddedContentElementType(@Nullable JSLanguageDialect forcedLanguage, @NotNull String externalIdPrefix) {
    // The debug name is the prefix followed by EMBEDDED_CONTENT; for example, the prefix "HTML_"
    // gives "HTML_EMBEDDED_CONTENT".
    super(externalIdPrefix + "EMBEDDED_CONTENT");
    myForcedLanguage = forcedLanguage;
  }

  @NotNull
  public TreeElement createTreeElement(@NotNull CharSequence text) {
    // The node holds raw text only. Parsing is deferred to parseContents when the lazy element is
    // first expanded.
    return new LazyParseableElement(this, text);
  }

  @NotNull
  public ASTNode parse(@NotNull CharSequence text, @NotNull CharTable table) {
    // The custom parsing hook does no parsing and just returns the lazy element, so the char table
    // goes unused.
    return createTreeElement(text);
  }

  /**
   * The base lexer runs the HTML stripper and merges adjacent XML_JS_TEXT_SET tokens into single
   * tokens. A second layer then re-lexes each XML_JS_TEXT token as JavaScript for the chosen
   * dialect.
   */
  protected Lexer createStripperLexer(Language baseLanguage) {
    LayeredLexer lexer = new LayeredLexer(
      new MergingLexerAdapter(new FlexAdapter(new _JSInHtmlStripper()), JSTokenTypes.XML_JS_TEXT_SET)
    );
    // A language that is not a JS dialect falls back to the default language level's dialect, so
    // an option holder is always available.
    JSLanguageDialect dialect = baseLanguage instanceof JSLanguageDialect ? ((JSLanguageDialect)baseLanguage) : JSLanguageLevel.DEFAULT.getDialect();
    DialectOptionHolder dialectOptionHolder = dialect.getOptionHolder();
    lexer.registerLayer(new JSFlexAdapter(dialectOptionHolder), JSTokenTypes.XML_JS_TEXT);
    return lexer;
  }

  @Override
  @Nullable
  public PsiElement construct(ASTNode node){
    return new JSEmbeddedContentImpl(node);
  }

  @Nullable
  public JSLanguageDialect getForcedLanguage() {
    return myForcedLanguage;
  }

  @Override
  @NotNull
  public JSEmbeddedContentStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSEmbeddedContentStubImpl(dataStream, parentStub, this);
  }

  @Override
  @NotNull
  public JSEmbeddedContentStub createStub(@NotNull JSEmbeddedContent psi, StubElement parentStub) {
    return new JSEmbeddedContentStubImpl(psi, parentStub, this);
  }

  public ASTNode parseContents(@NotNull final ASTNode chameleon) {
    final PsiElement parentElement = chameleon.getPsi();
    final PsiFile containingFile = parentElement.getContainingFile();

    final Project project = parentElement.getProject();
    // The parser dialect depends on this element type as well as on the containing file and
    // project.
    final JSLanguageDialect languageForParser = JSEmbeddedContentImpl.getLanguageForParser(this, containingFile, project);

    // Parsing goes through parseWithOuterAndRemoveRangesApplied, which supplies the characters the
    // lambda actually parses. Only the first child of the built root is returned, not the root
    // itself.
    ASTNode result = TemplateDataElementType.parseWithOuterAndRemoveRangesApplied(chameleon, languageForParser, charsToParse -> doParseCharSequence(chameleon, charsToParse, languageForParser, project));
    return result.getFirstChildNode();
  }

  @NotNull
  private ASTNode doParseCharSequence(@NotNull ASTNode chameleon,
                                      @NotNull CharSequence charsToParse,
                                      @NotNull Language languageForParser,
                                      @NotNull Project project) {
    final Lexer lexer = createStripperLexer(languageForParser);
    // The builder runs over charsToParse, not the chameleon's full text, so the range handling
    // applied by the caller carries into lexing and parsing.
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(project, chameleon, lexer, languageForParser, charsToParse);
    doParseJS(languageForParser, builder);
    return builder.getTreeBuilt();
  }

  @NotNull
  public FlyweightCapableTreeStructure<LighterASTNode> parseContents(@NotNull LighterLazyParseableNode chameleon) {
    final PsiFile containingFile = chameleon.getContainingFile();
    // A light node may have no containing file, and the project can only be reached through that
    // file here, so a null file stops at this assertion.
    assert containingFile != null : "Let's add LighterLazyParseableNode#getProject() method";
    final Project project = containingFile.getProject();
    final JSLanguageDialect languageForParser = JSEmbeddedContentImpl.getLanguageForParser(this, containingFile, project);
    final Lexer lexer = createStripperLexer(languageForParser);
    // The light path lexes the chameleon's own text directly, with no outer-range step as in the
    // AST path.
    final PsiBuilder builder = PsiBuilderFactory.getInstance()
      .createBuilder(project, chameleon, lexer, languageForParser, chameleon.getText());

    doParseJS(languageForParser, builder);
    // This returns a flyweight light tree instead of an ASTNode.
    return builder.getLightTree();
  }

  private void doParseJS(@NotNull Language languageForParser, @NotNull PsiBuilder builder) {
    JavaScriptParser<?, ?, ?, ?> parser = JSLanguageUtil.createJSParser(languageForParser, builder);
    // The parser's dialect is stored on the builder under JS_DIALECT_KEY before parsing starts, so
    // anything that reads the builder during parseJS can find it. Passing this element type to
    // parseJS makes it the root type of the parsed tree.
    builder.putUserData(JavaScriptParserBase.JS_DIALECT_KEY, parser.getDialect());
    parser.parseJS(this);
  }
}
