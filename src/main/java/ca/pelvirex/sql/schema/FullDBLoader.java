/*
 * Template for loaders that build a whole Schema. load creates the schema through createSchema and
 * fills it with each kind of object through subclass hooks, starting with tables. writeData walks
 * the schema's tables and hands each one to writeTableData. The dialect that subclasses supply is
 * shared by these steps.
 */
package ca.pelvirex.sql.schema;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public abstract class FullDBLoader implements OldSchemaLoader{
	/**
	 * This is set during superclass field initialization, so createDialect runs before any
	 * subclass constructor body or field initializer and must not rely on them.
	 */
	protected SQLDialect dialect = createDialect();


	@Override
	public Schema load() throws SQLException, IOException {
		Schema schema = createSchema();
		loadTables(schema);
		loadIndexes(schema);
		loadGenerators(schema);
		loadTriggers(schema);
		loadExceptions(schema);
		loadProcedures(schema);
		return schema;
	}
	
	/**
	 * Supports subclasses returning a particular class
	 */
	protected Schema createSchema() {
		return new Schema();
	}
	
	protected void dumpSchemaObjects(List curr, PrintStream out){
		// An empty list prints nothing, not even the blank separator line; null entries are
		// skipped.
		if(curr.isEmpty()){
			return;
		}
		Iterator i = curr.iterator();
		while(i.hasNext()){
			SchemaObject obj = (SchemaObject)i.next();
			if(obj != null){
				SchemaManagerImpl.printStatements(dialect.getCreateStatements(obj), out);
			}
		}
		out.println();
		out.flush();
	}
	@Override
	public void writeData(Schema schema, PrintStream out) throws IOException, SQLException {
		Iterator<Table> i = schema.getTables().iterator();
		while(i.hasNext()){
			Table table = i.next();
			writeTableData(schema, table, out);
		}
	}
	
	protected abstract void writeTableData(Schema schema, Table table, PrintStream out) throws SQLException;
	protected abstract void loadExceptions(Schema schema) throws IOException;
	protected abstract void loadProcedures(Schema schema) throws IOException;
	protected abstract void loadTriggers(Schema schema) throws IOException;
	protected abstract void loadGenerators(Schema schema) throws IOException;
	protected abstract void loadIndexes(Schema schema) throws IOException;
	protected abstract void loadTables(Schema schema) throws SQLException, IOException;


	protected abstract SQLDialect createDialect();
}
