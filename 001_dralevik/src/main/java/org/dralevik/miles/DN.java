package org.dralevik.miles;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DN implements Serializable, Cloneable
{
   private DNNode lnkDNNode;
   private static final Logger log = Logger.getLogger("org.dralevik.miles");
   private Queue<DNNode<String,String>> nodes = new LinkedList<DNNode<String,String>>();

   /**
   * @return A String of hierarchy labels (subject class/subtype)
   * as a comma-delimited list.
   */
   public String getNodeStructure()
   {
	int nodeIdx = 0;
	StringBuffer answer = new StringBuffer();
	for(DNNode<String,String> node : nodes)
	{
	    String lhs = node.LHS;
	    answer.append(lhs);
	    nodeIdx++;
	    // The comma goes between labels only, so "a=1,b=2" gives "a,b".
	    if(nodeIdx < nodes.size()) answer.append(',');
	}
	return(answer.toString());
   }

   private DN() { return; }

   /**
   * Parses a comma-separated list of LHS=RHS pairs.
   * A null or empty string yields an empty DN.
   */
   public DN(String stringDN) throws AggregationException
   {
      // A null or empty string only logs a warning and leaves an empty node queue; it does not
      // throw.
      if((null == stringDN)||(0 == stringDN.length()))
      {
         String err = "Creating an empty DN from your null/empty string";
	      log.log(Level.WARNING, err);
         return;
      }

	// StringTokenizer skips empty tokens, so "a=1,,b=2" parses as two nodes. A value cannot itself
	// contain a comma.
	StringTokenizer st = new StringTokenizer(stringDN, ",");
	while(st.hasMoreTokens())
	{
	   String currToken = st.nextToken();
	   // Only the first '=' splits the token, so "k=x=y" gives the value "x=y".
	   int eqPos = currToken.indexOf("=");
	   if(eqPos < 0)
	   {
		  String err = "Syntax error in DN '" + stringDN + "' -- missing '='";
		  log.log(Level.SEVERE, err);
		  throw new AggregationException(err);
	   }
	   if(0 == eqPos)
	   {
		  String err = "Syntax error in DN '" + stringDN + "' -- missing LHS (subject Class)";
		  log.log(Level.SEVERE, err);
		  throw new AggregationException(err);
	   }

	   // Both sides are trimmed. A key made only of spaces, as in " =x", passes the check above
	   // and yields an empty key.
	   String subjectClass = currToken.substring(0,eqPos).trim();
	   String subjectValue = currToken.substring(eqPos+1).trim();

	   DNNode<String,String> newNode = new DNNode<String,String>(subjectClass, subjectValue);
       nodes.add(newNode);
	}
	return;
   }

   /**
    * The map is filled once in the static block and only read afterwards.
    */
   private static Map<String,String> rollupTokens = new HashMap<String,String>();

   static
   {
       rollupTokens.put("week", "day");
       rollupTokens.put("month", "day");
       rollupTokens.put("year", "day");
   }

   /**
   * @return the token passed in in, or - if that
   * token is to be rolled up into another (for
   * aggregation purposes) that other value.
   * For example, "week" rolls up into "day".
   */
   public static String translateRollupToken(String token)
   {
       String rollUpToken = rollupTokens.get(token);
       if(null == rollUpToken) return(token);
       return(rollUpToken);
   }

   /**
   * @return true iff token needs to be rolled<br/>
   * up into another token. For example, 'week',<br/>
   * 'month' and 'year' roll up into 'day'.
   */
   public static boolean isRollupToken(String token)
   {
       String rollupToken = rollupTokens.get(token);
       return(rollupToken!=null);
   }

   /**
   * @return The queue of DNNode elements ({subject class, subject-type})
   * of this DN, in rank-order.<br/>
   */
   public Queue<DNNode<String,String>> getNodes() { return(nodes); }

   /**
   * Insert the specified element into this queue if it is possible to do
   * so immediately without violating capacity restrictions,
   * returning <tt>true</tt> upon success and <tt>false</tt> if no space is
   * currently available.
   *
   * @param object the element to add.
   *
   * @return <tt>true</tt> if it was possible to add the element to
   *         this queue, else <tt>false</tt>
   */
   public boolean offer(DNNode<String,String> object) { return(nodes.offer(object)); }

   /**
   * Retrieves and removes the head of this queue, or returns <tt>null</tt>
   * if this queue is empty.
   *
   * @return the head of this queue, or <tt>null</tt> if this queue is empty.
   */
   public DNNode<String,String> poll() { return(nodes.poll()); }

   /**
   * Retrieves and removes the head of this queue.  This method differs
   * from the <tt>poll</tt> method in that it throws an exception if
   * this queue is empty.
   *
   * @return the head of this queue.
   * @throws NoSuchElementException if this queue is empty.
   */
   public DNNode<String,String> remove() { return(getNodes().remove()); }

   /**
   * Retrieves, but does not remove, the head of this queue, returning
   * <tt>null</tt> if this queue is empty.
   *
   * @return the head of this queue, or <tt>null</tt> if this queue is empty.
   */
   public DNNode<String,String> peek() { return(getNodes().peek()); }

   /**
   * Retrieves, but does not remove, the head of this queue.  This method
   * differs from the <tt>peek</tt> method only in that it throws an
   * exception if this queue is empty.
   *
   * @return the head of this queue.
   * @throws NoSuchElementException if this queue is empty.
   */
   public DNNode<String,String> element() { return(getNodes().element()); }


   /**
   * @return true<br/>
   * iff lhs is found among the values in the RHS of rhs,<br/>
   * using '|' as the field delimiter.
   */
   public static boolean in(String lhs, DNNode<String,String> rhs)
   {
	// Values are '|' separated, so "a|b|c" contains "b". Matching is exact and case-sensitive.
	String membershipTest = rhs.RHS;
	StringTokenizer st = new StringTokenizer(membershipTest, "|");
	while(st.hasMoreTokens())
	{
		String currMembershipTest = st.nextToken();
		if(currMembershipTest.equals(lhs)) return(true);
	}

	return(false);
   }

   /**
    * Return a comma-terminated String of the form<br/>
    * <em>LHS</em>=value,[<em>LHS</em>=value, ...].<br/>
    * You will <strong>not</strong> be able to recreate a DN 
    * instance from a call to this method if your 
    * individual LHS/RHS values contain commas or equals signs,
    * which are used for tokenizing the inbound String.
    */
    public String toString()
    {
        StringBuffer answer = new StringBuffer();
        Iterator<DNNode<String,String>> iter = getNodes().iterator();
        while(iter.hasNext())
        {
            DNNode<String,String> currNode = iter.next();
	    // Every pair, including the last, ends with a comma. The constructor accepts that trailing
	    // comma because empty tokens are skipped.
	    answer.append(currNode.LHS + '=' + currNode.RHS + ',');
        }
        return(answer.toString());
    }

   /**
   * @return A new instance of this Object whose<br/>
   * nodes are clones of this DN's nodes<br/>
   * (e.g., you can change a DNNode in the new DN<br/>
   * and that change will NOT be reflected in<br/>
   * the original DN.
   */
   public Object clone()
   {
	  // The private constructor gives an empty queue without the warning logged for an empty
	  // string.
	  DN cloned = new DN();
	  for(DNNode srcNode : getNodes())
	  {
		DNNode<String,String> newNode = (DNNode<String,String>)srcNode.clone();
		cloned.getNodes().add(newNode);
	  }

	  return(cloned);
   }

    /**
    * Tokenizes each node's RHS on '|' and returns
    * originalRange unchanged.
    */
    public Range fillInHoles(Range originalRange) throws AggregationException
    {
	    for(DNNode<String,String> node : getNodes())
	    {
		// Every RHS must be a String, or this cast throws. The range passed in is returned as it
		// came.
		String rhs = node.RHS;
		StringTokenizer st = new StringTokenizer(rhs, "|");
	    }
       return(originalRange);
    }
}
