package org.dralevik.miles;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class representing a single node of a Dimensional Name (DN).  Since a DN is made up of
 * nodes, this class represents a single hierarchical assignment within a (multiple) set of
 * subject matter category assignments.  I.e, in the DN "zip=94609/country=US", "zip=94609"
 * would represent a node, and "country=US" another.  A DNNode is also what aggregation classes
 * consume after taking a DN apart into its constituent nodes.<BR>
 * 
 * A DNNode is really a key/value pair.  It never contains more than these two components.<BR>
 *
 * @param <Left> The class of the left-hand-side of the key/value tuple.
 * @param <Right> The class of the right-hand-side of the key/value tuple.
 */
public class DNNode<Left extends Serializable, Right extends Serializable> extends Pair<Left, Right>
        implements Serializable, Cloneable {

    private static final Logger log = Logger.getLogger("org.dralevik.miles");
    
	private AggregationFunction aggregationFunctionType = null;
	private boolean lhsIsRollup = false;
	private String originalLHS = null;
	private String originalRHS = null;

	private DNNode() {
		
	}
	
	public DNNode(Left inLHS, Right inRHS) {
		super(inLHS, inRHS);

		if ((inLHS instanceof String) && (inRHS instanceof String)) {

			String lhsString = (String) inLHS;
			String rhsString = (String) inRHS;

			// Rollup detection runs only when both sides are Strings; for other types the LHS is
			// stored unchanged and the node is never marked as a rollup.
			if (DNNode.isRollupToken(lhsString)) {
				//The LHS ends in a rollup symbol: remember it and strip it off the LHS
				setAggregationFunctionType(DNNode.AggregationFunction.lookup(lhsString));
				setLhsIsRollup(true);
				setOriginalLHS(lhsString);
				// Removes exactly one trailing symbol, so "week*" becomes "week" while originalLHS
				// keeps "week*".
				lhsString = lhsString.substring(0, lhsString.length() - 1);	//chop off the trailing symbol
				this.LHS = (Left) lhsString;
			}
		}
	}


	public void setLhsIsRollup(boolean lhsIsRollup) {
		this.lhsIsRollup = lhsIsRollup;
	}

	public void setOriginalLHS(String originalLHS) {
		this.originalLHS = originalLHS;
	}

	public String getOriginalLHS() {
		return originalLHS;
	}
	
	public String getOriginalRHS() {
		return originalRHS;
	}
	
	
	public AggregationFunction getAggregationFunctionType() {
		return aggregationFunctionType;
	}
	
	public void setOriginalRHS(String newValue) {
		this.originalRHS = newValue;
	}
	


	public void setAggregationFunctionType(
			AggregationFunction inAggregationFunctionType) {
		this.aggregationFunctionType = inAggregationFunctionType;
	}
	
	public boolean isLhsRollup() {
		return this.lhsIsRollup;
	}
	
	private static boolean isRollupToken(String subject) {

		if (null == subject) return false;

		// Accepts any of five trailing symbols, which is a wider set than the three that
		// AggregationFunction.lookup recognises.
		if ( !subject.endsWith("*") && 
				!subject.endsWith("+") && 
				!subject.endsWith("/") && 
				!subject.endsWith(">") && 
				!subject.endsWith("<")
		) {
			return false;
		}
		return true;
	}




	/**
	 * A map of a rolled up tag and the tag's alternate form.
	 */
	private static Map<String, String> rollupTokens = new HashMap<String, String>();
	static {
		rollupTokens.put("week", "day");
		rollupTokens.put("month", "day");

	}

	/**
	 * A map of a rolled up tag and a method that will expand the tag, given a string
	 * from its constituent type. Example entry will be:  "week" -> DNNode.expandWeek(String).
	 */
	private static Map<String, Method> rollupTokenExpanders = new HashMap<String, Method>();
	static {

		// Expanders are resolved by name at class load, so renaming expandWeek or expandMonth
		// makes DNNode fail to initialise.
		Class dnNodeClass = null;
		try {
			dnNodeClass = Class.forName("org.dralevik.miles.DNNode");
		} catch (ClassNotFoundException cnfe) {
			String fatal = "Fatal Exception, I cannot find my own class (org.dralevik.miles.DNNode)";
			throw new IllegalStateException(fatal);
		}
		Method expander = null;
		Class [] paramTypes = {String.class};
		try {
			expander = dnNodeClass.getMethod("expandWeek", paramTypes);
			DNNode.rollupTokenExpanders.put("week", expander);
			expander = dnNodeClass.getMethod("expandMonth", paramTypes);
			DNNode.rollupTokenExpanders.put("month", expander);
		} catch (NoSuchMethodException nsme) {
			String fatal = "NoSuchMethodException:  " + nsme;
			throw new IllegalStateException(fatal);
		}
	}

	/**
	 * A function that will translate the token into some other (usually lower order) 
	 * token.  For example, if token is "week," this returns "day."
	 * 
	 * @param token The token to be translated
	 * @return The translated token, such as "day" for "week," or the token itself if it has no translation
	 */
	public static String translateRollupToken(String token) {

		String rollUpToken = DNNode.rollupTokens.get(token);
		if (null == rollUpToken)
			return token;
		return rollUpToken;

	}
	
	/**
	 * Expand the right-hand-side of the node if the left-hand-side is a roll up and expansion routines
	 * have been provided.
	 * 
	 * @param inRHS The right-hand-side to be expanded
	 * @return The expanded right-hand-side, or inRHS unchanged if there is no expansion routine.
	 */
	public String expandRollupToken(String inRHS) {
		//See if we have an expansion function installed for this roll up token...
		Method expander = DNNode.rollupTokenExpanders.get(LHS);
		if (null != expander) {
			try {
				// A static expander is invoked with a null receiver; any exception thrown inside
				// it arrives wrapped and is rethrown below as an IllegalStateException.
				String expandedToken = (String) expander.invoke(null, inRHS);
				return expandedToken;
			} catch (InvocationTargetException ex) {
				String err = "InvocationTargetException from method '"  + expander.getName();
				Throwable orig = ex.getCause();
				DNNode.log.log(Level.SEVERE, err, orig);
				throw new IllegalStateException(err, orig);
			} catch (IllegalArgumentException orig) {
				String err = "IllegalArgumentException from method '"  + expander.getName();
				DNNode.log.log(Level.SEVERE, err, orig);
				throw new IllegalStateException(err, orig);
			} catch (IllegalAccessException orig) {
				String err = "IllegalAccessException from method '"  + expander.getName();
				DNNode.log.log(Level.SEVERE, err, orig);
				throw new IllegalStateException(err, orig);
			}
		}
		return inRHS;
	}

	/**
	 * Given (the string representation of) the first day of a week, this function transforms
	 * the datestring into the seven days of that week.  The baseWeek must be
	 * formatted "MM/dd/yyyy", or an IllegalStateException will be thrown.
	 * 
	 * @param baseWeek A string representing the first day of the week to be expanded.
	 * @return The days of that week, delimited by the pipe character '|'.
	 */
	public static synchronized String expandWeek(String baseWeek) {

		Date newDate = null;

		//The given date is MM/dd/yyyy, so that's the format we'll use
		DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		try {
			newDate = formatter.parse(baseWeek);
		} catch (ParseException ex) {
			throw new IllegalStateException("ParseException", ex);
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(newDate);

		StringBuffer answer = new StringBuffer();
		// Seven dates, starting at baseWeek itself, with six pipes between them: "01/01/2010"
		// yields 01/01 through 01/07.
		for (int idx = 0; idx < 7; idx++) {
			newDate = cal.getTime();
			String newDateStr  = formatter.format(newDate);
			answer.append(newDateStr);
			if (idx <= 5) answer.append('|');	//all but the last
			// Calendar.add rolls over month and year ends, so a week starting 12/29/2010 continues
			// into 01/04/2011.
			cal.add(Calendar.DATE, 1);
		}
		return answer.toString();
	}

	/**
	 * Given a month and year in the form MM/yyyy, this function expands the month into 
	 * delimited days, using the pipe symbol "|" as the delimiter.  An example of such a
	 * date string would be "12/01/2010|12/02/2010|12/03/2010| ... |12/31/2010".
	 * <p>
	 * An IllegalStateException is thrown if monthAndYear does not have both a month and a year
	 * part, or if the resulting date cannot be parsed as MM/dd/yyyy.<br>
	 * 	 
	 * @param monthAndYear The month to be expanded in MM/yyyy format.
	 * @return A list of days, delimited by the pipe character '|'.
	 */
	public static synchronized String expandMonth(String monthAndYear) {

		//Check for a valid input
		StringTokenizer lex = new StringTokenizer(monthAndYear, "/");
		if (!lex.hasMoreTokens()) {
			throw new IllegalStateException("Syntax error on month designation '" + monthAndYear + "'");
		}
		String monthPart = lex.nextToken();
		if (!lex.hasMoreTokens()) {
			throw new IllegalStateException("Syntax error on month designation '" + monthAndYear + "'");
		}
		String yearPart = lex.nextToken();
		// Builds the first day of the month, for example "02/2012" becomes "02/01/2012"; any
		// tokens after the year are ignored.
		String baseMonth = monthPart + "/01/" + yearPart;

		Date newDate = null;

		//The base date is MM/dd/yyyy, so that's the format we'll use
		DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		try {
			newDate = formatter.parse(baseMonth);
		} catch (ParseException ex) {
			throw new IllegalStateException("ParseException", ex);
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(newDate);
		// The number of days in that month, taking leap years into account: February 2012 gives
		// 29, so 29 dates and 28 pipes are produced.
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		StringBuffer answer = new StringBuffer();
		for (int idx = 1; idx <= lastDay; idx++) {
			newDate = cal.getTime();
			String newDateStr  = formatter.format(newDate);
			answer.append(newDateStr);
			if (idx <= lastDay - 1) answer.append('|');	//all but the last
			cal.add(Calendar.DATE, 1);
		}

		return answer.toString();
	}




	/**
	 * An enum detailing possible aggregation functions that might be associated with a subject matter category.
	 */
	public enum AggregationFunction {
		/**
		 * Each constructor resolves a no-argument method on Range by name; if that method is
		 * missing, the enum fails to initialise.
		 */
		SUM("*", "sum", true), 
		ACCUMULATE("+", "accumulate", true),
		AVERAGE("/", "average", true);

		
		private static String functionSymbolSet = "*+/";
		private String functionSymbol = null;
		private Method functionImpl = null;
		private boolean applyRecursively = false;
		
		private AggregationFunction(String symbol, String functionImplName, boolean inApplyRecursively) {
			try {
				Class rangeClass = Range.class;
				functionImpl = rangeClass.getMethod(functionImplName, (Class[]) null);
			} catch (SecurityException ex) {
				String fatal = "Internal Error --SecurityException when fetching 'Range."+ functionImplName + "'";
				DNNode.log.log(Level.SEVERE, fatal, ex);
				throw new IllegalStateException(fatal, ex);
			} catch (NoSuchMethodException ex) {
				String fatal = "Internal Error -- unable to find method 'Range."+ functionImplName + "'";
				DNNode.log.log(Level.SEVERE, fatal, ex);
				throw new IllegalStateException(fatal, ex);
			}
			this.functionSymbol = symbol;
			this.applyRecursively = inApplyRecursively;
		}
		
		public boolean isAppliedRecursively() {
			return applyRecursively;
		}
		
		public static AggregationFunction lookup(String LHS) {
			if (null == LHS) return null;
			// Takes only the last character as the symbol; an empty non-null LHS would throw here,
			// since substring(-1) is out of range.
			String symbol = LHS.substring(LHS.length() - 1);
			int idx = functionSymbolSet.indexOf(symbol);
			// The index into "*+/" doubles as the index into values(), so the declaration order
			// SUM, ACCUMULATE, AVERAGE must match the order of functionSymbolSet.
			return idx >= 0  ? values()[idx] : null;
		}
		
		public Method getAggregationFunctionImpl() {
			return functionImpl; 
		}
		

	}

	
	@Override
	public Object clone() {
		// Uses the private constructor so the LHS is not parsed a second time, and copies the
		// rollup fields directly. LHS and RHS are shared with the original, not copied.
		DNNode cloned = new DNNode();
		cloned.setOriginalLHS(this.getOriginalLHS());
		cloned.setLhsIsRollup(this.isLhsRollup());
		cloned.setOriginalRHS(this.getOriginalRHS());
		// The copy shares the same enum constant as the original, which is fine because enum
		// constants are singletons.
		cloned.setAggregationFunctionType(this.getAggregationFunctionType());
		cloned.LHS = this.LHS;
		cloned.RHS = this.RHS;
		return cloned;
	}

}   // end of DNNode.java
