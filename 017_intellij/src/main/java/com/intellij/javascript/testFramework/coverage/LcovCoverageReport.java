package com.intellij.javascript.testFramework.coverage;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The lines hit per source file of an LCOV report, each file's lines in ascending order.
 */
public class LcovCoverageReport {
  private final Map<String, TreeMap<Integer, Integer>> myHitsByFile = new LinkedHashMap<>();

  /**
   * A line reported again for the same file (several records of one file) adds its hits.
   */
  public void addLineHits(@NotNull String filePath, int lineNumber, int hits) {
    myHitsByFile.computeIfAbsent(filePath, k -> new TreeMap<>()).merge(lineNumber, hits, Integer::sum);
  }

  @NotNull
  public Map<String, List<LineHits>> getInfo() {
    Map<String, List<LineHits>> info = new LinkedHashMap<>();
    for (Map.Entry<String, TreeMap<Integer, Integer>> entry : myHitsByFile.entrySet()) {
      List<LineHits> lines = new ArrayList<>();
      for (Map.Entry<Integer, Integer> line : entry.getValue().entrySet()) {
        lines.add(new LineHits(line.getKey(), line.getValue()));
      }
      info.put(entry.getKey(), lines);
    }
    return info;
  }

  public static final class LineHits {
    private final int myLineNumber;
    private final int myHits;

    public LineHits(int lineNumber, int hits) {
      myLineNumber = lineNumber;
      myHits = hits;
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public int getHits() {
      return myHits;
    }
  }
}
