package seltavio.eft.jclient.core;

/**
 * One file or folder as the page receives it: "path|file or dir|size|time in ms|content type".
 */
public class FileInfo
{
    private String fullPath = null;
    private boolean file = false;
    private long size = -1;
    private long timeStamp = -1;
    private String contentType = null;

    public void setFullPath(String fullPath)
    {
        this.fullPath = fullPath;
    }

    public void setFile(boolean file)
    {
        this.file = file;
    }

    public boolean isFile()
    {
        return file;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String toString()
    {
        return toString(false);
    }

    /**
     * With pathOnly, the path alone, as the page receives a directory such as the home one.
     */
    public String toString(boolean pathOnly)
    {
        if (pathOnly)
            return fullPath;
        return fullPath + "|" + (file ? "file" : "dir") + "|" + size + "|" + timeStamp + "|"
            + (contentType == null ? "" : contentType);
    }
}
