// Stand-in for the host platform: the kinds of database a route can lead to (the store is H2).
package kd.bos.db;

public enum DBType {
    /**
     * Only three kinds are listed in this stub; the platform's enum names more databases, so any
     * other product name makes getDBType throw.
     */
    SQLServer, DM, H2
}
