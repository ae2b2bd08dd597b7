/*
 * Builds a documentation link for a database element, but only for Postgres and Redshift models.
 * It maps system objects in pg_catalog and information_schema to pages of the PostgreSQL
 * documentation. makeDocumentationLink chooses by the model's RDBMS and passes the element's
 * branch to makeDocumentationLinkOnPostgresElement. That function returns null for objects outside
 * those two schemas, for other kinds, and for names starting with an underscore.
 */
package com.intellij.database.psi

import com.intellij.database.model.Branch
import com.intellij.database.model.ModelFun
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.serialization.ModelSerializationFun
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Redshift

fun makeDocumentationLink(element: BasicElement): DocumentationLink? {
  // A null model gives a null rdbms, which falls to the else branch and yields no link.
  when (element.model?.rdbms) {
    Postgres.RDBMS, Redshift.RDBMS -> return makeDocumentationLinkOnPostgresElement(ModelFun.branch(element))
    else -> return null
  }
}

fun makeDocumentationLinkOnPostgresElement(branch: Branch): DocumentationLink? {
  // Objects with no enclosing schema get no link.
  val schema = branch.schema?.naturalName ?: return null
  val version = "current"
  val prefix = "https://www.postgresql.org/docs/${version}/static"
  val code = branch.kind.code()
  val name = branch.target.name
  // Page names use hyphens where object names use underscores; for example, table pg_class gives
  // page catalog-pg-class.html.
  val reference = name.replace('_', '-')
  if (ModelSerializationFun.startsWith(name, '_')) return null
  when {
    schema == "pg_catalog" && (branch.kind == ObjectKind.TABLE) -> {
      return DocumentationLink("$prefix/catalog-$reference.html", "$code $name")
    }
    schema == "pg_catalog" && (branch.kind == ObjectKind.VIEW) -> {
      return DocumentationLink("$prefix/view-$reference.html", "$code $name")
    }
    schema == "pg_catalog" && (branch.kind == ObjectKind.SCHEMA) -> {
      return DocumentationLink("$prefix/catalogs.html", "System Catalog")
    }
    // In information_schema, tables and views share one page pattern, unlike pg_catalog where each
    // kind has its own prefix.
    schema == "information_schema" && (branch.kind == ObjectKind.TABLE || branch.kind == ObjectKind.VIEW) -> {
      return DocumentationLink("$prefix/infoschema-$reference.html", "$code $name")
    }
    schema == "information_schema" && (branch.kind == ObjectKind.SCHEMA) -> {
      return DocumentationLink("$prefix/information-schema.html", "Information Schema")
    }
  }
  return null
}
