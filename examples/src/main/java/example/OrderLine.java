package example;

import java.io.Serializable;

/** What EntityFactory makes of an order line's XML (ejb/blueprints.xml). */
public class OrderLine implements Serializable
{
    private final String id;
    /**
     * Set only after construction; until then toString shows null, e.g. "OrderLine 7: null".
     */
    private String item;

    public OrderLine(String id) { this.id = id; }
    public String getId() { return id; }
    public String getItem() { return item; }
    public void setItem(String item) { this.item = item; }
    public String toString() { return "OrderLine " + id + ": " + item; }
}
