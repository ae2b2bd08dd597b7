/*
 * One alarm on the Swing thread schedules every step, and myHighlighters holds exactly the
 * highlighters now shown, so hiding, stopping and disposal remove those and no others. Each cycle
 * adds the highlighters, queues their removal after showMillis, and that removal then queues
 * either the next cycle or the callback after hideMillis.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.JBColor;
import com.intellij.util.Alarm;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draws attention to ranges of an editor: each blink shows the ranges highlighted for a while, then hides them for a
 * while. A new blink, or stopBlinking, ends the one running; its after-blinking callback is then not run.
 */
public class RangeBlinker implements Disposable {
  @NotNull private final EditorEx myEditor;
  @NotNull private final Alarm myAlarm;
  @NotNull private final List<RangeHighlighter> myHighlighters = new ArrayList<>();

  public RangeBlinker(@NotNull EditorEx editor) {
    myEditor = editor;
    // Passing this as the parent disposable ties the alarm's life to the blinker, so disposing the
    // blinker also ends the alarm.
    myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, this);
  }

  /**
   * Blinks the ranges blinkCount times: shown for showMillis, then hidden for hideMillis; then runs afterBlinking.
   * Null attributes highlight the ranges with a box.
   */
  public void blink(@NotNull List<TextRange> ranges, int showMillis, int hideMillis, int blinkCount,
                    @Nullable TextAttributes attributes, @Nullable Runnable afterBlinking) {
    // Cancelling first keeps queued steps of an earlier blink from removing the new highlighters
    // or running the earlier callback.
    stopBlinking();
    TextAttributes shownAttributes = attributes != null ? attributes : createDefaultAttributes();
    // The ranges are copied, so a caller changing its list after the call does not change later
    // cycles; a blinkCount of 0 or below still blinks once, e.g. -3 becomes 1.
    showThenHide(new ArrayList<>(ranges), showMillis, hideMillis, Math.max(blinkCount, 1), shownAttributes, afterBlinking);
  }

  private void showThenHide(@NotNull List<TextRange> ranges, int showMillis, int hideMillis, int blinksLeft,
                            @NotNull TextAttributes attributes, @Nullable Runnable afterBlinking) {
    MarkupModel markupModel = myEditor.getMarkupModel();
    for (TextRange range : ranges) {
      myHighlighters.add(markupModel.addRangeHighlighter(range.getStartOffset(), range.getEndOffset(),
                                                         HighlighterLayer.ADDITIONAL_SYNTAX, attributes,
                                                         HighlighterTargetArea.EXACT_RANGE));
    }
    // The requests nest: the hide step is queued only once the show delay has passed, so
    // cancelAllRequests at any moment drops the whole rest of the chain.
    myAlarm.addRequest(() -> {
      removeHighlighters();
      myAlarm.addRequest(() -> {
        // blinksLeft counts the cycle now ending: with blinkCount 3 the cycles run with 3, 2 and
        // 1, and afterBlinking runs after the third hide delay.
        if (blinksLeft > 1) {
          showThenHide(ranges, showMillis, hideMillis, blinksLeft - 1, attributes, afterBlinking);
        }
        else if (afterBlinking != null) {
          afterBlinking.run();
        }
      }, hideMillis);
    }, showMillis);
  }

  @NotNull
  private static TextAttributes createDefaultAttributes() {
    TextAttributes attributes = new TextAttributes();
    // Only a gray box is drawn; the text keeps its own colors, since no foreground or background
    // is set.
    attributes.setEffectType(EffectType.BOXED);
    attributes.setEffectColor(JBColor.GRAY);
    return attributes;
  }

  public void stopBlinking() {
    myAlarm.cancelAllRequests();
    removeHighlighters();
  }

  private void removeHighlighters() {
    MarkupModel markupModel = myEditor.getMarkupModel();
    for (RangeHighlighter highlighter : myHighlighters) {
      markupModel.removeHighlighter(highlighter);
    }
    // Clearing the list keeps a later stop or dispose from removing the same highlighters a second
    // time.
    myHighlighters.clear();
  }

  @Override
  public void dispose() {
    stopBlinking();
  }
}
