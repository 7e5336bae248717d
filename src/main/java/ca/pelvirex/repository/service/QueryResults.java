/*
 * A page of query rows, each a list of strings, along with column descriptions, a message and
 * error texts. setScope stores in the inherited ArraySubList fields which slice of the full result
 * this page holds.
 */
package ca.pelvirex.repository.service;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.ArraySubList;

import java.util.ArrayList;
import java.util.List;

public class QueryResults extends ArraySubList<List<String>> {
	private static final long serialVersionUID = 1L;
/**
 * Describes one column: its label, its type name, and whether it is shown, which XMLNodeType marks
 * as an attribute.
 */
public class ResultColumn { 
		public ResultColumn(String name, String type, boolean shown) {
			this.name=name;
			this.type=type;
			this.shown=shown;
		}
		final private String name; 
		final private String type;
		@XMLNodeType("attribute")
		final private boolean shown;
	}
	@StringLength(256)
	private String message;
	private final List<ResultColumn> columns = new ArrayList<ResultColumn>();
	private final List<String> errors = new ArrayList<String>();
	public void addColumn(String name, String type, boolean shown) {
		columns.add(new ResultColumn(name, type, shown));
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * For example, starting 20, spanning 10 and total 95 give startPos 20, endIndex 30 and a
	 * superset size of 95; spanning -1 gives endIndex 19.
	 */
	public void setScope(int starting, int spanning, int total) {
		startPos = starting;
		endIndex = starting+spanning;
		setSupersetSize(total);
	}
	public void addError(String errMsg) {errors.add(errMsg);}
}
