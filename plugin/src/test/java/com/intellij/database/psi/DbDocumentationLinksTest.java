/*
 * Checks which database objects get a link into the PostgreSQL documentation, using minimal
 * elements whose model reports only the RDBMS. The link depends on the object's kind, its name and
 * the schema it sits in. Catalog tables and views in pg_catalog map to pages named after the
 * object, and the pg_catalog schema itself maps to the system catalog overview. An
 * information_schema view maps to its own page, and Redshift models reuse the PostgreSQL pages.
 * Another RDBMS, an undocumented name, another schema, a missing parent or a missing model gives
 * no link.
 */
package com.intellij.database.psi;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicSchema;
import org.jetbrains.dekaf.Postgres;
import org.jetbrains.dekaf.Rdbms;
import org.jetbrains.dekaf.Redshift;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DbDocumentationLinksTest {
  /**
   * Plain holder of the four element properties; a null parent means the element has no enclosing
   * schema.
   */
  private static class El implements BasicElement {
    final BasicModel model;
    final ObjectKind kind;
    final String name;
    final BasicElement parent;

    El(BasicModel model, ObjectKind kind, String name, BasicElement parent) {
      this.model = model;
      this.kind = kind;
      this.name = name;
      this.parent = parent;
    }

    @Override public BasicModel getModel() { return model; }
    @Override public ObjectKind getKind() { return kind; }
    @Override public String getName() { return name; }
    @Override public BasicElement getParent() { return parent; }
  }

  private static class Schema extends El implements BasicSchema {
    Schema(BasicModel model, String name) {
      super(model, ObjectKind.SCHEMA, name, null);
    }
  }

  /**
   * A lambda stands in for the whole model, so the RDBMS it returns is the only model data the
   * code under test can see.
   */
  private static BasicModel model(Rdbms rdbms) {
    return () -> rdbms;
  }

  @Test
  void postgresCatalogTableLinksToItsCatalogPage() {
    BasicModel pg = model(Postgres.RDBMS);
    Schema catalog = new Schema(pg, "pg_catalog");
    DocumentationLink link = DbDocumentationLinksKt.makeDocumentationLink(new El(pg, ObjectKind.TABLE, "pg_class", catalog));
    assertNotNull(link);
    // The page name is the group prefix plus the object name with underscores turned into hyphens,
    // so the pg_catalog table pg_class becomes catalog-pg-class. The title is the lower-case kind
    // followed by the name.
    assertEquals("https://www.postgresql.org/docs/current/static/catalog-pg-class.html", link.getUrl());
    assertEquals("table pg_class", link.getTitle());

    DocumentationLink schemaLink = DbDocumentationLinksKt.makeDocumentationLink(catalog);
    assertEquals("https://www.postgresql.org/docs/current/static/catalogs.html", schemaLink.getUrl());
    assertEquals("System Catalog", schemaLink.getTitle());
  }

  @Test
  void postgresCatalogViewLinksToItsViewPage() {
    BasicModel pg = model(Postgres.RDBMS);
    DocumentationLink link = DbDocumentationLinksKt.makeDocumentationLink(new El(pg, ObjectKind.VIEW, "pg_stats", new Schema(pg, "pg_catalog")));
    // Views in pg_catalog take a view- prefix instead, so pg_stats becomes view-pg-stats.
    assertEquals("https://www.postgresql.org/docs/current/static/view-pg-stats.html", link.getUrl());
  }

  @Test
  void redshiftInformationSchemaViewUsesPostgresDocs() {
    BasicModel rs = model(Redshift.RDBMS);
    Schema info = new Schema(rs, "information_schema");
    DocumentationLink link = DbDocumentationLinksKt.makeDocumentationLink(new El(rs, ObjectKind.VIEW, "table_privileges", info));
    // information_schema objects take an infoschema- prefix, so table_privileges becomes
    // infoschema-table-privileges, even under Redshift.
    assertEquals("https://www.postgresql.org/docs/current/static/infoschema-table-privileges.html", link.getUrl());
    assertEquals("view table_privileges", link.getTitle());
  }

  @Test
  void noLinkOutsideTheDocumentedCatalogs() {
    BasicModel pg = model(Postgres.RDBMS);
    BasicModel other = model(Rdbms.of("MYSQL"));
    assertNull(DbDocumentationLinksKt.makeDocumentationLink(new El(other, ObjectKind.TABLE, "pg_class", new Schema(other, "pg_catalog"))));
    // A name under a documented schema can still miss: _pg_foreign_tables in information_schema
    // has no page.
    assertNull(DbDocumentationLinksKt.makeDocumentationLink(new El(pg, ObjectKind.TABLE, "_pg_foreign_tables", new Schema(pg, "information_schema"))));
    assertNull(DbDocumentationLinksKt.makeDocumentationLink(new El(pg, ObjectKind.TABLE, "pg_class", new Schema(pg, "public"))));
    assertNull(DbDocumentationLinksKt.makeDocumentationLink(new El(pg, ObjectKind.TABLE, "pg_class", null)));
    // A null model must yield null rather than fail.
    assertNull(DbDocumentationLinksKt.makeDocumentationLink(new El(null, ObjectKind.TABLE, "pg_class", null)));
  }
}
