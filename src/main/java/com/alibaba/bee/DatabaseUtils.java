/*
 * Builds SQLite statement text from the table metadata that TableInfoCache holds for an entity
 * class. This covers CREATE TABLE with column types and defaults, INSERT or REPLACE with ?
 * placeholders, UPDATE SET lists, ALTER TABLE ADD, DROP and DELETE statements, and CREATE INDEX
 * statements grouped from per-column index declarations. Table names go through Android's
 * appendEscapedSQLString, which wraps them in single quotes; an empty tableName argument falls
 * back to the entity's own table name. getTableName works in the other direction, pulling a table
 * name out of raw INSERT, REPLACE or SELECT text.
 */
package com.alibaba.bee;

import android.text.TextUtils;

import image.ColumnInfo;
import image.ColumnType;
import image.TableInfo;
import image.TableInfoCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DatabaseUtils {
	public static final int CONFLICT_NONE = 0;
	public static final int CONFLICT_ROLLBACK = 1;
	public static final int CONFLICT_ABORT = 2;
	public static final int CONFLICT_FAIL = 3;
	public static final int CONFLICT_IGNORE = 4;
	public static final int CONFLICT_REPLACE = 5;
	/**
	 * Indexed directly by the CONFLICT_ constants, so positions 0 to 5 must stay in the same order
	 * as those values. Any other conflictAlgorithm throws ArrayIndexOutOfBoundsException in
	 * getInsertWithOnConflict.
	 */
	private static final String[] CONFLICT_VALUES = new String[] {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};    
    /**
     * @param str
     * @param defaultValue
     * @return the default value if the input str is empty or null
     */
	public static String defaultIfBlank(String str, String defaultValue){
		// Only null and "" count as blank; a string of spaces is returned unchanged.
		return str == null || str.length() == 0 ? defaultValue : str;
	}
	/**
	 * transform the String to integer.
	 * @param integer
	 * @return 0 if integer is empty or not a number
	 */
	public static int toInt(String integer) {
        // Null, empty and unparsable input all give 0. So "12" yields 12, while "1x" or an
        // out-of-range "99999999999" yields 0.
        int ret = 0;
        if (!TextUtils.isEmpty(integer)) {
            try {
                ret = Integer.parseInt(integer);
            } catch (NumberFormatException e) {

            }
        }
        return ret;
    }
	
	public static void appendEscapedString(StringBuilder sb, String str){
		android.database.DatabaseUtils.appendEscapedSQLString(sb, str);
	}
	
	public static String getCreateTableStatement(Class<?> c, String tableName){
		TableInfo<?> ti = getTableInfo(c);
		// A null or empty tableName falls back to the entity's declared name.
		String table = TextUtils.isEmpty(tableName) ? ti.getTableName() : tableName;
		StringBuilder sb = new StringBuilder(256);
		sb.append("CREATE TABLE IF NOT EXISTS ");
		appendEscapedString(sb, table); 
		sb.append('(');
		boolean firstAppend = true;
		for(ColumnInfo columnType : ti.getColumns()) {
			if(firstAppend){
				firstAppend = false;
			}else{
				sb.append(",");
			}
			// Columns are written in getColumns() order, comma-separated, each as its name
			// followed by its type clause.
			appendColumnArg(columnType, sb);
		}
		sb.append(')');
		return sb.toString();
	}
	
	public static String getDropTableStatement(String tableName){
		StringBuilder sb = new StringBuilder(32);
		sb.append("DROP TABLE IF EXISTS ");
		appendEscapedString(sb, tableName);
		return sb.toString();
	}
	
	public static String getClearTableStatement(String tableName) {
		StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        appendEscapedString(sb, tableName);
        return sb.toString();
    }
	
	public static String getDropIndexStatement(String indexName){
		// The index name is appended as given, without quoting.
		return "DROP INDEX "+indexName;
	}
	
	public static String getInsertStatement(Class<?> c, String tableName) {
		return getInsertWithOnConflict(c, tableName, CONFLICT_NONE);
	}
	
	public static String getReplaceStatement(Class<?> c, String tableName) {
		return getInsertWithOnConflict(c, tableName, CONFLICT_REPLACE);
	}
	
	public static String getReplaceStatementWithId(Class<?> c, String tableName) {
		// includeId true keeps the unique column in the column list, so the caller binds the id as
		// well.
		return getInsertWithOnConflict(getTableInfo(c), tableName, CONFLICT_REPLACE, true);
	}
	
	public static String getInsertWithOnConflict(Class<?> c, String tableName, int conflictAlgorithm) {
		return getInsertWithOnConflict(getTableInfo(c), tableName, conflictAlgorithm, false);
	}
	
	private static String getInsertWithOnConflict(TableInfo<?> ti, String tableName, int conflictAlgorithm, boolean includeId) {
		String table = TextUtils.isEmpty(tableName) ? ti.getTableName() : tableName;
		StringBuilder sb = new StringBuilder(128);
        sb.append("INSERT");
        // CONFLICT_REPLACE inserts " OR REPLACE ", giving "INSERT OR REPLACE  INTO ";
        // CONFLICT_NONE inserts nothing, giving "INSERT INTO ".
        sb.append(CONFLICT_VALUES[conflictAlgorithm]);
        sb.append(" INTO ");
        appendEscapedString(sb, table);
        sb.append('(');
        boolean firstAppend = true;
        // sbv collects one ? for each column name written to sb, so the two lists always have the
        // same length.
        StringBuilder sbv = new StringBuilder(32);
		for(ColumnInfo columnType : ti.getColumns()) {
			/**
			 * exclude the primary key
			 */
			if(columnType.unique && !includeId)
				continue;
			if(firstAppend){
				sbv.append("?");
				firstAppend = false;
			}else{
				sb.append(",");
				sbv.append(",?");
			}
			sb.append(columnType.name);
		}
		// With columns id (unique), name and age and table "person", the result is INSERT INTO
		// 'person'(name,age) VALUES (?,?). With includeId true it is (id,name,age) VALUES (?,?,?).
		sb.append(") VALUES (");
        sb.append(sbv);
        sb.append(')');
        return sb.toString();
	}
	
	public static String getUpdateStatement(Class<?> c, String tableName){
		TableInfo<?> ti = getTableInfo(c);
		return getUpdateStatement(ti, tableName);
	}
	
	private static String getUpdateStatement(TableInfo<?> ti, String tableName) {
		String table = TextUtils.isEmpty(tableName) ? ti.getTableName() : tableName;
		StringBuilder sb = new StringBuilder(128);
        sb.append("UPDATE ");
        appendEscapedString(sb, table);
        sb.append(" SET ");
        boolean firstUpdate = true;
        for(ColumnInfo columnType : ti.getColumns()) {
			// A unique column is emitted as the autoincrement key by appendColumnArg, so it is
			// left out of SET.
			if(columnType.unique)
				continue;
			if(firstUpdate){
				firstUpdate = false;
			}else{
				sb.append(",");
			}
			sb.append(columnType.name).append("=?");
		}
        // The statement stops after the SET list with no WHERE clause. The ? values are bound in
        // getColumns() order, skipping the unique column.
        return sb.toString();
	}
	
	private static void appendColumnArg(ColumnInfo columnType, StringBuilder sb){
		ColumnType dataType = columnType.typeHandler.getType();
		sb.append(columnType.name);
		// Any unique column becomes an autoincrementing INTEGER primary key whatever its handler's
		// type, and neither a default nor the nullable flag applies to it.
		if(columnType.unique){
			sb.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
		}else{
			sb.append(" ");
			sb.append(dataType.getValue());
			/**
			 * spelling default value to the statement if the default value is not nil.
			 */
			String defaultValue = columnType.defaultValue;
			if(defaultValue != null){
				sb.append(" DEFAULT ");
				// TEXT defaults are quoted and escaped, while other types append the default
				// as-is. For example, a default of 0 gives DEFAULT 0, and "abc" on a TEXT column
				// gives DEFAULT 'abc'.
				if(dataType == ColumnType.TEXT){
					appendEscapedString(sb, defaultValue.toString());
				}else{
					sb.append(defaultValue);
				}
			}
			
			//If null is not allowed by the column, the NOT NULL clause should be appended to the
			//column definition.
			if(!columnType.nullable){
				sb.append(" NOT NULL");
			}
		}
	}
	
	public static String getAddColumnStatement(String tableName, ColumnInfo columnType) {
		// A null column yields null rather than a statement.
		if(columnType == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(128);
		sb.append("ALTER TABLE ");
		appendEscapedString(sb, tableName);
		sb.append(" ADD ");
		appendColumnArg(columnType, sb);
		return sb.toString();
	}
	
    public static String[] getColumnNames(final Class<?> clazz){
    	TableInfo<?> ti = getTableInfo(clazz);
		return ti.getColumnNames();
	}
        
     /**
     * raw sql => Insert into <TableName> (<FieldName>) values (<FieldValue>)
     * raw sql => select <FieldName> from <TableName> [...]
     * get the table name with a raw sql
     * @param sql statement, such as "insert into table_name (column1, column2) values (value1, value2)"
     * @return table name, such as "table_name"
     */
    public static String getTableName(String sql) {
    	String tableName = null;
		sql = sql.trim();
		int length = sql.length();
		// Anything shorter than 14 characters after trimming returns null; the INSERT branch also
		// starts its search for "(" at index 14.
		if(length < 14){
			return tableName;
		}		
		String header = sql.substring(0, 3).toUpperCase(Locale.ROOT);
		//check insert || replace
		if(header.equals("INS") || header.equals("REP")){
			String headerValue = " INTO ";
			int start = sql.indexOf("(", headerValue.length()+8);
			if(start != -1){
				int pos = sql.substring(6, start).toUpperCase(Locale.ROOT).indexOf(headerValue);
				if(pos != -1){
					// Trace of "INSERT INTO table_name (column1) VALUES (1)": the first "(" from
					// index 14 is at 23, and " INTO " is found at 0 in the text from index 6. The
					// name therefore spans indexes 12 to 23 and trims to table_name.
					tableName = trimQuotes(sql.substring(pos+12, start).trim());
				}
			}
		}else if(header.equals("SEL")){
			String headerValue = " FROM ";
			String upper = sql.toUpperCase(Locale.ROOT);
			int start = upper.indexOf(headerValue, 8);
			if(start != -1){
				start += headerValue.length();
				String subString = upper.substring(start).trim();
				// offset counts the whitespace that trim removed after FROM, so positions found in
				// the trimmed upper-case copy map back into sql. Trace of "SELECT a FROM t WHERE
				// x=1": start is 14, the rest is "T WHERE X=1", offset is 0 and the first blank is
				// at 1, so substring(14,15) gives t in its original case.
				int offset = length - start - subString.length();
				int nextBlank = subString.indexOf(" ");
				if(nextBlank == -1){
					nextBlank = subString.length();
				}
				String tName = sql.substring(start, nextBlank+start+offset).trim();
				// A trailing semicolon, as in SELECT * FROM t;, is dropped.
				if(tName.endsWith(";")){
					tName = tName.substring(0, tName.length()-1);
				}
				tableName = trimQuotes(tName);
			}
		}
    	return tableName;
    }

    
    private static String trimQuotes(String str) {
    	int length = str.length();
    	// Only a matched pair of single quotes is removed; double quotes and one-sided quotes are
    	// kept.
    	if (length > 1 && str.charAt(0) == '\'' && str.charAt(length - 1) == '\'') {
    		str = str.substring(1, length - 1);
    		return  str;
        }
    	return str;
    }
    
	
	public static TableInfo<?> getTableInfo(Class<?> c){
		TableInfo<?> cti = TableInfoCache.getInstance().getInfo(c);
		// Throws IllegalArgumentException when the cache has no TableInfo for the class.
		if(cti == null){
			throw new IllegalArgumentException("Class "+c.getSimpleName()+" is not a valid TableEntry");
		}
		return cti;
	}
	
	public static List<String> getCreateIndexStatements(Class<?> c,String tableName){
		List<String> list = new ArrayList<String>();
		TableInfo<?> ti = getTableInfo(c);
		// Two maps from index name to its columns, kept apart so that non-unique and unique
		// indexes become separate statements.
		Map<String, List<IndexInfo>> indexInfoMap = new HashMap<String, List<IndexInfo>>();
		Map<String, List<IndexInfo>> uniqueIndexInfoMap = new HashMap<String, List<IndexInfo>>();
		for(ColumnInfo columnType : ti.getColumns()){			
			//get index info
			addIndexInfo(tableName, columnType, indexInfoMap, false);
			addIndexInfo(tableName, columnType, uniqueIndexInfoMap, true);
		}
		
		String table = TextUtils.isEmpty(tableName) ? ti.getTableName() : tableName;
		addCreateIndexStatements(table, list, indexInfoMap, false);
		// Non-unique statements come first in the list, then unique ones. Within each group the
		// order follows HashMap iteration, so it is not fixed.
		addCreateIndexStatements(table, list, uniqueIndexInfoMap, true);
		return list;
	}
	
	private static void addCreateIndexStatements(String tableName, List<String> list, Map<String, List<IndexInfo>> indexInfoMap, boolean unique){
		StringBuilder sb = new StringBuilder(128);
		Comparator<IndexInfo> comparator = new Comparator<IndexInfo>() {
			@Override
			public int compare(IndexInfo o1, IndexInfo o2) {
				return o1.seq - o2.seq;
			}
		};
		for(Map.Entry<String, List<IndexInfo>> entry : indexInfoMap.entrySet()) {
			sb.append("CREATE ");
			if(unique) {
				sb.append("UNIQUE ");
			}
			sb.append("INDEX IF NOT EXISTS ");
			sb.append(entry.getKey());
			sb.append(" ON ");
			appendEscapedString(sb, tableName);
			sb.append('(');
			List<IndexInfo> indexInfos = entry.getValue();
			// Sorting by seq sets the column order inside a composite index; the list held in the
			// map is sorted in place.
			Collections.sort(indexInfos, comparator);
			boolean firstAppend = true;
			for(IndexInfo ii : indexInfos) {
				if(firstAppend){
					firstAppend = false;
				}else{
					sb.append(",");
				}
				sb.append(ii.columnName);
			}
			sb.append(')');
			list.add(sb.toString());
			// Cleared so the builder can be reused for the next index.
			sb.setLength(0);
		}
	}
	
	private static void addIndexInfo(String tableName, ColumnInfo columnType, Map<String, List<IndexInfo>> indexInfoMap, boolean unique){
		String[] indexes;
		if(unique){
			indexes = columnType.uniqueIndexes;
		}else{
			indexes = columnType.indexes;
		}
		if(indexes != null && indexes.length != 0){
			for(String index : indexes){
				if(TextUtils.isEmpty(index))
					continue;
				// Each entry is "name" or "name:seq". For example, "idx_a:2" on age and "idx_a:1"
				// on name for table person both land under person_idx_a, which becomes CREATE
				// INDEX IF NOT EXISTS person_idx_a ON 'person'(name,age).
				int end = index.indexOf(":");
				String name = null;
				int seq = 0;
				// An entry starting with ":" has no name and is skipped. An entry without ":" gets
				// seq 0, and a non-numeric seq also becomes 0 through toInt.
				if(end == 0){
					continue;
				}else if(end == -1){
					name = index;
				}else{
					name = index.substring(0, end);
					seq = DatabaseUtils.toInt(index.substring(end+1));
				}
				name = name.trim();
				// getCreateIndexStatements passes its raw tableName here, not the fallback name. A
				// null argument therefore leaves the bare index name, while a real table name
				// gives each table its own prefixed index names.
				if(tableName != null){
					name = tableName + "_" + name;
				}
				
				List<IndexInfo> indexInfos = indexInfoMap.get(name);
				if(indexInfos == null){
					indexInfos = new ArrayList<IndexInfo>();
					indexInfoMap.put(name, indexInfos);
				}
				indexInfos.add(new IndexInfo(columnType.name,seq));
			}
		}
	}
	
	/**
	 * Pairs a column with its position in a composite index.
	 */
	static class IndexInfo{
		String columnName;
		int seq;
		public IndexInfo(String columnName, int seq) {
			this.columnName = columnName;
			this.seq = seq;
		}
	}
}
