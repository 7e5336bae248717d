/*
 * Generates Firebird DDL for schema objects and rebuilds schema objects from text listings of an
 * existing database. Creation and deletion methods return statement lists, and create(Table)
 * expands into the table statement, a unique index per unique column and, per auto-increment
 * column, a generator plus a BEFORE trigger that fills the column from it. Procedure and trigger
 * statements go through withCaratTerm so the semicolons inside their bodies do not end them. The
 * parse methods take words at fixed positions in the def lines, so they depend on the exact layout
 * of that listing, and params supplies the name for procedures and tables.
 */
package ca.pelvirex.repository.jdbc.firebird;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.sql.schema.Database;
import ca.pelvirex.sql.schema.Generator;
import ca.pelvirex.sql.schema.Index;
import ca.pelvirex.sql.schema.Procedure;
import ca.pelvirex.sql.schema.SQLDialectImpl;
import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.sql.schema.Trigger;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FirebirdDialect extends SQLDialectImpl {
    /**
     * SET TERM changes the statement terminator; the switch back is itself ended with ^, the
     * terminator in force at that point.
     */
    private static final String SET_TERM_CARAT = "SET TERM ^;\n\n";
    private static final String SET_TERM_SEMI = "SET TERM ;^\n\n";

    /** The statement ended with ^, between the switch to ^ and the switch back to ;. */
    private static String withCaratTerm(String stmt) {
        // E.g. stmt X yields SET TERM ^; and a blank line, then X^ on its own line, then SET TERM
        // ;^.
        return SET_TERM_CARAT + stmt + "^\n" + SET_TERM_SEMI;
    }
    
    private static final Logger log = Logger.getLogger(FirebirdDialect.class);

    @Override
    protected List<String> create(TableColumn field) {
        // Uses the same column definition as create(Table), so a nullable column without a default
        // is added with default null.
        return singleList("alter table " + field.table.name + " add " + getFieldDef(field));
    }

    @Override
    protected List<String> delete(TableColumn field) {
        return singleList("alter table " + field.table.name + " drop " + field.name);
    }

    @Override
    protected String alter(TableColumn field) {
        String typeStr = getTypeName(field.type, field.size);
        // Only the type changes; default, nullability and constraint stay as they are. Unlike the
        // list-returning methods, this statement ends with its own semicolon.
        String alter = "alter table " + field.table.name + " alter " + field.name + " type " + typeStr;
        
        alter += ";";

        return alter;
    }
    
    

    private String getFieldDef(TableColumn field) {
        // The pad width is 20, or the name length plus one for longer names.
        String def = TextUtil.pad(field.name, field.name.length() > 20 ? field.name.length() + 1 : 20);
        
        // Unsized varchar is stored as a blob
        if(field.type == Types.VARCHAR) {
            // This changes the caller's column object itself, so a VARCHAR with size 0 or less
            // stays BLOB in the schema model after the DDL is built.
            if(field.size <= 0)
                field.type = Types.BLOB;
        }
        
        String typeStr = getTypeName(field.type, field.size);
        
        String stmt = def + " " + typeStr;
        
        
        if(field.defaultVal != null) {
            stmt += " default ";
            if(String.class.equals(field.type))
                stmt += "\'" + field.defaultVal + "\'";
            else
                stmt += field.defaultVal;
        } else {
            // A column with a default never gets not null; a nullable column without one is
            // written with an explicit default null, and parseTableColumn treats a default of null
            // as none.
            if (!field.canBeNull()) {
                stmt += " not null";
            } else {
                stmt += " default null";
            }
        }
        
        if(field.constraint != null)
            stmt += " constraint " + field.constraint;
        
        return stmt;
    }
    
    @Override
    protected List<String> create(Generator obj) {
        return singleList("CREATE GENERATOR " + obj.name);
    }

    @Override
    protected List<String> create(Index obj) {
        String fieldStr = "";
        // Column names are joined with commas and no spaces, e.g. unique index IX_A on table T
        // over a and b gives CREATE UNIQUE INDEX IX_A ON T(a,b).
        for(Iterator<TableColumn> i = obj.fields.iterator(); i.hasNext();) {
            TableColumn field = i.next();
            fieldStr += field.name;
            if(i.hasNext())
                fieldStr += ",";
        }
            
        
        return singleList("CREATE " + (obj.unique?"UNIQUE ":"") + "INDEX " + obj.name + " ON " + obj.table.name + "(" + fieldStr + ")");
    }

    @Override
    protected List<String> create(Procedure obj) {
        String stmt = "CREATE PROCEDURE " + obj.name;
               
        stmt += getParams(obj);
        
        // The procedure is created with an empty body; its real body is only written by
        // alter(Procedure).
        stmt +=" AS BEGIN EXIT; END";

        return singleList(withCaratTerm(stmt));
    }

    @Override
    protected List<String> create(Table table) {
        List<String> stmts = new ArrayList<>();
        
        String stmt = "CREATE TABLE " + table.name + " (\n";
        // A comma follows every column except the last.
        for(Iterator<TableColumn> i = table.columns.iterator(); i.hasNext(); ) {
            TableColumn curr = i.next();

            stmt += "\t"+getFieldDef(curr);
            
            if(i.hasNext())
                stmt += ",";
            stmt += "\n";
        }
        stmt += ")";
  
        stmts.add(stmt);
        
        // Unique columns get an index; auto-increment columns get a generator and a setting trigger
        for(TableColumn curr: table.columns) {
            if(curr.unique) {
                // E.g. table USERS with unique column EMAIL gets the index PK_USERS_EMAIL.
                stmt = "CREATE UNIQUE INDEX PK_" + table.name + "_" + curr.name + " ON " + table.name + "(" + curr.name + ")";
                stmts.add(stmt);
            }
        
            if(curr.autoIncrement) {
                // For table USERS and column ID this adds generator GEN_USERS_ID and trigger
                // SET_USERS_ID, whose body NEW.ID=gen_id(GEN_USERS_ID,1); assigns the next
                // generator value, stepping by 1; create(Generator) does not use currentValue.
                Generator gen = new Generator("GEN_" + table.name + "_" + curr.name);
                gen.currentValue = 0;
                
                stmts.addAll(create(gen));
                
                Trigger trigger = new Trigger("SET_" + table.name + "_" + curr.name, table);
                trigger.when = Trigger.When.BEFORE;
                trigger.body = "NEW." + curr.name + "=gen_id(GEN_" + table.name + "_" + curr.name + ",1);";
                stmts.addAll(create(trigger));
            }
        }
        
        return stmts;
    }

    /**
     * The sequence field is not written, and the body is placed between AS BEGIN and END, which
     * parseTrigger strips again when a trigger is read back.
     */
    @Override
    protected List<String> create(Trigger trigger) {
        // Any action other than DELETE or INSERT is written as UPDATE.
        String stmt = "CREATE TRIGGER " + trigger.name + " FOR " + trigger.table.name
                + (trigger.active ? " ACTIVE" : " INACTIVE")
                + (trigger.when == Trigger.When.BEFORE ? " BEFORE" : " AFTER")
                + (trigger.onAction == Trigger.Action.DELETE ? " DELETE" : (trigger.onAction == Trigger.Action.INSERT ? " INSERT" : " UPDATE"))
                + " AS BEGIN\n"  + trigger.body
                + "\nEND";

        return singleList(withCaratTerm(stmt));
    }

    @Override
    protected String alter(Procedure obj) {
        String stmt = "ALTER PROCEDURE " + obj.name;
               
        stmt += getParams(obj);
        // The body follows AS directly, so unlike create(Trigger) it must bring its own BEGIN and
        // END.
        stmt += " AS\n" + obj.body;

        return withCaratTerm(stmt);
    }

    private String getParams(Procedure obj) {
        // Returns an empty string when both lists are empty, so no empty parentheses appear. Each
        // parameter sits on its own line, e.g. NAME of type VARCHAR and length 40 gives NAME
        // VARCHAR(40); a length of 0 or less is left out.
        String stmt = "";

        if (obj.inputParams.size() > 0) {
            stmt += " (\n";
            for (Iterator<Procedure.Parameter> i = obj.inputParams.iterator(); i.hasNext();) {
                Procedure.Parameter param = i.next();
                stmt += "\t" + param.name + " " + param.type + (param.length > 0 ? "(" + param.length + ")" : "") + (i.hasNext() ? "," : "") + "\n";
            }
            stmt += ")";
        }

        if (obj.outputParams.size() > 0) {
            stmt += " RETURNS (\n";
            for (Iterator<Procedure.Parameter> i = obj.outputParams.iterator(); i.hasNext();) {
                Procedure.Parameter param = i.next();
                stmt += "\t" + param.name + " " + param.type + (param.length > 0 ? "(" + param.length + ")" : "") + (i.hasNext() ? "," : "") + "\n";
            }
            stmt += ")";
        }

        return stmt;
    }

    @Override
    protected List<String> delete(Generator obj) {
        return singleList("DROP GENERATOR " + obj.name);
    }
    
    // ---------------------------------------------------------------------------------------- 
    // -------------------------------------- Parsing from DB -------------------------------
    // ---------------------------------------------------------------------------------------- 
            
    @Override
    protected Generator parseGenerator(List<String> def, String[] params) {
        if(def==null || def.isEmpty())
            return null;
        
        // For a first line such as "Generator GEN_X, current value: 5", the second word loses its
        // last character to give GEN_X and the last word gives 5; a non-numeric last word leaves
        // currentValue unset.
        String line = def.get(0);
        String[] split = line.split(" ");
        String name = split[1];
        name = name.substring(0, name.length()-1); // Drop the trailing character

        Generator gen = new Generator(name);
        try {
            gen.currentValue = Integer.parseInt(split[split.length-1]);
        } catch(NumberFormatException e) {
        }
        
        return gen;
    }
    
    
    @Override
    protected List<String> delete(Index obj) {
        return singleList("DROP INDEX " + obj.name);
    }

    @Override
    protected List<String> delete(Procedure obj) {
         return singleList("DROP PROCEDURE " + obj.name);
    }

    @Override
    protected List<String> delete(Table obj) {
        return singleList("DROP TABLE " + obj.name);
    }

    @Override
    protected List<String> delete(Trigger obj) {
        return singleList("DROP TRIGGER " + obj.name);
    }

    @Override
    protected List<String> create(Database database) {
        File db = new File(database.name);

        // Only the file-name part of database.name is used, e.g. data/app.fdb gives 'app.fdb'; the
        // statement carries its own semicolon before SET SQL DIALECT 3.
        return singleList("CREATE DATABASE '" + db.getName() + "' PAGE_SIZE 1024\n"
                + "DEFAULT CHARACTER SET ISO8859_1 ;\n\n"
                + "SET SQL DIALECT 3");
    }
    
    @Override
    protected Procedure parseProcedure(List<String> def, String[] params) {
        if(def==null || def.isEmpty())
            return null;
        
        // The name comes as params[0].
        Procedure proc = new Procedure(params[0]);
        
        // Body starts at the third line and runs until the "==" separator
        int i = 2;
        // An empty line directly after a body line is skipped, and the loop stops at the first
        // line starting with ==.
        String curr = def.get(i++);
        
        proc.body = "";
        while(!curr.startsWith("==") && def.size() > i) {
            proc.body += curr+"\n";
           
            if(def.get(i).length()==0)
                i++;
            
            if(i < def.size())
                curr = def.get(i++);
        }
        
        // Skips the line after the separator, so parameter lines start two lines after the ==
        // line.
        i++;

        // Parameter lines: name, INPUT/OUTPUT, type
        for(; i < def.size(); i++) {
            curr = def.get(i);

            // E.g. "P_ID INPUT INTEGER" gives name P_ID, an input parameter and type INTEGER; any
            // second word other than INPUT makes an output parameter, and everything after the
            // second word is the type.
            int pos = curr.indexOf(" ");
            Procedure.Parameter param = new Procedure.Parameter(curr.substring(0, pos));

            curr = curr.substring(pos+1).trim();
            if(curr.startsWith("INPUT"))
                proc.inputParams.add(param);
            else
                proc.outputParams.add(param);

            curr = curr.substring(curr.indexOf(" ")).trim();
            // Read field type
            if(curr.contains("(")) {

                pos = curr.indexOf("(");
                param.type = curr.substring(0, pos)
                        .toUpperCase();
                
                if(param.type.equals("VARCHAR") || param.type.equals("CHAR")) {
                    // Only VARCHAR and CHAR keep their length, e.g. VARCHAR(40) gives 40; other
                    // parenthesised types keep just the uppercased name.
                    param.length = Integer.parseInt(curr.substring(pos+1, curr.length()-1));
                }
            } else {
                pos = curr.indexOf(" ");
                if(pos > -1) {
                    param.type = curr.substring(0, pos);
                    param.other = curr.substring(pos+1); // blob sub type
                } else
                    param.type = curr;
            }
        }
        

        return proc;
    }

    @Override
    protected Index parseIndex(List<String> def, String[] params) {
        if(def==null || def.size() == 0)
            return null;
        
        // Line format: name, UNIQUE flag, ..., TABLE(column)
        String[] split = def.get(0).split(" ");
            String name = split[0];
            boolean unique = split[1].equals("UNIQUE");

            // E.g. a last word USERS(EMAIL) gives table USERS and column EMAIL. The index refers
            // to a new Table holding only that column, typed INTEGER whatever its real type.
            String t = split[split.length-1];
            int pos = t.indexOf("(");
            String tableName = t.substring(0, pos);

            String colName = t.substring(pos+1, t.length()-1);
            
            Table table = new Table(tableName);
            Index idx = new Index(name, table);
            idx.unique = unique;
            idx.fields.add( table.addColumn(colName, Types.INTEGER) );
            
            return idx;
    }
    
    @Override
    protected Table parseTable(List<String> def, String[] params) {
        
        // The name check comes first, so a missing name throws even when def is empty, while an
        // empty def with a name returns null.
        if(params==null || params.length == 0)
            throw new RuntimeException("Expected table name as parameter.");
       
        if(def==null || def.isEmpty())
            return null;
        
        Table table = new Table(params[0]);
        
        if(table.name.toUpperCase().equals("PROGRAMME")) {
            log.debug("here");
        }
        
        
        // Columns end at the first blank line; later lines are ignored.
        for(String col: def) {
            if(col.trim().length() == 0)
                break;
            // Column
            parseTableColumn(col, table);
        }
        
    
        return table;
    }

    protected TableColumn parseTableColumn(String def, Table table) {
        // E.g. "EMAIL   VARCHAR(80) Nullable default null": splitting on single spaces leaves
        // empty words after the name, which the loop below skips, giving type VARCHAR, size 80,
        // nullable and no default. "ID INTEGER Not Null" gives a column that cannot be null.
        String[] split = def.split(" ");
        
        
        String name = split[0];

        // Get type
        int pos = 1;
        while(split[pos++].length()==0);
        // After the loop pos is one past the type word, so split[pos] is the word that follows the
        // type.
        String type = split[pos-1];
        int size = -1;

        if(type.contains("(")) {
            int idx = type.indexOf("(");
            size = Integer.parseInt(type.substring(idx+1, type.length()-1));
            type = type.substring(0, idx);
        }

        int sqltype = typeByTypeName.get(type);

        TableColumn col = table.addColumn(name, sqltype);

        if(size != -1)
            col.size = size;

        // Only the word right after the type decides nullability, and that word must exist or
        // indexing throws. A default follows "Nullable" or "Not Null".
        col.setCanBeNull(split[pos].equals("Nullable"));
        pos += split[pos].equals("Not") ? 2 : 1;
        if(pos < split.length && split[pos].equals("default")) {
            // Only the one word after default is taken, so a default containing spaces keeps just
            // its first word.
            String defVal = split[pos+1];
            if(!defVal.equals("null"))
                col.defaultVal = defVal;
            pos+=2;
        }
        
        return col;
    }


    @Override
    protected Trigger parseTrigger(List<String> def, String[] params) {
        if(def == null || def.isEmpty())
            return null;
        
        // E.g. a second line ending in USERS: gives table USERS once its last character is
        // dropped; a third line "SET_USERS_ID, Sequence: 0, Type: BEFORE INSERT, Active" gives
        // name SET_USERS_ID, sequence 0, BEFORE, INSERT and active, read from words 0, 2, 4, 5 and
        // 6.
        String[] split = def.get(1).split(" ");
        
            String tableName = split[split.length-1];
            tableName = tableName.substring(0, tableName.length()-1);
            
            Table table = new Table(tableName);
            
            split = def.get(2).split(" ");
            String name = split[0];
            name = name.substring(0, name.length()-1);
            
            Trigger trigger = new Trigger(name, table);
            
            String t = split[2];
            trigger.sequence = Integer.parseInt(t.substring(0, t.length()-1));
            
            if(split[4].equals("BEFORE")) {
                trigger.when = Trigger.When.BEFORE;
            } else
                trigger.when = Trigger.When.AFTER;
            
            // Anything other than INSERT or DELETE becomes UPDATE; the word ends in a comma.
            if(split[5].startsWith("INSERT")) {
                trigger.onAction = Trigger.Action.INSERT;
            } else if(split[5].startsWith("DELETE")) {
                trigger.onAction = Trigger.Action.DELETE;
            } else {
                trigger.onAction = Trigger.Action.UPDATE;
            }
            
            trigger.active = split[6].equals("Active");
            
            // isql prints the trigger's source between two "====" lines, as "AS BEGIN", the body
            // and "END"; the body alone is kept, since create(Trigger) writes the rest.
            int pos = 3;
            // The search for the first = line starts at the fourth line; body lines up to the next
            // = line are joined with newlines and no trailing newline.
            while(!def.get(pos).startsWith("="))
                pos++;
            
            trigger.body = "";
            
            for(pos++; pos < def.size() && !def.get(pos).startsWith("="); pos++) {
                trigger.body += (trigger.body.length() > 0 ? "\n" : "") + def.get(pos);
            }
            // Case-insensitive and spanning lines, e.g. AS BEGIN, NEW.ID=1; and END on three lines
            // reduce to NEW.ID=1;.
            trigger.body = trigger.body.replaceAll("(?is)^\\s*AS\\s+BEGIN\\s*|\\s*END\\s*$", "");
            
        return trigger;
    }


}
