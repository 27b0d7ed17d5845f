package org.dralevik.ejb;

/** A wrapper the wrapping transformers put a request in and take it out of. */
public class Envelope
{
    /**
     * Null until a wrapping transformer sets it; it holds the request between wrapping and
     * unwrapping.
     */
    private String content;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
