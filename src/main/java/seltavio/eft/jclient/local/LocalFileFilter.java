package seltavio.eft.jclient.local;

import java.io.File;
import java.io.FileFilter;

/**
 * Leaves out hidden files and folders once hidden ones are no longer allowed.
 */
public class LocalFileFilter implements FileFilter
{
    private boolean hiddenAllowed = true;

    public void setHiddenAllowed(boolean hiddenAllowed)
    {
        this.hiddenAllowed = hiddenAllowed;
    }

    public boolean accept(File file)
    {
        return hiddenAllowed || !file.isHidden();
    }
}
