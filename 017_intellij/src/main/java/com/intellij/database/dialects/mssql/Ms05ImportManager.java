/*
 * Configures data import into Microsoft databases whose version is unknown or not accepted by
 * isMsSql2008, merging integer columns to INT and floating columns to FLOAT. Fast mode on and fast
 * mode off each copy the inherited queries into a fresh list. Each then appends one ALTER INDEX
 * statement for every index of the target table except the first, disabling the indices when fast
 * mode starts and rebuilding them when it ends.
 */
package com.intellij.database.dialects.mssql;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DataSourceUiUtil;
import com.intellij.database.dbimport.ImportInfo;
import com.intellij.database.dbimport.ImportManager;
import com.intellij.database.dbimport.TypeMerger;
import com.intellij.database.schemaEditor.model.DeIndex;
import com.intellij.database.schemaEditor.model.DeTable;
import com.intellij.database.util.Version;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Ms05ImportManager extends ImportManager {
  public Ms05ImportManager() {
    super(Dbms.MSSQL, "TEXT", 1, true, true, false, true,
          new TypeMerger[]{
            new TypeMerger.IntegerMerger("INT"),
            new TypeMerger.DoubleMerger("FLOAT"),
          });
  }

  @NotNull
  @Override
  public List<String> getFastModeOnQueries(@NotNull ImportInfo info) {
    List<String> result = ContainerUtil.newArrayList(getQueries(info, true));
    alterIndices(info, result, false);
    return result;
  }

  @Override
  @NotNull
  public List<String> getFastModeOffQueries(@NotNull ImportInfo info) {
    List<String> result = ContainerUtil.newArrayList(getQueries(info, false));
    alterIndices(info, result, true);
    return result;
  }

  private void alterIndices(@NotNull ImportInfo info, @NotNull List<String> result, boolean enable) {
    DeTable table = info.getTable();
    // With no indices there is nothing to append. With exactly one index the loop also adds
    // nothing, because index 0 is never altered.
    if (table.indices.isEmpty()) return;

    for (int i = 1; i < table.indices.size(); i++) {
      result.add(alterIndex(info, table.indices.get(i), enable));
    }
  }

  /**
   * Builds ALTER INDEX for the index, then ON with the qualified table, then REBUILD when enable
   * is true or DISABLE otherwise.
   */
  private String alterIndex(@NotNull ImportInfo info, @NotNull DeIndex index, boolean enable) {
    return alter(createBuilder(info.getContext()), "INDEX", index).space().keyword("ON").space()
      .qualifiedRef(info.getTable()).space().keyword(enable ? "REBUILD" : "DISABLE").getStatement();
  }

  @Override
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    return dbms.isMicrosoft() && (productVersion == null || !DataSourceUiUtil.isMsSql2008(productVersion));
  }
}
