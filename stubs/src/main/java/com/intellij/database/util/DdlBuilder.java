// Stand-in for the host: builds DDL text for a dialect (keywords and names written as given, words joined by the caller's spaces).
package com.intellij.database.util;

import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasObject;
import org.jetbrains.annotations.NotNull;

public class DdlBuilder {
  private DatabaseDialect myDialect;
  private final StringBuilder myText = new StringBuilder();

  public DdlBuilder() {
  }

  public DdlBuilder(@NotNull DatabaseDialect dialect) {
    myDialect = dialect;
  }

  public @NotNull DatabaseDialect getDialect() {
    return myDialect;
  }

  public @NotNull DdlBuilder keyword(@NotNull String keyword) {
    myText.append(keyword);
    return this;
  }

  public @NotNull DdlBuilder keywords(@NotNull String @NotNull ... keywords) {
    myText.append(String.join(" ", keywords));
    return this;
  }

  public @NotNull DdlBuilder space() {
    myText.append(' ');
    return this;
  }

  public @NotNull DdlBuilder newLine() {
    myText.append('\n');
    if (myIndent != null) myText.append(myIndent);
    return this;
  }

  public @NotNull DdlBuilder plain(@NotNull String text) {
    myText.append(text);
    return this;
  }

  public @NotNull DdlBuilder symbol(@NotNull String symbol) {
    myText.append(symbol);
    return this;
  }

  public @NotNull DdlBuilder literal(@NotNull String literal) {
    myText.append(literal);
    return this;
  }

  public @NotNull DdlBuilder alias(@NotNull String alias) {
    myText.append(alias);
    return this;
  }

  public @NotNull DdlBuilder identifier(@NotNull DasObject object, @NotNull String name) {
    myText.append(name);
    return this;
  }

  public @NotNull DdlBuilder qualifiedRef(@NotNull DasObject object) {
    myText.append(object.getName());
    return this;
  }

  public @NotNull DdlBuilder columnRef(@NotNull DasColumn column) {
    myText.append(column.getName());
    return this;
  }

  public @NotNull DdlBuilder columnRef(@NotNull String column) {
    myText.append(column);
    return this;
  }

  /** The argument's type; this host's models carry no types. */
  public @NotNull DdlBuilder type(@NotNull DasArgument argument) {
    return this;
  }

  public @NotNull String getStatement() {
    return myText.toString();
  }

  @Override
  public String toString() {
    return myText.toString();
  }

  public @NotNull DdlBuilder withDialect(@NotNull DatabaseDialect dialect) {
    myDialect = dialect;
    return this;
  }

  /** Whether references are written qualified; this stand-in writes them as given. */
  public @NotNull DdlBuilder qualifyReferences(boolean qualify) {
    return this;
  }

  /** Whether identifiers are quoted; this stand-in writes them as given. */
  public @NotNull DdlBuilder quoteIdentifiers(boolean quote) {
    return this;
  }

  /** Applies the identifier casing of the object's data source; this stand-in keeps names as given. */
  public @NotNull DdlBuilder withCasingFor(@NotNull DasObject object) {
    return this;
  }

  public @NotNull DdlBuilder identifier(@NotNull String name) {
    myText.append(name);
    return this;
  }

  public @NotNull DdlBuilder placeholder() {
    myText.append('?');
    return this;
  }

  /** Ends a statement. */
  public @NotNull DdlBuilder newStatement() {
    if (mySplitStatements) {
      myStatements.add(myText.toString());
      myText.setLength(0);
      return this;
    }
    myText.append(";\n");
    return this;
  }

  public @NotNull DdlBuilder clear() {
    myText.setLength(0);
    return this;
  }

  public int length() {
    return myText.length();
  }

  private String myIndent;
  private boolean mySplitStatements;
  private final java.util.List<String> myStatements = new java.util.ArrayList<>();

  public boolean isEmpty() {
    return myText.length() == 0;
  }

  /** Sets the indent of the following lines (null ends it). */
  public @NotNull DdlBuilder indent(@org.jetbrains.annotations.Nullable String indent) {
    myIndent = indent;
    return this;
  }

  public @NotNull DdlBuilder space(int count) {
    for (int i = 0; i < count; i++) myText.append(' ');
    return this;
  }

  public @NotNull DdlBuilder identifier(@NotNull DasObject object) {
    myText.append(object.getName());
    return this;
  }

  public @NotNull DdlBuilder type(@NotNull String type) {
    myText.append(type);
    return this;
  }

  /** Writes qualifiers (those with a name) joined by dots, then the identifier. */
  public @NotNull DdlBuilder qualifiedRef(@org.jetbrains.annotations.Nullable DasObject object, @NotNull String identifier,
                                          @org.jetbrains.annotations.Nullable DasObject q1, @org.jetbrains.annotations.Nullable String q1Name,
                                          @org.jetbrains.annotations.Nullable DasObject q2, @org.jetbrains.annotations.Nullable String q2Name,
                                          @org.jetbrains.annotations.Nullable DasObject q3, @org.jetbrains.annotations.Nullable String q3Name) {
    for (String q : new String[]{q3Name, q2Name, q1Name}) {
      if (q != null && !q.isEmpty()) myText.append(q).append('.');
    }
    myText.append(identifier);
    return this;
  }

  /** Applies the settings for the object's data source; this stand-in keeps its own. */
  public @NotNull DdlBuilder configureFor(@NotNull DasObject object) {
    return this;
  }

  /** Whether newStatement keeps statements apart (see getStatements). */
  public @NotNull DdlBuilder splitStatements(boolean split) {
    mySplitStatements = split;
    return this;
  }

  /** The statements written so far, the last unfinished one included. */
  public @NotNull java.util.List<String> getStatements() {
    java.util.List<String> result = new java.util.ArrayList<>(myStatements);
    if (myText.length() > 0) result.add(myText.toString());
    return result;
  }
}
