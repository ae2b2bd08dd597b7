/*
 * Checks two helpers of SqlLanguageDialectEx: the map-backed BuiltinFunctions lookup, and
 * processReservedEntitiesWithTypeSimple, which offers one reserved entity to a scope processor.
 * Function definitions answer only their name. Recorder is a scope processor that logs each target
 * it is offered and returns a fixed answer, so the effect of each call is read from its found list
 * and its return value.
 */
package com.intellij.sql.dialects;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.database.model.ObjectKind;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.sql.dialects.functions.SqlFunctionDefinition;
import com.intellij.sql.psi.SqlType;
import com.intellij.sql.psi.impl.SqlScopeProcessor;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SqlDialectExTest {
  /**
   * Builds a definition whose only answer is its name, which is all the lookup and the matcher
   * read.
   */
  private static SqlFunctionDefinition function(String name) {
    return new SqlFunctionDefinition() {
      @Override
      public @NotNull String getName() {
        return name;
      }
    };
  }

  @Test
  void builtinFunctionsAnswerByNameAndPrefix() {
    Map<String, SqlFunctionDefinition> map = new LinkedHashMap<>();
    SqlFunctionDefinition count = function("count");
    map.put("count", count);
    map.put("coalesce", function("coalesce"));
    map.put("max", function("max"));
    SqlLanguageDialectEx.BuiltinFunctions functions = new SqlLanguageDialectEx.BuiltinFunctionsMap(map);

    assertSame(count, functions.get("count"));
    // Lookup is by exact key: the key is count, so COUNT misses.
    assertNull(functions.get("COUNT"));
    assertTrue(functions.contains("max"));
    assertFalse(functions.contains("min"));
    // A null name gives null rather than an exception.
    assertNull(functions.get(null));

    // Accepts names starting with co, so of count, coalesce and max only the first two pass, and
    // they come back in the map's insertion order.
    PrefixMatcher co = new PrefixMatcher() {
      @Override
      public boolean prefixMatches(@NotNull String name) {
        return name.startsWith("co");
      }
    };
    List<String> names = new ArrayList<>();
    functions.byMatcher(co).forEach(f -> names.add(f.getName()));
    assertEquals(List.of("count", "coalesce"), names);

    // The map is kept, not copied: a later entry shows through.
    map.put("min", function("min"));
    assertTrue(functions.contains("min"));
    // forTokens counts all four entries once min is added: count, coalesce, max and min.
    assertEquals(4, functions.forTokens().size());
  }

  /** Records the reserved entities offered to it; looks for the kinds given. */
  private static final class Recorder extends SqlScopeProcessor {
    /**
     * Names of the targets offered, in the order they came.
     */
    final List<String> found = new ArrayList<>();
    /**
     * Returned by every executeTarget; false tells the caller to stop looking.
     */
    final boolean answer;

    Recorder(boolean answer, ObjectKind... kinds) {
      // The kinds given here decide which entities the processor accepts when the kind check is
      // on.
      super(null, new SqlLanguageDialect("SQL-017-test") {}, JBIterable.of(kinds), new PsiElement() {});
      this.answer = answer;
    }

    @Override
    public boolean executeTarget(com.intellij.database.model.DasObject target, @NotNull PsiElement element, SqlType sqlType,
                                 Boolean forcedCaseSens, @NotNull ResolveState state) {
      found.add(target.getName());
      return answer;
    }
  }

  @Test
  void reservedEntityIsOfferedOnlyForItsNameAndExpectedKind() {
    PsiElement place = new PsiElement() {};
    ReservedEntity dual = new ReservedEntity("dual", ObjectKind.TABLE);

    // Resolving matches the name ignoring case; another name is not offered.
    Recorder tables = new Recorder(true, ObjectKind.TABLE);
    assertTrue(SqlLanguageDialectEx.processReservedEntitiesWithTypeSimple(dual, SqlType.UNKNOWN, "DUAL", place, true, tables, true, false));
    // dial is not dual under any case, so nothing is offered, yet true comes back and the search
    // goes on.
    assertTrue(SqlLanguageDialectEx.processReservedEntitiesWithTypeSimple(dual, SqlType.UNKNOWN, "dial", place, true, tables, true, false));
    // Only the first of the two calls reached the processor, so dual appears once.
    assertEquals(List.of("dual"), tables.found);

    // Completion (not resolving) offers it whatever the typed name.
    Recorder completion = new Recorder(true, ObjectKind.TABLE);
    assertTrue(SqlLanguageDialectEx.processReservedEntitiesWithTypeSimple(dual, SqlType.UNKNOWN, "x", place, false, completion, true, false));
    assertEquals(List.of("dual"), completion.found);

    // With the kind check on, a processor looking for columns is not offered a table; with it off, it is.
    Recorder columns = new Recorder(true, ObjectKind.COLUMN);
    SqlLanguageDialectEx.processReservedEntitiesWithTypeSimple(dual, SqlType.UNKNOWN, "dual", place, true, columns, true, false);
    assertEquals(List.of(), columns.found);
    // The same processor is reused, so dual in its list can only come from this second call, which
    // has the kind check off.
    SqlLanguageDialectEx.processReservedEntitiesWithTypeSimple(dual, SqlType.UNKNOWN, "dual", place, true, columns, false, false);
    assertEquals(List.of("dual"), columns.found);

    // A processor that answers false stops the search.
    assertFalse(SqlLanguageDialectEx.processReservedEntitiesWithTypeSimple(dual, SqlType.UNKNOWN, "dual", place, true,
                                                                           new Recorder(false, ObjectKind.TABLE), true, false));
  }
}
