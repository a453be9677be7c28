-- The checkpoint table (version 3) that om/CkptAccessor4DB reads and writes, one row per replication
-- name (ID). Create it in the schema of the user that ds.username names, in the database that
-- checkpoint.location chooses (the source by default).
CREATE TABLE LOGICREP_PROGRESS (
    ID VARCHAR(128) NOT NULL PRIMARY KEY,
    COMMITTED_TX_SCN BIGINT,
    COMMITTED_TX_TIME TIMESTAMP,
    LOGPOINT VARCHAR(128),
    UPDATE_TIME DATE,
    INSERT_NUM BIGINT DEFAULT 0,
    UPDATE_NUM BIGINT DEFAULT 0,
    DELETE_NUM BIGINT DEFAULT 0
);
