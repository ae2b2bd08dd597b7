/*
 * Maps PostgreSQL composite element types, plus one Redshift statement, to the PSI implementation
 * classes created for them, and offers helpers that look up dialect element types by name. The
 * static block asks SqlTokenRegistry to initialize the Extra interface and this class. The nested
 * LazyData holder builds the mapping on its first use, and getStaticInfo hands that single shared
 * map to the SqlElementFactory base. Many statement kinds with no dedicated class share generic
 * implementations such as SqlCreateStatementImpl, SqlAlterStatementImpl or SqlStatementImpl.
 */
package com.intellij.sql.dialects.postgres;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.dialects.postgres.psi.PgAlterPolicyStatement;
import com.intellij.sql.dialects.postgres.psi.PgClusterStatementImpl;
import com.intellij.sql.dialects.postgres.psi.PgCreateAggregateStatementImpl;
import com.intellij.sql.dialects.postgres.psi.PgCreateFunctionStatementImpl;
import com.intellij.sql.dialects.postgres.psi.PgCreatePolicyStatement;
import com.intellij.sql.dialects.postgres.psi.PgCreatePreparedStatement;
import com.intellij.sql.dialects.postgres.psi.PgCreateRuleStatement;
import com.intellij.sql.dialects.postgres.psi.PgCreateTableStatementImpl;
import com.intellij.sql.dialects.postgres.psi.PgCreateTriggerStatementImpl;
import com.intellij.sql.dialects.postgres.psi.PgCreateUserMappingStatementImpl;
import com.intellij.sql.dialects.postgres.psi.PgImportForeignSchemaStatement;
import com.intellij.sql.dialects.postgres.psi.PgParameterDefinitionImpl;
import com.intellij.sql.dialects.postgres.psi.PgTypedAliasDefinitionImpl;
import com.intellij.sql.dialects.postgres.psi.PgUsingTableListClauseImpl;
import com.intellij.sql.dialects.postgres.psi.PgWindowClauseImpl;
import com.intellij.sql.dialects.redshift.RedshiftElementTypes;
import com.intellij.sql.dialects.redshift.psi.RsUnloadStatementImpl;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.impl.SqlAlterStatementImpl;
import com.intellij.sql.psi.impl.SqlClauseImpl;
import com.intellij.sql.psi.impl.SqlCreateProcedureStatementImpl;
import com.intellij.sql.psi.impl.SqlCreateStatementImpl;
import com.intellij.sql.psi.impl.SqlCreateTypeStatementImpl;
import com.intellij.sql.psi.impl.SqlInjectableRawInput;
import com.intellij.sql.psi.impl.SqlLikeTableClauseImpl;
import com.intellij.sql.psi.impl.SqlStatementImpl;
import com.intellij.sql.psi.impl.SqlTokenType;
import com.intellij.sql.psi.impl.parser.SqlElementFactory;
import com.intellij.sql.util.SqlTokenRegistry;

public class PostgresElementFactory extends SqlElementFactory implements PostgresElementTypes, RedshiftElementTypes {
  static {
    SqlTokenRegistry.ensureInterfacesAreInitializedInOrder(Extra.class);
    SqlTokenRegistry.ensureInterfacesAreInitializedInOrder(Extra.class);
    SqlTokenRegistry.ensureInterfacesAreInitializedInOrder(PostgresElementFactory.class);
  }

  /**
   * The JVM initializes this holder only on the first read of ourMap, which happens on the first
   * getStaticInfo call. The map is therefore built once and lazily, and class initialization
   * ensures that only one thread builds it.
   */
  private static class LazyData {
    static final Info ourMap = new Info();

    static {
      // The default registrations go in first; every call below then adds a Postgres-specific
      // entry to the same map.
      getDefaultRegistrations(ourMap);

      // Plain and foreign CREATE TABLE share one implementation class.
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_CREATE_TABLE_STATEMENT, PgCreateTableStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_FOREIGN_TABLE_STATEMENT, PgCreateTableStatementImpl.class);
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_PARAMETER_DEFINITION, PgParameterDefinitionImpl.class);

      // Procedures keep the generic implementation, while functions get a Postgres-specific one.
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_CREATE_PROCEDURE_STATEMENT, SqlCreateProcedureStatementImpl.class);
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_CREATE_FUNCTION_STATEMENT, PgCreateFunctionStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_AGGREGATE_STATEMENT, PgCreateAggregateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_RULE_STATEMENT, PgCreateRuleStatement.class);
      registerImplementation(ourMap, PG_CREATE_TYPE_STATEMENT, SqlCreateTypeStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_POLICY_STATEMENT, PgCreatePolicyStatement.class);
      registerImplementation(ourMap, PG_CREATE_PREPARED_STATEMENT, PgCreatePreparedStatement.class);
      // From here to the end of this group, statement kinds fall back to SqlCreateStatementImpl;
      // the user-mapping entry is the one exception.
      registerImplementation(ourMap, PG_CREATE_GROUP_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_CONSTRAINT_TRIGGER_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_CONVERSION_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_EXTENSION_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_FOREIGN_DATA_WRAPPER_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_LANGUAGE_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_OPERATOR_CLASS_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_OPERATOR_FAMILY_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_PUBLICATION_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_SUBSCRIPTION_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_STATISTICS_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_TEXT_SEARCH_CONFIGURATION_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_TEXT_SEARCH_DICTIONARY_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_TEXT_SEARCH_PARSER_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_TEXT_SEARCH_TEMPLATE_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_SERVER_STATEMENT, SqlCreateStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_USER_MAPPING_STATEMENT, PgCreateUserMappingStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_EXTERNAL_TABLE_STATEMENT, SqlCreateStatementImpl.class);

      // Alter statements, both shared and Postgres-only, use SqlAlterStatementImpl, except ALTER
      // POLICY, which has its own class.
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_ALTER_SEQUENCE_STATEMENT, SqlAlterStatementImpl.class);
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_ALTER_FUNCTION_STATEMENT, SqlAlterStatementImpl.class);
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_ALTER_ROLE_STATEMENT, SqlAlterStatementImpl.class);
      registerImplementation(ourMap, PG_ALTER_TYPE_STATEMENT, SqlAlterStatementImpl.class);
      registerImplementation(ourMap, PG_ALTER_OPERATOR_STATEMENT, SqlAlterStatementImpl.class);
      registerImplementation(ourMap, PG_ALTER_RULE_STATEMENT, SqlAlterStatementImpl.class);
      registerImplementation(ourMap, PG_ALTER_POLICY_STATEMENT, PgAlterPolicyStatement.class);

      registerImplementation(ourMap, PG_CLUSTER_STATEMENT, PgClusterStatementImpl.class);
      // These statements map to the base SqlStatementImpl rather than to a dedicated class.
      registerImplementation(ourMap, PG_COMMENT_STATEMENT, SqlStatementImpl.class);
      registerImplementation(ourMap, PG_LOCK_TABLE_STATEMENT, SqlStatementImpl.class);
      registerImplementation(ourMap, PG_RENAME_STATEMENT, SqlStatementImpl.class);
      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_CALL_STATEMENT, SqlStatementImpl.class);
      registerImplementation(ourMap, PG_RAISE_STATEMENT, SqlStatementImpl.class);
      // INHERITS reuses the LIKE-table clause implementation.
      registerImplementation(ourMap, PG_INHERITS_TABLE_CLAUSE, SqlLikeTableClauseImpl.class);
      registerImplementation(ourMap, PG_USING_TABLE_LIST_CLAUSE, PgUsingTableListClauseImpl.class);
      registerImplementation(ourMap, PG_WINDOW_CLAUSE, PgWindowClauseImpl.class);
      registerImplementation(ourMap, PG_CONFLICT_ACTION_CLAUSE, SqlClauseImpl.class);
      registerImplementation(ourMap, PG_FROM_TYPED_ALIAS_DEFINITION, PgTypedAliasDefinitionImpl.class);

      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_INJECTABLE_RAW_INPUT, SqlInjectableRawInput.class);

      registerImplementation(ourMap, PG_IMPORT_FOREIGN_SCHEMA_STATEMENT, PgImportForeignSchemaStatement.class);

      registerImplementation(ourMap, SqlCompositeElementTypes.SQL_CREATE_TRIGGER_STATEMENT, PgCreateTriggerStatementImpl.class);

      // The only entry whose implementation class comes from the Redshift package.
      registerImplementation(ourMap, PG_UNLOAD_STATEMENT, RsUnloadStatementImpl.class);
      registerImplementation(ourMap, PG_CREATE_LIBRARY_STATEMENT, SqlCreateStatementImpl.class);
    }
  }


  @Override
  protected Info getStaticInfo() {
    return LazyData.ourMap;
  }

  /**
   * Resolves a composite type by name through the base factory. The "PG_" prefix is passed as a
   * separate argument rather than prepended, as findComposite does.
   */
  static IElementType composite(String name) {
    return getCompositeType(name, "PG_");
  }

  /**
   * Looks up a token type by the name exactly as given, with no dialect prefix.
   */
  static SqlTokenType token(String name) {
    return SqlTokenRegistry.getType(name);
  }

  /**
   * Prepends the prefix itself, so findComposite("WINDOW_CLAUSE") searches the registry for
   * "PG_WINDOW_CLAUSE".
   */
  static IElementType findComposite(String name) {
    return SqlTokenRegistry.findCompositeType("PG_" + name);
  }
}
