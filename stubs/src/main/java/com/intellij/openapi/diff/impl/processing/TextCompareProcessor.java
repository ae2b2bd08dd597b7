// Stand-in for the host: compares two texts by lines, then the words of each changed block.
package com.intellij.openapi.diff.impl.processing;

import com.intellij.openapi.diff.impl.ComparisonPolicy;
import com.intellij.openapi.diff.impl.fragments.Fragment;
import com.intellij.openapi.diff.impl.fragments.LineFragment;
import com.intellij.openapi.diff.impl.util.TextDiffTypeEnum;
import com.intellij.openapi.util.TextRange;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.intellij.util.diff.FilesTooBigForDiffException;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class TextCompareProcessor {
  private static final int MAX_ITEMS = 5000;
  private final ComparisonPolicy myPolicy;

  public TextCompareProcessor(@NotNull ComparisonPolicy policy) {
    myPolicy = policy;
  }

  /** The changed line blocks of text2 against text1; offsets are in the whole texts. */
  public List<LineFragment> process(@NotNull String text1, @NotNull String text2) throws FilesTooBigForDiffException {
    List<TextRange> lines1 = split(text1, true);
    List<TextRange> lines2 = split(text2, true);
    List<String> keys1 = new ArrayList<>();
    List<String> keys2 = new ArrayList<>();
    for (TextRange r : lines1) keys1.add(myPolicy.getLineKey(r.substring(text1)));
    for (TextRange r : lines2) keys2.add(myPolicy.getLineKey(r.substring(text2)));
    List<LineFragment> result = new ArrayList<>();
    for (int[] block : changedBlocks(keys1, keys2)) {
      TextRange range1 = span(lines1, block[0], block[1], text1.length());
      TextRange range2 = span(lines2, block[2], block[3], text2.length());
      TextDiffTypeEnum type = type(block[0] == block[1], block[2] == block[3]);
      List<Fragment> children = null;
      if (type == TextDiffTypeEnum.CHANGED) {
        children = new ArrayList<>();
        String part1 = range1.substring(text1);
        String part2 = range2.substring(text2);
        List<TextRange> words1 = split(part1, false);
        List<TextRange> words2 = split(part2, false);
        List<String> w1 = new ArrayList<>();
        List<String> w2 = new ArrayList<>();
        for (TextRange r : words1) w1.add(r.substring(part1));
        for (TextRange r : words2) w2.add(r.substring(part2));
        for (int[] inner : changedBlocks(w1, w2)) {
          TextRange in1 = span(words1, inner[0], inner[1], part1.length()).shiftRight(range1.getStartOffset());
          TextRange in2 = span(words2, inner[2], inner[3], part2.length()).shiftRight(range2.getStartOffset());
          children.add(new Fragment.Inline(type(inner[0] == inner[1], inner[2] == inner[3]), in1, in2));
        }
      }
      result.add(new LineFragment(block[0], block[1], block[2], block[3], type, range1, range2, children));
    }
    return result;
  }

  private static TextDiffTypeEnum type(boolean noBefore, boolean noAfter) {
    return noBefore ? TextDiffTypeEnum.INSERT : noAfter ? TextDiffTypeEnum.DELETED : TextDiffTypeEnum.CHANGED;
  }

  /** From the start of item from to the start of item to (or the text end). */
  private static TextRange span(List<TextRange> items, int from, int to, int textLength) {
    int start = from < items.size() ? items.get(from).getStartOffset() : textLength;
    int end = to < items.size() ? items.get(to).getStartOffset() : textLength;
    return new TextRange(start, end);
  }

  /** Lines with their line breaks, or words: runs of letters and digits, runs of spaces, single other characters. */
  private static List<TextRange> split(String text, boolean lines) {
    List<TextRange> result = new ArrayList<>();
    int i = 0;
    while (i < text.length()) {
      int end = i + 1;
      char c = text.charAt(i);
      if (lines) {
        while (end <= text.length() && text.charAt(end - 1) != '\n' && end < text.length()) end++;
      }
      else if (Character.isLetterOrDigit(c)) {
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) end++;
      }
      else if (c == ' ') {
        while (end < text.length() && text.charAt(end) == ' ') end++;
      }
      result.add(new TextRange(i, end));
      i = end;
    }
    return result;
  }

  /** The blocks [start1, end1, start2, end2] left out of a longest common subsequence. */
  /** The changed blocks {from1, to1, from2, to2} of b against a, found by java-diff-utils. */
  private static List<int[]> changedBlocks(List<String> a, List<String> b) throws FilesTooBigForDiffException {
    if ((long)a.size() * b.size() > (long)MAX_ITEMS * MAX_ITEMS) throw new FilesTooBigForDiffException();
    List<int[]> blocks = new ArrayList<>();
    for (AbstractDelta<String> delta : DiffUtils.diff(a, b).getDeltas()) {
      Chunk<String> source = delta.getSource();
      Chunk<String> target = delta.getTarget();
      blocks.add(new int[]{source.getPosition(), source.last() + 1, target.getPosition(), target.last() + 1});
    }
    return blocks;
  }
}
