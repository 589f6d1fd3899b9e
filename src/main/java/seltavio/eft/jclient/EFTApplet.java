/*
 * Gives browser JavaScript a text-based API for working with local files, a remote HTTP file
 * system and a queue of transfers. The constructor builds a shared factory, a local file system
 * with a filter attached, and a remote file system built on that factory. init then loads
 * parameters, sets the log level and queue concurrency, and checks a host signature; that check
 * gates most of the API. Calls that touch files run inside AccessController.doPrivileged. Upload,
 * download and compress calls only queue a TransferController and return its id, which the status,
 * cancel and queue methods later take back as a string. Most results are "[OK]", "[OK][value]" or
 * "![message][extended message]".
 */
package seltavio.eft.jclient;

import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;
import seltavio.eft.jclient.core.JSApi;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.http.RemoteFileSystem;
import seltavio.eft.jclient.http.builtin.EFTUpload;
import seltavio.eft.jclient.local.LocalFileFilter;
import seltavio.eft.jclient.local.LocalFileSystem;

import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.upload.client.MApplet;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTApplet extends MApplet implements JSApi
{
	/**
	 * Static logger shared by every instance; init can change the level of loggers under the
	 * "seltavio" prefix through a system property.
	 */
	private static final Log log = LogFactory.getLog(EFTApplet.class);
	private LocalFileSystem localfs = null;
	private LocalFileFilter localfilter = null;
	private FileSystem remotefs = null;
	/**
	 * Stays -1 when the "queueconcurrency" parameter is missing, empty or unparsable, and init
	 * passes that -1 to QueueManager unchanged.
	 */
	private int queueconcurrency = -1;
	private EFTFactory eftfactory = null;
	/**
	 * Written once by init and read by every gated API method; volatile so that script calls
	 * arriving on other threads see the value init wrote.
	 */
	private volatile boolean m_bInitialized = false;
	/**
	 * Static, so one setCRCCheckSelection call changes the setting for every instance in the same
	 * JVM; read through isCRCRequired.
	 */
	private static boolean bCRCRequired = true; //Default value is TRUE
	/**
	 * Static count written by setRequeueCount and read through getAutoRequeueCnt.
	 */
	private static int nReQueueCnt = 0; //Default is 0, i.e. no automatic requeuing.
	
	/* [encoding - begin] */
	private static String strEncoding = null;
	/* [encoding - end]   */
	public EFTApplet()
	{
		super();

		// The factory is a shared singleton, and it is handed the same conf object whose
		// properties the connection and proxy setters below edit in place.
		this.eftfactory = EFTFactory.getInstance();
		eftfactory.setDependentFactory(this.conf);

		this.localfs = new LocalFileSystem();
		this.localfilter = new LocalFileFilter();
		// localfilter and the file system's filter are the same object, so setLocalHiddenFilter
		// takes effect in later local listings and in compressLocalDirectory, which passes
		// localfs.getFileFilter() on.
		this.localfs.setFileFilter(this.localfilter);

		// Remote operations go through this object, which is built on the shared factory rather
		// than on conf directly.
		this.remotefs = new RemoteFileSystem(this.eftfactory);
	}

	public String getVersion()
	{
		return "Acme EFT Applet 1.4.1/JFileUpload 2.8 Build BETA.001";
	}

	/**
	 * The order matters: code and document base first, then parameters, then logging, resources
	 * and concurrency, and only then the signature check and the page notification.
	 */
	public void init()
	{
		// setting the conf again
		this.conf.setCodebase(getCodeBase());
		this.conf.setDocumentbase(getDocumentBase());

		// Parameters are loaded into conf's Properties before anything below reads "verbosemode"
		// or "sm" from it.
		super.loadParameters(this.conf.getProperties());

		this.conf.initVerboseMode();
		// "none" maps to fatal, "debug" to debug and "trace" to trace, compared
		// case-insensitively; any other value leaves the logging property untouched.
		String mode = this.conf.getProperty("verbosemode");
		if (mode != null)
		{
			if (mode.equalsIgnoreCase("none"))
				System.setProperty("org.apache.commons.logging.simplelog.log.seltavio", "fatal");
			else if (mode.equalsIgnoreCase("debug"))
				System.setProperty("org.apache.commons.logging.simplelog.log.seltavio", "debug");
			else if (mode.equalsIgnoreCase("trace"))
				System.setProperty("org.apache.commons.logging.simplelog.log.seltavio", "trace");
		}

		super.loadResources();
		super.setSM(this.conf.getProperty("sm"));

		// read custom applet parameters, if any, here
		String concurrency = this.getParameter("queueconcurrency");
		// A missing or empty parameter skips parsing and keeps -1; a parse failure is logged and
		// also keeps -1.
		if (concurrency != null && !concurrency.equals(""))
		{
		    try
		    {
				log.info("====================================================================");
				log.info(" EFTApplet: Build Aug 2011 : Compiled using jdk1.5.0_22 [for EFT6.4 view]");
				log.info("====================================================================");
	    		this.queueconcurrency = Integer.parseInt(concurrency);
	    		log.info("Http concurrent transfers = " + this.queueconcurrency);
		    }
		    catch(NumberFormatException e)
		    {
		    	log.error("Cannot parse queueconcurrency : " + e.getMessage());
		    }
		}

	    // Called on every path, so QueueManager receives either the parsed value or -1.
	    QueueManager.getInstance().setConcurrency(this.queueconcurrency);
		loadUI();

		// The rest of the API checks this flag, so a failed signature leaves every gated method
		// returning the not-initialized error.
		this.m_bInitialized = initializeApplet(this.getCodeBase());

		boolean bLoaded = true;
		try
		{
			// Calls the page's appletLoaded function with the check result, e.g.
			// "javascript:appletLoaded(false)", in the applet's own frame.
			getAppletContext()
                         .showDocument(new URL("javascript:appletLoaded("+ Boolean.toString(m_bInitialized) + ")"),
                                            "_self");
		}
		catch (Exception ex)
		{
			bLoaded = false;
			ex.printStackTrace();
		}

		/* following is for NS */
		if (!bLoaded)
		{
		    try
		    {
                    JSObject.getWindow(this).eval("appletLoaded("+ Boolean.toString(m_bInitialized) + ")");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
		}
	}

	/* [encoding - begin] */
	public static void setEncoding(String encoding)
	{
	    // Static, so the encoding is shared by all instances and read back through getEncoding.
	    strEncoding = encoding;
	    log.debug("Encoding is set to:" + strEncoding);
	}

	public static String getEncoding()
	{
	    return strEncoding;
	}
	/* [encoding - end] */
	public static void setCRCCheckSelection(String sel)
	{
	    // sel must not be null; any value other than "true" in any case, such as "yes" or "1",
	    // turns the check off.
	    if (sel.equalsIgnoreCase("true"))
	        bCRCRequired = true;
	    else
	          bCRCRequired = false;
	}

	public static int getAutoRequeueCnt()
	{
	    return nReQueueCnt;
	}

	/**
	 * "5" sets the count to 5 and returns "[OK]"; "abc" resets it to 0 and returns an empty
	 * string, so the caller can tell the two cases apart.
	 */
	public String setRequeueCount(String strRequeueCnt)
	{
	    String strResponse = "";
	    try
	    {
	        nReQueueCnt = Integer.parseInt(strRequeueCnt);
	        strResponse = "[OK]";
        }
        catch(NumberFormatException e)
        {
            nReQueueCnt = 0;
        }
        log.info("Requeue count = " + nReQueueCnt);
	    return strResponse;
	}

	/**
	 * Returns bCRCRequired
	 *
	 * @return Boolean
	 */
	public static boolean isCRCRequired()
	{
	    return bCRCRequired;
	}

	public void stop()
	{
		// Flags the queue singleton for shutdown when the browser stops the applet.
		QueueManager.getInstance().setDestroy(true);
	}

	/**
	 * Empty hook that init calls after concurrency is set; a subclass can override it to build a
	 * UI.
	 */
	public void loadUI()
	{
		// do nothing. API only.
	}

	/*
	 * JFileUpload API Start
	 */
	public String setConnectionInformation(String proto, String host, String port, String username,
			String password)
	{
		Properties prop = conf.getProperties();
		prop.setProperty("username", username);
		prop.setProperty("password", password);
		prop.setProperty("url", proto + "://" + host + ":" + port);

		String rc = "";
		// serialize("") always yields plain "[OK]", so this method never reports an error.
		return serialize(rc);
	}

	/**
	 * The proxy settings go into numbered param/value pairs: slots 1 and 2 for the credentials, 3
	 * for the host and 4 for the port. A null or empty argument leaves any earlier value in that
	 * slot in place.
	 */
	public String setProxyInformation(String host, String port, String username, String password)
	{
		setProxyUserPassword(username, password);
		Properties prop = conf.getProperties();

		if (host != null && !host.equals(""))
		{
			prop.setProperty("param3", "httpproxyhost");
			prop.setProperty("value3", host);
		}

		if ((port != null) && (!port.equals("")))
		{
			prop.setProperty("param4", "httpproxyport");
			prop.setProperty("value4", port);
		}

		String rc = "";
		return serialize(rc);
	}

	/**
	 * In this overload the first argument is stored as the NTLM domain in slot 9, not as a proxy
	 * host.
	 */
	public String setProxyInformation(String host, String username, String password)
	{
		setProxyUserPassword(username, password);

		/* [NTLM - begin] add the NT domain */
		if (host != null && !host.equals(""))
		{
			Properties prop = conf.getProperties();
			prop.setProperty("param9", "httpntlmdomain");
			prop.setProperty("value9", host);
		}
		/* [NTLM - end] */
		String rc = "";
		return serialize(rc);
	}

	/**
	 * Shared by both proxy overloads. The username and password are stored independently, so one
	 * can be set without the other.
	 */
	protected void setProxyUserPassword(String username, String password)
	{
		Properties prop = conf.getProperties();

		if (username != null && !username.equals(""))
		{
			prop.setProperty("param1", "httpproxyusername");
			prop.setProperty("value1", username);
		}

		if ((password != null) && (!password.equals("")))
		{
			prop.setProperty("param2", "httpproxypassword");
			prop.setProperty("value2", password);

		}
	}

    public void setPreemptiveAuth(String preemptiveauth)
    {
        Properties prop = conf.getProperties();
        // The value is stored exactly as given and must be non-null.
        prop.setProperty("preemptiveauth", preemptiveauth);
    }

	public String renameLocal(final String oldfile, final String newfile)
	{
		// This guard, repeated in most API methods, returns the string "![-1][Web Transfer Client
		// is not properly initialized.]" when the signature check failed.
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		// Runs with the applet's own permissions, so a script call can reach the local file
		// system.
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				// Starts as "[OK]" and is replaced only on a ClientException; other runtime
				// exceptions propagate to the caller.
				String rc = serialize("");
				try
				{
					log.debug("renameLocal('" + oldfile + "','" + newfile + "')");
					localfs.rename(oldfile, newfile);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String deleteLocal(final String file, final String recursive)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("deleteLocal('" + file + "')");
					boolean bRecursive = false;
					// Only "true", in any case, makes the delete recursive; null and every other
					// value mean non-recursive.
					if (recursive != null)
					{
						if (recursive.equalsIgnoreCase("true"))
							bRecursive = true;
						else if (recursive.equalsIgnoreCase("false"))
							bRecursive = false;
					}
					localfs.delete(file, bRecursive);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String copyLocalFile(final String sourcefile, final String destfile)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("copyLocal('" + sourcefile + "','" + destfile + "')");
					localfs.copyFile(sourcefile, destfile);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String makeLocalDirectory(final String dir)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("makeLocalDirectory('" + dir + "')");
					localfs.makeDirectory(dir);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String listLocal(final String dir)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("listLocal('" + dir + "')");
					// The listing's toString text becomes the value in "[OK][...]".
					rc = serialize(localfs.listDirectory(dir).toString());
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String listLocalRoots()
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("listLocalRoots()");
					rc = serialize(localfs.listRoots().toString());
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String getLocalHomeDirectory()
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("getLocalHomeDirectory()");
					FileInfo info = localfs.getHomeDirectory();
					// The home, default and temporary directory calls all serialize the
					// toString(true) form of FileInfo; infoLocal and infoLocalDirectory use the
					// plain toString().
					rc = serialize(info.toString(true));
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String getLocalDefaultDirectory()
	{
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
		// Here the initialization check runs inside the privileged block, but it returns the same
		// error string as the other guards.
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

				String rc;
				try
				{
					log.debug("getLocalDefaultDirectory()");
					FileInfo info = localfs.getDefaultDirectory();
					rc = serialize(info.toString(true));
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String getLocalTemporaryDirectory()
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("getLocalTemporaryDirectory()");
					FileInfo info = localfs.getTemporaryDirectory();
					rc = serialize(info.toString(true));
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	//	hidden or hidden/system
	public String setLocalHiddenFilter(final String bEnable)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				log.debug("setLocalHiddenFilter('" + bEnable + "')");
				boolean bFilter = false;
				// Only "true", in any case, enables the filter; null or any other value leaves
				// hidden files visible.
				if (bEnable != null)
				{
					if (bEnable.equalsIgnoreCase("true"))
						bFilter = true;
					else if (bEnable.equalsIgnoreCase("false"))
						bFilter = false;
				}
				// an enabled filter hides hidden files
				localfilter.setHiddenAllowed(!bFilter);

				return rc;
			}
		});
	}

	/**
	 * Queues a compression job rather than running it, and returns the queue id for getItemStatus
	 * to poll.
	 */
	public String compressLocalDirectory(final String dir, final String zipInDir, final String compressLevel)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("compressLocalDirectory('" + dir + "','" + zipInDir + "','" + compressLevel + "')");
				TransferController tc = eftfactory.getCompressTransferController();
				// The compress controller reads positional lists: the sources hold [directory,
				// file filter] and the targets hold [zip directory, Integer level].
				List sources = new ArrayList(2);
				sources.add(dir);
				sources.add(localfs.getFileFilter());

				List targets = new ArrayList(2);
				targets.add(zipInDir);

				int level = 0;
				try
				{
					// "9" gives level 9; an unparsable string such as "max" is logged and falls
					// back to level 0.
					level = Integer.parseInt(compressLevel);
				}
				catch(NumberFormatException e)
				{
					log.error("Cannot parse compress level : " + e.getMessage());
				}
				targets.add(new Integer(level));

				tc.setSource(sources);
				tc.setTarget(targets);

				long id = QueueManager.getInstance().add(tc);
				return serialize(String.valueOf(id));
			}
		});
	}

	public String infoLocal(final String file)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("infoLocal('" + file + "')");
					FileInfo info = localfs.info(file);
					rc = serialize(info.toString());
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String infoLocalDirectory(final String dir)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("infoLocalDirectory('" + dir + "')");
					FileInfo info = localfs.infoDirectory(dir);
					rc = serialize(info.toString());
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String getFolderDisplayName(final String dir)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("getFolderDisplayName('" + dir + "')");
					String info = localfs.getFolderDisplayName(dir);
					rc = serialize(info);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	/* remote */
	public String listRemote(final String remotedir)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc;
				try
				{
					log.debug("listRemote('" + remotedir + "')");
					// Unlike the other remote calls, a failure here is returned without being
					// logged.
					rc = serialize(remotefs.listDirectory(remotedir).toString());
				}
				catch (ClientException e)
				{
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String renameRemote(final String oldfileuri, final String newfileuri)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("renameRemoteFile('" + oldfileuri + "','" + newfileuri + "')");
					remotefs.rename(oldfileuri, newfileuri);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String copyRemoteFile(final String sourcefileuri, final String destfileuri)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("copyRemoteFile('" + sourcefileuri + "','" + destfileuri + "')");
					remotefs.copyFile(sourcefileuri, destfileuri);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String deleteRemote(final String fileuri)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("deleteRemote('" + fileuri + "')");
					// Remote deletes always ask for a recursive delete; there is no recursive
					// argument.
					remotefs.delete(fileuri, true);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String infoRemote(final String fileuri)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("infoRemote('" + fileuri + "')");
					FileInfo info = remotefs.info(fileuri);
					rc = serialize(info.toString());
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String makeRemoteDirectory(final String remotedir)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("makeRemoteDirectory('" + remotedir + "')");
					remotefs.makeDirectory(remotedir);
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	// logout from the system
	public String logout()
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				try
				{
					log.debug("logout()");
					// Logout runs its controller immediately instead of queueing it, so its error
					// comes back in this call's result.
					eftfactory.getLogoutTransferController().execute();
				}
				catch (ClientException e)
				{
					log.error(e);
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	/*
	 * Transfer Start
	 */
	public String DoUpload(String localfile, String fileuri)
	{
		// Alias for the two-argument upload, with no listener.
		return upload(localfile, fileuri, null);
	}

	public String upload(String localfile, String fileuri)
	{
		return upload(localfile, fileuri, null);
	}

	public String upload(final String localfile, final String fileuri, final TransferListener listener)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("upload('" + localfile + "','" + fileuri + "')");
				// Each upload gets its own controller from the factory, with single-element source
				// and target lists, before it is queued.
				TransferController tc = eftfactory.getUploadTransferController();
				List sources = new ArrayList(1);
				sources.add(localfile);
				List targets = new ArrayList(1);
				targets.add(fileuri);
				tc.setSource(sources);
				tc.setTarget(targets);
				tc.addTransferListener(listener);

				// The returned value wraps the queue id, e.g. "[OK][12]"; the transfer's outcome
				// has to be read later through getItemStatus.
				long id = QueueManager.getInstance().add(tc);
				return serialize(String.valueOf(id));
			}
		});
	}

	public String uploadChunked(String localfile, String fileuri)
	{
		return upload(localfile, fileuri, null, true);
	}

	public String upload(final String localfile, final String fileuri, final TransferListener listener, final boolean bChunked)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("upload('" + localfile + "','" + fileuri + "')");
				TransferController tc = eftfactory.getUploadTransferController();
				List sources = new ArrayList(1);
				sources.add(localfile);
				List targets = new ArrayList(1);
				targets.add(fileuri);
				tc.setSource(sources);
				tc.setTarget(targets);
				tc.addTransferListener(listener);

				// The factory's upload controller must be one of the two EFTUpload types, since
				// the else branch casts it without a check.
				if (tc instanceof EFTUpload)
					((EFTUpload)tc).setChunked(bChunked);
				else
					((seltavio.eft.jclient.http.EFTUpload)tc).setChunked(bChunked);
				long id = QueueManager.getInstance().add(tc);
				return serialize(String.valueOf(id));
			}
		});
	}

	public String download(String fileuri, String localfile)
	{
		// Checks initialization before delegating; the three-argument overload checks it again.
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return download(fileuri, localfile, null);
	}

	public String download(final String fileuri, final String localfile, final TransferListener listener)
	{
		if (!m_bInitialized)
			return "![" + -1 + "][" + "Web Transfer Client is not properly initialized." + "]";

		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("download('" + fileuri + "','" + localfile + "')");
				// Mirrors upload, except that the source is the remote URI and the target is the
				// local path.
				TransferController tc = eftfactory.getDownloadTransferController();
				List sources = new ArrayList(1);
				sources.add(fileuri);
				List targets = new ArrayList(1);
				targets.add(localfile);
				tc.setSource(sources);
				tc.setTarget(targets);
				tc.addTransferListener(listener);

				long id = QueueManager.getInstance().add(tc);
				return serialize(String.valueOf(id));
			}
		});
	}

	/**
	 * Not gated by initialization. An unparsable id is logged and -1 is passed to QueueManager,
	 * whose ClientException becomes an error string.
	 */
	public String getItemStatus(final String itemid)
	{
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				long id = -1;
				try
				{
					id = Long.parseLong(itemid);
				}
				catch(NumberFormatException e)
				{
					log.error("Cannot parse id : " + e.getMessage());
				}

				QueueManager instance = QueueManager.getInstance();
				TransferStatus ts = null;
				try
				{
					ts = instance.getStatus(id);
					return serialize(ts.toString());
				}
				catch(ClientException e)
				{
					return serializeError(e);
				}
			}
		});
	}

	/**
	 * Returns fixed pipe-separated text, not the bracketed result format.
	 */
	public String test()
	{
		String faketest = "just testing| here|dont you |know";
		return faketest;
	}

	public String cancelItem(final String itemid, final String force)
	{
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("cancelItem('" + itemid + "')");
				long id = -1;
				boolean bForce = false;
				try
				{
					id = Long.parseLong(itemid);
				}
				catch(NumberFormatException e)
				{
					log.error("Cannot parse id : " + e.getMessage());
				}

				// Only "true", in any case, forces the cancel; null or any other value means a
				// normal cancel.
				if (force != null)
				{
					if (force.equalsIgnoreCase("true"))
						bForce = true;
					else if (force.equalsIgnoreCase("false"))
						bForce = false;
				}

				QueueManager instance = QueueManager.getInstance();
				try
				{
					instance.cancelItem(id, bForce);
					return serialize("");
				}
				catch(ClientException e)
				{
					return serializeError(e);
				}
			}
		});
	}

	/**
	 * Remove an item from the QueueOut, not from the Queue.
	 *
	 * @param itemid item ID
	 * @return [OK] or [error]
	 */
	public String removeItemFromQueueOut(final String itemid)
	{
		// As in the other queue calls, an unparsable id is logged and becomes -1 before it reaches
		// QueueManager.
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("removeItem('" + itemid + "')");
				long id = -1;
				try
				{
					id = Long.parseLong(itemid);
				}
				catch(NumberFormatException e)
				{
					log.error("Cannot parse id : " + e.getMessage());
				}

				QueueManager instance = QueueManager.getInstance();
				try
				{
					instance.removeItemFromQueueOut(id);
					return serialize("");
				}
				catch(ClientException e)
				{
					return serializeError(e);
				}
			}
		});
	}

	/**
	 * Get the size of individual queue
	 *
	 * @param queueid Queue ID
	 */
	public String getQueueSize(final String queueid)
	{
		// An unparsable queue id becomes -1, and QueueManager's result for it is returned as
		// "[OK][size]".
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("getQueueSize('" + queueid + "')");
				int qID = -1;
				try
				{
					qID = Integer.parseInt(queueid);
				}
				catch(NumberFormatException e)
				{
					log.error("Cannot parse id : " + e.getMessage());
				}

				int size = QueueManager.getInstance().getQueueSize(qID);
				return serialize(String.valueOf(size));
			}
		});
	}

	/**
	 * Get all items in the individual queue
	 *
	 * @param queueid Queue ID
	 */
	public String getQueueItems(final String queueid)
	{
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("getQueueItems('" + queueid + "')");
				int qID = -1;
				try
				{
					qID = Integer.parseInt(queueid);
				}
				catch(NumberFormatException e)
				{
					log.error("Cannot parse id : " + e.getMessage());
				}

				// The items list's toString text becomes the value in "[OK][...]".
				List items = QueueManager.getInstance().getQueueItems(qID);
				return serialize(items.toString());
			}
		});
	}

	public String setAppletProperty(final String property, final String value)
	{
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				String rc = serialize("");
				log.debug("setAppletProperty('" + property + "','" + value + "')");
				// Stores the value first. A name equal to "queueconcurrency", in any case, also
				// applies to the running queue at once, and property must therefore be non-null.
				setProperty(property, value);

				if (0 == property.compareToIgnoreCase("queueconcurrency"))
				{
					try
					{
						int qCon = Integer.parseInt(value);
						log.info("Http concurrent transfers = " + qCon);
						QueueManager.getInstance().setConcurrency(qCon);
						log.info("Http concurrent transfers = " + qCon);
					}
					catch(NumberFormatException e)
					{
						log.error("Cannot parse queueconcurrency : " + e.getMessage());
					}
				}

				return rc;
			}
		});
	}

	/*
	 * JFileUpload API End
	 */


	public String serialize(String res)
	{
		// Both null and "" give "[OK]"; "42" gives "[OK][42]".
		if (res == null || res.equals(""))
			return "[OK]";
		else
			return "[OK][" + res + "]";
	}

	public String serializeError(ClientException ce)
	{
		// Puts the exception's message and extended message into the "![...][...]" error form that
		// the page checks for.
		return "![" + ce.getMessage() + "][" + ce.getExtMessage() + "]";
	}

	/**
	 * Upper-case digits, so toHex output is upper case; initializeApplet compares it ignoring
	 * case.
	 */
	private static final char[] hex =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	public static final String toHex(byte[] bytes)
	{
		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++)
			buf.append(hex[(bytes[i] >> 4) & 0xf]).append(hex[bytes[i] & 0xf]);

		return buf.toString();
	}

	public boolean initializeApplet(URL codebase)
	{
		String RC = "[OK]";
		boolean bInitialized = false;
		boolean bResult = false;
		try
		{
			// check the signature
			String sig = this.getParameter("hostsignature");
			String value6 = this.getParameter("value6");
			// The hashed text is the value6 parameter, then "//", then the codebase host, so "x"
			// and host "h" hash "x//h". A missing value6 becomes the text "null" through string
			// concatenation.
			value6 = value6 + "//" + codebase.getHost();

			// test the value6
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// getBytes() uses the platform default charset, so the digest depends on that charset
			// for non-ASCII input.
			md.update(value6.getBytes());

			byte[] digest = md.digest();
			String vDigest = toHex(digest);
			// The SHA-256 digest as hex must equal the "hostsignature" parameter, ignoring case; a
			// missing signature never matches.
			bResult = vDigest.equalsIgnoreCase(sig) ? true : false;

			bInitialized = bResult;
		}
		catch (Exception ex)
		{
			// Any exception, such as a null codebase or an unavailable digest algorithm, counts as
			// a failed check.
			bInitialized = false;
		}

		return bInitialized;
	}

	public void logMsg(String msg)
	{
		// Lets the page write a line into the applet's log at info level.
		log.info(msg);
	}

	public String cancelAllPending()
	{
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("cancelAllPending");

				QueueManager instance = QueueManager.getInstance();
				String rc;
				try
				{
					// Delegates the cancel of queued but unstarted items to QueueManager,
					// returning "[OK]" or the serialized error.
					instance.cancelAllPending();
					rc = serialize("");
				}
				catch(ClientException e)
				{
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}

	public String cancelAllInProgress()
	{
		return (String)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				log.debug("cancelAllPending");

				QueueManager instance = QueueManager.getInstance();
				String rc = null;
				try
				{
					// On success, QueueManager's own string is returned as is, without being
					// passed through serialize.
					rc = instance.cancelAllInProgress();
				}
				catch(ClientException e)
				{
					rc = serializeError(e);
				}

				return rc;
			}
		});
	}
}
