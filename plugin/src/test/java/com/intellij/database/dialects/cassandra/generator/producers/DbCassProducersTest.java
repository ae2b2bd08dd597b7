/*
 * Tests the CQL text the Cassandra producers write for tables, keyspaces, triggers and routine
 * headers. Model objects are dynamic proxies built by el from getter-name and value pairs, and
 * keyspace, column, events and arg add the name, kind and other getters each producer reads. Each
 * producer writes into a ScriptingContext, whose statements pile up across produce calls and whose
 * flags switch on "if not exists" and "or replace".
 */
package com.intellij.database.dialects.cassandra.generator.producers;

import com.intellij.database.Dbms;
import com.intellij.database.dialects.base.generator.AbstractNamingService;
import com.intellij.database.dialects.base.generator.ScriptingContext;
import com.intellij.database.dialects.cassandra.model.CassKey;
import com.intellij.database.dialects.cassandra.model.CassRoutine;
import com.intellij.database.dialects.cassandra.model.CassSchema;
import com.intellij.database.dialects.cassandra.model.CassTable;
import com.intellij.database.dialects.cassandra.model.CassTrigger;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DataType;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicArgument;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicKey;
import com.intellij.database.model.basic.BasicLikeColumn;
import com.intellij.database.model.families.NamingFamily;
import kotlin.Unit;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DbCassProducersTest {
  /** CQL keeps unquoted names in lower case. */
  private static final AbstractNamingService CQL_NAMING =
    new AbstractNamingService(Dbms.CASSANDRA, Pattern.compile("[a-z][a-z0-9_]*"), Pattern.compile("[A-Za-z][A-Za-z0-9_]*")) {};

  /** A model object answering the given getters; the interface's own defaults for the rest. */
  @SuppressWarnings("unchecked")
  private static <T> T el(Class<T> type, Object... getters) {
    Map<String, Object> values = new HashMap<>();
    // Arguments must alternate name and value: an odd count throws at getters[i + 1], and a name
    // that is not a String throws a ClassCastException; a later pair replaces an earlier one with
    // the same name.
    for (int i = 0; i < getters.length; i += 2) values.put((String)getters[i], getters[i + 1]);
    return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      String name = method.getName();
      // Listed getters are checked first, so they can even override equals, hashCode or toString.
      if (values.containsKey(name)) return values.get(name);
      switch (name) {
        // Unless listed, equals and hashCode go by identity, so two proxies with the same getters
        // are still different objects.
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return String.valueOf(values.get("getName"));
      }
      // Other default methods run their interface body; anything else returns null, which for a
      // primitive return type makes the proxy throw a NullPointerException.
      return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
    });
  }

  private static <E extends BasicElement> NamingFamily<E> family(List<E> elements) {
    return new NamingFamily<>() {
      @Override
      public E get(@NotNull String name) {
        // Lookup takes the first element with exactly that name, or null when none has it.
        return elements.stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
      }

      @Override
      public @NotNull Set<String> getNames() {
        // LinkedHashSet keeps the elements' order and drops repeated names.
        Set<String> names = new LinkedHashSet<>();
        elements.forEach(e -> names.add(e.getName()));
        return names;
      }

      @Override
      public @NotNull Iterator<E> iterator() {
        return elements.iterator();
      }
    };
  }

  private static CassSchema keyspace(String name, Object... getters) {
    // Name and kind go first, so extra getters for either replace them through el's later-pair
    // rule.
    List<Object> all = new ArrayList<>(List.of("getName", name, "getKind", ObjectKind.SCHEMA));
    all.addAll(Arrays.asList(getters));
    return el(CassSchema.class, all.toArray());
  }

  private static BasicLikeColumn column(String name, String type, int position) {
    return el(BasicLikeColumn.class, "getName", name, "getKind", ObjectKind.COLUMN, "getDataType", new DataType(type),
              "getPosition", position);
  }

  /** ks.events (day text, ts timestamp, "Payload" blob), primary key (day, ts) clustered by ts desc. */
  private static CassTable events(CassSchema ks, Object... options) {
    // The key lists day and ts and is marked as not in default clustering order, with "ts desc" as
    // its clause, which the create-table output shows.
    CassKey pk = el(CassKey.class, "getName", "primary key", "getKind", ObjectKind.KEY, "isPrimary", true,
                    "getColNames", List.of("day", "ts"), "isDefaultClusteringOrder", false,
                    "getClusteringOrderBy", "ts desc");
    List<Object> all = new ArrayList<>(List.of(
      "getName", "events", "getKind", ObjectKind.TABLE, "getParent", ks,
      "getColumns", family(List.of(column("day", "text", 1), column("ts", "timestamp", 2), column("Payload", "blob", 3))),
      "getKeys", family(List.of((BasicKey)pk)), "getChildren", List.of(pk)));
    // Options are appended after the defaults, so passing "getKeys" again, as the second test
    // does, replaces the key family.
    all.addAll(Arrays.asList(options));
    return el(CassTable.class, all.toArray());
  }

  @Test
  void createTableWritesColumnsKeyAndOnlyTheOptionsThatDifferFromTheirDefaults() {
    // The third argument is the current keyspace; with null none is current, so the table is
    // written as ks.events.
    ScriptingContext context = new ScriptingContext(CQL_NAMING, null, null);
    // bloom_filter_fp_chance equals its default and caching is unknown: neither is written;
    // the comment goes into the WITH clause only, never as a statement of its own
    new CassCreateTable(context, events(keyspace("ks"), "getComment", "day's events", "getGcGraceSeconds", 3600,
                                        "getBloomFilterFpChance", 0.01, "getCdc", true)).produce();
    // Options come out in a fixed order, clustering first, then comment, cdc and gc_grace_seconds,
    // not the order they were given in; the quote in the comment is doubled, "Payload" is quoted
    // for its capital, and script() ends the statement with ";".
    assertEquals("""
                   create table ks.events (
                       day text,
                       ts timestamp,
                       "Payload" blob,
                       primary key (day, ts)
                   ) with clustering order by (ts desc)
                      and comment = 'day''s events'
                      and cdc = true
                      and gc_grace_seconds = 3600;""", context.script());
  }

  @Test
  void optionsEqualToTheirDefaultsAreLeftOutAndAnEmptyFooterWritesNoWith() {
    ScriptingContext context = new ScriptingContext(CQL_NAMING, null, null);
    // The flag holds for every statement later produced into this context.
    context.setIfNotExists(true);
    // An empty comment and a compaction map equal to its default are both left out.
    CassTable table = events(keyspace("ks"), "getComment", "", "getCompaction",
                             Map.of("class", "org.apache.cassandra.db.compaction.SizeTieredCompactionStrategy",
                                    "max_threshold", "32", "min_threshold", "4"));
    // a key in its default clustering order writes no clustering clause
    CassKey plainKey = el(CassKey.class, "getName", "primary key", "getKind", ObjectKind.KEY);
    // Only the key family changes; the table keeps its name and columns.
    CassTable plainOrder = events(keyspace("ks"), "getKeys", family(List.of((BasicKey)plainKey)));
    new CassCreateTable(context, table).produce();
    new CassCreateTable(context, plainOrder).produce();
    // getStatements holds one entry per produce call, in order, without the ";" that script()
    // adds; the second has nothing after ")", so it gets no with clause.
    assertEquals(List.of("""
                           create table if not exists ks.events (
                               day text,
                               ts timestamp,
                               "Payload" blob,
                               primary key (day, ts)
                           ) with clustering order by (ts desc)""",
                         """
                           create table if not exists ks.events (
                               day text,
                               ts timestamp,
                               "Payload" blob,
                               primary key (day, ts)
                           )"""), context.getStatements());
  }

  @Test
  void createKeyspaceWritesEveryOptionAndNoComment() {
    ScriptingContext context = new ScriptingContext(CQL_NAMING, null, null);
    context.setIfNotExists(true);
    // A comment is given but the expected text has none, and durable_writes is written though
    // never set.
    CassSchema ks = keyspace("Sales", "getComment", "not written",
                             "getReplication", Map.of("replication_factor", "3", "class", "SimpleStrategy"));
    new CassCreateSchema(context, ks).produce();
    // "Sales" is quoted for its capital, and the replication map is written with class first,
    // though Map.of promises no order.
    assertEquals("""
                   create keyspace if not exists "Sales" with replication = {'class': 'SimpleStrategy', 'replication_factor': '3'}
                      and durable_writes = true;""", context.script());
  }

  @Test
  void createTriggerNamesItsTableFromTheCurrentKeyspace() {
    CassSchema ks = keyspace("ks");
    CassTable table = events(ks);
    // audit's parent is the table, whose parent is ks; unbound has neither a parent nor a class
    // name.
    CassTrigger audit = el(CassTrigger.class, "getName", "audit", "getKind", ObjectKind.TRIGGER, "getParent", table,
                           "getClassName", "org.example.AuditTrigger");
    CassTrigger unbound = el(CassTrigger.class, "getName", "lost", "getKind", ObjectKind.TRIGGER);

    // With ks as the current keyspace, the table is written without its keyspace.
    ScriptingContext inKs = new ScriptingContext(CQL_NAMING, null, ks);
    new CassCreateTrigger(inKs, audit).produce();
    ScriptingContext elsewhere = new ScriptingContext(CQL_NAMING, null, null);
    new CassCreateTrigger(elsewhere, audit).produce();
    // A trigger with no table and no class gets "???" in both places instead of failing.
    new CassCreateTrigger(elsewhere, unbound).produce();

    assertEquals("create trigger audit\non events\nusing 'org.example.AuditTrigger'", inKs.getStatements().get(0));
    // Each statement lands in the context its producer was given, so elsewhere holds two and inKs
    // one.
    assertEquals(List.of("create trigger audit\non ks.events\nusing 'org.example.AuditTrigger'",
                         "create trigger lost\non ???\nusing '???'"), elsewhere.getStatements());
  }

  private static BasicArgument arg(String name, String type, int position, DasArgument.Direction direction) {
    // Each argument has a name, type, position and direction; positions decide the order in which
    // they are written.
    return el(BasicArgument.class, "getName", name, "getKind", ObjectKind.ARGUMENT, "getDataType", new DataType(type),
              "getPosition", position, "getArgumentDirection", direction);
  }

  private static String header(ScriptingContext context, CassRoutine routine, boolean outputNames) {
    // The anonymous producer writes only the header, through newCoding, so the test sees the
    // header without a body.
    new CassCreateRoutineBase<>(context, routine) {
      @Override
      public void produceCreate() {
        newCoding(adapter -> {
          header(adapter, outputNames);
          // newCoding takes a Kotlin function, so the lambda must return Unit.INSTANCE.
          return Unit.INSTANCE;
        });
      }
    }.produce();
    // Returns the newest statement, since the context may already hold earlier ones.
    return context.getStatements().get(context.getStatements().size() - 1);
  }

  @Test
  void routineHeaderWritesKindNameAndSignatureWithoutTheReturnArgument() {
    CassSchema ks = keyspace("ks");
    // Positions put state (1) before n (2), and the RETURN argument at position 0 is left out of
    // the signature.
    CassRoutine fn = el(CassRoutine.class, "getName", "avg_state", "getKind", ObjectKind.ROUTINE, "getParent", ks,
                        "getRoutineKind", DasRoutine.Kind.FUNCTION, "getComment", "no comment statement",
                        "getArguments", List.of(arg("n", "int", 2, DasArgument.Direction.IN), arg("", "tuple<int,bigint>", 0, DasArgument.Direction.RETURN),
                                                arg("state", "tuple<int,bigint>", 1, DasArgument.Direction.IN)));
    CassRoutine agg = el(CassRoutine.class, "getName", "average", "getKind", ObjectKind.AGGREGATE, "getParent", ks,
                         "getRoutineKind", DasRoutine.Kind.FUNCTION, "getArguments", List.of(arg("n", "int", 1, DasArgument.Direction.IN)));

    ScriptingContext context = new ScriptingContext(CQL_NAMING, null, null);
    // With outputNames true each argument is written as name and type.
    assertEquals("create function ks.avg_state(state tuple<int,bigint>, n int)", header(context, fn, true));
    // Only one statement: the comment produces no statement of its own.
    assertEquals(1, context.getStatements().size());
    context.setOrReplace(true);
    // The kind follows ObjectKind.AGGREGATE, not the FUNCTION routine kind; setOrReplace adds "or
    // replace", and with outputNames false only types are written.
    assertEquals("create or replace aggregate ks.average(int)", header(context, agg, false));
  }
}
