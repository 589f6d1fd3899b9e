package seltavio.eft.jclient.core;

/**
 * Marks the applet whose public methods form the JavaScript API of the page: every call answers
 * "[OK]", "[OK][result]" or "![message][extended message]".
 */
public interface JSApi
{
}
