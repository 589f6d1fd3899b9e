/*
 * Implements FileSystem on the local disk with java.io.File. Each call resolves its path, throws
 * ClientException with a code such as CANNOTLIST or CANNOTDELETE when the path is missing or the
 * operation reports failure, and builds FileInfo values through toInfo. The optional filter from
 * setFileFilter shapes listings and folder sizes through children. Recursive delete lists children
 * without the filter. Folders get size -1, and only infoDirectory replaces it with a summed total.
 */
package seltavio.eft.jclient.local;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import jfileupload.transfer.client.core.ClientException;

/**
 * The user's own disk. Listings and folder sizes pass through the file filter.
 */
public class LocalFileSystem implements FileSystem
{
    private FileFilter filter = null;

    public void setFileFilter(FileFilter filter)
    {
        this.filter = filter;
    }

    public FileFilter getFileFilter()
    {
        return filter;
    }

    /**
     * Shared existence check: a missing path fails with the caller's error code before anything is
     * tried, so every operation reports a missing path the same way.
     */
    private File existing(String path, String error) throws ClientException
    {
        File f = new File(path);
        if (!f.exists())
            throw new ClientException(error, "No such file or folder: " + path);
        return f;
    }

    private File[] children(File dir)
    {
        File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        // listFiles answers null when the folder cannot be read, so such a folder comes back as
        // empty and the callers' loops still work.
        return files == null ? new File[0] : files;
    }

    public List listDirectory(String path) throws ClientException
    {
        File dir = existing(path, "CANNOTLIST");
        if (!dir.isDirectory())
            throw new ClientException("CANNOTLIST", "Not a folder: " + path);
        EFTArrayList list = new EFTArrayList();
        File[] files = children(dir);
        for (int i = 0; i < files.length; i++)
            list.add(toInfo(files[i]));
        return list;
    }

    public void rename(String oldPath, String newPath) throws ClientException
    {
        File f = existing(oldPath, "CANNOTRENAME");
        // renameTo reports failure only through its result, so a false becomes CANNOTRENAME naming
        // both paths.
        if (!f.renameTo(new File(newPath)))
            throw new ClientException("CANNOTRENAME", oldPath + " -> " + newPath);
    }

    public void copyFile(String src, String target) throws ClientException
    {
        try
        {
            // The existence check runs inside the try, but its ClientException is not an
            // IOException, so it passes through with its own message. An existing target is
            // overwritten.
            Files.copy(existing(src, "CANNOTCOPYFILE").toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new ClientException("CANNOTCOPYFILE", e);
        }
    }

    /** A folder goes with its content only when recursive; otherwise it must be empty. */
    public void delete(String path, boolean recursive) throws ClientException
    {
        File f = existing(path, "CANNOTDELETE");
        if (recursive && f.isDirectory())
        {
            // Children are listed without the filter, so hidden entries are deleted too; otherwise
            // the folder would not be empty when it is deleted after the loop.
            File[] files = f.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                delete(files[i].getPath(), true);
        }
        // Fails for a folder with content when recursive is false, because File.delete removes
        // only empty folders.
        if (!f.delete())
            throw new ClientException("CANNOTDELETE", path);
    }

    public void makeDirectory(String path) throws ClientException
    {
        // mkdirs creates missing parents but answers false when the folder already exists, so
        // making an existing folder fails.
        if (!new File(path).mkdirs())
            throw new ClientException("CANNOTMAKEDIRECTORY", path);
    }

    public FileInfo info(String path) throws ClientException
    {
        return toInfo(existing(path, "CANNOTGETINFO"));
    }

    /** The folder with the total size of the files under it. */
    public FileInfo infoDirectory(String path) throws ClientException
    {
        File dir = existing(path, "CANNOTGETINFO");
        if (!dir.isDirectory())
            throw new ClientException("CANNOTGETINFO", "Not a folder: " + path);
        FileInfo info = toInfo(dir);
        info.setSize(sizeOf(dir));
        return info;
    }

    private long sizeOf(File dir)
    {
        long size = 0;
        File[] files = children(dir);
        for (int i = 0; i < files.length; i++)
            size += files[i].isDirectory() ? sizeOf(files[i]) : files[i].length();
        return size;
    }

    public List listRoots() throws ClientException
    {
        EFTArrayList list = new EFTArrayList();
        File[] roots = File.listRoots();
        for (int i = 0; i < roots.length; i++)
            list.add(toInfo(roots[i]));
        return list;
    }

    public FileInfo getHomeDirectory() throws ClientException
    {
        // Goes through info, so a home folder that does not exist fails with CANNOTGETINFO; the
        // default directory below is converted without that check.
        return info(System.getProperty("user.home"));
    }

    public FileInfo getDefaultDirectory() throws ClientException
    {
        return toInfo(FileSystemView.getFileSystemView().getDefaultDirectory());
    }

    public FileInfo getTemporaryDirectory() throws ClientException
    {
        return info(System.getProperty("java.io.tmpdir"));
    }

    /** The name that the system's file dialogs show for the folder. */
    public String getFolderDisplayName(String path) throws ClientException
    {
        return FileSystemView.getFileSystemView().getSystemDisplayName(existing(path, "CANNOTGETINFO"));
    }

    private FileInfo toInfo(File f)
    {
        FileInfo info = new FileInfo();
        info.setFullPath(f.getAbsolutePath());
        info.setFile(f.isFile());
        // Folders get -1 rather than a length. Only files get a content type, looked up from the
        // name: a.txt gives text/plain.
        info.setSize(f.isFile() ? f.length() : -1);
        info.setTimeStamp(f.lastModified());
        if (f.isFile())
            info.setContentType(URLConnection.getFileNameMap().getContentTypeFor(f.getName()));
        return info;
    }
}
