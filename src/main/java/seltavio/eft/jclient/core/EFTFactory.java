/*
 * One shared factory that turns an operation kind into a TransferController fetched by class name
 * from a Conf. setDependentFactory has to be called before any getter, since each getter
 * dereferences conf. Every getter but the compress one first re-reads the modeprefix property, so
 * a changed setting applies on the next call, and appends a fixed class suffix to the chosen
 * package prefix.
 */
package seltavio.eft.jclient.core;

import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.util.Conf;

public class EFTFactory
{
    private static EFTFactory instance = null;
    public final static String AHC_PREFIX = "seltavio.eft.jclient.http";
    public final static String JSE_PREFIX = "seltavio.eft.jclient.http.builtin";
    private Conf conf = null;
    /**
     * Default package until modeprefix names another; kept from the previous call while the
     * property is absent.
     */
    private String packagePrefix = AHC_PREFIX;

    private EFTFactory()
    {
        // constructor
    }

    public static synchronized EFTFactory getInstance()
    {
        if (instance == null){
            instance = new EFTFactory();
        }
        return instance;
    }

    public void setDependentFactory(Conf conf)
    {
        this.conf = conf;
    }

    private void loadPrefix()
    {
        // Null leaves the current prefix, any value containing builtin selects JSE_PREFIX, an
        // empty value restores AHC_PREFIX, and any other value is used verbatim as the package
        // name.
        String prefix = conf.getProperty("modeprefix");
        if (prefix != null){
            if (prefix.indexOf("builtin") != -1){
                this.packagePrefix = JSE_PREFIX;
            }else if (prefix.length() == 0){
                this.packagePrefix = AHC_PREFIX;
            }else{
                this.packagePrefix = prefix;
            }
        }
    }

    public TransferController getRenameTransferController()
    {
        loadPrefix();
        // With the default prefix this asks for seltavio.eft.jclient.http.EFTRename.
        return conf.getTransferController(this.packagePrefix + ".EFTRename");
    }
    
    public TransferController getUploadTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTUpload");
    }

    public TransferController getDownloadTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTDownload");
    }

    public TransferController getDeleteTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTDelete");
    }

    public TransferController getCopyTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTCopy");
    }

    public TransferController getMakeTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTMake");
    }

    public TransferController getInfoTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTInfo");
    }

    public TransferController getListTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTList");
    }

    public TransferController getLogoutTransferController()
    {
        loadPrefix();
        return conf.getTransferController(this.packagePrefix + ".EFTLogout");
    }

    public TransferController getCompressTransferController()
    {
        // No loadPrefix here: the local compress class is requested whatever the mode.
        return conf.getTransferController("seltavio.eft.jclient.local.EFTCompress");
    }
}
