/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

/**
 * One response header.
 */
public class Header
{
    private final String name;
    private final String value;

    public Header(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return name + ": " + value;
    }
}
