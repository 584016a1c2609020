/*
 * Operations each per-user table record provides: write, delete, load one row, empty the table,
 * list rows.
 */
package torsalor.up.storage;

import java.util.ArrayList;

public abstract class DatabaseInterface {
	
	public abstract boolean add();
	
	public abstract boolean update();
	
	public abstract void remove();
	
	public abstract void query();
	
	public abstract void clear();
	
	public abstract ArrayList<DatabaseInterface> getAll();
	
}
