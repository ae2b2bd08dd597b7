package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterError implements JSLinterErrorBase {
  private final int myRow;
  private final int myColumn;
  private final String myDescription;
  private final String myCode;
  private final HighlightSeverity mySeverity;

  public JSLinterError(int row, int column, @NotNull String description) {
    this(row, column, description, null, null);
  }

  /** With the linter's rule code and the severity it reports, either of them null when not given. */
  public JSLinterError(int row, int column, @NotNull String description, @Nullable String code, @Nullable HighlightSeverity severity) {
    myRow = row;
    myColumn = column;
    myDescription = description;
    myCode = code;
    mySeverity = severity;
  }

  public int getRow() {
    return myRow;
  }

  /** The error's document line, counted from 0 (the row is the linter's, counted from 1). */
  public int getLine() {
    return myRow - 1;
  }

  /** The error's column in its line, counted from 0 (the linter's, counted from 1; -1 when the linter gives none). */
  public int getColumn() {
    return myColumn - 1;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public String getCode() {
    return myCode;
  }

  @Nullable
  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  /**
   * Orders by row, then by column, and returns the difference rather than just a sign. For
   * example, (3,5) against (3,2) gives 3.
   */
  public int compareLogicalPositionTo(@NotNull JSLinterError o) {
    final int rowDiff = getRow() - o.getRow();
    if (rowDiff != 0) return rowDiff;
    return getColumn() - o.getColumn();
  }

  /**
   * Ties are broken by description, so this returns zero only when row, column and text all match.
   */
  public int compareFully(@NotNull JSLinterError o) {
    int n = compareLogicalPositionTo(o);
    if (n != 0) return n;
    return myDescription.compareTo(o.myDescription);
  }

  @Override
  public String toString() {
    return "(" + myRow + "," + myColumn + "): " + myDescription;
  }
}
