/*
 * Pairs a java.sql.Types code with a column size, -1 for none.
 */
package ca.pelvirex.repository.mapping;

public class TypeStoreInfo {
	public TypeStoreInfo(int type, int len) {
		this.type = type;
		this.size = len;
	}

	public int type;
	public int size;
}
