/*
 * Turns rows selected from one table into a SQL script that can be run again. For each row it
 * writes a DELETE, or an IF NOT EXISTS guard, keyed on the row's primary-key values, followed by
 * an INSERT of its literal values. The public entry checks the route, resolves the key columns,
 * normalises the requested field list and passes one comma-joined column string to
 * genInsertScript. That method runs the SELECT and, inside the result handler, reads column types
 * from metadata, formats each value through GetValueSQL and builds the key filter through
 * genWhere. XML and BLOB values are written as NULL and carried instead in per-row JAXB documents
 * named by GetXmlFileName.
 */
package kd.scm.mal.formplugin.sqlscipt;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.IndexInfo;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.DBVersion;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@SuppressWarnings("resource")
final class MalPreInsDataScriptBuilder {
    private static final Log log = LogFactory.getLog(MalPreInsDataScriptBuilder.class);
    /**
     * Compared with DECIMAL values in GetValueSQL; compareTo ignores scale, so 0, 0.0 and 0.000
     * all match and are written as 0.00.
     */
    private BigDecimal ZERO = new BigDecimal("0.00");
    private static final String WHERE = " WHERE ";
    
    /**
     * Same as the seven-argument overload with ifNotExist false, so each row is preceded by a
     * DELETE of its key.
     */
    public Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String strTableName, String strFields,  
    		String strWhere, String strOders, String strDesc) {
		return genInsertSQLScript(dbRoute, strTableName, strFields, strWhere, strOders, strDesc, false);
    }
    
	public Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String strTableName, String strFields,  
			String strWhere, String strOders, String strDesc, boolean ifNotExist) {
		// The route key is also copied into every long-text XML record, so a blank key is rejected
		// before any query runs.
		if (dbRoute == null || StringUtils.isBlank(dbRoute.getRouteKey())) {
			throw new KDException(BosErrorCode.bOS, ResManager.loadKDString("DBRoute 不能为空。", 
					"MalPreInsDataScriptBuilder_0", "scm-mal-formplugin"));
		}
		Map<String,String> filedMap = new LinkedHashMap<String, String>(16);
		// Key columns drive both the per-row filter and the long-text records; without them no row
		// could be addressed, hence the hard failure.
		List<String> pkColNames = DB.getPrimaryKeys(dbRoute, strTableName);
		if(pkColNames.isEmpty()) {
			log.error("Table "+strTableName+": primary key not defined.");
			throw new KDException(BosErrorCode.bOS, ResManager.loadKDString("表未定义主键，不能生成脚本。", 
					"MalPreInsDataScriptBuilder_1", "scm-mal-formplugin"));
		}
		// Key names are upper-cased here and matched later against upper-cased metadata names, so
		// the case the driver reports doesn't matter; they are also put first in filedMap so they
		// are always selected.
		HashSet<String> mapPKCols = new HashSet<String>(16);
		for (String pk : pkColNames) {
			final String upperPK = pk.toUpperCase();
			mapPKCols.add(upperPK);
			filedMap.put(upperPK, upperPK);
		}
		List<IndexInfo> indexInfo = DB.getIndexInfo(dbRoute, strTableName);
		// For tables whose name ends in _l, the first index containing FLOCALEID or FID (one match
		// is enough) replaces the key set with exactly those two columns, and the scan stops
		// there.
		if (strTableName.endsWith("_l")) { 
			for (IndexInfo info : indexInfo) {
				List<IndexInfo.IndexFieldInfo> indexFieldInfo = info.getIndexFieldInfo();
				int i = 0;
				for (IndexInfo.IndexFieldInfo fieldInfo : indexFieldInfo) {
					String fieldName = fieldInfo.getFieldName();
					if (StringUtils.equalsIgnoreCase("FLOCALEID", fieldName)) {
						i++;
					}
					if (StringUtils.equalsIgnoreCase("FID", fieldName)) {
						i++;
					}
				}
				if (i >= 1) {
					mapPKCols.clear();
					mapPKCols.add("FLOCALEID");
					mapPKCols.add("FID");
					break;
				}
			}
		}
		// Normalises spacing before splitting: " FID , FNAME  AS N" becomes "FID,FNAME AS N" and
		// splits into "FID" and "FNAME AS N".
		final String[] fields = strFields.trim().replaceAll(" *, *", ",").replaceAll(" +", " ").split(",");
        for (String field : fields) {
        	final String[] aliasFields = new String[2];
            // The last case-insensitive " as " marks an alias, otherwise the last space does; the
            // key becomes the text after that marker and the value the whole expression, so the
            // SELECT keeps the alias, while a plain name with neither is its own key.
            final int indAlias = StringUtils.lastIndexOfIgnoreCase(field, " as "); 
            if (indAlias > 0) {
            	aliasFields[0] = field.substring(0, indAlias);
        		aliasFields[1] = field.substring(indAlias+3, field.length());
            } else {
            	final int indSpace = field.lastIndexOf(' ');
            	if (indSpace > 0) {
            		aliasFields[0] = field.substring(0, indSpace);
            		aliasFields[1] = field.substring(indSpace, field.length());
            	}
            }
			if (StringUtils.isNotBlank(aliasFields[1])) {
				// A repeated alias or name keeps only its last expression, and insertion order
				// keeps the key columns first.
				filedMap.put(aliasFields[1],field);
			} else { //取字段名
				filedMap.put(field,field);
			}        	
        }
        // Each expression gets a trailing comma; the last one is cut off below.
        final StringBuffer sqlFields = new StringBuffer();
        for (String field : filedMap.values()) {
        	sqlFields.append(field).append(',');
        }

        if (sqlFields.length() == 0) {
        	return null;
        }

        String consFields = sqlFields.substring(0, sqlFields.length()-1);
        return genInsertScript(dbRoute, strTableName, mapPKCols, consFields, strWhere, strOders, strDesc, ifNotExist);
	}
    
    /**
     * Builds SELECT fields FROM table, then WHERE and ORDER BY only when given; strWhere and
     * strOder are inserted verbatim, so callers must pass valid SQL fragments.
     */
    private static String getDataSql(String strTableName, String strFieldList, String strWhere, String strOder) {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("SELECT ").append(strFieldList).append(" FROM ");
    	sb.append(strTableName).append(' ');
    	sb.append(StringUtils.isNotBlank(strWhere) ? WHERE+strWhere : "").append(' ');
    	sb.append(StringUtils.isNotBlank(strOder) ? "ORDER BY "+strOder : ""); 
    	return sb.toString();
    }

    private Map<String, Object> genInsertScript(final DBRoute dbRoute, final String strTableName,
            final HashSet mapPKCols, final String colFields, final String strWhere, String strOders,
            final String strDesc, final boolean ifNotExist) {
        // Upper-cases every column and collapses duplicates through a HashSet; the SELECT column
        // order therefore follows set iteration rather than the requested order, and the INSERT
        // column list below follows the SELECT.
        String[] cols = colFields.split(",");
        HashSet<String> setCols = new HashSet<String>();
		for (String colStr : cols) {
			setCols.add(colStr.toUpperCase());
		}
		String consFields = String.join(", ", setCols.toArray(new String[setCols.size()]));//去除重复列
        final String strSQL = getDataSql(strTableName, consFields, strWhere, strOders); 
        // All work happens inside the handler while the ResultSet is open; SQLException and
        // JAXBException are rethrown as KDException with the SQL error code.
        return DB.query(dbRoute, strSQL, new SqlParameter[0], new ResultSetHandler<Map<String, Object>>() {   
            @Override
            public Map<String, Object> handle(ResultSet rs) throws KDException {
            
                List<MalColumn> columns = new ArrayList<MalColumn>();
                HashMap<String, Object> longTextDataFile = new HashMap<String, Object>();
            
                try {
                    // Must run before rs.next(): it fills columns from metadata, and that list
                    // drives value formatting for every row.
                    final String strSQL = getInsertFieldSQL(strTableName, rs, columns);
                    StringBuilder sbScript = new StringBuilder();

                    /**每行数据**/
                    while (rs.next()) {
                        StringBuilder valuesSQL = new StringBuilder();
                        valuesSQL.append("VALUES (");
                        // Both maps are rebuilt per row: dictPK maps a key column name to {KSQL
                        // type, value}, dictLongTextCol maps a column name to {payload, texttype}.
                        Map<String, Object[]> dictPK = new HashMap<String, Object[]>();
                        Map<String, String[]> dictLongTextCol = new HashMap<String, String[]>();
                        for (MalColumn col : columns) {
							// Metadata names are upper-cased to match the upper-cased key set.
							if (mapPKCols.contains(col.getName().toUpperCase())) {
								final Object objValue = rs.getObject(col.getIndex());
								dictPK.put(col.getName(), new Object[] { col.getType(), objValue });
							}
                            String xmlValue = "";
                            // RefObject acts as an out-parameter: GetValueSQL sets it only for XML
                            // and BLOB columns, whose SQL literal is NULL and whose real content
                            // goes into the XML file.
                            RefObject<String> xmlValueRef = new RefObject<String>(xmlValue);
                            valuesSQL.append(GetValueSQL(dbRoute, strTableName, col, rs, xmlValueRef)).append(',');
                            xmlValue = xmlValueRef.argvalue;
                            if (StringUtils.isNotBlank(xmlValue)) {
                                String[] val = new String[2];
                                val[0] = xmlValue;
                                // a BLOB column's data was read as CDATA in GetValueSQL
                                if (col.getType() == MalKSQLDataType.BLOB) {
                                    val[1] = "blob";
                                } else {
                                    // XML columns are labelled nclob, since only BLOB gets its own
                                    // label here.
                                    val[1] = "nclob";
                                }
                                dictLongTextCol.put(col.getName(), val);
                            }
                        }
                        String strVal = valuesSQL.toString(); 
                        // Drops the last comma and closes the list, e.g. "VALUES (1,'a'," becomes
                        // "VALUES (1,'a'); ".
                        strVal = strVal.substring(0, strVal.length() - 1) + "); ";
                        // IF NOT EXISTS leaves an existing row untouched, while the DELETE branch
                        // replaces it, so rerunning the script is harmless either way.
                        if (ifNotExist) {
                            sbScript.append("IF NOT EXISTS (SELECT 1 FROM ").append(strTableName);
                            genWhere(sbScript, dictPK);
                            sbScript.append(") ").append(System.getProperty("line.separator"));
                        } else {
                            sbScript.append("DELETE FROM ").append(strTableName);
                            genWhere(sbScript, dictPK);
                            sbScript.append(';').append(System.getProperty("line.separator"));
                        }
                        sbScript.append(strSQL);
                        sbScript.append(strVal);
                        sbScript.append(System.lineSeparator());
                        // One collection per row, holding one record per long-text column of that
                        // row, each tagged with the row's key values so the content can be matched
                        // to the inserted row.
                        MalPreInsLongTextDataCollection ltds = new MalPreInsLongTextDataCollection();
                        for (Map.Entry<String, String[]> item : dictLongTextCol.entrySet()) {
                            if (StringUtils.isNotBlank(item.getValue()[0])) {
                                MalPreInsLongTextData longTextData = new MalPreInsLongTextData();
                                longTextData.setDbKey(dbRoute.getRouteKey());
                                longTextData.setTable(strTableName);
                                longTextData.setColname(item.getKey());
                                longTextData.setTexttype(item.getValue()[1]);
    
                                List<MalPKCol> pkCols = new ArrayList<MalPKCol>(16);
                                longTextData.setPkCol(pkCols);
                                for (Map.Entry<String, Object[]> pk : dictPK.entrySet()) {
                                    MalPKCol pkCol = new MalPKCol();
                                    pkCol.setName(pk.getKey());
                                    // Key values are stored as strings next to their KSQL type
                                    // code.
                                    pkCol.setType((int) dictPK.get(pk.getKey())[0]);
                                    pkCol.setValue(dictPK.get(pk.getKey())[1].toString());
                                    pkCols.add(pkCol);
                                }
                                
                                longTextData.setData(item.getValue()[0]);
                                ltds.add(longTextData);
                            }
                        }
                        if (ltds.size() > 0) {
                            // A row with no long-text content produces no XML file.
                            JAXBContext cont = JAXBContext.newInstance(MalPreInsLongTextDataCollection.class);
                            Marshaller marshaller = cont.createMarshaller();
                            
                            StringWriter sw = new StringWriter();
                            marshaller.marshal(ltds, sw);
                            String strxmlFileName = GetXmlFileName(strTableName, dictPK);
                            // The StringWriter itself, not its text, is stored under the generated
                            // file name.
                            longTextDataFile.put(strxmlFileName, sw);
                        }
                    }
                    
                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("sql", sbScript.toString());
                    if (!longTextDataFile.isEmpty()) {
                        resultMap.put("xml", longTextDataFile);
                    }
                    return resultMap;
                } catch (SQLException | JAXBException e) { 
                    throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
                }
            }
        
            // Builds "INSERT INTO table(c1,c2) " from result-set metadata and records each
            // column's 1-based index and KSQL type in columns, in the same order as the column
            // list.
            private String getInsertFieldSQL(String strTableName, ResultSet rs, List<MalColumn> columns) throws SQLException {

                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int fieldCount = resultSetMetaData.getColumnCount();
            
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO ").append(strTableName).append("(");
                for (int i = 1; i <= fieldCount; i++) {
                    String fieldName = resultSetMetaData.getColumnName(i); 
                    int colType = resultSetMetaData.getColumnType(i);
                    MalColumn col = new MalColumn();
                    col.setName(fieldName);
                    String colTypeName = resultSetMetaData.getColumnTypeName(i);
                    // A NUMERIC column whose type name is NUMBER and whose scale is 0 maps by
                    // precision: up to 10 digits is INT, 11 to 19 is BIGINT, above 19 no type is
                    // set here; a VARCHAR named text maps to NCLOB; everything else goes through
                    // javaSqlType2KSQLDataType.
                    if ((colType == Types.NUMERIC 
                    	 && "NUMBER".equals(colTypeName))
                         && resultSetMetaData.getScale(i)==0) {
                        int precision = resultSetMetaData.getPrecision(i);
                        if (precision > 10 && precision <= 19) {
                            col.setType(MalKSQLDataType.BIGINT);
                        } else if (precision <= 10) {
                            col.setType(MalKSQLDataType.INT);
                        }
                    } else if ((colType == Types.VARCHAR) && 
                            "text".equals(resultSetMetaData.getColumnTypeName(i))) { 
                    	col.setType(MalKSQLDataType.NCLOB); 
                    } else {
                        col.setType(MalKSQLDataType.javaSqlType2KSQLDataType(colType));
                    }
                    col.setIndex(i);
                    
                    columns.add(col);
                
                    sb.append(fieldName).append(',');
                }
                String strInsertSQL = sb.toString();
                return strInsertSQL.substring(0, strInsertSQL.length()-1)+ ") ";
            }
        });
    }
    
    /**
     * Appends " WHERE " and one equality per key column joined by " and "; character types are
     * quoted with embedded quotes doubled, so FNUMBER A'B gives FNUMBER = 'A''B', while other
     * types use toString, e.g. FID = 1001.
     */
    private static void genWhere(StringBuilder sbScript, Map<String, Object[]> dictPK) {
        sbScript.append(WHERE);
    
        int i = 0;
        for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
            if (i > 0) {
                sbScript.append(" and ");
            }
            int type = (int) entry.getValue()[0];
            String pkVal = entry.getValue()[1].toString();
            // character types are written as quoted strings
            if (type == MalKSQLDataType.CHAR 
            		|| type == MalKSQLDataType.VARCHAR 
            		|| type == MalKSQLDataType.NCHAR 
            		|| type == MalKSQLDataType.NVARCHAR) {
                sbScript.append(entry.getKey()).append(" = '").append(pkVal.replace("'", "''")).append("'");
            } else {
                sbScript.append(entry.getKey()).append(" = ").append(pkVal);
            }
            
            i++;
        }
    }
    
    /**
     * Names a row's XML file isv_major.minor.yyww_table.keys.xml; key values are joined with
     * underscores (keys 1001 and 2 give 1001_2), a random UUID is used when no key text is
     * present, and year and week aren't zero-padded, so a year remainder of 7 and week 12 give
     * 712.
     */
    private String GetXmlFileName(String strTableName, Map<String, Object[]> dictPK) {
        String strxmlFileName = "";
        String strPKValue = "";
        if (dictPK != null) {
	        for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
	            Object value = entry.getValue()[1];
	            strPKValue += value == null ? "" : value.toString()+"_";
	        }
        }
	    int year = Calendar.getInstance().get(Calendar.YEAR) % 100;
	    int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
	    String isv = ISVService.getISVInfo().getId();
	    // This ISV id is shortened to kd in the name.
	    if ("kingdee".equals(isv)) {
		    isv = "kd";
	    }
	    // The version string must contain at least one dot, since its first two parts are used.
	    final String[] ver = DBVersion.getVer().split("\\.");
	    strxmlFileName = String.format("%s_%s.%s.%s%s_%s.%s.xml", isv, ver[0], ver[1], year, week, strTableName, 
	    		StringUtils.isBlank(strPKValue) ? UUID.randomUUID() : strPKValue.substring(0, strPKValue.length()-1));
    
        return strxmlFileName;
    }
    
    /**
     * Returns the SQL literal for one column of the current row; null becomes NULL before any type
     * handling, otherwise the literal is an optional N prefix for national types on SQL Server, an
     * optional {ts' for DATETIME, a quote for character types, the escaped value and matching
     * closing marks, e.g. NVARCHAR O'Neil on SQL Server gives N'O''Neil'.
     */
    private String GetValueSQL(DBRoute dbRoute, String tableName, MalColumn col, ResultSet rs, RefObject<String> xmlValue) throws SQLException {
        boolean isNull = (rs.getObject(col.getIndex()) == null);
        if (isNull) {
			return "NULL";
		}
        StringBuilder sb = new StringBuilder();

        // colType is the KSQL data type code set in getInsertFieldSQL
        int colType = col.getType();
        DBType dbtype = DB.getDBType(dbRoute);
		if (DBType.SQLServer == dbtype) {
            if (colType == MalKSQLDataType.NVARCHAR || colType == MalKSQLDataType.NCLOB || colType == MalKSQLDataType.NCHAR) {
                sb.append('N');
			}
		}
		if (colType == MalKSQLDataType.DATETIME) {
            sb.append("{ts'");
        }
		boolean withMark = (colType == MalKSQLDataType.NVARCHAR || colType == MalKSQLDataType.NCLOB 
				|| colType == MalKSQLDataType.NCHAR || colType == MalKSQLDataType.VARCHAR 
				|| colType == MalKSQLDataType.CHAR || colType == MalKSQLDataType.CLOB);
		if (withMark) {
			sb.append("'");
		}
		// Zero decimals at any scale are written as 0.00; other decimals fall through to the
		// generic toString branch.
		if (colType == MalKSQLDataType.DECIMAL && ZERO.compareTo(rs.getBigDecimal(col.getIndex())) == 0) {
            sb.append("0.00");
		} else if (colType == MalKSQLDataType.XML) {
        	// XML content leaves through xmlValue and the literal stays NULL, so the INSERT
        	// creates the row and the XML file carries the value.
        	final SQLXML objValue = rs.getSQLXML(col.getIndex());
            String value = objValue == null ? "'<xml></xml>'" : objValue.getString();
            xmlValue.argvalue = value;
            sb.append("NULL");
        } else if (colType == MalKSQLDataType.NCLOB || colType == MalKSQLDataType.CLOB) {
        	Object clob = null;
        	// On DM the CLOB is read as a string; elsewhere the driver object's toString is used.
        	if (dbtype == DBType.DM) {
    			clob = rs.getString(col.getIndex());
    		} else {
    			clob = rs.getObject(col.getIndex());
    		}
            String value = clob == null ? "" : clob.toString();
            value = value.replace("'","''"); 
            final int len = value.length();
            // An empty value is written as a single space, so '' becomes ' '; the date and generic
            // branches follow the same rule.
            if (len == 0) {
                value = " ";
            }
            sb.append(value);
        } else if (colType == MalKSQLDataType.DATETIME) {
        	final Date objValue = rs.getTimestamp(col.getIndex());
            String value;
            if (objValue != null) {
            	// Timestamps are formatted as yyyy-MM-dd, two spaces, then HH:mm:ss inside the
            	// {ts'...'} escape.
            	final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
                value = sFormat.format(objValue);
            } else {
                value = "";
            }
            value = value.replace("'","''"); 
            final int len = value.length();
            if (len == 0) {
                value = " ";
            }
            sb.append(value);
        } else if (colType == MalKSQLDataType.BLOB) {
        	// BLOB bytes are decoded as UTF-8 and wrapped in CDATA for the XML file; the length is
        	// cast to int, so the blob's size must fit in an int.
        	final Blob blob = rs.getBlob(col.getIndex());
            final byte[] bdata = blob.getBytes(1, (int) blob.length());
            final String s = new String(bdata, StandardCharsets.UTF_8);
            xmlValue.argvalue = "<![CDATA[" + s + "]]>";
            sb.append("NULL");
        } else {
        	final Object objValue = rs.getObject(col.getIndex());
            String value = objValue == null ? "" : objValue.toString();
            value = value.replace("'","''"); 
            final int len = value.length();
            if (len == 0) {
                value = " ";
            }
            sb.append(value);
        }
        // Closes what was opened above: a quote for character types or '} for DATETIME; DATETIME
        // isn't in withMark, so the two never both apply.
        if (withMark) {
			sb.append("'");
		} else if (colType == MalKSQLDataType.DATETIME) {
			sb.append("'}");
		}
        
        return sb.toString();
    }
}
