/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.core;

import java.util.List;
import java.util.Properties;

/**
 * One operation: synchronous through execute(), or on its own thread through begin().
 */
public interface TransferController
{
    void setProperties(Properties properties);

    void init() throws ClientException;

    void setSource(List source);

    void setTarget(List target);

    void addTransferListener(TransferListener listener);

    void addCompressListener(CompressListener listener);

    void begin();

    void cancel();

    Object execute() throws ClientException;
}
