package com.solbetec.app;

/**
 * A generated class to help resolve data bindings
 * based on a list of expressions.
 *
 * This class will have int fields for the indices
 * of the variable names in the expressions.
 */
public class BR {
  
	/**
	 * The data binding variable match-all ID.
	 */
	public static final int _all = 0;

}
