package com.ixretia.persistence;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows the reserved words of the databases served by the schema helpers
 * (SQL standard, HSQLDB, PostgreSQL, MySQL, Oracle, DB2, SQL Server, Sybase),
 * which can't be used as table or column names.
 */
public final class KeywordChecker {

    private static final String[] KEYWORDS = {
        "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUTHORIZATION", "BACKUP", "BEGIN",
        "BETWEEN", "BREAK", "BROWSE", "BULK", "BY", "CASCADE", "CASE", "CAST", "CHAR", "CHECK",
        "CHECKPOINT", "CLOSE", "CLUSTER", "CLUSTERED", "COLLATE", "COLUMN", "COMMENT", "COMMIT",
        "COMPUTE", "CONSTRAINT", "CONTAINS", "CONTINUE", "CONVERT", "CREATE", "CROSS", "CURRENT",
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATABASE",
        "DATE", "DBCC", "DEALLOCATE", "DECIMAL", "DECLARE", "DEFAULT", "DELETE", "DENY", "DESC",
        "DISTINCT", "DISTRIBUTED", "DOUBLE", "DROP", "DUMP", "ELSE", "END", "ERRLVL", "ESCAPE",
        "EXCEPT", "EXCLUSIVE", "EXEC", "EXECUTE", "EXISTS", "EXIT", "FALSE", "FETCH", "FILE",
        "FILLFACTOR", "FLOAT", "FOR", "FOREIGN", "FREETEXT", "FROM", "FULL", "FUNCTION", "GOTO",
        "GRANT", "GROUP", "HAVING", "HOLDLOCK", "IDENTIFIED", "IDENTITY", "IF", "IMMEDIATE", "IN",
        "INCREMENT", "INDEX", "INITIAL", "INNER", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS",
        "JOIN", "KEY", "KILL", "LEFT", "LEVEL", "LIKE", "LIMIT", "LINENO", "LOAD", "LOCK", "LONG",
        "MAXEXTENTS", "MINUS", "MODE", "MODIFY", "NATIONAL", "NATURAL", "NOCHECK", "NOCOMPRESS",
        "NONCLUSTERED", "NOT", "NOWAIT", "NULL", "NULLIF", "NUMBER", "NUMERIC", "OF", "OFF",
        "OFFLINE", "OFFSET", "OFFSETS", "ON", "ONLINE", "ONLY", "OPEN", "OPTION", "OR", "ORDER",
        "OUTER", "OVER", "PCTFREE", "PERCENT", "PLAN", "PRECISION", "PRIMARY", "PRINT", "PRIOR",
        "PRIVILEGES", "PROC", "PROCEDURE", "PUBLIC", "RAISERROR", "RAW", "READ", "READTEXT",
        "REAL", "RECONFIGURE", "REFERENCES", "RENAME", "REPLICATION", "RESOURCE", "RESTORE",
        "RESTRICT", "RETURN", "REVOKE", "RIGHT", "ROLLBACK", "ROW", "ROWCOUNT", "ROWGUIDCOL",
        "ROWID", "ROWNUM", "ROWS", "RULE", "SAVE", "SCHEMA", "SELECT", "SESSION", "SESSION_USER",
        "SET", "SETUSER", "SHARE", "SHUTDOWN", "SIZE", "SMALLINT", "SOME", "START", "STATISTICS",
        "SYNONYM", "SYSDATE", "SYSTEM_USER", "TABLE", "TEXTSIZE", "THEN", "TO", "TOP", "TRAN",
        "TRANSACTION", "TRIGGER", "TRUE", "TRUNCATE", "TSEQUAL", "UID", "UNION", "UNIQUE",
        "UPDATE", "UPDATETEXT", "USE", "USER", "USING", "VALIDATE", "VALUES", "VARCHAR",
        "VARCHAR2", "VARYING", "VIEW", "WAITFOR", "WHEN", "WHENEVER", "WHERE", "WHILE", "WITH",
        "WRITETEXT"
    };

    private static final Set keywords = new HashSet();

    static {
        for (int i = 0; i < KEYWORDS.length; i++) {
            keywords.add(KEYWORDS[i]);
        }
    }

    private KeywordChecker() {
    }

    /**
     * Tells whether name is a reserved word in some of the databases.
     */
    public static boolean isKeyword(String name) {
        return name != null && keywords.contains(name.toUpperCase());
    }
}
