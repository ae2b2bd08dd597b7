/*
 * Produces syntax-highlighted HTML for JavaScript documentation by wrapping a name, type or
 * function signature in a small fake snippet ("var name: T" or "function NAME(...)"). The snippet
 * is parsed as a throwaway PSI file, annotated with a semantic colour for the resolved name and
 * with dialect keyword colours, and the requested offset range is rendered with the global colour
 * scheme. Types are first written with numbered placeholder tokens, and TextPlaceholder objects
 * later swap each token for a linked type string inside the HTML. getHolderText must therefore
 * feed the fake text before restoreText runs on the result. When highlighting yields null, callers
 * fall back to plain text with type links.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSPresentableTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.editor.richcopy.HtmlSyntaxInfoUtil;
import com.intellij.openapi.editor.richcopy.SyntaxInfoBuilder;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSHtmlHighlightingUtil {

  /**
   * Tokens placed into the fake snippet in place of type text and declared names; they are later
   * replaced inside the produced HTML.
   */
  public static final String TYPE_PLACEHOLDER = "$$Type$$";
  public static final String NAME_PLACEHOLDER = "$$Name$$";
  /**
   * Joins a name and its type, both in the fake snippet and in the plain-text fallback.
   */
  public static final String TYPE_SEPARATOR = ": ";
  public static final String STYLE_ITALIC = "font-style:italic;";
  /**
   * Removed from every rendered fragment by readHtmlText, so highlighted text carries no bold
   * style.
   */
  public static final String STYLE_BOLD = "font-weight:bold;";

  /**
   * Renders text between startOffset and endOffset of the parsed fake file using the global
   * scheme; iterator, when non-null, adds the annotation ranges as extra colouring.
   */
  @Nullable
  public static String tryGetHtmlHighlighting(@NotNull PsiFile fakeFile, @NotNull String text,
                                              @Nullable SyntaxInfoBuilder.RangeIterator iterator, int startOffset, int endOffset) {
    EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    return readHtmlText(HtmlSyntaxInfoUtil.getHtmlContent(fakeFile, text, iterator, scheme, startOffset, endOffset));
  }

  /**
   * Variant for bare text without a PSI file; used when only a name is highlighted, from offset 0
   * up to endOffset.
   */
  @Nullable
  private static String tryGetHtmlHighlighting(@NotNull String text,
                                               @NotNull SyntaxInfoBuilder.RangeIterator iterator, int endOffset) {
    EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    return readHtmlText(HtmlSyntaxInfoUtil.getHtmlContent(text, iterator, scheme, endOffset));
  }

  /**
   * A null fragment stays null; otherwise every occurrence of the bold declaration is stripped.
   */
  @Nullable
  private static String readHtmlText(@Nullable CharSequence text) {
    return text == null
           ? null
           : text.toString().replace(STYLE_BOLD, "");
  }

  /**
   * Core pipeline: parse fakeText in the given language, collect name and keyword annotations,
   * then render. It returns null in dumb mode, for empty text or on any failure, which callers
   * treat as "use the plain fallback".
   */
  @Nullable
  private static CharSequence tryGetHtmlHighlighting(@NotNull PsiElement elementOrContext, @NotNull String fakeText,
                                                     @NotNull Language language, @Nullable TextRange identifierRange,
                                                     int startOffset, int endOffset) {
    if (DumbService.isDumb(elementOrContext.getProject()) || StringUtil.isEmpty(fakeText)) {
      return null;
    }

    try {
      // The file is created with the event system off and not marked as a copy, so it stays
      // detached from the project's files.
      PsiFile fakeFile = PsiFileFactory.getInstance(elementOrContext.getProject()).createFileFromText(
        "dummy", language, fakeText, false, false);
      AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(fakeFile));
      // The name colour comes from resolving the real element, not the fake file; identifierRange
      // only says where in fakeText that colour is placed.
      if (identifierRange != null) {
        highlightName(elementOrContext, holder, identifierRange, language);
      }
      highlightSemanticKeywords(fakeFile, holder, language);
      var iterator = createAnnotationsRangeIterator(holder, startOffset, endOffset);
      return tryGetHtmlHighlighting(fakeFile, fakeText, iterator, startOffset, endOffset);
    }
    catch (ProcessCanceledException pce) {
      throw pce;
    }
    catch (Exception e) {
      // Failures are logged with the text involved and turned into null, so documentation still
      // renders unhighlighted.
      Logger.getInstance(JSExampleDocBuilderInfo.class).error("Cannot process html highlighting for: " + fakeText, e);
      return null;
    }
  }

  /**
   * Asks the semantic highlighter what colour the resolved element deserves, passing the element
   * as both reference and target. Only when it yields info is a single info annotation created
   * over identifierRange, carrying that info's attribute key.
   */
  private static void highlightName(@NotNull PsiElement elementOrContext,
                                    @NotNull AnnotationHolderImpl holder,
                                    @NotNull TextRange identifierRange, @NotNull Language language) {
    JSHighlighter highlighter = JSAnnotatingVisitor.getHighlighter(language);
    var info = JSSemanticHighlightingUtil.buildHighlightForResolveResult(elementOrContext, elementOrContext, highlighter);
    if (info != null) {
      var annotation = holder.createInfoAnnotation(identifierRange, null);
      annotation.setTextAttributes(info.getType());
    }
  }

  /**
   * Public entry that chooses the highlighting language from the element; see
   * getLanguageForHighlighting.
   */
  @Nullable
  public static CharSequence tryGetHtmlHighlighting(@NotNull PsiElement element,
                                                    @NotNull String fakeText,
                                                    @Nullable TextRange identifierRange,
                                                    int startOffset, int endOffset) {
    return tryGetHtmlHighlighting(element, fakeText, getLanguageForHighlighting(element), identifierRange, startOffset, endOffset);
  }

  /**
   * Adapts the holder's annotations to the range iterator the HTML renderer consumes, returning
   * null when nothing was annotated. Annotations are sorted by start and kept only when wholly
   * inside [startOffset, endOffset]; e.g. with range 4..10, an annotation at 4..7 is kept and one
   * at 8..12 is dropped.
   */
  @Nullable
  private static SyntaxInfoBuilder.RangeIterator createAnnotationsRangeIterator(@NotNull AnnotationHolderImpl holder,
                                                                                int startOffset, int endOffset) {
    if (holder.isEmpty()) {
      return null;
    }
    var annotations = StreamEx.of(holder)
      .sorted(Comparator.comparing(el -> el.getStartOffset()))
      .filter(el -> startOffset <= el.getStartOffset() && el.getEndOffset() <= endOffset)
      .toList();
    return new SyntaxInfoBuilder.RangeIterator() {
      // Starts before the first element, so the consumer must call advance before reading a range.
      int index = -1;

      @Override
      public boolean atEnd() {
        // True once index reaches the last element; with an empty filtered list size() - 1 is -1,
        // so the iterator reports its end immediately.
        return index >= annotations.size() - 1;
      }

      @Override
      public void advance() {
        index++;
      }

      @Override
      public int getRangeStart() {
        var annotation = get();
        return annotation == null ? 0 : annotation.getStartOffset();
      }

      @Override
      public int getRangeEnd() {
        var annotation = get();
        return annotation == null ? 0 : annotation.getEndOffset();
      }

      @Override
      public TextAttributes getTextAttributes() {
        var annotation = get();
        // Returns the default attributes of the annotation's key rather than attributes resolved
        // against a scheme.
        return annotation == null ? null : annotation.getTextAttributes().getDefaultAttributes();
      }

      private Annotation get() {
        return annotations.size() > index ? annotations.get(index) : null;
      }

      @Override
      public void dispose() {
        annotations.clear();
      }
    };
  }

  /**
   * Only JavaScript dialects get keyword annotations; for other languages the holder gains nothing
   * here.
   */
  private static void highlightSemanticKeywords(@NotNull PsiFile fakeFile, @NotNull AnnotationHolderImpl holder,
                                                @NotNull Language language) {
    if (language instanceof JSLanguageDialect) {
      var optionHolder = ((JSLanguageDialect)language).getOptionHolder();
      var visitor = JSAnalysisHandlersFactory.forLanguage(language).createKeywordHighlighterVisitor(holder, optionHolder);
      fakeFile.accept(visitor);
    }
  }

  /**
   * Returns "any" with an identity restore for a null type. Otherwise each JSTypeImpl met while
   * building presentable text is replaced by placeHolderPrefix plus a running number, so the first
   * becomes $$Type$$1 and the second $$Type$$2, and each is remembered for restoreText.
   */
  @NotNull
  public static JSHtmlHighlightingUtil.TextPlaceholder getTypeTextPlaceholder(@Nullable JSType type, boolean hasFiredEvents, @NotNull String placeHolderPrefix) {
    if (type == null) {
      return new JSHtmlHighlightingUtil.TextPlaceholder() {
        @NotNull
        @Override
        public String getHolderText() {
          return "any";
        }

        @Override
        public CharSequence restoreText(@NotNull CharSequence text) {
          return text;
        }
      };
    }
    Map<String, JSTypeImpl> replacements = new HashMap<>();
    AtomicInteger counter = new AtomicInteger();
    JSPresentableTypeTextStringBuilder builder = new JSPresentableTypeTextStringBuilder() {
      @Override
      public boolean startProcessType(@NotNull JSType type) {
        // When checkLimit fails, this type and its children are not written.
        if (!checkLimit()) {
          return false;
        }
        // concrete types become numbered placeholders, later restored as linked type strings
        if (type instanceof JSTypeImpl) {
          String replacement = placeHolderPrefix + counter.incrementAndGet();
          replacements.put(replacement, (JSTypeImpl)type);
          append(replacement);
          // Returning false keeps the builder from also writing the type's own text after the
          // token.
          return false;
        }
        return super.startProcessType(type);
      }
    };
    // Text is built eagerly, so replacements is complete before getHolderText or restoreText is
    // ever called.
    type.buildTypeText(JSType.TypeTextFormat.PRESENTABLE, builder);
    return new JSHtmlHighlightingUtil.TextPlaceholder() {
      @NotNull
      @Override
      public String getHolderText() {
        return builder.getResult();
      }

      @Override
      public CharSequence restoreText(@NotNull CharSequence text) {
        // Each token is swapped for the linked type string; only its first occurrence in the text
        // is replaced.
        for (Map.Entry<String, JSTypeImpl> entry : replacements.entrySet()) {
          String key = entry.getKey();
          JSTypeImpl value = entry.getValue();
          text = replaceSubSequence(text, key, getSimpleTypeStringWithLinks(value, hasFiredEvents));
        }
        return text;
      }
    };
  }

  /**
   * Highlights a bare name by resolving context and colouring offsets 0..name.length(). It returns
   * null when no annotation was produced, so an unresolved name gives no HTML.
   */
  @Nullable
  public static String tryGetHtmlHighlightingForName(@NotNull PsiElement context, @NotNull String name) {
    AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(context.getContainingFile()));
    TextRange range = new TextRange(0, name.length());
    highlightName(context, holder, range, getLanguageForHighlighting(context));
    var iterator = createAnnotationsRangeIterator(holder, 0, name.length());
    if (iterator != null) {
      try {
        return tryGetHtmlHighlighting(name, iterator, name.length());
      }
      catch (ProcessCanceledException pce) {
        throw pce;
      }
      catch (Exception e) {
        Logger.getInstance(JSExampleDocBuilderInfo.class).error("Cannot process html highlighting for: " + name, e);
        return null;
      }
    }
    return null;
  }

  /**
   * Wraps a literal: holder goes into the fake text and restoreText puts originalText back at
   * holder's first occurrence.
   */
  @NotNull
  public static JSHtmlHighlightingUtil.TextPlaceholder createSimpleHolder(@NotNull String originalText, @NotNull String holder) {
    return new JSHtmlHighlightingUtil.TextPlaceholder() {
      @NotNull
      @Override
      public CharSequence getHolderText() {
        return holder;
      }

      @Override
      public CharSequence restoreText(@NotNull CharSequence text) {
        return replaceSubSequence(text, holder, originalText);
      }
    };
  }

  /**
   * Replaces only the first match of oldText; text without a match is returned unchanged.
   */
  @NotNull
  private static CharSequence replaceSubSequence(@NotNull CharSequence text,
                                                 @NotNull String oldText,
                                                 @NotNull String newText) {
    int index = StringUtil.indexOf(text, oldText);
    if (index >= 0) {
      text = StringUtil.replaceSubSequence(text, index, index + oldText.length(), newText);
    }
    return text;
  }

  /**
   * Example: name "count" with a type written as one JSTypeImpl gives fakeText "var count:
   * $$Type$$1", startOffset 4 and a name range of 4..9, so the rendered HTML omits "var ". Names
   * that are not Java identifiers, dumb mode or a null result use the plain fallback.
   */
  @NotNull
  public static CharSequence getElementHtmlHighlighting(@NotNull PsiElement element,
                                                        @NotNull String name,
                                                        @Nullable JSType type) {
    if (!DumbService.isDumb(element.getProject()) && StringUtil.isJavaIdentifier(name)) {
      JSHtmlHighlightingUtil.TextPlaceholder placeholder = getTypeTextPlaceholder(type, false, TYPE_PLACEHOLDER);
      String prefix = "var ";
      // With a null type no separator is added to the snippet, whereas the fallback below always
      // appends ": any".
      String fakeText = prefix + name + (type == null ? "" : TYPE_SEPARATOR + placeholder.getHolderText());
      int startOffset = prefix.length();
      int endOffset = fakeText.length();
      var range = TextRange.create(prefix.length(), prefix.length() + name.length());
      CharSequence result = tryGetHtmlHighlighting(element, fakeText, range, startOffset, endOffset);
      if (result != null) {
        return placeholder.restoreText(result);
      }
    }
    return name + TYPE_SEPARATOR + getSimpleTypeStringWithLinks(type, false);
  }

  /**
   * The name in the snippet is NAME_PLACEHOLDER, so the declaration is parsed the same way
   * whatever form qName has; with "function " the name range is 9..17. Placeholders in
   * argumentsAndReturn are restored in the order of holders.
   */
  @NotNull
  public static CharSequence getFunctionHtmlHighlighting(@NotNull JSFunctionItem functionItem,
                                                         @NotNull String qName,
                                                         @NotNull CharSequence argumentsAndReturn,
                                                         @NotNull List<TextPlaceholder> holders) {
    String prefix = "function ";
    String fakeText = prefix + NAME_PLACEHOLDER + argumentsAndReturn;
    int startOffset = prefix.length();
    int endOffset = fakeText.length();
    var range = TextRange.create(prefix.length(), prefix.length() + NAME_PLACEHOLDER.length());
    CharSequence result = tryGetHtmlHighlighting(functionItem, fakeText, range, startOffset, endOffset);
    if (result != null) {
      result = replaceSubSequence(result, NAME_PLACEHOLDER, qName);
    }
    else {
      result = qName + argumentsAndReturn;
    }
    for (TextPlaceholder holder : holders) {
      result = holder.restoreText(result);
    }
    return result;
  }

  /**
   * Without a context only linked plain text is produced. With one, the snippet "var $$Name$$:
   * <type>" starts rendering at 14, so only the type part appears, and no name range is passed,
   * leaving just keyword colouring.
   */
  @NotNull
  public static CharSequence getTypeHtmlHighlighting(@Nullable JSType type, @Nullable PsiElement context, boolean hasFiredEvents) {
    if (context == null) {
      return getSimpleTypeStringWithLinks(type, hasFiredEvents);
    }
    JSHtmlHighlightingUtil.TextPlaceholder placeholder = getTypeTextPlaceholder(type, hasFiredEvents, TYPE_PLACEHOLDER);
    String prefix = "var " + NAME_PLACEHOLDER + TYPE_SEPARATOR;
    String fakeText = prefix + placeholder.getHolderText();
    int startOffset = prefix.length();
    int endOffset = fakeText.length();
    CharSequence result = tryGetHtmlHighlighting(context, fakeText, null, startOffset, endOffset);
    if (result != null) {
      result = placeholder.restoreText(result);
    }
    else {
      result = getSimpleTypeStringWithLinks(type, hasFiredEvents);
    }
    return result;
  }

  /**
   * Plain fallback rendering of a type through the link-producing builder; a null type reads
   * "any".
   */
  @NotNull
  private static String getSimpleTypeStringWithLinks(@Nullable JSType type, boolean hasFiredEvents) {
    if (type == null) {
      return "any";
    }
    JSLinkTypeTextStringBuilder builder = new JSLinkTypeTextStringBuilder(hasFiredEvents);
    type.buildTypeText(JSType.TypeTextFormat.PRESENTABLE, builder);
    return builder.getResult();
  }

  /**
   * Plain JavaScript contexts are parsed as the Flow dialect, which accepts the ": type"
   * annotations used in the fake snippets; other contexts keep their own language.
   */
  @NotNull
  private static Language getLanguageForHighlighting(@NotNull PsiElement context) {
    return DialectDetector.isJavaScript(context)
           ? JavaScriptSupportLoader.FLOW_JS
           : context.getLanguage();
  }

  /**
   * Pairs text to place in a fake snippet with a way to turn that text back into the intended
   * output after highlighting.
   */
  public interface TextPlaceholder {
    @NotNull
    CharSequence getHolderText();

    CharSequence restoreText(@NotNull CharSequence text);
  }
}
