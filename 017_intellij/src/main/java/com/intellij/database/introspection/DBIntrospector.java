/*
 * Declares what an introspector offers: it holds a BasicModModel, binds to and detaches from a
 * connection, takes options, a progress indicator and an error sink, and reads parts of a database
 * into the model. The Factory nested inside makes introspectors for a Dbms and tells which server
 * versions and element checks they support.
 */
package com.intellij.database.introspection;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicDatabase;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.util.Version;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.PairConsumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Reads the structure of a database over a connection into a database model.
 */
public interface DBIntrospector {
  /**
   * Takes a nullable model, so an implementation may be started without an existing one.
   */
  void init(@Nullable BasicModModel model);

  @NotNull BasicModModel getModel();

  @Nullable String getCurrentDatabase();

  void attachToDB(@NotNull DatabaseConnection connection);

  void detachFromDB();

  void setOptions(@NotNull DBIntrospectionOptions options);

  @NotNull DBIntrospectionOptions getOptions();

  void setProgressIndicator(@Nullable ProgressIndicator indicator);

  @Nullable ProgressIndicator getProgressIndicator();

  @NotNull PairConsumer<String, Throwable> getErrorSink();

  /**
   * The sink takes a message and the Throwable, like the sink DatabaseMetaDataWrapper reports to.
   */
  void setErrorSink(@NotNull PairConsumer<String, Throwable> consumer);

  /** Reads the given namespaces, or the whole database when none are given. */
  void introspectAuto(@NotNull BasicNamespace... namespaces);

  /** Reads the list of databases and schemas. */
  void introspectNamespaces();

  void introspectDatabaseSchemas(@NotNull BasicDatabase... databases);

  void introspectSessionState();

  void introspectFragment(@NotNull BasicNamespace namespace, boolean withSources, @NotNull ObjectKind objectKind,
                          @NotNull String... objectNames);

  void introspectServerObjects();

  /**
   * Returns one string array per element asked for; withNestedElements widens the request to
   * nested elements.
   */
  @NotNull Map<BasicElement, String[]> introspectNativeDefinitions(@NotNull Iterable<? extends BasicElement> elements,
                                                                   boolean withNestedElements);

  /**
   * Maps each element to a Boolean, keyed the same way as introspectNativeDefinitions.
   */
  @NotNull Map<BasicElement, Boolean> retrieveInvalid(@NotNull Iterable<? extends BasicElement> elements);

  /** Makes introspectors for one kind of database. */
  interface Factory {
    @NotNull DBIntrospector createIntrospector(@NotNull Dbms dbms, @NotNull ModelFactory modelFactory);

    boolean isSupported(@NotNull Version version);

    boolean isNative();

    /**
     * Gives an int version for each object kind.
     */
    int getVersion(@NotNull ObjectKind kind);

    boolean isOutdatedCheckSupported(@NotNull BasicElement e);
  }
}
