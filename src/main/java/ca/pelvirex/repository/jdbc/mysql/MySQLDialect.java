/*
 * Produces MySQL table-creation SQL and default type sizes on top of JDBCDialect. create turns a
 * Table's columns into a single CREATE TABLE statement, using getFieldDef for each column and
 * adding a PRIMARY KEY clause for the identity column. Identity columns get AUTO_INCREMENT through
 * getIdentifyFieldParams, and a few JDBC types get fixed default sizes before falling back to the
 * parent.
 */
package ca.pelvirex.repository.jdbc.mysql;

import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.sql.schema.jdbc.JDBCDialect;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 *
 * CREATE TABLE `asset` (
id INT NOT NULL AUTO_INCREMENT,
primary_group INT,
parent INT,
PRIMARY KEY (id),
constraint owner Foreign Key (USER_ID) references `user` (ID))
 *
 *
 */
public class MySQLDialect extends JDBCDialect {
	private static final Logger log = Logger.getLogger(MySQLDialect.class);
	
    /**
     * Each column goes on its own tab-indented line, with a comma only between columns. If several
     * columns are identities, the last one seen becomes the key. For example, identity id plus
     * name gives "CREATE TABLE t (\n\tid...,\n\tname...\n,PRIMARY KEY (id))". The result is a
     * one-element list.
     */
    protected List<String> create(Table table) {
        List<String> strs = new ArrayList<>();
        String pk = null;
        String stmt = "CREATE TABLE " + table.name + " (\n";
        for (Iterator<TableColumn> i = table.columns.iterator(); i.hasNext();) {
            TableColumn curr = i.next();
            stmt += '\t' + getFieldDef(curr);
            if (i.hasNext()) {
                stmt += ",";
            }
            if (curr.isIdentity()) {
            	pk = "PRIMARY KEY (" + curr.name+")";
            }
            stmt += "\n";
        }
        // The loop adds no comma after the last column, so the key clause brings its own leading
        // comma.
        if (pk != null) {
        	stmt += "," + pk;	
        }
        stmt += ")";
        strs.add(stmt);
        return strs;
    }

    protected String getIdentifyFieldParams(Table t, TableColumn field) {
        return "AUTO_INCREMENT";
    }

    /**
     * Returns 11 for INTEGER, 6 for SMALLINT and BOOLEAN, and 255 for VARCHAR. Every other type is
     * answered by the parent.
     */
    public int getDefaultTypeSize(int type) {
    	if (Types.INTEGER == type) {
    		return 11;
    	}
    	if (Types.SMALLINT == type) {
    		return 6;
    	}
    	if (Types.BOOLEAN == type) {
    		return 6;
    	}
    	if (Types.VARCHAR == type) {
    		return 255;
    	}
        return super.getDefaultTypeSize(type);
    }
}
