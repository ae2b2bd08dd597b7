/*
 * Static helpers for database dialects that write SQL DDL into a caller's DdlBuilder, create named
 * model elements, run a function against a fresh in-memory model, adapt a MultiRef to an Iterable
 * and render bytes as hex text. The DDL helpers only append to the builder they are given, and
 * several return that same builder so calls can be chained. The two hex renderers share appendHex
 * for zero-padded upper-case digits.
 */
package com.intellij.database.dialects;

import com.intellij.database.Dbms;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.MemoryTextStorage;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.MultiRef;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.basic.BasicModRoot;
import com.intellij.database.model.families.ModNamingFamily;
import com.intellij.database.util.CharOut;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialectUtils {


  public static final String ALIAS = "t";

  /**
   * Builds a new model on a MemoryTextStorage and runs the function on its root inside modify. The
   * result is captured in a Ref and read after modify returns, so it stays null if the callback
   * never ran.
   */
  public static <T, M extends BasicModModel, R extends BasicModRoot> T withNewModel(Dbms dbms, Class<M> modelClass, Class<R> rootClass,
                                                                     Function<R, T> function) {
    M model = new ModelFactory(new MemoryTextStorage()).createModel(dbms, modelClass);
    Ref<T> resultRef = Ref.create();
    model.modify(rootClass, root -> resultRef.set(function.fun(root)));
    return resultRef.get();
  }

  /**
   * A null copy falls back to the name overload with an empty name. Otherwise the element is
   * created or reused under the copy's name, and its scripted and quoted flags are taken from the
   * copy through DbSqlUtil.
   */
  public static <T extends BasicModNamedElement> T create(ModNamingFamily<? extends T> f, DasObject copy) {
    if (copy == null) return create(f, "");
    T obj = f.createOrGet(copy.getName());
    obj.setNameScripted(DbSqlUtil.isSqlObject(copy));
    obj.setNameQuoted(DbSqlUtil.isQuoted(copy));
    return obj;
  }

  /**
   * Elements made from a bare name are always marked scripted and not quoted.
   */
  public static <T extends BasicModNamedElement> T create(ModNamingFamily<? extends T> f, String name) {
    T obj = f.createOrGet(name);
    obj.setNameScripted(true);
    obj.setNameQuoted(false);
    return obj;
  }

  public static void addDefaultClauseIfNeeded(@NotNull DdlBuilder builder, @NotNull DasColumn column, @NotNull String defaultClause) {
    addDefaultClauseIfNeeded(builder, defaultClause, column.getDefault());
  }

  /**
   * Writes nothing when defVal is null or empty. Otherwise it writes a space, the clause keyword,
   * another space and the default as a literal, e.g. clause "DEFAULT" with defVal "0" gives "
   * DEFAULT 0".
   */
  public static void addDefaultClauseIfNeeded(@NotNull DdlBuilder builder, @NotNull String defaultClause, @Nullable String defVal) {
    if (StringUtil.isNotEmpty(defVal)) {
      builder.space().keyword(defaultClause).space();
      builder.literal(defVal);
    }
  }

  /**
   * A null cascade leaves out the trailing option, true appends CASCADE and false appends
   * RESTRICT.
   */
  public static DdlBuilder getDropSequenceSQL(@NotNull DdlBuilder builder, @NotNull DasObject sequence, @Nullable Boolean cascade) {
    builder.keywords("DROP", "SEQUENCE").space().qualifiedRef(sequence);
    if (cascade != null) {
      builder.space().keyword(cascade ? "CASCADE" : "RESTRICT");
    }
    return builder;
  }

  public static DdlBuilder getDropViewSQL(@NotNull DdlBuilder builder, @NotNull DasTable view, @Nullable Boolean cascade) {
    builder.keyword("DROP").space().keyword("VIEW").space().qualifiedRef(view);
    if (cascade != null) {
      builder.space();
      builder.keyword(cascade ? "CASCADE" : "RESTRICT");
    }

    return builder;
  }

  /**
   * dirPos picks where the direction keyword goes: 0 puts it before the name, 1 between name and
   * type, and 2 after the type; any other value leaves it out. The name is written only in
   * longMode and when non-empty. For an OUT parameter "p" with dirPos 2 the output is the name, a
   * space, the type and then " OUT".
   */
  public static void sqlParameter(@NotNull DdlBuilder builder, DasArgument parameter, boolean longMode, int dirPos, boolean inOutSeparate) {
    DasArgument.Direction parameterType = parameter.getArgumentDirection();
    if (dirPos == 0) {
      sqlParameterDirection(builder, parameterType, inOutSeparate, true);
    }
    if (longMode && StringUtil.isNotEmpty(parameter.getName())) {
      // Transact-SQL parameter names are written as plain text; other dialects write them through
      // identifier.
      if (builder.getDialect().getDbms().isTransactSql()) {
        builder.plain(parameter.getName()).space();
      }
      else {
        builder.identifier(parameter, parameter.getName()).space();
      }
    }
    if (dirPos == 1) {
      sqlParameterDirection(builder, parameterType, inOutSeparate, true);
    }
    builder.type(parameter);
    if (dirPos == 2) {
      sqlParameterDirection(builder, parameterType, inOutSeparate, false);
    }
  }

  /**
   * IN writes nothing. With space true the keyword is followed by a space so the next token can
   * follow it; with space false a space comes first, for use after the type. INOUT is written as
   * "IN OUT" when inOutSeparate is set; otherwise the enum constant's name is used.
   */
  public static void sqlParameterDirection(@NotNull DdlBuilder builder,
                                           DasArgument.Direction parameterType,
                                           boolean inOutSeparate,
                                           boolean space) {
    if (parameterType != DasArgument.Direction.IN) {
      if (!space) {
        builder.space();
      }
      if (inOutSeparate && parameterType == DasArgument.Direction.INOUT) {
        builder.keywords("IN", "OUT");
      }
      else {
        builder.keyword(parameterType.name());
      }
      if (space) {
        builder.space();
      }
    }
  }

  /**
   * Returns a lazy view: each call to iterator() starts a fresh ref.iterate(), and elements are
   * resolved only as they are reached.
   */
  public static <E> Iterable<E> resolve(@NotNull final MultiRef<E> ref) {
    return new Iterable<E>() {
      @NotNull
      @Override
      public Iterator<E> iterator() {
        return new Iterator<E>() {
          MultiRef.It<E> it = ref.iterate();

          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public E next() {
            // next() only advances the cursor; its return value is ignored and resolve() yields
            // the element now under it.
            it.next();
            return it.resolve();
          }

          @Override
          public void remove() {
            it.remove();
          }
        };
      }
    };
  }

  public static DdlBuilder getCreateViewSQL(@NotNull DdlBuilder builder,
                                            @NotNull DasTable view,
                                            @NotNull String definition,
                                            @NotNull String checkOption,
                                            @NotNull DatabaseDialectEx dialect) {
    builder
      .keyword("CREATE").space()
      .keyword("VIEW").space()
      .qualifiedRef(view).space()
      .keyword("AS").space()
      .plain(definition);

    // The check option goes on a new line only when the dialect supports it and checkOption is
    // non-empty, e.g. "LOCAL" gives "WITH LOCAL CHECK OPTION".
    if (dialect.supportsCheckOptionsForViews() && !checkOption.isEmpty()) {
      builder.newLine()
        .keyword("WITH").space()
        .keyword(checkOption).space()
        .keyword("CHECK").space()
        .keyword("OPTION");
    }

    return builder;
  }

  @NotNull
  public static String toHexString(@NotNull final byte[] bytes) {
    final CharOut out = CharOut.Util.newSink(new StringBuilder(bytes.length * 2));
    // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "FF" rather than a
    // sign-extended long.
    for (byte b : bytes) { appendHex(out, 0xFF & b, 2); }
    return out.toString();
  }

  @NotNull
  public static String toPresentableHexString(@NotNull final byte[] bytes) {
    try {
      // Each full line is 78 chars: 8 offset + 2 spaces + 16×3 hex cells + 3 spaces + 16 text
      // chars + newline. The extra line covers a partial last line.
      final int expectedLength = (bytes.length / 16 + 1) * 78;
      final CharOut out = CharOut.Util.newSink(new StringBuilder(expectedLength));
      toPresentableHexString(new ByteArrayInputStream(bytes), out);
      return out.toString();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Write blob contents in a human-friendly format like this:
   * <pre>
   *        Each line has offset ____||
   *        of first byte on line ___||                Printable chars go here
   *                    |         ||                              |
   *   format = 00000000  73 67 64 78 63 31 63 67 72 74 6F 67 6E 65 72 62    sgdxc1cgrtognerb
   *                       |                               |
   *                In hexadecimal, 2 hex digits =         |
   *              well-known range of a single byte,       |
   *                              ex [00 through FF]        |
   *                                                 16 byte wide
   * </pre>
   * Control characters are shown as '.'.
   */
  public static void toPresentableHexString(@NotNull final InputStream input, @NotNull final CharOut output) throws IOException {
    // i counts output lines; the offset printed at the start of each line is i*16.
    long i = 0;
    StringBuilder sb = new StringBuilder();
    while (input.available() > 0) {
      // sb collects the text column for the current line and is cleared for each new line.
      sb.setLength(0);
      appendHex(output, i * 16, 8).append("  ");
      for (int j = 0; j < 16; j++) {
        if (input.available() > 0) {
          int value = input.read();
          appendHex(output, value, 2).append(" ");
          // read() gives 0..255 here, so 0x00–0x1F and 0x7F–0x9F show as '.' and the other values
          // are cast straight to char.
          sb.append(Character.isISOControl(value) ? '.' : (char)value);
        }
        else {
          // On a short last line, each missing byte is padded with three spaces so the text column
          // stays aligned; this inner loop also ends the outer j loop.
          while (j < 16) {
            output.append("   ");
            j++;
          }
        }
      }

      output.append("   ").append(sb).append("\n");
      i++;
    }
    // The stream passed in is closed here, including the one made by the byte-array overload.
    input.close();
  }

  /**
   * Left-pads with zeros up to padTo but never truncates, e.g. value 10 with padTo 2 gives "0A",
   * and offset 32 with padTo 8 gives "00000020". The ENGLISH locale keeps the upper-casing
   * independent of the default locale.
   */
  private static CharOut appendHex(CharOut out, long value, int padTo) {
    String hex = Long.toHexString(value);
    for (int i = hex.length(); i < padTo; i++)
      out.append("0");
    return out.append(hex.toUpperCase(Locale.ENGLISH));
  }

  /**
   * Unlike getCreateViewSQL, this skips the dialect check and keeps everything on one line. The
   * text of checkOption is never written: any non-empty value just adds "WITH CHECK OPTION".
   */
  @NotNull
  public static DdlBuilder getCreateViewWithCheckOptionSQL(@NotNull DdlBuilder builder,
                                                           @NotNull DasTable view,
                                                           @NotNull String definition,
                                                           @NotNull String checkOption) {
    builder.keywords("CREATE", "VIEW").space();
    builder.qualifiedRef(view).space();
    builder.keyword("AS").space();
    builder.plain(definition);
    if (!checkOption.isEmpty()) builder.space().keywords("WITH", "CHECK", "OPTION");
    return builder;
  }

  @NotNull
  public static String sqlConcat(@NotNull List<String> statements) {
    // ["a","b"] gives "a;\nb;" and an empty list gives "" with no stray semicolon.
    return StringUtil.join(statements, ";\n") + (statements.isEmpty() ? "" : ";");
  }

  public static void appendColumnList(@Nullable String alias, DdlBuilder builder, Iterable<DasColumn> columns) {
    // Each column becomes a consumer that writes "alias." before the column reference only when
    // alias is non-null.
    appendCommaSeparated(builder, ContainerUtil.map(columns, column -> b -> {
      if (alias != null) b.alias(alias).symbol(".");
      b.columnRef(column);
    }));
  }

  public static void appendStringList(DdlBuilder builder, Iterable<String> columns) {
    appendCommaSeparated(builder, ContainerUtil.map(columns, column -> b -> b.columnRef(column)));
  }

  /**
   * The ", " separator is written before every value except the first, so an empty iterable writes
   * nothing.
   */
  public static void appendCommaSeparated(DdlBuilder builder, Iterable<Consumer<DdlBuilder>> values) {
    boolean first = true;
    for (Consumer<DdlBuilder> value : values) {
      if (first) first = false;
      else builder.symbol(",").space();
      value.consume(builder);
    }
  }

  public static DdlBuilder sqlDropProcedure(DdlBuilder builder, DasRoutine procedure, boolean ifExists) {
    // The routine kind's enum name is used as the keyword, giving "DROP <kind> [IF EXISTS]
    // <qualified name>".
    String type = procedure.getRoutineKind().name();
    builder.keyword("DROP").space().keyword(type).space();
    if (ifExists) {
      builder.keywords("IF", "EXISTS").space();
    }
    return builder.qualifiedRef(procedure);
  }

}
