/*
 * Holds a schema as six public, mutable lists, one per kind of object, each created empty. Every
 * lookup by name is a linear scan that compares upper-cased names, so the match ignores case.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.java.throwable.NotImplementedException;

import java.util.ArrayList;
import java.util.List;

public class Schema {

	public List<Table> tables;
	public List<Trigger> triggers;
	public List<Index> indexes;
	public List<SchemaException> exceptions;
	public List<Procedure> procedures;
	public List<Generator> generators;

	public Schema() {
		tables = new ArrayList<Table>();
		triggers = new ArrayList<Trigger>();
		indexes = new ArrayList<Index>();
		exceptions = new ArrayList<SchemaException>();
		procedures = new ArrayList<Procedure>();
		generators = new ArrayList<Generator>();

	}

	/**
	 * For example, "gen_t" matches a generator named GEN_T. A null name throws
	 * NullPointerException.
	 */
	public boolean hasGenerator(String name) {
		for(Generator curr : generators) {
			if(curr.name.toUpperCase().equals(name.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first table whose name matches, or null if none does.
	 */
	public Table getTableByName(String tableName) {
		for(Table curr : tables) {
			if(curr.name.toUpperCase().equals(tableName.toUpperCase())) {
				return curr;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so changes made through it change this schema.
	 */
	public List<Table> getTables() {
		return tables;
	}

	public List<Procedure> getProcedures() {
		return procedures;
	}

	/**
	 * Throws NotImplementedException on every call.
	 */
	public void introspectFrom(Class<?> forClass) {
		throw new NotImplementedException("Not yet implemented");
	}

	public boolean hasIndex(String name) {
		for(Index curr : indexes) {
			if(curr.name.toUpperCase().equals(name.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTable(String name) {
		for(Table curr : tables) {
			if(curr.name.toUpperCase().equals(name.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasSchemaException(String name) {
		for(SchemaException curr : exceptions) {
			if(curr.name.toUpperCase().equals(name.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTrigger(String name) {
		for(Trigger curr : triggers) {
			if(curr.name.toUpperCase().equals(name.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

}
