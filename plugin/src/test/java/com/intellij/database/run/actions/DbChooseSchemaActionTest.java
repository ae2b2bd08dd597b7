/*
 * Drives the registered Console.Jdbc.ChooseSchema action against stub JDBC consoles. The update
 * tests pass a console through the event's jdbcConsole data key and check the label built from its
 * search path. The H2 tests create a real database file, open a project holding console.sql, and
 * record each schema switch in a shared list. The popup comes from a reflective call to the
 * action's non-public static buildPopup, and is then read, clicked, cancelled or closed. Saved
 * paths are attached to the console's file and applied by scheduleSavedSchemaSwitch.
 */
package com.intellij.database.run.actions;

import com.intellij.database.console.JdbcConsole;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.datagrid.DataGridMessageBus;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.database.vfs.SearchPath;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.popup.list.ListPopupClicks;
import com.intellij.ui.popup.list.ListPopupImpl;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DbChooseSchemaActionTest {
  private static Presentation update(SearchPath path) {
    return update(console(path));
  }

  /**
   * Runs the action's update with only the console in the data map, so the presentation reflects
   * that console alone.
   */
  private static Presentation update(JdbcConsole console) {
    AnAction action = ActionManager.getInstance().getAction("Console.Jdbc.ChooseSchema");
    Map<String, Object> data = new HashMap<>();
    data.put("jdbcConsole", console);
    AnActionEvent e = new AnActionEvent(data);
    action.update(e);
    return e.getPresentation();
  }

  private static JdbcConsole console(SearchPath path) {
    // a PostgreSQL source: its dialect switches schemas
    LocalDataSource dataSource = new LocalDataSource("pg", "org.postgresql.Driver", "jdbc:postgresql://localhost/db", "u", "");
    // Implements only what the update path needs: the project and message bus are null, and the
    // language console has no file.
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

  /**
   * Path segments run outermost first, for example the database and then the schema.
   */
  private static ObjectPath schema(String... names) {
    return new ObjectPath(ObjectKind.SCHEMA, Arrays.asList(names));
  }

  @Test
  void labelGroupsSchemasOfOneDatabaseAndShowsOthersByFullName() {
    Presentation p = update(SearchPath.of(Arrays.asList(schema("db1", "public"), schema("db1", "app"), schema("db2", "s"))));
    // Trace: db1 has two schemas, so they share one db1: prefix; db2 has one, shown as db2.s; the
    // groups are joined with semicolons.
    assertEquals("db1: public, app; db2.s", p.getText());
    assertTrue(p.isEnabled() && p.isVisible());

    // single-segment paths are never grouped
    assertEquals("a; b", update(SearchPath.of(Arrays.asList(schema("a"), schema("b")))).getText());
  }

  @Test
  void longLabelIsCutTo30CharactersWithFullTextInDescription() {
    List<ObjectPath> path = Collections.singletonList(schema("a_rather_long_database_name", "and_a_long_schema"));
    Presentation p = update(SearchPath.of(path));
    // The label keeps the first 30 characters and adds an ellipsis, while the description holds
    // the full dotted path.
    assertEquals("a_rather_long_database_name.an…", p.getText());
    assertEquals("a_rather_long_database_name.and_a_long_schema", p.getDescription());
  }

  @Test
  void withoutPathTheSearchPathKindIsShown() {
    // With no search path, the label shows the path kind in angle brackets.
    assertEquals("<schema>", update((SearchPath)null).getText());
  }

  /** A console over an H2 data source with the schema SALES, whose file is console.sql; its switches are recorded. */
  private static JdbcConsole h2Console(Path dir, List<Object> switched) throws Exception {
    // A file-based H2 database under the temp dir; the schema and table created here stay in the
    // file for later connections.
    String url = "jdbc:h2:" + dir.resolve("shop");
    try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement st = connection.createStatement()) {
      st.execute("create schema sales");
      st.execute("create table sales.orders(id int)");
    }
    Files.writeString(dir.resolve("console.sql"), "select 1;\n");
    // Opening the temp dir as a project lets console.sql be found as a PSI file.
    Project project = ProjectManager.getInstance().openProject(dir);
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("console.sql").toFile());
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    LocalDataSource dataSource = new LocalDataSource("shop", "org.h2.Driver", url, "sa", "");
    return new JdbcConsole() {
      // Holds the last path switched to, so getSearchPath and therefore the label follow each
      // switch.
      private SearchPath myPath;
      @Override public LocalDataSource getDataSource() { return dataSource; }
      @Override public Project getProject() { return project; }
      @Override public DataGridMessageBus getMessageBus() { return null; }
      @Override public SearchPath getSearchPath() { return myPath; }
      // The overload taking the util SearchPath records the path object itself, so a call through
      // it shows up in a different form than the vfs overload's text.
      @Override public void switchSchema(@NotNull com.intellij.database.util.SearchPath path, boolean userAction) { switched.add(path); }
      @Override public void switchSchema(@NotNull SearchPath path, boolean userAction) {
        myPath = path;
        // Each entry is the element list, followed by " by the user" when the switch came from the
        // user.
        switched.add(SearchPath.getElements(path) + (userAction ? " by the user" : ""));
      }
      @Override public LanguageConsoleView getLanguageConsole() {
        return new LanguageConsoleView() {
          @Override public PsiFile getFile() { return psiFile; }
          @Override public VirtualFile getVirtualFile() { return file; }
        };
      }
    };
  }

  /** The popup of the registered action (it opens only under a showing toolbar button). */
  private static ListPopupImpl popup(JdbcConsole console) throws Exception {
    AnAction action = ActionManager.getInstance().getAction("Console.Jdbc.ChooseSchema");
    // getDeclaredMethod plus setAccessible reaches a method that is not public, and invoking it
    // with a null target only works because it is static.
    Method buildPopup = action.getClass().getDeclaredMethod("buildPopup", JdbcConsole.class);
    buildPopup.setAccessible(true);
    return (ListPopupImpl)buildPopup.invoke(null, console);
  }

  @Test
  void theSwitcherListsTheSchemasOfAnH2DataSourceAndSwitchesToTheOneSavedOnTheConsoleFile(@TempDir Path dir) throws Exception {
    List<Object> switched = new ArrayList<>();
    JdbcConsole console = h2Console(dir, switched);
    ListPopupImpl popup = popup(console);
    // H2 upper-cases unquoted names, so SHOP and SALES appear in capitals next to H2's own
    // INFORMATION_SCHEMA and PUBLIC.
    assertEquals("[SHOP.INFORMATION_SCHEMA, SHOP.PUBLIC, SHOP.SALES]", popup.getStep().getValues().toString());
    // Disposed so that no popup stays open during the saved-path checks.
    popup.dispose();

    VirtualFile file = console.getLanguageConsole().getVirtualFile();
    // ARCHIVE does not exist in the database, so the scheduled switch does nothing and the label
    // stays at the kind placeholder.
    ChooseSchemaAction.setSelectedSearchPath(file, SearchPath.of(schema("SHOP", "ARCHIVE")));
    ChooseSchemaAction.scheduleSavedSchemaSwitch(console);
    assertEquals(List.of(), switched);
    assertEquals("<schema>", update(console).getText());

    ChooseSchemaAction.setSelectedSearchPath(file, SearchPath.of(schema("SHOP", "SALES")));
    ChooseSchemaAction.scheduleSavedSchemaSwitch(console);
    // A saved schema that exists is switched to without the user flag, and the assertion right
    // after the call shows the switch has already happened.
    assertEquals("[[SHOP.SALES]]", switched.toString());
    assertEquals("SHOP.SALES", update(console).getText());
  }

  @Test
  void aSchemaClickedInThePopupOfAnH2DataSourceIsSwitchedToAndACancelledPopupSwitchesNothing(@TempDir Path dir) throws Exception {
    List<Object> switched = new ArrayList<>();
    JdbcConsole console = h2Console(dir, switched);
    // Cancelling the popup must not switch anything.
    popup(console).cancel();
    assertEquals(List.of(), switched);

    ListPopupImpl popup = popup(console);
    // The click index comes from the step's own value list, so it follows whatever order the popup
    // lists the schemas in.
    ListPopupClicks.click(popup, popup.getStep().getValues().indexOf(schema("SHOP", "SALES")));
    assertEquals(List.of("[SHOP.SALES] by the user"), switched);
    assertEquals("SHOP.SALES", update(console).getText());
  }

  @Test
  void aPopupClosedWithOkKeepsTheOrderOfTheConsolesSearchPath(@TempDir Path dir) throws Exception {
    List<Object> switched = new ArrayList<>();
    JdbcConsole console = h2Console(dir, switched);
    // Sets a two-schema path, SALES then PUBLIC, and clears the record so that only the popup's
    // effects are counted.
    console.switchSchema(SearchPath.of(Arrays.asList(schema("SHOP", "SALES"), schema("SHOP", "PUBLIC"))), false);
    switched.clear();
    // Closing with OK keeps that order: no switch is recorded, even though the popup lists PUBLIC
    // before SALES.
    popup(console).closeOk(null);
    assertEquals(List.of(), switched);
  }

  @Test
  void hiddenWithoutConsole() {
    AnActionEvent e = new AnActionEvent(new HashMap<>());
    ActionManager.getInstance().getAction("Console.Jdbc.ChooseSchema").update(e);
    // With no console in the data, the action is both disabled and hidden.
    assertFalse(e.getPresentation().isEnabled() || e.getPresentation().isVisible());
  }
}
