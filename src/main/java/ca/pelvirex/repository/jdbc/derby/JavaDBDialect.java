/*
 * Builds Derby column definitions for the JDBC dialect: a padded name, the type name from
 * getTypeName, then either a default or a not-null clause, an optional constraint and identity
 * generation. After the column list, the first identity column becomes a named primary key, and
 * default sizes are given for four JDBC types.
 */
package ca.pelvirex.repository.jdbc.derby;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.sql.schema.jdbc.JDBCDialect;

import java.sql.Types;

import org.apache.log4j.Logger;

public class JavaDBDialect extends JDBCDialect {
    private static final Logger log = Logger.getLogger(JavaDBDialect.class);
         
    
    @Override
    protected String getFieldDef(TableColumn field) {
        
        Table t = field.table;
        if(t == null)
            throw new RuntimeException("Expected table for column: " + field);
        
        // The pad width is 20, or the name length plus one when the name is longer, e.g. a
        // 25-character name gets width 26.
        String def = TextUtil.pad(field.name, field.name.length() > 20 ? field.name.length() + 1 : 20);
        String typeStr = getTypeName(field.type, field.size);
        
        String stmt = def + " " + typeStr;
        
        
        // A column with a default never also gets not null, even if it cannot be null; only
        // VARCHAR defaults are put in single quotes.
        if(field.defaultVal != null) {
            stmt += " default ";
            if(Types.VARCHAR == field.type)
                stmt += "\'" + field.defaultVal + "\'";
            else
                stmt += field.defaultVal;
        } else {
            if (!field.canBeNull()) {
                stmt += " not null";
            }
        }
        
        if(field.constraint != null)
            stmt += " constraint " + field.constraint;
        
        
        // ID FIELD
        if(field.isIdentity()) {
            stmt += " GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)";
        }
        
        return stmt;
    }
    
    @Override
    protected String onAfterTableCreateColums(Table table) {
        // The first identity column becomes the primary key
        for(TableColumn col: table.columns) {
            if(col.isIdentity()) {
                // The leading comma lets this follow the column list, e.g. table orders with
                // identity column id gives ", CONSTRAINT PK_ORDERS PRIMARY KEY (id)"; a table
                // without an identity column gets an empty string.
                return ", CONSTRAINT PK_" + table.name.toUpperCase() + " PRIMARY KEY (" + col.name + ")";
            }
        }
        return "";
    }
    
    @Override
    public int getDefaultTypeSize(int type) {
        switch(type) {
            case Types.BIGINT:
                return 19;
            case Types.SMALLINT:
                return 5;
            case Types.VARCHAR:
                return MAX_VARCHAR;
            case Types.TIMESTAMP:
                return 26;
        }
        
        return super.getDefaultTypeSize(type);
    }
    
}
