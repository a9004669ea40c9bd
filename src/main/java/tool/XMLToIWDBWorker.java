/*
 * Uploads a parsed scan file to the IWDB in chunks on a SwingWorker. The constructor loads the
 * file through ClipboardWriter with the per-document limit, records the starting planet count as
 * maximum and disables the frame's inputs. construct loops while planets remain, sending each
 * chunk with action=newscan and the sid through cbw.toURL. The frame's timer reads getCurrentState
 * and getBorderText during the run. finished cancels that timer, writes the final counters to the
 * bar and enables the inputs again.
 */
package tool;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

import org.jdom.JDOMException;

import tool.thread.SwingWorker;

public class XMLToIWDBWorker extends SwingWorker
{
    private String sid;
    private String url;
    private String user;
    private int maximum;
    private ClipboardWriter cbw;
    private boolean failed;
    public Timer timer;
    public JProgressBar progress;
    public static ResponseViewer responseViewer = new ResponseViewer();
    public ScanXMLToIWDB frame;
    
    public XMLToIWDBWorker(ScanXMLToIWDB owner, String url, int limitOfPlanetsPerDocument, String sid, String user,
            File selectedFile) throws JDOMException, IOException
    {
        this.sid = sid;
        this.url = url;
        this.user = user;
        this.frame = owner;

        // Running out of memory while loading shows the heap limit in MB (for example 268435456
        // bytes / 1048576 = 256 MB), logs the error and rethrows it. Because this happens before
        // enableInput(false), the frame's inputs stay enabled.
        try
        {
            cbw = new ClipboardWriter(selectedFile, limitOfPlanetsPerDocument);
        }
        catch(OutOfMemoryError err)
        {
            JOptionPane.showMessageDialog(frame,
                                          "Not enough memory within your virtual maschine!\nCurrent memory limit "
                                                  + (Runtime.getRuntime().maxMemory() / 1048576L) + "MB",
                                          err.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
            if(ScanXMLToIWDB.err != null)
                ScanXMLToIWDB.err.println(err.fillInStackTrace());
            err.printStackTrace();
            throw err;
        }
        
        // Snapshot taken before any upload, used as the 100 % mark.
        maximum = cbw.getAvailableChildCount();
        frame.enableInput(false);
    }
    public Object construct()
    {
        if(progress != null)
            progress.setEnabled(true);
        System.out.println(sid);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("action", "newscan");
        parameters.put("sid", sid);
        try
        {
            // The loop ends only when getAvailableChildCount reaches zero or an exception leaves
            // it.
            while(cbw.getAvailableChildCount() > 0)
            {
                try
                {
                    // A new request is built for each chunk, reusing the same parameter map.
                    ClientHttpRequest request = new ClientHttpRequest(new URL(url));
                    request.setParameters(parameters);
                   
                    cbw.toURL(request, user, sid);
                }
                catch(MalformedURLException murle)
                {
                    // With a malformed URL, the chunk is printed to standard output instead of
                    // being sent.
                    System.out.println(cbw.toString(user, sid));
                }
            }
        }
        catch(Exception e)
        {
            failed = true;
            JOptionPane.showMessageDialog(frame, e.fillInStackTrace(), e.getClass().getSimpleName(),
                                          JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            if(ScanXMLToIWDB.err != null)
            {
                ScanXMLToIWDB.err.println(e.fillInStackTrace());
                ScanXMLToIWDB.err.flush();
            }
        }
        catch(OutOfMemoryError err)
        {
            failed = true;
            JOptionPane.showMessageDialog(frame, err.fillInStackTrace(), err.getClass().getSimpleName(),
                                          JOptionPane.ERROR_MESSAGE);
            if(ScanXMLToIWDB.err != null)
                ScanXMLToIWDB.err.println(err.fillInStackTrace());
            err.printStackTrace();
        }
        return null;
    }
    public int getCurrentState()
    {
        // Progress is derived from what has left the writer; for example, maximum 120 with 83
        // remaining gives 37.
        return maximum - cbw.getAvailableChildCount();
    }
    public void finished()
    {

        // The timer is cancelled first, so no later tick overwrites the summary written below.
        if(timer != null)
            timer.cancel();
        if(progress != null)
        {
            progress.setString("done :: (updates" + cbw.getPlanetenUpdates() + ":neu:" + cbw.getPlanetenNeu()
                    + ":sys neu:" + cbw.getSystemeNeu() + ")" + cbw.getGalaxien().toString());
            // After a failure, the border keeps the last title the timer set.
            if(!failed)
                ((TitledBorder)progress.getBorder()).setTitle("successfully disconnected");
            progress.setEnabled(false);
        }
        if(!failed)
            JOptionPane.showMessageDialog(frame, "XML -> DB\n completed");
        // The inputs are enabled again whether the run succeeded or failed.
        frame.enableInput(true);
    }
    public int getMaximum()
    {
        return maximum;
    }
    /**
     * The timer calls this on each tick, so the counters in the title are read live from the
     * writer.
     */
    public String getBorderText()
    {
        return "updates[" + cbw.getPlanetenUpdates() + "]:neu["
                + cbw.getPlanetenNeu() + "]:sys neu["
                + cbw.getSystemeNeu() + "] :: " + cbw.getGalaxien().toString();
    }
}
