-- Demo for the stand-in source database: table LOGICREP.T1 (ID INTEGER key, NAME VARCHAR(64)),
-- user id 1, table id 1, object id 1001, registered for replication with its unique index.
INSERT INTO SYS.SYS_TABLES (USER#, ID, OBJ#, NAME) VALUES (1, 1, 1001, 'T1');
INSERT INTO SYS.SYS_COLUMNS (USER#, TABLE#, ID, NAME, DATATYPE, BYTES, NULLABLE) VALUES
    (1, 1, 0, 'ID', 20001, 4, 0), (1, 1, 1, 'NAME', 20009, 64, 1);
INSERT INTO SYS.SYS_INDEXES (USER#, TABLE#, ID, NAME, COL_LIST) VALUES (1, 1, 1, 'T1_PK', '0');
INSERT INTO SYS.SYS_LOGIC_REPL (USER#, TABLE#, INDEX#) VALUES (1, 1, 1);
