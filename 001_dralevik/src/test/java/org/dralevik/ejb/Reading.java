package org.dralevik.ejb;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.dralevik.miles.AggregationAttribute;

/** The deployer's entity: a reading taken at a zip code on a day. */
@Entity
public class Reading
{
    @Id
    private Long id;
    private String code;
    private String zip;
    /**
     * A time in milliseconds, as isTimeInMillis declares for both day and week.
     */
    private long day;
    private int value;

    public Reading() {}

    public Reading(long id, String code, String zip, long day, int value)
    {
        this.id = id;
        this.code = code;
        this.zip = zip;
        this.day = day;
        this.value = value;
    }

    public Long getId() { return id; }
    public String getCode() { return code; }

    /**
     * requiresQuotes because zip is compared as a string in the where clause.
     */
    @AggregationAttribute(dnName = "zip", fromClauseName = "Reading r", whereClauseName = "r.zip", requiresQuotes = true)
    public String getZip() { return zip; }

    @AggregationAttribute(dnName = "day", fromClauseName = "Reading r", whereClauseName = "r.day", requiresQuotes = false, isTimeInMillis = true)
    public long getDay() { return day; }

    /**
     * Reads the same r.day column as day; only dnName differs, so a week token selects by day.
     */
    @AggregationAttribute(dnName = "week", fromClauseName = "Reading r", whereClauseName = "r.day", requiresQuotes = false, isTimeInMillis = true)
    public long getWeek() { return day; }

    public int getValue() { return value; }
}
