/*
 * Maps JDBC type codes onto the KSQL type codes the script builder uses to decide how each value
 * is written.
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.sql.Types;

/**
 * KSQL数据类型：脚本生成按此类型决定值的写法
 */
final class MalKSQLDataType {
    /**
     * These codes are fixed numbers that end up in generated output, such as the type attribute of
     * MalPKCol, so changing one changes that output.
     */
    static final int CHAR = 0;
    static final int VARCHAR = 1;
    static final int NCHAR = 2;
    static final int NVARCHAR = 3;
    static final int BLOB = 6;
    static final int CLOB = 7;
    static final int NCLOB = 8;
    static final int INT = 9;
    static final int SMALLINT = 10;
    static final int BIGINT = 11;
    static final int DATETIME = 12;
    static final int FLOAT = 13;
    static final int DECIMAL = 14;
    static final int XML = 15;

    /**
     * No instances; only the static members are used.
     */
    private MalKSQLDataType() {
    }

    /**
     * java.sql.Types 转 KSQL 数据类型；未列出的类型按 VARCHAR 处理
     */
    static int javaSqlType2KSQLDataType(int javaSqlType) {
        // Several JDBC types fold into one code: Types.TINYINT gives SMALLINT (10) and
        // Types.LONGVARCHAR gives CLOB (7). Types.VARCHAR and any unlisted type, such as
        // Types.BOOLEAN, fall to the default VARCHAR (1).
        switch (javaSqlType) {
            case Types.CHAR:
                return CHAR;
            case Types.NCHAR:
                return NCHAR;
            case Types.NVARCHAR:
                return NVARCHAR;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return BLOB;
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return CLOB;
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
                return NCLOB;
            case Types.INTEGER:
                return INT;
            case Types.SMALLINT:
            case Types.TINYINT:
                return SMALLINT;
            case Types.BIGINT:
                return BIGINT;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DATETIME;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return FLOAT;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DECIMAL;
            case Types.SQLXML:
                return XML;
            default:
                return VARCHAR;
        }
    }
}
