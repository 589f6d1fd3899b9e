/*
 * Runs transfers through three sorted maps keyed by Long id: queuein for pending items, queue for
 * active ones up to maxQueueSize, queueout for finished ones. add derives each id from the clock
 * and a rolling sequence. A worker thread, started by getInstance whenever the destroy flag is
 * set, loops every SLEEPTIME ms: it promotes pending ids in ascending order while there is room,
 * calls begin on WAITING items and moves items in a final state to queueout, or back to queuein
 * when they must be retried. Other methods look up, cancel or drop items by id, locking the same
 * maps as the worker.
 */
package seltavio.eft.jclient.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueManager implements Runnable
{
    private static final Log log = LogFactory.getLog(QueueManager.class);
    /**
     * Pause in milliseconds between worker passes; a public static that is read on every pass.
     */
    public static int SLEEPTIME = 500;
    public static int HIGH = 1;
    public static int NORMAL = 0;
    public static int QUEUEIN = 0;
    public static int QUEUE = 1;
    public static int QUEUEOUT = 2;
    public static int CONCURRENT_XFERS_DEFAULT = 10;
    /**
     * Multiplier for the clock part of an id and the bound at which seq wraps back to 0.
     */
    public static int MAXSEQ = 1000;
    private static QueueManager instance = null;
    /**
     * Starting at MAXSEQ makes the first add wrap seq to 0.
     */
    private int seq = MAXSEQ;
    /**
     * TreeMaps keep ids in ascending order, so older and HIGH items come first; each is a
     * synchronized wrapper, and every iteration below holds the map's own lock as such wrappers
     * require.
     */
    private Map queue = null;
    private int maxQueueSize = CONCURRENT_XFERS_DEFAULT;
    private Map queuein = null;
    private Map queueout = null;
    /**
     * Starts true so the first getInstance starts a worker; setting it true makes the running
     * worker leave its loop at the next check.
     */
    private volatile boolean destroy = true;
    /**
     * Volatile so each worker can see whether it is still the current one.
     */
    private volatile Thread worker = null;
    private int cleanCount = 0;

    private QueueManager()
    {
        queue = Collections.synchronizedMap(new TreeMap());
        queuein = Collections.synchronizedMap(new TreeMap());
        queueout = Collections.synchronizedMap(new TreeMap());
    }

    /**
     * After setDestroy(true), the next call clears the flag and starts a fresh thread; a worker
     * still sleeping then finds it is no longer worker and exits.
     */
    public static synchronized QueueManager getInstance()
    {
        if (instance == null){
            instance = new QueueManager();
        }
        if (instance.getDestroy()){
            instance.setDestroy(false);
            instance.startThread();
        }
        return instance;
    }

    /**
     * Zero or a negative count restores the default of 10; the worker applies the cap on its next
     * pass and never evicts items already active.
     */
    public synchronized void setConcurrency(int concurrent_num)
    {
        if (concurrent_num > 0){
            this.maxQueueSize = concurrent_num;
        }else{
            this.maxQueueSize = CONCURRENT_XFERS_DEFAULT;
        }
    }

    public int getConcurrency()
    {
        return this.maxQueueSize;
    }

    private void startThread()
    {
        worker = new Thread(this);
        worker.start();
    }

    public synchronized long add(TransferController xfer, int priority)
    {
        synchronized (queuein){

            TransferStatus status = new TransferStatus(xfer);
            // Example: at clock 5000 ms with seq becoming 7 the id is 5,000,007; the three low
            // digits hold seq, which cycles through 0 to 999.
            long sequenceBaseNumber = System.currentTimeMillis()*MAXSEQ;
            seq++;
            if (seq >= MAXSEQ)
            {
                seq = 0;
            }
            long id = sequenceBaseNumber + seq;

            // Subtracting 10,000,000 equals 10,000 ms of the clock part, so a HIGH item sorts as
            // if added ten seconds earlier and goes ahead of NORMAL items added since; 5,000,007
            // becomes -4,999,993.
            if (priority == HIGH){
                id = id - 10000000;
            }

            Long pk = new Long(id);
            queuein.put(pk, status);
            log.info(pk.longValue() + " added to queuein");

            return id;

        }
    }

    public synchronized long add(TransferController xfer) {
        return add(xfer, NORMAL);
    }

    public synchronized void cancelItem(long itemid, boolean cleanup) throws ClientException
    {
        // Throws ITEMNOTFOUND when the id is in none of the three maps.
        TransferStatus status = getStatus(itemid);
        TransferController controller = status.getController();

        // Without cleanup, an item that is uploading, downloading or compressing is refused with
        // CANNOTCANCELITEM and its status code as the detail.
        if (!cleanup){
            if (status.getStatus() == TransferStatus.UPLOADING){
                throw new ClientException("CANNOTCANCELITEM", String.valueOf(TransferStatus.UPLOADING));
            }else{
                if (status.getStatus() == TransferStatus.DOWNLOADING){
                    throw new ClientException("CANNOTCANCELITEM", String.valueOf(TransferStatus.DOWNLOADING));
                }else{
                    if (status.getStatus() == TransferStatus.COMPRESSING){
                        throw new ClientException("CANNOTCANCELITEM",
                                String.valueOf(TransferStatus.COMPRESSING));
                    }
                }
            }
        }

        if (status.getStatus() == TransferStatus.COMPLETED){
            //the operation is queued so we can safely ignore it.
        }else{
            //OK, we have a valid controller and we're in progress so we can cancel it.
            controller.cancel();
        }

        // cancelItem removes nothing from the maps.
        status = null;
        controller = null;
        log.info(itemid + " cancelled");
    }

    public synchronized void cancelAllPending() throws ClientException
    {
        //      removes all pending operations on all connections in the queuein.
        // this will effectively kill current operations that are being queued
        // but not working with files because most will not start until the
        // _connect procedure fires off and gets past the connection/directory-listing
        // stage.
        Long itemid = null;
        synchronized (queuein){

            Iterator itr = queuein.keySet().iterator();
            while (itr.hasNext()){

                itemid = (Long)itr.next();

                TransferStatus status = (TransferStatus)queuein.get(itemid);

                // Entries are dropped through the iterator while holding queuein, and their
                // controllers are never told to cancel; items already in queue are untouched.
                itr.remove();

                if (status != null){
                    TransferController controller = status.getController();

                    // don't do any work; just dump off the queue.

                    status = null;
                    controller = null;
                }

            } //while
        }
    }

    public synchronized String cancelAllInProgress() throws ClientException
    {
        //removes all pending operations on all connections in the queuein.
        // this will effectively kill current operations that are being queued
        // but not working with files because most will not start until the
        // _connect procedure fires off and gets past the connection stage.
        // But since we are now queueing up stop sends it can occur.
        // Will be working completely on their data operations
        // if we are queuing CWD and LISTS etc.
        Long itemid = null;
        synchronized (queue){
            Iterator itr = queue.keySet().iterator();
            int isUploading = 0;
            while (itr.hasNext()){
                itemid = (Long)itr.next();
                TransferStatus status = (TransferStatus)queue.get(itemid);

                if (status != null){
                    TransferController controller = status.getController();
                    // Each item not COMPLETED is cancelled and its getXferDirNum bits are ORed in,
                    // so items reporting 1 and 2 give "3"; the entries stay in queue.
                    if(status.getStatus() != TransferStatus.COMPLETED){
                        //OK, we have a valid controller probably, let's try to cancel it
                        isUploading = isUploading | status.getXferDirNum();
                        controller.cancel();
                    }

                    status = null;
                    controller = null;
                }

            } //while

            return Integer.toString(isUploading);
        }
    }

    public synchronized void removeItemFromQueueOut(long itemid) throws ClientException
    {
        Long itemid_k = new Long(itemid);
        TransferStatus status = null;

        synchronized (queueout){
            // Only finished items can be removed here; an id missing from queueout is just logged,
            // with no exception.
            status = (TransferStatus)queueout.get(itemid_k);
            if (status != null){
                TransferController controller = null;
                queueout.remove(itemid_k);
                controller = status.getController();
                status = null;
                controller = null;
                log.info(itemid + " removed");
            }else{
                log.info(itemid + " not found in queueout");
            }
        }
        status = null;
    }

    public synchronized int getQueueSize(int direction)
    {
        // A direction other than QUEUEIN, QUEUE or QUEUEOUT gives -1.
        int size = -1;
        if (direction == QUEUEIN){
            size = queuein.size();
        }else if (direction == QUEUE){
            size = queue.size();
        }else if (direction == QUEUEOUT){
            size = queueout.size();
        }
        return size;
    }

    public synchronized List getQueueItems(int direction)
    {
        // Returns a snapshot of the ids in ascending order, copied under the map's lock; an
        // unknown direction gives an empty list. EFTArrayList makes the result print as
        // [id]**[id].
        EFTArrayList alist = new EFTArrayList();
        if (direction == QUEUEIN){
            synchronized (queuein){
                Iterator itr = queuein.keySet().iterator();
                while (itr.hasNext()){
                    alist.add(itr.next());
                }
            }
        }else if (direction == QUEUE){
            synchronized (queue){
                Iterator itr = queue.keySet().iterator();
                while (itr.hasNext()){
                    alist.add(itr.next());
                }
            }
        }else if (direction == QUEUEOUT){
            synchronized (queueout){
                Iterator itr = queueout.keySet().iterator();
                while (itr.hasNext()){
                    alist.add(itr.next());
                }
            }
        }

        return alist;
    }

    public synchronized TransferStatus getStatus(long id) throws ClientException
    {
        TransferStatus status = lookup(id);
        if (status != null){
            return status;
        }
        throw new ClientException("ITEMNOTFOUND");
    }

    private TransferStatus lookup(long id)
    {
        TransferStatus status = null;
        Long id_k = new Long(id);

        // Searches pending, then active, then finished; the first map holding the id wins.
        status = (TransferStatus)queuein.get(id_k);
        if (status == null){
            status = (TransferStatus)queue.get(id_k);
            if (status == null)
            {
                status = (TransferStatus)queueout.get(id_k);
            }
        }
        return status;
    }

    public void run()
    {
        // A worker that a restart has replaced stops too.
        while (!destroy && worker == Thread.currentThread()){
            // Promotion phase: with maxQueueSize 10, 8 active and 5 pending, the two lowest
            // pending ids move and three stay.
            if (queue.size() < maxQueueSize){
                synchronized (queuein){
                    if (queuein.size() > 0){
                        Iterator itr = queuein.keySet().iterator();
                        while (itr.hasNext()){
                            Long itemid = (Long)itr.next();
                            TransferStatus status = null;

                            // Re-checked per item because each move grows queue.
                            if ((maxQueueSize - queue.size()) <= 0){
                                break;
                            }

                            status = (TransferStatus)queuein.get(itemid);
                            queue.put(itemid, status);
                            itr.remove();
                        }
                        itr = null;
                    }
                }
            }

            synchronized (queue){
                if (queue.size() > 0){
                    Iterator itr = queue.keySet().iterator();
                    while (itr.hasNext()){
                        Long itemid = (Long)itr.next();
                        TransferStatus status = (TransferStatus)queue.get(itemid);
                        int event = status.getStatus();

                        // begin is called only on WAITING items; any status that is neither
                        // WAITING nor in this list is left as it is for a later pass.
                        if (event == TransferStatus.WAITING)
                        {
                            status.begin();
                        }else if ((event == TransferStatus.COMPLETED)
                            || (event == TransferStatus.CANCELLED)
                            || (event == TransferStatus.FAILED)
                            || (event == TransferStatus.ACCESS_DENIED)
                            || (event == TransferStatus.QUOTA_REACHED)
                            || (event == TransferStatus.UNSPECIFIED_ERROR)
                            || (event == TransferStatus.UPLOAD_XFER_LIMIT_EXCEEDED)
                            || (event == TransferStatus.DOWNLOAD_XFER_LIMIT_EXCEEDED)
                            || (event == TransferStatus.MAX_UPLOADS_EXCEEDED)
                            || (event == TransferStatus.MAX_DOWNLOADS_EXCEEDED)
                            || (event == TransferStatus.CRCFAILED)
                            || (event == TransferStatus.CRCUNATTAINABLE)
                            || (event == TransferStatus.UNKNOWN)
                            || (event == TransferStatus.TOOLONGPATH)
                            || (event == TransferStatus.SOCKET_IO)
                            || (event == TransferStatus.CRCFILELOCKED)
                            || (event == TransferStatus.TIMED_OUT))
                        {

                            // A retried item is reset to WAITING and goes back to queuein under
                            // the same id, so it keeps its place in the order and is promoted
                            // again later.
                            if (status.mustRequeueTransfer()){

                                if (event == TransferStatus.FAILED){
                                    log.debug(" #### add the FAILED xfer to the queuein <"
                                        + status.getFileName() + ">; cnt="
                                        + Integer.toString(status.getFailureCount()));
                                }else{
                                    log.debug(" #### add the CRCFAILED xfer back to the queuein <"
                                        + status.getFileName() + ">; cnt="
                                        + Integer.toString(status.getFailureCount()));
                                }

                                status.setStatus(TransferStatus.WAITING);
                                queuein.put(itemid, status);
                                // itr.remove rather than queue.remove keeps the running iteration
                                // valid.
                                itr.remove();
                                continue;
                            }

                            // Every other final state ends here, where only getStatus,
                            // getQueueItems and removeItemFromQueueOut still reach it.
                            queueout.put(itemid, status);
                            status = null;
                            itr.remove();

                            // NOTES: We should probably do a queuein.size when its > 0
                            // to see if connections do not yet exist in queue and just
                            // re-loop this again so that they will be processed immediately
                            // but as there is a sleep in here it doesn't seem to ever be a
                            // problem for now. May need to revisit this.

                            log.info(itemid + " moved to queueout with status " + event);
                        }else{
                            // future use
                            status = null;
                        }
                    }
                    itr = null;
                }
            }

            //now sleep a wee bit so we don't burn up too much CPU time
            try{
                // An interrupt is only logged and the loop goes on; only the destroy flag or a
                // replacement worker ends it.
                Thread.sleep(SLEEPTIME);
            }catch (InterruptedException ie){
                log.error(ie);
            }

        } //while (! destroy)
    }

    /**
     * True stops the worker after its current pass and sleep; getInstance then starts a new one.
     */
    public void setDestroy(boolean value)
    {
        destroy = value;
    }

    public boolean getDestroy()
    {
        return destroy;
    }
}
