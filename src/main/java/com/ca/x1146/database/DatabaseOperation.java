package com.ca.x1146.database;

import java.util.Arrays;

/**
 * An operation code from AbstractDatabaseLoader plus the arguments passed to the mapped method, in
 * order. The array is held as given, not copied.
 */
public class DatabaseOperation {

	private long What;
	private Object Params[];

	/**
	 * Constructor
	 * 
	 * @param pWhat
	 * @param pParams
	 */
	public DatabaseOperation(long pWhat, Object... pParams) {
		this.What = pWhat;
		this.Params = pParams;
	}

	/**
	 * Get What
	 * 
	 * @return
	 */
	public long getWhat() {
		return What;
	}

	/**
	 * Set What
	 * 
	 * @param pWhat
	 */
	public void setWhat(long pWhat) {
		this.What = pWhat;
	}

	/**
	 * Get Parameters
	 * 
	 * @return
	 */
	public Object[] getParams() {
		return Params;
	}

	/**
	 * Set Parameters
	 * 
	 * @param pParams
	 */
	public void setParams(Object[] pParams) {
		this.Params = pParams;
	}

	@Override
	public String toString() {

		return "DatabaseOperation [What=" + What + ", Params="
				+ Arrays.toString(Params) + "]";
	}

}
