/*
 * Checks two steps of the Postgres introspector against a hand-built database and a retriever that
 * only records calls. The state-setter step copies the retriever's state number onto the database
 * and leaves the wrappers alone. The foreign-servers step hands each foreign data wrapper of the
 * database to the retriever in list order. Both steps share one retriever, so the test runs them
 * in sequence and checks the visits after each step.
 */
package com.intellij.database.dialects.postgres.introspector;

import com.intellij.database.dialects.postgres.model.PgModDatabase;
import com.intellij.database.dialects.postgres.model.PgModForeignDataWrapper;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbPostgresIntrospectionStepsTest {
  private static final class Database implements PgModDatabase {
    /**
     * Starts at -1, so the later check for 42 can only pass if the setter step wrote the value.
     */
    long state = -1;
    final List<PgModForeignDataWrapper> wrappers = new ArrayList<>();

    @Override
    public long getIntrospectionStateNumber() { return state; }

    @Override
    public void setIntrospectionStateNumber(long stateNumber) { state = stateNumber; }

    @Override
    public @NotNull List<? extends PgModForeignDataWrapper> getForeignDataWrappers() { return wrappers; }
  }

  /**
   * Overrides only the server lookup, recording each wrapper it is asked about instead of querying
   * anything.
   */
  private static final class Retriever extends PostgresIntrospector.MyDatabaseRetriever {
    final List<PgModForeignDataWrapper> visited = new ArrayList<>();

    @Override
    public void retrieveForeignServers(@NotNull PgModForeignDataWrapper wrapper) { visited.add(wrapper); }
  }

  @Test
  void stepsStampStateAndVisitEveryWrapper() {
    Retriever retriever = new Retriever();
    retriever.myState = 42;
    Database db = new Database();
    PgModForeignDataWrapper fdw1 = new PgModForeignDataWrapper() {};
    PgModForeignDataWrapper fdw2 = new PgModForeignDataWrapper() {};
    db.wrappers.add(fdw1);
    db.wrappers.add(fdw2);

    new IntrospectDatabaseStateSetter(retriever).invoke(db);
    assertEquals(42, db.state);
    // The empty visit list shows that the state step does not reach into the wrappers.
    assertTrue(retriever.visited.isEmpty());

    new IntrospectForeignServersAction(retriever).invoke(db);
    // List equality also checks order: fdw1 comes before fdw2, the order in which they were added.
    assertEquals(List.of(fdw1, fdw2), retriever.visited);
  }
}
