package org.dralevik.ejb;

import java.io.Serializable;

/** What the test pipelines make of an order line's XML. */
public class OrderLine implements Serializable
{
    private final String id;
    private String item;

    public OrderLine(String id) { this.id = id; }
    public String getId() { return id; }
    public String getItem() { return item; }
    public void setItem(String item) { this.item = item; }
}
