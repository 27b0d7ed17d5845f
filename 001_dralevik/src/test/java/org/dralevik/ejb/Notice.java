package org.dralevik.ejb;

/** A bean to be mailed: JavaBeanCollectionToEmail takes its recipient property for the address. */
public class Notice
{
    private String recipient;
    private String text;

    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
