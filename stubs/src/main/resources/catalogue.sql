-- Stand-in for the source database's catalogue, as StandInServer loads it into its H2 database
-- (Oracle mode): schema SYS with the views and tables that 002_logicrep reads, only the columns it
-- selects. The redo log files, the tables and the tables to replicate are described by SQL run
-- after this script (SYS.DV_LOG_FILES, SYS.DV_ARCHIVED_LOGS, SYS.SYS_USERS, SYS.SYS_TABLES,
-- SYS.SYS_COLUMNS, SYS.SYS_INDEXES, SYS.SYS_LOGIC_REPL).
-- Demo login: user LOGICREP, empty password (a blank ds.passwd), with its own schema LOGICREP, user id 1; the script
-- ends in that schema, so the SQL run after it (e.g. logicrep_progress.sql) creates its tables there.
CREATE SCHEMA SYS;

-- one row: start point (rst-asn-block-lfn: replication was switched on at the start of asn 1, after
-- lfn 1000; RedoLogWriter's first batch is lfn 1001), logical replication mode, creation time,
-- character set, role
CREATE TABLE SYS.DV_DATABASE (LREP_POINT VARCHAR(128), LREP_MODE VARCHAR(8), INIT_TIME VARCHAR(19),
    CHARACTER_SET VARCHAR(16), DATABASE_ROLE VARCHAR(16));
INSERT INTO SYS.DV_DATABASE VALUES ('0-1-0-1000', 'ON', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'),
    'UTF8', 'PRIMARY');

-- online redo log files; STATUS is CURRENT, ACTIVE or INACTIVE
CREATE TABLE SYS.DV_LOG_FILES (FILE_NAME VARCHAR(1024), ASN INT, RESET_ID INT DEFAULT 0, STATUS VARCHAR(16),
    WRITE_POS BIGINT DEFAULT 0);
CREATE TABLE SYS.DV_ARCHIVED_LOGS (NAME VARCHAR(1024), SEQUENCE# INT, RESETLOGS_ID INT DEFAULT 0);

CREATE TABLE SYS.SYS_USERS (ID INT PRIMARY KEY, NAME VARCHAR(64) NOT NULL UNIQUE);
-- TYPE 0 is an ordinary table; RECYCLED 1 is a dropped one
CREATE TABLE SYS.SYS_TABLES (USER# INT, ID INT, OBJ# BIGINT PRIMARY KEY, NAME VARCHAR(64), ORG_SCN BIGINT DEFAULT 0,
    CHG_SCN BIGINT DEFAULT 0, TYPE INT DEFAULT 0, RECYCLED INT DEFAULT 0);
-- DATATYPE is the redo log's type code; NULLABLE 1 or 0
CREATE TABLE SYS.SYS_COLUMNS (USER# INT, TABLE# INT, ID INT, NAME VARCHAR(64), DATATYPE INT, BYTES INT,
    PRECISION INT DEFAULT 0, SCALE INT DEFAULT 0, FLAGS INT DEFAULT 0, NULLABLE INT DEFAULT 1,
    DEFAULT_TEXT VARCHAR(1024));
-- COL_LIST: the index's column ids, comma-separated
CREATE TABLE SYS.SYS_INDEXES (USER# INT, TABLE# INT, ID INT, NAME VARCHAR(64), COL_LIST VARCHAR(256));
-- the tables to replicate, each with the unique index that identifies its rows; STATUS 1 is on
CREATE TABLE SYS.SYS_LOGIC_REPL (USER# INT, TABLE# INT, INDEX# INT, STATUS INT DEFAULT 1);

INSERT INTO SYS.SYS_USERS VALUES (0, 'SYS'), (1, 'LOGICREP');
CREATE USER LOGICREP PASSWORD '' ADMIN;
CREATE SCHEMA LOGICREP AUTHORIZATION LOGICREP;
-- the database time zone, for SELECT DBTIMEZONE; H2 finds a constant in the current schema only
CREATE CONSTANT PUBLIC.DBTIMEZONE VALUE '+00:00';
CREATE CONSTANT LOGICREP.DBTIMEZONE VALUE '+00:00';
SET SCHEMA LOGICREP;
