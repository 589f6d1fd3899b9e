package seltavio.eft.jclient.core;

import java.util.List;

import jfileupload.transfer.client.core.ClientException;

/**
 * The file operations that the applet offers on one side, local or remote. Lists hold FileInfo.
 */
public interface FileSystem
{
    List listDirectory(String path) throws ClientException;

    void rename(String oldPath, String newPath) throws ClientException;

    void copyFile(String src, String target) throws ClientException;

    void delete(String path, boolean recursive) throws ClientException;

    void makeDirectory(String path) throws ClientException;

    FileInfo info(String path) throws ClientException;

    List listRoots() throws ClientException;

    FileInfo getDefaultDirectory() throws ClientException;

    FileInfo getHomeDirectory() throws ClientException;
}
