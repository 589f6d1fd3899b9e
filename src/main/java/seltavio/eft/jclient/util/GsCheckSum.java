/*
 * Computes file checksums: a static CRC32 and a per-instance MD5 digest. Each reads the file in
 * 1024-byte chunks and closes it in finally. Errors are logged and returned as a sentinel:
 * CHECKSUM_ERROR for CRC32 and null for MD5.
 */
package seltavio.eft.jclient.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GsCheckSum {
    /**
     * Cannot clash with a real result, because CRC32.getValue lies between 0 and 2^32-1.
     */
    public static final long CHECKSUM_ERROR = -1;

    private static final Log log = LogFactory.getLog(GsCheckSum.class);

    /**
     * Method to generate CRC32.
     */
    public static long calculateCRC32(String iPath) {
        CRC32 lCRCEngine = new CRC32();
        BufferedInputStream inStream = null;
        try {
            inStream = new BufferedInputStream(new FileInputStream(iPath));
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // The loop stops only at -1; a read of 0 bytes just calls update with nothing.
            while ((bytesRead = inStream.read(buffer)) >= 0) {
                lCRCEngine.update(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            log.error(e);
            return CHECKSUM_ERROR;
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
            }
        }

        // This is the unsigned 32-bit CRC held in a long.
        return lCRCEngine.getValue();

    }

    /***
     * Method to generate MD5.
     */
    public byte[] createMD5(String path) {
        MessageDigest lMD5Engine = null;
        try {
            lMD5Engine = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            log.error(e);
        }
        InputStream inStream = null;
        int len = 0;
        try {
            inStream = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            do {
                len = inStream.read(buffer);
                // Skips update when read returns 0 or -1 before the loop condition ends it.
                if (len > 0) {
                    lMD5Engine.update(buffer, 0, len);
                }
            } while (len != -1);
        } catch (Exception e) {
            log.error(e);
            // A missing file or a read error gives no digest, as it gives CHECKSUM_ERROR above.
            return null;
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
            }
        }
        // Returns the 16-byte MD5 digest; a fresh engine is made on each call, so calls share no
        // state.
        return lMD5Engine.digest();
    }

}
