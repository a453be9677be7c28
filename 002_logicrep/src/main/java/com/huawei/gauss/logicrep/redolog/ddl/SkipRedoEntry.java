package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.metadatacache.TableInfoImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.Set;

/**
* SkipRedoEntry.java
* Decides which redo entries are skipped.
*/
public class SkipRedoEntry {

  /**
  * This function used to judge whether not need to process a ddl Entry.
  *
  * @param opType datebase ddl type
  * @param opDetailedType datebase ddl detailed type
  * @param oid object id to get <uid,tid>
  * @return true, don't process
  */
  public static boolean isSkipDdlEntry(short opType, short opDetailedType, long oid) throws Exception {
    // An empty skip set means nothing is skipped, so no metadata lookup is done.
    Set<String> skips  = ConfigManager.getSkipTables();
    if (skips.isEmpty()) {
      return false;
    }

    // Only op type 5 is filtered, and create table always passes because its table is not yet in
    // the metadata cache.
    if (opType != 5
            || opDetailedType == RedoDDLEntryType.RD_CREATE_TABLE.getIntValue()) {
      return  false;
    }

    TableInfoImpl tableInfo = LogCatcher.getMetadataCache().getTableInfoByOid(oid, 0, 0);
    // An unknown table skips the entry, except for drop table, which still passes.
    if (tableInfo == null) {
      if (opDetailedType == RedoDDLEntryType.RD_DROP_TABLE.getIntValue()) {
        return false;
      } else {
        return true;
      }
    } else {
      StringBuilder sb = new StringBuilder();
      // The key format is "uid:tid", for example "3:120", and must match the configured skip-table
      // strings.
      sb.append(tableInfo.getUserId()).append(':').append(tableInfo.getTableId());
      return skips.contains(sb.toString());
    }
  }

  /**
  * This function used to judge whether not need to process a dml Entry(include insert/update/delete).
  *
  * @param uid user id
  * @param tid table id
  * @param oid object id
  * @return true, don't process
  */
  public static boolean isSkipDmlEntry(long uid, long tid, long oid) {
    // The single skip pair from RepOptions is checked even when the skip set is empty.
    if (uid == RepOptions.getSkipUsrId() && tid == RepOptions.getSkipTblId()) {
      return true;
    }

    Set<String> skips  = ConfigManager.getSkipTables();
    if (skips.isEmpty()) {
      return false;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(uid).append(':').append(tid);
    return skips.contains(sb.toString());
  }
}
