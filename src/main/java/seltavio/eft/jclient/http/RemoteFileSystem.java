package seltavio.eft.jclient.http;

import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;

import java.util.ArrayList;
import java.util.List;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FileSystem that runs each operation through a transfer controller from the factory, passing the
 * path as a one-element source list.
 */
public class RemoteFileSystem implements FileSystem
{
  private static final Log log = LogFactory.getLog(RemoteFileSystem.class);

  /**
   * Remote name space factory
   */
  private EFTFactory factory = null;

  /**
   * Constructor with EFTFactory as parameter
   * 
   * @param factory
   */
  public RemoteFileSystem(EFTFactory factory)
  {
    this.factory = factory;
  }

  /**
   * @param path
   * @return
   * @throws ClientException
   */
  public List listDirectory(String path) throws ClientException
  {
    // execute must return a List here, or the cast throws ClassCastException.
    TransferController tc = factory.getListTransferController();
    List src = new ArrayList(1);
    src.add(path);
    tc.setSource(src);
    // The target is set to null explicitly so this call never depends on a target the controller
    // held from an earlier use.
    tc.setTarget(null);
    return (List)tc.execute();
  }

  /**
   * @param oldPath
   * @param newPath
   * @throws ClientException
   */
  public void rename(String oldPath, String newPath) throws ClientException
  {
    // Source and target are parallel one-element lists: index 0 of each gives the old and the new
    // name.
    TransferController tc = factory.getRenameTransferController();
    List src = new ArrayList(1);
    src.add(oldPath);
    List target = new ArrayList(1);
    target.add(newPath);
    tc.setSource(src);
    tc.setTarget(target);
    tc.execute();
  }

  /**
   * @param src
   * @param target
   * @throws ClientException
   */
  public void copyFile(String src, String target) throws ClientException
  {
    TransferController tc = factory.getCopyTransferController();
    List source = new ArrayList(1);
    source.add(src);
    List targets = new ArrayList(1);
    targets.add(target);
    tc.setSource(source);
    tc.setTarget(targets);
    tc.execute();
  }

  /**
   * @param path
   * @param recursive
   * @throws ClientException
   */
  public void delete(String path, boolean recursive) throws ClientException
  {
    // The server deletes a folder with all it holds, so a delete that must not recurse refuses a
    // folder that is not empty.
    if (!recursive && !info(path).isFile() && !listDirectory(path).isEmpty())
      throw new ClientException("CANNOTDELETE", "Folder not empty");
    TransferController tc = factory.getDeleteTransferController();
    List src = new ArrayList(1);
    src.add(path);
    tc.setSource(src);
    tc.setTarget(null);
    tc.execute();
  }

  /**
   * @param path
   * @throws ClientException
   */
  public void makeDirectory(String path) throws ClientException
  {
    TransferController tc = factory.getMakeTransferController();
    List src = new ArrayList(1);
    src.add(path);
    tc.setSource(src);
    tc.setTarget(null);
    tc.execute();
  }

  /**
   * @param path
   * @return
   * @throws ClientException
   */
  public FileInfo info(String path) throws ClientException
  {
    // execute must return a FileInfo here, or the cast throws ClassCastException.
    TransferController tc = factory.getInfoTransferController();
    List infoSrc = new ArrayList(1);
    infoSrc.add(path);
    tc.setSource(infoSrc);
    tc.setTarget(null);
    return (FileInfo)tc.execute();
  }

  /**
   * @return
   * @throws ClientException
   */
  public List listRoots() throws ClientException
  {
    throw new ClientException("NOTIMPLEMENTED");
  }

  /*
   * (non-Javadoc)
   * 
   * @see seltavio.eft.jclient.core.FileSystem#getDefaultDirectory()
   */
  public FileInfo getDefaultDirectory() throws ClientException
  {
    throw new ClientException("NOTIMPLEMENTED");
  }

  /*
   * (non-Javadoc)
   * 
   * @see seltavio.eft.jclient.core.FileSystem#getHomeDirectory()
   */
  public FileInfo getHomeDirectory() throws ClientException
  {
    throw new ClientException("NOTIMPLEMENTED");
  }
}
