// Stand-in for the host platform: base of the query nodes of the KSQL parser.
package kd.bos.ksql.dom;

public abstract class SqlSelectBase {
}
