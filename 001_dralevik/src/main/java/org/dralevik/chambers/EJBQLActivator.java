package org.dralevik.chambers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.DralevikException;
import org.dralevik.backbeat.supplier.LocalSessionSupplier;
import org.dralevik.backbeat.supplier.LocalSessionSupplierHome;
import org.dralevik.miles.Activator;
import org.dralevik.miles.AggregationAttribute;
import org.dralevik.miles.DN;
import org.dralevik.miles.DNNode;

/**
 * A simple Dralevik Activator which looks to construct an EJB Query Language
 * (EJB-QL) statement from a template file and the DN Query RHS.
 * 
 */
public class EJBQLActivator extends Activator {
	
	/**
	 * Shared by the day, week and month builders; each call resets it with setTime first, so only
	 * the fields set after that matter.
	 */
	private Calendar cal = new GregorianCalendar();

    /* ****************************************************************************************
    * INNER CLASS
    * ****************************************************************************************
    */
    enum EJBQLOperator {
        /**
         * Order sets precedence: a RHS holding both "|" and ".*" is treated as IN. Symbols are
         * matched as plain substrings, not as patterns.
         */
        IN("|"), LIKE(".*"), EQUALS("=");
        private String symbol;
        EJBQLOperator(String sym) {
            symbol = sym;
        }
        public static EJBQLOperator fromSymbol(String sym) {
           for (EJBQLOperator op : EJBQLOperator.values()) {
              if (sym.contains(op.symbol)) {
                 return op;
              }
           }
           // A RHS with neither symbol, including an empty one, becomes an equality test; sym must
           // not be null.
           return EJBQLOperator.EQUALS;
        }
    }

	private static final Logger log = Logger.getLogger("org.dralevik.chambers");

    private String supplierName = null;
    private LocalSessionSupplier supplier = null ;
    private String baseQuery = null;

    /**
     * Neutral term used in place of a LIKE on an unquoted attribute; eliminateUnnecessaryTerms
     * strips it when it follows "and ".
     */
    private final static String oneEqualsOne = "1=1";
    private final static String isNotNull    = " IS NOT NULL ";

    // ========================================================================
    //  C O N S T R U C T O R S
    // ========================================================================

	/**
	 * Construct an EJBQLActivator instance with the given subject name.
	 * 
	 * @param inSubjectName
	 */
	public EJBQLActivator(String inSubjectName) throws IllegalStateException {
		super(inSubjectName);
	}

	public EJBQLActivator() {
	}

	// ====================================================================
	// ==  P U B L I C   M E T H O D S  ===================================
	// ====================================================================
	
	/**
	 * Fetch the given set specified by the DN.  Note that the DN is compatible
	 * with a DNQuery which is defined by one or more DNQueryNodes.
	 * 
	 * @throws DralevikException
	 * @return Collection of subject instances satisfying the given DN Query
	 */
	@Override
	public Collection activate(DN setSpec) throws DralevikException {
		// convert the setSpec to EJB-QL 
		String instantiatedQuery = instantiateQuery (setSpec);

		// use the session supplier to perform the query
		Object rawAnswer = getSupplier().acquireInformation (instantiatedQuery);
		// A supplier and base query must be set beforehand; the raw answer is cast, so a
		// non-Collection result fails here with ClassCastException.
		return (Collection) rawAnswer;
	}

	/**
	 * Construct an EJB-QL query by subsuming the DN query associated with
	 * the given DN, into the base query template.
	 */
	private String instantiateQuery (DN dnQuery) throws EntityException {
		// Placeholders are numbered from ?0, and every node uses up one number in DN order,
		// whether or not the template contains that placeholder.
		int idx=0;
		StringBuffer answerBuf = new StringBuffer (getBaseQuery());
		String answer = answerBuf.toString();

		// traverse through the given DN, substituting for '?i' symbols
		// where 'i' is an integer, incremented on each pass, and '?i' is a
		// formal argument of a prepared statement
		for (DNNode<String, String> node : dnQuery.getNodes()) {
			String RHS = node.RHS;
			String LHS = node.LHS;
			AggregationAttribute aa = getDnAnnotations().get (LHS);
			// terms without meta-data are substituted with their RHS as is
			if (null != aa) {
				// Time attributes take the day, week or month path keyed on the LHS prefix; others
				// get an =, IN or LIKE chosen from the RHS text.
				if (aa.isTimeInMillis()) {
					RHS = adjustTimeBasedRHS (node, aa);
				} else {
	                EJBQLOperator operator = EJBQLOperator.fromSymbol (RHS);
					RHS = adjustRHSSyntax (operator, aa, RHS);
				}
			}
			// hunt for '?i' in 'answer'
			String formalArg = "?"+idx++;
			// Only the first occurrence of the placeholder is replaced.
			int formalArgPos = answer.indexOf(formalArg);
			if (formalArgPos >= 0) {
				// The character just before the placeholder is replaced by a space, so each
				// placeholder needs at least one preceding character. E.g. "WHERE ?0" becomes
				// "WHERE " followed by the RHS.
				answer = answer.substring(0, formalArgPos-1) + " " + RHS +
				         answer.substring(formalArgPos+formalArg.length());
			}
		}

		log.log (Level.WARNING, "generated the following EJB-QL:  "+answer);

		// eliminate any unnecessary terms from 'answer'
		String finalAnswer = eliminateUnnecessaryTerms (answer);
		return finalAnswer;
	}

	/**
	 * Look for 'and 1=1' and eliminate them, doing so on all occurrences found.
	 * A '1=1' that is not preceded by 'and' is left in place.
	 */
	private String eliminateUnnecessaryTerms (String originalQuery) {
		int victimPos = -1;
		do {
			// Matching is case-sensitive, so "AND 1=1" stays. The character before "and" becomes a
			// space, e.g. "x = 1 and 1=1" becomes "x = 1 ". Repeats until no match remains.
			victimPos = originalQuery.indexOf("and "+oneEqualsOne);
			if (victimPos >= 0) {
				originalQuery = originalQuery.substring(0,victimPos-1) +
				" " + originalQuery.substring (victimPos + ("and "+oneEqualsOne).length());
			}
		} while (victimPos >= 0);
		return originalQuery;
	}

	/**
	 * Adjust the given DN RHS (which designates actual values for the LHS of
	 * the given DNNode) to make it EJB-QL compatibile, using the information
	 * in the given aa (AggregationAttribute meta-data)
	 */
	private String adjustTimeBasedRHS (DNNode<String,String> node, 
		                               AggregationAttribute aa) {
		// A R G  S A N I T Y  C H E C K
		String LHS = node.LHS;
		if (null == LHS) {
			String err = "encountered a NULL LHS, indicating a malformed DN Query";
			log.log(Level.SEVERE, err);
			throw new IllegalStateException (err);
		}
		// The column name is required for every BETWEEN range built below.
		String whereClauseName = aa.whereClauseName();
		if ((null==whereClauseName) || (0==whereClauseName.length())) {
			String err = "no 'whereClauseName' specified in meta-data annotatation for DN LHS of '"+node.LHS+"'";
			log.log(Level.SEVERE, err);
			throw new IllegalStateException (err);
		}

		// A C T U A L  C O N S T R U C T I O N
		if (LHS.startsWith("day")) {
			return adjustDayRHS (node, aa);
		} else if (LHS.startsWith("week")) {
			return adjustWeekRHS (node, aa);
		} else if (LHS.startsWith("month")) {
			return adjustMonthRHS (node, aa);
		} else {
			String err = "expected one of [day,week,month], found '"+LHS+"'";
			log.log(Level.SEVERE, err);
			throw new IllegalStateException (err);
		}
	}

	/**
	 * Construct the rather lengthy EJB-QL expression which restricts the
	 * query to the specified date, which is assumed to be at midnight.
	 * Because the underlying Subject type is using tick counts to represent
	 * date-times, we need to use the EJB-QL "BETWEEN" operator, wherein we
	 * look for all data from midnight of the specified date, extending to
	 * the very last millisecond of that date.
	 */
	private String adjustDayRHS (DNNode<String,String> node,
	                                    AggregationAttribute aa) {
		// A new formatter per call; each "|"-separated RHS token must parse as MM/dd/yyyy.
		DateFormat fmt = new SimpleDateFormat ("MM/dd/yyyy");
		String whereClauseName = aa.whereClauseName();

		StringBuffer answer = new StringBuffer("("+whereClauseName+" BETWEEN ");
		String RHS = node.RHS;
		// Several dates become OR'd BETWEEN ranges inside one pair of parentheses, e.g. "(col
		// BETWEEN f1 AND l1 OR col BETWEEN f2 AND l2)".
		StringTokenizer lex = new StringTokenizer(RHS, "|");
		while (lex.hasMoreTokens()) {
			String token = lex.nextToken();
			try {
				Date theDay = fmt.parse (token);
				cal.setTime (theDay);
				cal.set (Calendar.HOUR, 0);
				cal.set (Calendar.MINUTE, 0);
				cal.set (Calendar.SECOND, 0);
				cal.set (Calendar.MILLISECOND, 0);
				long firstMilli = cal.getTime().getTime();
				cal.set (Calendar.HOUR_OF_DAY, 23);
				cal.set (Calendar.MINUTE, 59);
				cal.set (Calendar.SECOND, 59);
				cal.set (Calendar.MILLISECOND, 999);
				long lastMilli = cal.getTime().getTime();
				// On a 24-hour day lastMilli minus firstMilli is 86,399,999.
				answer.append (firstMilli+" AND "+lastMilli);
				if (lex.hasMoreTokens()) {
					answer.append (" OR "+whereClauseName+" BETWEEN ");
				} else {
					answer.append (")");
				}
			} catch (ParseException ex) {
				// One bad token fails the whole RHS, and the message quotes the full RHS rather
				// than the token.
				String err = "Error parsing the \"date\" '"+RHS+"'";
				log.log(Level.SEVERE, err, ex);
				throw new IllegalStateException (err, ex);
			}
		}
		return answer.toString();
	}

	/**
	 * Construct the rather lengthy EJB-QL expression which restricts the
	 * query to the specified week (based on the date given on the RHS, 
	 * which is assumed to be at midnight).
	 * Because the underlying Subject type is using tick counts to represent
	 * date-times, we need to use the EJB-QL "BETWEEN" operator, wherein we
	 * find all data between the beginning of the week (i.e. Sunday @ midnight)
	 * to the end of the week (i.e. Saturday @ 11:59:59pm)
	 */
	private String adjustWeekRHS (DNNode<String,String> node,
	                                    AggregationAttribute aa) {
		DateFormat fmt = new SimpleDateFormat ("MM/dd/yyyy");
		String whereClauseName = aa.whereClauseName();

		StringBuffer answer = new StringBuffer("("+whereClauseName+" BETWEEN ");
		String RHS = node.RHS;
		StringTokenizer lex = new StringTokenizer(RHS, "|");
		while (lex.hasMoreTokens()) {
			String token = lex.nextToken();
			try {
				Date theDay = fmt.parse (token);
				long firstMilli = 0;
				cal.setTime (theDay);
				cal.setFirstDayOfWeek (Calendar.SUNDAY); // weeks run Sunday to Saturday in any locale
				cal.set (Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // start on Sunday
				cal.set (Calendar.HOUR, 0);
				cal.set (Calendar.MINUTE, 0);
				cal.set (Calendar.SECOND, 0);
				cal.set (Calendar.MILLISECOND, 0);
				firstMilli = cal.getTime().getTime();
				cal.set (Calendar.DAY_OF_WEEK, Calendar.SATURDAY); // end on Saturday
				cal.set (Calendar.HOUR_OF_DAY, 23);
				cal.set (Calendar.MINUTE, 59);
				cal.set (Calendar.SECOND, 59);
				cal.set (Calendar.MILLISECOND, 999);
				long lastMilli = cal.getTime().getTime();
				// On a week without a clock change the range spans 604,799,999 ms, from Sunday
				// 00:00:00.000 to Saturday 23:59:59.999.
				answer.append (firstMilli+" AND "+lastMilli);
				if (lex.hasMoreTokens()) {
					answer.append (" OR "+whereClauseName+" BETWEEN ");
				} else {
					answer.append (")");
				}
			} catch (ParseException ex) {
				String err = "Error parsing the \"date\" '"+RHS+"'";
				log.log(Level.SEVERE, err, ex);
				throw new IllegalStateException (err, ex);
			}
		}
		return answer.toString();
	}

	/**
	 * Construct the rather lengthy EJB-QL expression which restricts the
	 * query to the specified month (based on the date given on the RHS, 
	 * which is assumed to be at midnight).
	 * Because the underlying Subject type is using tick counts to represent
	 * date-times, we need to use the EJB-QL "BETWEEN" operator, wherein we
	 * find all data bewteen the start of the month (i.e. first day @ midnight)
	 * and the end of the month (i.e. last day @ 11:59:59).
	 */
	private String adjustMonthRHS (DNNode<String,String> node,
	                                    AggregationAttribute aa) {
		DateFormat fmt = new SimpleDateFormat ("MM/dd/yyyy");
		String whereClauseName = aa.whereClauseName();

		StringBuffer answer = new StringBuffer("("+whereClauseName+" BETWEEN ");
		String RHS = node.RHS;
		StringTokenizer lex = new StringTokenizer(RHS, "|");
		while (lex.hasMoreTokens()) {
			String token = lex.nextToken();
			try {
				Date theDay = fmt.parse (token);
				long firstMilli = 0;
				cal.setTime (theDay);
				// do the first day of the month
				cal.set (Calendar.DAY_OF_MONTH, 1); // start on day 1
				cal.set (Calendar.HOUR, 0);
				cal.set (Calendar.MINUTE, 0);
				cal.set (Calendar.SECOND, 0);
				cal.set (Calendar.MILLISECOND, 0);
				firstMilli = cal.getTime().getTime();
				// do the end of the month
				cal.add (Calendar.MONTH, 1); // start on next month
				cal.set (Calendar.HOUR_OF_DAY, 0);
				cal.set (Calendar.MINUTE, 0);    //
				cal.set (Calendar.SECOND, 0);    // start at the last milli of the *previous*
				cal.set (Calendar.MILLISECOND, 0);// month -- i.e. last millisecond of *this* month
				// Stepping back one millisecond from the next month's midnight avoids computing
				// month lengths; add(MONTH) also rolls December into January of the next year.
				cal.add (Calendar.MILLISECOND, -1);
				long lastMilli = cal.getTime().getTime();
				// A 30-day month without a clock change spans 2,591,999,999 ms.
				answer.append (firstMilli+" AND "+lastMilli);
				if (lex.hasMoreTokens()) {
					answer.append (" OR "+whereClauseName+" BETWEEN ");
				} else {
					answer.append (")");
				}
			} catch (ParseException ex) {
				String err = "Error parsing the \"date\" '"+RHS+"'";
				log.log(Level.SEVERE, err, ex);
				throw new IllegalStateException (err, ex);
			}
		}
		return answer.toString();
	}

	/**
	 * Adjust the RHS syntax to be valid EJB-QL, emitting an "=", "IN" or
	 * "LIKE" clause depending on the operator.
	 */
	private String adjustRHSSyntax (EJBQLOperator operator,
	                                AggregationAttribute aa, String origRHS) {
		StringBuffer answer = new StringBuffer();
		answer.append (aa.whereClauseName()+" ");
		// IN and EQUALS results follow the column name; a LIKE on an unquoted attribute returns
		// "1=1" alone, without the column name.
		if (operator.equals(EJBQLOperator.IN)) {
			answer.append (emitINClause(operator, aa, origRHS));
		} else if (operator.equals(EJBQLOperator.LIKE)) {
			if (!aa.requiresQuotes()) {
				// this is a symbol with the "*" (0 or more) match
				// in this case, a LIKE clause is nonsensical
				return oneEqualsOne; // this doesn't reduce the domain
			}
			answer.append (emitLIKEClause(operator, aa, origRHS));
		} else {
			answer.append (emitEQUALSClause (operator, aa, origRHS));
		}
		return answer.toString();
	}

	/**
	 * Emit an "IN" clause.  That is, given an original DN RHS which was a
	 * series of OR'd terms with the "|" (vertical pipe) symbol separating
	 * the actual values, we emit a comma-separated list where each "value"
	 * token is enclosed in quotes (if required).
	 * @param aa represents the attribute meta-data which we use to determine
	 *           if values should appear in the emitted RHS as quoted or not.
	 * @param origRHS is the original RHS from the DN Query, consisting of
	 *           one or more value tokens separated by vertical pipe symbols
	 * @returns the new RHS, which is a comma separated list with embedded tick
	 *           marks for every token that represents a String property value.
	 */
	private String emitINClause (EJBQLOperator operator, 
		                         AggregationAttribute aa, String origRHS) {
		// E.g. RHS "a|b" on a quoted attribute gives "IN('a','b')"; StringTokenizer skips empty
		// tokens between pipes.
		StringBuffer answer = new StringBuffer("IN(");
		StringTokenizer lex = new StringTokenizer (origRHS, "|");
		while (lex.hasMoreTokens()) {
			String currToken = lex.nextToken();
			answer.append (literal(aa, currToken));
			if (lex.hasMoreTokens()) {
				answer.append(",");
			}
		}
		answer.append(")");
		return answer.toString();
	}

	/**
	 * Emit a "LIKE" clause -- with quotes
	 */
	private String emitLIKEClause (EJBQLOperator operator, 
		                           AggregationAttribute aa, String origRHS) {
		//    name.* ---> LIKE 'name%'
		StringBuffer answer = new StringBuffer("LIKE ");
		// Only the first ".*" becomes %; later ones stay as literal text. fromSymbol chose LIKE
		// because ".*" is present, so on this path it is always found.
		int starPos = origRHS.indexOf(".*");
		if (starPos >= 0) {
			answer.append (literal(aa, origRHS.substring(0, starPos)+"%"+
					origRHS.substring(starPos+2)));
		}
		return answer.toString();
	}

	/**
	 * Emit an "=" clause, with the value in quotes if required
	 */
	private String emitEQUALSClause (EJBQLOperator operator, 
		                             AggregationAttribute aa, String origRHS) {
		// E.g. value v on a quoted attribute gives " = 'v'".
		return " = "+literal(aa, origRHS);
	}

	/**
	 * A DN value as an EJB-QL literal: quoted, with its own quotes doubled, if required;
	 * otherwise a bare number or name, never other query text.
	 */
	private String literal (AggregationAttribute aa, String value) {
		// The quoted form doubles embedded single quotes, e.g. it's becomes 'it''s'.
		if (aa.requiresQuotes()) {
			return "'"+value.replace("'", "''")+"'";
		}
		// Unquoted values must be one or more word characters, dots, plus or minus signs: -12.5
		// passes, while an empty string, spaces or quotes are rejected.
		if (!value.matches("[\\w.+-]+")) {
			String err = "'"+value+"' is not a plain value for "+aa.whereClauseName();
			log.log(Level.SEVERE, err);
			throw new IllegalStateException (err);
		}
		return value;
	}

	private String getOperator(DNNode<String, String> node) {
		String lhs = node.LHS;
	    if (lhs.contains (".*")) {
			return " LIKE ";
		}
		if (lhs.contains ("|")) {
			return " IN ";
		}
		return " = ";
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

    public void closeResources(InitialContext ic) {
        if (null != ic) {
            try {
                // Any failure on close is swallowed so cleanup never replaces the exception the
                // caller is about to throw.
                ic.close();
            } catch (Throwable eatIt) {}
        }
    }

    /**
     * The name is stored before the lookup, so it is kept even if resolving the supplier fails.
     * Each failure closes the context and throws IllegalStateException.
     */
    public void setSupplierName (String supplierName) {
        this.supplierName = supplierName;
        InitialContext ic = null;
        LocalSessionSupplierHome ssHome = null;
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String fatal = "Unable to obtain an JNDI Initial Context -- I " +
                    "need to be running within a J2EE container, buddy";
            log.log(Level.SEVERE, fatal, ne);
            throw new IllegalStateException(fatal, ne);
        }
        try {
            ssHome = (LocalSessionSupplierHome) ic.lookup(supplierName);
        } catch (NamingException ne) {
            String fatal = "Unable to find a LocalSessionSupplier named " +
                    "'"+supplierName+"' in JNDI.  Check the blueprints file " +
                    "and the deployment descriptor";
            log.log(Level.SEVERE, fatal, ne);
            closeResources(ic);
            throw new IllegalStateException(fatal, ne);
        }
        try {
            this.setSupplier(ssHome.create());
        } catch (CreateException ce) {
            String fatal = "Unable to create a LocalSessionSupplier instance";
            log.log(Level.SEVERE, fatal, ce);
            closeResources(ic);
            throw new IllegalStateException(fatal, ce);
        }
        closeResources(ic);
    }

    public void setSupplier(LocalSessionSupplier supplier) {
        this.supplier = supplier;
    }

    public void setBaseQuery(String inQuery) {
        baseQuery = inQuery;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public LocalSessionSupplier getSupplier() {
        return supplier;
    }

    public String getBaseQuery() {
        return baseQuery;
    }
}
