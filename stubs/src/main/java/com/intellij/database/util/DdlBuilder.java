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
}
