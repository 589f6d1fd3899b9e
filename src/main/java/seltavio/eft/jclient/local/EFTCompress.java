/*
 * Packs a folder tree into one zip file on a background thread and reports progress to the
 * compress listeners. begin reads the folder path and an optional FileFilter from the source list,
 * and the zip path and an optional Integer level from the target list, into fields. It then starts
 * a thread whose run calls compressFolder. compressFolder announces the start, refuses an existing
 * target, writes the entries through recursiveCompress, and then reports completion or
 * cancellation, with failures going to compressionFailedNotification. cancel sets a flag that the
 * file loop checks between entries, and init clears it so the controller can be started again.
 */
package seltavio.eft.jclient.local;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jfileupload.transfer.client.core.AbstractTransferController;
import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.CompressListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTCompress extends AbstractTransferController implements Runnable {
    private static final Log log = LogFactory.getLog(EFTCompress.class);

    /**
     * Volatile because cancel and init run on the caller's thread while the worker thread started
     * by begin reads the flag.
     */
    private volatile boolean cancel = false;

    private String sourceFolder = null;
    private FileFilter filter = null;
    private String targetFile = null;
    /**
     * Stays 0 unless the target list has a second element, and it is passed to
     * ZipOutputStream.setLevel, where 0 means no compression.
     */
    private int compressLevel = 0;

    public EFTCompress() {
    }

    public void init() throws ClientException {
        super.init();
        // Without this reset, a controller cancelled earlier would skip every file on its next
        // run.
        cancel = false;
    }

    public void cancel() {
        cancel = true;
    }

    /**
     * The fields must be set before thread.start, because start makes these writes visible to run.
     * A list element of another type throws ClassCastException here, on the caller's thread.
     */
    public void begin() {
        List src = getSource();
        if (src != null) {
            if (src.size() > 0)
                sourceFolder = (String) src.get(0);
            if (src.size() > 1) {
                filter = (FileFilter) src.get(1);
            }
        }

        List tgt = getTarget();
        if (tgt != null) {
            if (tgt.size() > 0)
                targetFile = (String) tgt.get(0);
            if (tgt.size() > 1) {
                compressLevel = ((Integer) tgt.get(1)).intValue();
            }
        }

        // start returns at once, so callers learn the result only through the listeners.
        Thread thread = new Thread(this);
        thread.start();
    }

    public Object execute() throws ClientException {
        // Not implemented.
        throw new ClientException("Not implemented");
    }

    public void run() {
        // If either path is missing, nothing runs and no listener is told.
        if (sourceFolder != null && targetFile != null) {
            compressFolder(new File(sourceFolder), new File(targetFile), compressLevel);
        }
    }

    protected File compressFolder(File sourceFolder, File targetZipFile, int compressLevel) {
        File compressResult = null;
        // A source that is a plain file returns null before any listener is notified.
        if (sourceFolder.isFile()) return compressResult;
        ZipOutputStream mZipOut = null;
        Iterator compressLsnrIter = getCompressListeners().iterator();
        while (compressLsnrIter.hasNext()) {
            CompressListener compressLsnr = (CompressListener) compressLsnrIter.next();
            compressLsnr.compressStarted(sourceFolder, -1);
        }

        // An existing target is never overwritten; listeners get compressStarted and then a
        // failure.
        if (!targetZipFile.exists()) {
            log.debug("Compressing (level " + compressLevel + ") folder : " + sourceFolder.getAbsolutePath());
            File parent = targetZipFile.getParentFile();
            // If mkdirs fails, the FileOutputStream constructor throws and the catch below reports
            // the failure.
            if (parent != null && !parent.exists()) parent.mkdirs();

            try {
                byte[] buffer = new byte[BUFFERSIZE];
                mZipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetZipFile)));
                mZipOut.setLevel(compressLevel);
                // The folder is passed twice so that the second argument stays fixed as the root
                // that entry names are made relative to.
                recursiveCompress(mZipOut, sourceFolder, sourceFolder, buffer);
                // This is set even when cancel stopped the walk early, so a cancelled run still
                // returns the partial archive.
                compressResult = targetZipFile;

                Iterator iter = getCompressListeners().iterator();
                while (iter.hasNext()) {
                    CompressListener lsnr = (CompressListener) iter.next();
                    if (cancel) {
                        lsnr.compressCancelled();
                    } else {
                        lsnr.compressCompleted(compressResult, compressResult.length());
                    }
                }
            } catch (Exception e) {
                log.info("Cannot create folder archive : ", e);
                // Any exception, from writing or from a listener, is wrapped and reported as a
                // failure.
                compressionFailedNotification(new ClientException(e));
            } finally {
                // Closing writes the zip's central directory; an error on close is ignored.
                try {
                    if (mZipOut != null)
                        mZipOut.close();
                } catch (IOException e) {
                }
            }

            log.debug("Folder compression completed");
        } else {
            log.info("Cannot compress folder : " + sourceFolder.getAbsolutePath() + "to : " + targetZipFile.getAbsolutePath());
            compressionFailedNotification(new ClientException("Cannot create archive"));
        }
        return compressResult;
    }

    /**
     * Walks the tree depth first. The filter is applied to subfolders as well as files, so a
     * filter that rejects a folder drops its whole subtree.
     */
    private void recursiveCompress(ZipOutputStream zipOutputStream, File sourceFolder, File rootFolder, byte[] buffer) throws IOException {
        FileInputStream in = null;
        BufferedInputStream bufferedInputStream = null;
        File[] files;
        if (filter != null)
            files = sourceFolder.listFiles(filter);
        else
            files = sourceFolder.listFiles();

        // listFiles returns null when the path is not a readable directory, and such a folder is
        // skipped.
        if (files == null) return;

        if (files.length > 0) {
            ZipEntry zipEntry = null;
            // The flag is tested only before each child, so a file already being written is
            // finished first.
            for (int i = 0; i < files.length && !cancel; i++) {
                File file = files[i];
                if (file.isFile()) {
                    try {
                        in = new FileInputStream(file);
                        bufferedInputStream = new BufferedInputStream(in);

                        // For example, root /data/in and file /data/in/sub/a.txt give sub/a.txt;
                        // the +1 drops the separator, and backslashes become the '/' that zip
                        // names use.
                        String entryName = file.getAbsolutePath().substring(rootFolder.getAbsolutePath().length() + 1).replace('\\', '/');
                        zipEntry = new ZipEntry(entryName);
                        zipOutputStream.putNextEntry(zipEntry);

                        int readCount = -1;
                        while ((readCount = bufferedInputStream.read(buffer)) != -1) {
                             zipOutputStream.write(buffer, 0, readCount);
                        }
                        zipOutputStream.flush();
                        zipOutputStream.closeEntry();
                        bufferedInputStream.close();
                        // Cleared so the catch does not close a stream that is already closed.
                        bufferedInputStream = null;
                        in = null;
                    } catch (IOException e) {
                        // Closing in also releases the buffered wrapper around it; the error is
                        // then rethrown to compressFolder.
                        if (in != null)
                            in.close();
                        throw e;
                    }
                } else {
                    recursiveCompress(zipOutputStream, file, rootFolder, buffer);
                }
            }
        } else if (!sourceFolder.equals(rootFolder)) {
            // Empty folder: add a directory entry so it is kept in the archive. An empty root
            // gives an archive with no entries.
            String rootPath = rootFolder.getAbsolutePath();
            // For example, the empty folder /data/in/empty under root /data/in gives the entry
            // empty/, and the trailing slash marks it as a directory.
            String entryName = sourceFolder.getAbsolutePath().substring(rootPath.length() + 1) + "/";
            entryName = entryName.replace('\\', '/');
            ZipEntry zipEntry = new ZipEntry(entryName);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.closeEntry();
        }
    }
}
