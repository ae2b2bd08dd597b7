// Stand-in for the host: the SQL language engine's PostgreSQL element types.
package com.intellij.sql.dialects.postgres;

import com.intellij.sql.psi.SqlCompositeElementType;
import com.intellij.sql.util.SqlTokenRegistry;

/**
 * Each constant is a composite element type fetched from SqlTokenRegistry.getCompositeType by its
 * own debug name, held as an implicitly public static final interface field that is set when the
 * interface is initialized; the nested Extra interface declares no types at all.
 */
public interface PostgresElementTypes {
  SqlCompositeElementType PG_ALTER_OPERATOR_STATEMENT = SqlTokenRegistry.getCompositeType("PG_ALTER_OPERATOR_STATEMENT");
  SqlCompositeElementType PG_ALTER_POLICY_STATEMENT = SqlTokenRegistry.getCompositeType("PG_ALTER_POLICY_STATEMENT");
  SqlCompositeElementType PG_ALTER_RULE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_ALTER_RULE_STATEMENT");
  SqlCompositeElementType PG_ALTER_TYPE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_ALTER_TYPE_STATEMENT");
  SqlCompositeElementType PG_CLUSTER_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CLUSTER_STATEMENT");
  SqlCompositeElementType PG_COMMENT_STATEMENT = SqlTokenRegistry.getCompositeType("PG_COMMENT_STATEMENT");
  SqlCompositeElementType PG_CONFLICT_ACTION_CLAUSE = SqlTokenRegistry.getCompositeType("PG_CONFLICT_ACTION_CLAUSE");
  SqlCompositeElementType PG_CREATE_AGGREGATE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_AGGREGATE_STATEMENT");
  SqlCompositeElementType PG_CREATE_CONSTRAINT_TRIGGER_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_CONSTRAINT_TRIGGER_STATEMENT");
  SqlCompositeElementType PG_CREATE_CONVERSION_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_CONVERSION_STATEMENT");
  SqlCompositeElementType PG_CREATE_EXTENSION_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_EXTENSION_STATEMENT");
  SqlCompositeElementType PG_CREATE_FOREIGN_DATA_WRAPPER_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_FOREIGN_DATA_WRAPPER_STATEMENT");
  SqlCompositeElementType PG_CREATE_FOREIGN_TABLE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_FOREIGN_TABLE_STATEMENT");
  SqlCompositeElementType PG_CREATE_GROUP_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_GROUP_STATEMENT");
  SqlCompositeElementType PG_CREATE_LANGUAGE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_LANGUAGE_STATEMENT");
  SqlCompositeElementType PG_CREATE_OPERATOR_CLASS_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_OPERATOR_CLASS_STATEMENT");
  SqlCompositeElementType PG_CREATE_OPERATOR_FAMILY_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_OPERATOR_FAMILY_STATEMENT");
  SqlCompositeElementType PG_CREATE_POLICY_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_POLICY_STATEMENT");
  SqlCompositeElementType PG_CREATE_PREPARED_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_PREPARED_STATEMENT");
  SqlCompositeElementType PG_CREATE_PUBLICATION_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_PUBLICATION_STATEMENT");
  SqlCompositeElementType PG_CREATE_RULE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_RULE_STATEMENT");
  SqlCompositeElementType PG_CREATE_SERVER_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_SERVER_STATEMENT");
  SqlCompositeElementType PG_CREATE_STATISTICS_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_STATISTICS_STATEMENT");
  SqlCompositeElementType PG_CREATE_SUBSCRIPTION_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_SUBSCRIPTION_STATEMENT");
  SqlCompositeElementType PG_CREATE_TEXT_SEARCH_CONFIGURATION_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_TEXT_SEARCH_CONFIGURATION_STATEMENT");
  SqlCompositeElementType PG_CREATE_TEXT_SEARCH_DICTIONARY_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_TEXT_SEARCH_DICTIONARY_STATEMENT");
  SqlCompositeElementType PG_CREATE_TEXT_SEARCH_PARSER_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_TEXT_SEARCH_PARSER_STATEMENT");
  SqlCompositeElementType PG_CREATE_TEXT_SEARCH_TEMPLATE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_TEXT_SEARCH_TEMPLATE_STATEMENT");
  SqlCompositeElementType PG_CREATE_TYPE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_TYPE_STATEMENT");
  SqlCompositeElementType PG_CREATE_USER_MAPPING_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_USER_MAPPING_STATEMENT");
  SqlCompositeElementType PG_FROM_TYPED_ALIAS_DEFINITION = SqlTokenRegistry.getCompositeType("PG_FROM_TYPED_ALIAS_DEFINITION");
  SqlCompositeElementType PG_IMPORT_FOREIGN_SCHEMA_STATEMENT = SqlTokenRegistry.getCompositeType("PG_IMPORT_FOREIGN_SCHEMA_STATEMENT");
  SqlCompositeElementType PG_INHERITS_TABLE_CLAUSE = SqlTokenRegistry.getCompositeType("PG_INHERITS_TABLE_CLAUSE");
  SqlCompositeElementType PG_LOCK_TABLE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_LOCK_TABLE_STATEMENT");
  SqlCompositeElementType PG_RAISE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_RAISE_STATEMENT");
  SqlCompositeElementType PG_RENAME_STATEMENT = SqlTokenRegistry.getCompositeType("PG_RENAME_STATEMENT");
  SqlCompositeElementType PG_USING_TABLE_LIST_CLAUSE = SqlTokenRegistry.getCompositeType("PG_USING_TABLE_LIST_CLAUSE");
  SqlCompositeElementType PG_WINDOW_CLAUSE = SqlTokenRegistry.getCompositeType("PG_WINDOW_CLAUSE");

  /** Further PostgreSQL element types, initialized after the ones above. */
  interface Extra {
  }
}
