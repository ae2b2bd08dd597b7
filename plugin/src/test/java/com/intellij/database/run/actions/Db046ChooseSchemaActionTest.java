package com.intellij.database.run.actions;

import com.intellij.database.console.JdbcConsole;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.datagrid.DataGridMessageBus;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.database.vfs.SearchPath;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class Db046ChooseSchemaActionTest {
  private static Presentation update(SearchPath path) {
    AnAction action = ActionManager.getInstance().getAction("Console.Jdbc.ChooseSchema");
    Map<String, Object> data = new HashMap<>();
    data.put("jdbcConsole", console(path));
    AnActionEvent e = new AnActionEvent(data);
    action.update(e);
    return e.getPresentation();
  }

  private static JdbcConsole console(SearchPath path) {
    // a PostgreSQL source: its dialect switches schemas
    LocalDataSource dataSource = new LocalDataSource("pg", "org.postgresql.Driver", "jdbc:postgresql://localhost/db", "u", "");
    return new JdbcConsole() {
      @Override public LocalDataSource getDataSource() { return dataSource; }
      @Override public Project getProject() { return null; }
      @Override public SearchPath getSearchPath() { return path; }
      @Override public DataGridMessageBus getMessageBus() { return null; }
      @Override public LanguageConsoleView getLanguageConsole() {
        return new LanguageConsoleView() {
          @Override public PsiFile getFile() { return null; }
          @Override public VirtualFile getVirtualFile() { return null; }
        };
      }
    };
  }

  private static ObjectPath schema(String... names) {
    return new ObjectPath(ObjectKind.SCHEMA, Arrays.asList(names));
  }

  @Test
  void labelGroupsSchemasOfOneDatabaseAndShowsOthersByFullName() {
    Presentation p = update(SearchPath.of(Arrays.asList(schema("db1", "public"), schema("db1", "app"), schema("db2", "s"))));
    assertEquals("db1: public, app; db2.s", p.getText());
    assertTrue(p.isEnabled() && p.isVisible());

    // single-segment paths are never grouped
    assertEquals("a; b", update(SearchPath.of(Arrays.asList(schema("a"), schema("b")))).getText());
  }

  @Test
  void longLabelIsCutTo30CharactersWithFullTextInDescription() {
    List<ObjectPath> path = Collections.singletonList(schema("a_rather_long_database_name", "and_a_long_schema"));
    Presentation p = update(SearchPath.of(path));
    assertEquals("a_rather_long_database_name.an…", p.getText());
    assertEquals("a_rather_long_database_name.and_a_long_schema", p.getDescription());
  }

  @Test
  void withoutPathTheSearchPathKindIsShown() {
    assertEquals("<schema>", update(null).getText());
  }

  @Test
  void theSchemaSavedForAConsoleFileIsRestored(@TempDir Path dir) throws IOException {
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(dir.resolve("console.sql"), "select 1;\n").toFile());
    ChooseSchemaAction.setSelectedSearchPath(file, SearchPath.of(schema("db", "app")));
    // the data source's model: database db with the schemas public and app
    DasNamespace db = namespace("db", ObjectKind.DATABASE, null, "public", "app");
    LocalDataSource dataSource = new LocalDataSource("pg", "org.postgresql.Driver", "jdbc:postgresql://localhost/db", "u", "") {
      @Override public @NotNull DasModel getModel() {
        return new DasModel() {
          @Override public @NotNull JBIterable<? extends DasObject> getModelRoots() { return JBIterable.of(db); }
        };
      }
    };
    List<Object> switched = new ArrayList<>();
    ChooseSchemaAction.scheduleSavedSchemaSwitch(new JdbcConsole() {
      @Override public LocalDataSource getDataSource() { return dataSource; }
      @Override public Project getProject() { return null; }
      @Override public DataGridMessageBus getMessageBus() { return null; }
      @Override public void switchSchema(@NotNull com.intellij.database.util.SearchPath path, boolean userAction) { switched.add(path); }
      @Override public LanguageConsoleView getLanguageConsole() {
        return new LanguageConsoleView() {
          @Override public PsiFile getFile() { return null; }
          @Override public VirtualFile getVirtualFile() { return file; }
        };
      }
    });
    assertEquals("[[db.app]]", switched.toString());
  }

  private static DasNamespace namespace(String name, ObjectKind kind, DasObject parent, String... schemas) {
    return new DasNamespace() {
      @Override public @NotNull String getName() { return name; }
      @Override public @NotNull ObjectKind getKind() { return kind; }
      @Override public DasObject getDasParent() { return parent; }
      @Override public @NotNull JBIterable<? extends DasObject> getDasChildren(ObjectKind childKind) {
        return JBIterable.of(schemas).map(schema -> namespace(schema, ObjectKind.SCHEMA, this));
      }
    };
  }

  @Test
  void hiddenWithoutConsole() {
    AnActionEvent e = new AnActionEvent(new HashMap<>());
    ActionManager.getInstance().getAction("Console.Jdbc.ChooseSchema").update(e);
    assertFalse(e.getPresentation().isEnabled() || e.getPresentation().isVisible());
  }
}
