/*
 * Checks that the dropped-children remover prunes a Postgres tree of foreign data wrappers,
 * servers and user mappings by object id. It also checks that user mappings are handled
 * differently depending on the retriever's superuser flag. One test object type plays every level
 * of the tree. A fresh tree is built for each run because the remover edits the child lists in
 * place.
 */
package com.intellij.database.introspection;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.postgres.PostgresModDatabase;
import com.intellij.database.model.postgres.PostgresModForeignDataWrapper;
import com.intellij.database.model.postgres.PostgresModForeignServer;
import com.intellij.database.model.postgres.PostgresModUserMapping;
import gnu.trove.TLongHashSet;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DroppedChildrenRemoverTest {
  /** One model object that can stand for a database, a wrapper, a server or a mapping. */
  private static class Obj implements PostgresModDatabase, PostgresModForeignDataWrapper, PostgresModForeignServer, PostgresModUserMapping {
    final long id;
    final List<PostgresModForeignDataWrapper> wrappers = new ArrayList<>();
    final List<PostgresModForeignServer> servers = new ArrayList<>();
    final List<PostgresModUserMapping> mappings = new ArrayList<>();

    Obj(long id) { this.id = id; }

    @Override public long getObjectId() { return id; }
    @Override public List<PostgresModForeignDataWrapper> getForeignDataWrappers() { return wrappers; }
    @Override public List<PostgresModForeignServer> getForeignServers() { return servers; }
    @Override public List<PostgresModUserMapping> getUserMappings() { return mappings; }
    @Override public BasicModel getModel() { return null; }
    /**
     * Model, kind, name and parent are fixed filler; the assertions look only at ids and child
     * lists.
     */
    @Override public ObjectKind getKind() { return ObjectKind.SCHEMA; }
    @Override public String getName() { return "o" + id; }
    @Override public BasicElement getParent() { return null; }
  }

  /**
   * Builds database 0 with wrappers 1 and 2. Wrapper 1 holds server 10, wrapper 2 holds servers 3
   * and 4, and server 4 holds mappings 5 and 6.
   */
  private static Obj database() {
    Obj db = new Obj(0);
    Obj droppedFdw = new Obj(1);
    droppedFdw.servers.add(new Obj(10));
    Obj fdw = new Obj(2);
    Obj droppedServer = new Obj(3);
    Obj server = new Obj(4);
    server.mappings.add(new Obj(5));
    server.mappings.add(new Obj(6));
    fdw.servers.add(droppedServer);
    fdw.servers.add(server);
    db.wrappers.add(droppedFdw);
    db.wrappers.add(fdw);
    return db;
  }

  private static List<Long> ids(List<?> objects) {
    List<Long> res = new ArrayList<>();
    for (Object o : objects) res.add(((Obj)o).id);
    return res;
  }

  @Test
  void superuserKeepsLiveMappingsOtherUsersLoseAll() {
    // Ids 1, 3 and 5 are dropped: wrapper 1 (taking its server 10 with it), server 3 and mapping
    // 5.
    TLongHashSet dropped = new TLongHashSet(new long[]{1, 3, 5});
    PostgresIntrospector.MyDatabaseRetriever retriever = new PostgresIntrospector.MyDatabaseRetriever();

    retriever.mySuper = true;
    Obj db = database();
    new DroppedChildrenRemover(retriever, dropped).invoke(db);
    // Trace: wrapper 1 goes, leaving 2; under it server 3 goes, leaving 4; under that mapping 5
    // goes, leaving 6.
    assertEquals(List.of(2L), ids(db.wrappers));
    Obj fdw = (Obj)db.wrappers.get(0);
    assertEquals(List.of(4L), ids(fdw.servers));
    assertEquals(List.of(6L), ids(fdw.servers.get(0).getUserMappings()));

    // With the flag off, even the live mapping 6 is removed, so the server's mapping list ends up
    // empty.
    retriever.mySuper = false;
    // A new tree is needed because the first run already removed children from the old one.
    db = database();
    new DroppedChildrenRemover(retriever, dropped).invoke(db);
    assertEquals(List.of(), ids(db.wrappers.get(0).getForeignServers().get(0).getUserMappings()));
  }
}
