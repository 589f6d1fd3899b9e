/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.edesign;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferUI;
import jfileupload.transfer.client.util.Conf;
import jfileupload.upload.client.MApplet;

/**
 * A batch upload panel: a queue of files, a select button that opens a file chooser, and a start
 * button (action command START_AC) that uploads the queue through the controller class named by
 * the applet's "transfer" parameter to the folder of its "url", with the applet as listener.
 */
public class BatchTransferUI extends JPanel implements TransferUI, ActionListener
{
    public static final String START_AC = "START_AC";

    private final MApplet applet;
    private final Conf conf;
    private final QueuePanel queue = new QueuePanel();
    private final JLabel status = new JLabel();

    public BatchTransferUI(MApplet applet)
    {
        super(new BorderLayout());
        this.applet = applet;
        this.conf = applet.getConf();
        JButton select = new JButton(conf.getResource("progress.button.select"));
        select.setActionCommand(conf.getResource("progress.button.select"));
        select.addActionListener(this);
        JButton start = new JButton(conf.getResource("progress.button.start"));
        start.setActionCommand(START_AC);
        start.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(select);
        buttons.add(start);
        buttons.add(status);
        add(new JLabel(conf.getResource("progress.queue.title")), BorderLayout.NORTH);
        add(queue, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setStatus(conf.getResource("progress.status.idle"));
    }

    public QueuePanel getQueuePanel()
    {
        return queue;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (conf.getResource("progress.button.select").equals(e.getActionCommand()))
        {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileSelectionMode(applet.getSelectionMode());
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                queue.addFiles(chooser.getSelectedFiles());
        }
        else if (START_AC.equals(e.getActionCommand()) && !queue.getFiles().isEmpty())
        {
            List sources = new ArrayList();
            for (Object f : queue.getFiles())
                sources.add(((File) f).getAbsolutePath());
            String url = conf.getProperty("url");
            TransferController tc = conf.getTransferController(conf.getProperty("transfer"));
            tc.setSource(sources);
            tc.setTarget(Collections.singletonList(url.endsWith("/") ? url : url + "/"));
            tc.addTransferListener(applet);
            tc.begin();
        }
    }

    public void setStatus(String text)
    {
        status.setText(text);
    }

    public void refresh()
    {
        queue.refresh();
        revalidate();
        repaint();
    }

    /** The files waiting to be uploaded. */
    public static class QueuePanel extends JScrollPane
    {
        private final DefaultListModel model = new DefaultListModel();

        public QueuePanel()
        {
            setViewportView(new JList(model));
        }

        public List getFiles()
        {
            return new ArrayList(Collections.list(model.elements()));
        }

        public void addFiles(File[] files)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (!model.contains(files[i]))
                    model.addElement(files[i]);
            }
        }

        public void refresh()
        {
            revalidate();
            repaint();
        }
    }
}
