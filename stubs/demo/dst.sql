-- Demo destination table, made by the user in the destination database.
CREATE TABLE LOGICREP.T1 (ID INTEGER PRIMARY KEY, NAME VARCHAR(64));
