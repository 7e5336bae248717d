/*
 * Index schema object with a parser that rebuilds one from a line of text. The parser resolves the
 * index's table and columns by name through the given Schema.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.java.util.TextUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Index implements SchemaObject {
	public String name;
	public static enum Direction {ASCENDING, DESCENDING}
	public boolean unique = false;
	public Direction dir = Direction.ASCENDING;
	public Table table = null;
	public List<TableColumn> fields = new ArrayList<TableColumn>();
	public boolean active = true;
	
	public Index(String name, Table table){
		this.name = name;
		this.table = table;
	}
	/**
	 * Constructs a schema index from a string.
	 * @param schema
	 * @param idxStr
	 */
	public static Index parse(Schema schema, String idxStr) throws ParseException{
		String idxStrCopy = idxStr;
		// With no space, pos is -1 and substring throws StringIndexOutOfBoundsException rather
		// than ParseException; a missing parenthesis fails the same way.
		int pos = idxStrCopy.indexOf(" ");
		String name = idxStrCopy.substring(0,pos);
		idxStrCopy = idxStrCopy.substring(pos+1).trim();
		
		boolean unique = false;
		if(idxStrCopy.startsWith("UNIQUE")){
			unique = true;
			idxStrCopy = idxStrCopy.substring("UNIQUE".length()).trim();
		}
		if(!idxStrCopy.startsWith("INDEX ON")){
			throw new ParseException("Expected 'INDEX ON' in str: "+idxStr, 0);
		}
		idxStrCopy = idxStrCopy.substring("INDEX ON".length()).trim();
		
		pos = idxStrCopy.indexOf("(");
		String tableName = idxStrCopy.substring(0, pos);
		Table table = schema.getTableByName(tableName);
		if(table == null){
			throw new ParseException("Could not find table named: "+tableName+" in: "+idxStr, 0);
		}
		Index idx = new Index(name,table);
		idx.unique = unique;
		
		//parse fields
		int newPos = idxStrCopy.indexOf(")");
		Iterator<String> i = TextUtil.csvToList(idxStrCopy.substring(pos+1,newPos)).iterator();
		while(i.hasNext()){
			String currFieldName = i.next();
			TableColumn field = table.getColumnByName(currFieldName);
			if(field == null){
				throw new ParseException("Couldn't find field: "+currFieldName+" within table: "+table.name+" in index: "+idxStr, 0);
			}
			idx.fields.add(field);
		}
		idxStrCopy = idxStrCopy.substring(newPos+1).trim();
		
		// Any other trailing text is ignored, and the index stays active.
		if(idxStrCopy.equals("(inactive)")){
			idx.active = false;
		}
		
		return idx;
	}
}
