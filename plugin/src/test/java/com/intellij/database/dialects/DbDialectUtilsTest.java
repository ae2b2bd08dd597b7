package com.intellij.database.dialects;

import com.intellij.database.Dbms;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.util.DdlBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbDialectUtilsTest {
  private static final DatabaseDialect POSTGRES = () -> Dbms.POSTGRES;

  private static DasTable view(String name) {
    return new DasTable() {
      @Override
      public @NotNull String getName() { return name; }

      @Override
      public @NotNull ObjectKind getKind() { return ObjectKind.VIEW; }

      @Override
      public @Nullable DasObject getDasParent() { return null; }
    };
  }

  @Test
  void bytesAreWrittenAsHexAndAsADump() {
    assertEquals("00FF7F10", DialectUtils.toHexString(new byte[]{0, -1, 127, 16}));
    assertEquals("", DialectUtils.toHexString(new byte[0]));

    byte[] bytes = "sgdxc1cgrtognerb\u0001".getBytes(StandardCharsets.ISO_8859_1);
    assertEquals("00000000  73 67 64 78 63 31 63 67 72 74 6F 67 6E 65 72 62    sgdxc1cgrtognerb\n" +
                 "00000010  01 " + "   ".repeat(15) + "   .\n",
                 DialectUtils.toPresentableHexString(bytes));
    assertEquals("", DialectUtils.toPresentableHexString(new byte[0]));
  }

  @Test
  void dropViewAndStatementList() {
    assertEquals("DROP VIEW v CASCADE", DialectUtils.getDropViewSQL(new DdlBuilder(POSTGRES), view("v"), true).getStatement());
    assertEquals("DROP VIEW v RESTRICT", DialectUtils.getDropViewSQL(new DdlBuilder(POSTGRES), view("v"), false).getStatement());
    assertEquals("DROP VIEW v", DialectUtils.getDropViewSQL(new DdlBuilder(POSTGRES), view("v"), null).getStatement());
    assertEquals("a;\nb;", DialectUtils.sqlConcat(List.of("a", "b")));
    assertEquals("", DialectUtils.sqlConcat(List.of()));
  }

  @Test
  void parameterDirectionsLeaveInOut() {
    DdlBuilder builder = new DdlBuilder(POSTGRES);
    DialectUtils.sqlParameterDirection(builder, DasArgument.Direction.IN, true, true);
    assertEquals("", builder.getStatement());
    DialectUtils.sqlParameterDirection(builder, DasArgument.Direction.INOUT, true, true);
    assertEquals("IN OUT ", builder.getStatement());
    builder = new DdlBuilder(POSTGRES);
    DialectUtils.sqlParameterDirection(builder, DasArgument.Direction.INOUT, false, false);
    assertEquals(" INOUT", builder.getStatement());
  }
}
