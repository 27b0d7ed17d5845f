/*
 * Mutable holder of a recipient and a body of any type; EmailOutputConduit sends the body as plain
 * text after its configured prefix.
 */
package org.dralevik.backbeat.io;

public class Email {

   private String recipient;
   private Object body = null;

   public String getRecipient() {
	 return recipient;
   }

   public void setRecipient(String aRecipient) {
	 recipient = aRecipient;
   }

   public Object getBody() {
	 return body;
   }

   public void setBody(Object aBody) {
	 body = aBody;
   }

}
