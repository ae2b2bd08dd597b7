package com.intellij.lang.javascript.linter.jshint;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.linter.RangeBlinker;
import com.intellij.lang.javascript.linter.option.OptionEnumVariant;
import com.intellij.lang.javascript.linter.option.OptionTypes;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diff.impl.ComparisonPolicy;
import com.intellij.openapi.diff.impl.fragments.Fragment;
import com.intellij.openapi.diff.impl.fragments.LineFragment;
import com.intellij.openapi.diff.impl.highlighting.FragmentSide;
import com.intellij.openapi.diff.impl.processing.TextCompareProcessor;
import com.intellij.openapi.diff.impl.util.TextDiffTypeEnum;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.diff.FilesTooBigForDiffException;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSHintOptionsAsCommentView implements Disposable {
  @NotNull private final JComponent myComponent;
  @NotNull private final EditorEx myEditor;
  @NotNull private final RangeBlinker myRangeBlinker;
  /**
   * The last text handed to setText. It is null until the first call, so the first display
   * produces an empty diff and nothing blinks.
   */
  @Nullable private CommentText myPrevText = null;

  public JSHintOptionsAsCommentView() {
    myEditor = createEditor();
    myRangeBlinker = new RangeBlinker(myEditor);
    // Registering the blinker as a child ties its disposal to this view's disposal.
    Disposer.register(this, myRangeBlinker);
    myComponent = new JPanel(new BorderLayout(0, 0));
    myComponent.add(myEditor.getComponent(), BorderLayout.CENTER);
    Insets insets = new Insets(IdeBorderFactory.TITLED_BORDER_TOP_INSET, 0, 0, 0);
    myComponent.setBorder(IdeBorderFactory.createTitledBorder("JavaScript comment directive", false, insets));
  }

  @NotNull
  private static EditorEx createEditor() {
    EditorFactory editorFactory = EditorFactory.getInstance();
    // The document starts empty and is read-only so the user cannot type into the preview;
    // replaceText lifts the flag only while swapping the text.
    Document editorDocument = editorFactory.createDocument("");
    editorDocument.setReadOnly(true);
    EditorEx editor = (EditorEx)editorFactory.createEditor(editorDocument);
    editor.setHorizontalScrollbarVisible(false);
    editor.setCaretEnabled(false);
    EditorSettings editorSettings = editor.getSettings();
    fillEditorSettings(editorSettings);
    EditorColorsScheme scheme = editor.getColorsScheme();
    // Clearing the caret row color removes the current-line highlight, which would be meaningless
    // with the caret disabled.
    scheme.setColor(EditorColors.CARET_ROW_COLOR, null);
    editor.setHighlighter(createHighlighter(scheme));
    return editor;
  }

  private static EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    EditorHighlighterFactory factory = EditorHighlighterFactory.getInstance();
    // Using the JavaScript file type gives syntax coloring to the comment text; no virtual file is
    // passed.
    return factory.createEditorHighlighter(JavaScriptFileType.INSTANCE, scheme, null);
  }

  private static void fillEditorSettings(@NotNull EditorSettings settings) {
    settings.setWhitespacesShown(true);
    settings.setLineMarkerAreaShown(false);
    settings.setIndentGuidesShown(false);
    settings.setLineNumbersShown(false);
    settings.setFoldingOutlineShown(false);
    settings.setAdditionalColumnsCount(0);
    settings.setAdditionalLinesCount(0);
    // Soft wraps, together with the hidden horizontal scrollbar, make a long directive wrap
    // instead of scroll.
    settings.setUseSoftWraps(true);
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  public void onOptionsChanged(@NotNull final JSHintOptionsState optionsState) {
    // The comment text is built on the calling thread, so it reflects the option state at call
    // time, not when the runnable later runs.
    final CommentText commentText = new CommentText(optionsState);

    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        setText(commentText);
      }
    });
  }

  private void setText(@NotNull final CommentText text) {
    Diff diff = Diff.createDiff(myPrevText, text);
    // The previous text is updated before any blinking, so the next call diffs against this text
    // even when the actual replacement is still deferred.
    myPrevText = text;

    // first pass shows deleted text, second pass replaces text by new one and shows inserted text
    if (!diff.getDeleteRanges().isEmpty()) {
      final TextAttributes strikeAttr = new TextAttributes();
      strikeAttr.setEffectType(EffectType.STRIKEOUT);
      strikeAttr.setEffectColor(JBColor.GRAY);

      // Delete ranges are offsets in the old text, which is still in the editor, so they must
      // blink before replaceText runs from the completion callback.
      myRangeBlinker.blink(diff.getDeleteRanges(), 1000, 500, 1, strikeAttr, new Runnable() {
        @Override
        public void run() {
          replaceText(text);
        }
      });
    }
    // second pass (without first one) shows only inserted text
    else {
      // Insert ranges are offsets in the new text, so the text must be replaced before those
      // ranges can blink.
      replaceText(text);
      if (diff.getInsertRanges().size() > 0) {
        myRangeBlinker.blink(diff.getInsertRanges(), 1000, 500, 1, null, null);
      }
      else {
        // With nothing inserted or deleted, any blink still running from an earlier change is
        // stopped.
        myRangeBlinker.stopBlinking();
      }
    }
  }

  private void replaceText(@NotNull final CommentText text) {
    // The replacement is deferred until the editor component is first shown, and it then runs
    // inside a write action as document edits require.
    UiNotifyConnector.doWhenFirstShown(myEditor.getComponent(), new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            Document document = myEditor.getDocument();
            document.setReadOnly(false);
            // A trailing newline is appended to the shown text. Diff offsets still line up because
            // the JSHint directive sits at offset 0.
            final String newText = text.myWholeText + "\n";
            document.replaceString(0, document.getTextLength(), newText);
            document.setReadOnly(true);
          }
        });
      }
    });
  }

  @Override
  public void dispose() {
    // Releasing the editor frees the resources held by the factory; the blinker is disposed
    // through its Disposer registration.
    EditorFactory.getInstance().releaseEditor(myEditor);
  }

  private static class Diff {
    /**
     * A single comparison processor using the default policy is shared by every diff.
     */
    private static final TextCompareProcessor COMPARE_PROCESSOR = new TextCompareProcessor(ComparisonPolicy.DEFAULT);

    @NotNull private final List<TextRange> myDeleteRanges;
    @NotNull private final List<TextRange> myInsertRanges;

    private Diff(@NotNull List<TextRange> deleteRanges, @NotNull List<TextRange> insertRanges) {
      myDeleteRanges = deleteRanges;
      myInsertRanges = insertRanges;
    }

    @NotNull
    public List<TextRange> getDeleteRanges() {
      return myDeleteRanges;
    }

    @NotNull
    public List<TextRange> getInsertRanges() {
      return myInsertRanges;
    }

    @NotNull
    private static Diff createDiff(@Nullable CommentText beforeText, @NotNull CommentText afterText) {
      // A null previous text, as on the first display, or an identical JSHint directive gives an
      // empty diff. Changes that touch only the global directive never produce ranges, so they are
      // replaced without blinking.
      if (beforeText == null || beforeText.myJSHintComment.equals(afterText.myJSHintComment)) {
        // no diffs in JSHint comment
        return new Diff(Collections.<TextRange>emptyList(), Collections.<TextRange>emptyList());
      }

      List<LineFragment> fragments = Collections.emptyList();
      // If the texts are too big to diff, fragments stay empty, so no ranges blink but the text is
      // still replaced.
      try {
        fragments = COMPARE_PROCESSOR.process(beforeText.myJSHintComment, afterText.myJSHintComment);
      }
      catch (FilesTooBigForDiffException ignored) {
      }

      List<TextRange> insertRanges = ContainerUtil.newArrayList();
      List<TextRange> deleteRanges = ContainerUtil.newArrayList();

      for (LineFragment lineFragment : fragments) {
        // Only a line fragment spanning exactly the first line on both sides is examined. Its
        // child ranges are offsets within the JSHint directive, which starts the whole text, so
        // they are also valid offsets in the editor document.
        if (isFirstLineFragment(lineFragment)) {
          Iterator<Fragment> fragmentIterator = lineFragment.getChildrenIterator();
          if (fragmentIterator == null) {
            continue;
          }
          while (fragmentIterator.hasNext()) {
            Fragment fragment = fragmentIterator.next();
            if (fragment.getType() == TextDiffTypeEnum.INSERT) {
              // An inserted range is taken from side 2 (the new text) and a deleted range from
              // side 1 (the old text), matching which document is showing when each one blinks.
              insertRanges.add(fragment.getRange(FragmentSide.SIDE2));
            }
            else if (fragment.getType() == TextDiffTypeEnum.DELETED) {
              deleteRanges.add(fragment.getRange(FragmentSide.SIDE1));
            }
          }
        }
      }

      Diff diff = new Diff(deleteRanges, insertRanges);
      return diff;
    }

    private static boolean isFirstLineFragment(@NotNull LineFragment lineFragment) {
      return lineFragment.getStartingLine1() == 0 && lineFragment.getEndLine1() == 1 &&
             lineFragment.getStartingLine2() == 0 && lineFragment.getEndLine2() == 1;
    }
  }

  private static class CommentText {
    @NotNull private final String myJSHintComment;
    @Nullable private final String myGlobalComment;
    @NotNull private final String myWholeText;

    private CommentText(@NotNull JSHintOptionsState state) {
      myJSHintComment = createJSHintComment(state);
      myGlobalComment = createGlobalComment(state);
      if (myGlobalComment != null) {
        // A blank line separates the two directives.
        myWholeText = myJSHintComment + "\n\n" + myGlobalComment;
      }
      else {
        myWholeText = myJSHintComment;
      }
    }

    private static String createJSHintComment(@NotNull JSHintOptionsState state) {
      StringBuilder text = new StringBuilder("/*jshint");

      boolean firstOption = true;

      for (JSHintOption option : state.getOptions()) {
        // PREDEF is left out here because createGlobalComment renders it as the global directive.
        if (option == JSHintOption.PREDEF) {
          continue;
        }
        Object value = state.getValue(option);

        // Null values and values equal to the option default are omitted, so only changed options
        // appear.
        if (value != null && !ComparatorUtil.equalsNullable(value, option.getDefaultValue())) {
          String valueStr;
          if (OptionTypes.isEnumOption(option)) {
            // Enum options print the selected variant's value rather than the raw stored value.
            OptionEnumVariant<?> enumVariant = state.getEnumVariant(option);
            valueStr = enumVariant.getValue().toString();
          }
          else {
            valueStr = value.toString();
          }

          // A comma goes before each emitted option except the first, which keeps the list free of
          // a leading or trailing comma.
          if (!firstOption) {
            text.append(",");
          }
          firstOption = false;
          text.append(" ").append(option.getKey()).append(":").append(valueStr);
        }
      }

      text.append(" */");

      return text.toString();
    }

    @Nullable
    private static String createGlobalComment(@NotNull JSHintOptionsState state) {
      Object predefObj = state.getValue(JSHintOption.PREDEF);

      if (predefObj == null) {
        return null;
      }
      else {
        return "/*global " + predefObj.toString().trim() + " */";
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CommentText that = (CommentText)o;

      // Equality and the hash code depend only on the whole shown text, so the two stay
      // consistent.
      if (!myWholeText.equals(that.myWholeText)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myWholeText.hashCode();
    }
  }
}
