/*
 * A Swing window that collects an IWDB URL, a per-document planet limit, a login name, a password
 * and an XML or zip scan file, then logs in by posting a form and reads the sid out of the
 * response. It then hands the file to an XMLToIWDBWorker. A java.util.Timer polls that worker
 * every 50 ms to update the progress bar's value, percent text and border title. The static err
 * and out streams are opened here and closed when the window closes. The worker's constructor
 * disables the inputs through enableInput, and its finished method enables them again.
 */
package tool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdom.JDOMException;

public class ScanXMLToIWDB extends JFrame
{
    private static final long serialVersionUID = 8019613196957829780L;
    /**
     * Shared with XMLToIWDBWorker, which checks them for null before writing, because they stay
     * null until this class's constructor has run.
     */
    public static PrintStream err = null, out = null;

    private JTextField url, user;
    private JFormattedTextField limitOfPlanetsPerDocument;
    private JPasswordField password;
    private JButton scanfile, submit;
    private JFileChooser fileChooser;
    private File selectedFile;
    private JProgressBar progress;
    
    private XMLToIWDBWorker worker;
    
    /**
     * Total planet count taken from the worker at submit time; the timer task divides by it to get
     * the percent text.
     */
    private int maximum;
    
    private Properties properties;

    public ScanXMLToIWDB() throws FileNotFoundException
    {
        super("UniversumsXML-Importer f\u00fcr die IWDB V0.2");
        // Opening with FileOutputStream truncates both logs on each start; if a log cannot be
        // created, the constructor throws FileNotFoundException.
        err = new PrintStream(new FileOutputStream("err.log"));
        out = new PrintStream(new FileOutputStream("response.log"));
        setLayout(new BorderLayout());
        
        // Six rows, one each for the URL, limit, user, password, file button panel and submit
        // button, in that order.
        JPanel queryPanel = new JPanel(new GridLayout(6, 1));
        add(queryPanel, BorderLayout.NORTH);
        
        queryPanel.add(url = new JTextField());
        queryPanel.add(limitOfPlanetsPerDocument = new JFormattedTextField(new DecimalFormat("0")));
        queryPanel.add(user = new JTextField());
        queryPanel.add(password = new JPasswordField());
        JPanel scanFilePanel = new JPanel();
        scanFilePanel.setLayout(new BorderLayout());
        scanFilePanel.add(scanfile = new JButton(), BorderLayout.CENTER);
        queryPanel.add(scanFilePanel);
        queryPanel.add(submit = new JButton("anmelden & eintragen"));
        url.setBorder(new TitledBorder("IWDB URL"));
        limitOfPlanetsPerDocument.setBorder(new TitledBorder("max Planeten je UniversumsXML"));
        user.setBorder(new TitledBorder("Username"));
        password.setBorder(new TitledBorder("Passwort"));
        scanFilePanel.setBorder(new TitledBorder("UniversumXML.xml(.zip)"));
        
        properties = new Properties();
        
        // A missing properties.xml is the first-run case and just leaves the settings empty; any
        // other load error is shown in a dialog and also clears them, so the defaults below apply
        // either way.
        try
        {
            properties.loadFromXML(new FileInputStream("properties.xml"));
        }
        catch(FileNotFoundException fnfe)
        {
            properties.clear();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, e.fillInStackTrace(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
            properties.clear();
            e.printStackTrace();
        }
        
        // Each key that is absent gets a default. The password is never stored, so its field
        // always starts empty.
        if(!properties.containsKey("url"))
            properties.put("url", "iwdb url (htt://usw.)");
        if(!properties.containsKey("limitOfPlanetsPerDocument"))
            properties.put("limitOfPlanetsPerDocument", "50");
        if(!properties.containsKey("user"))
            properties.put("user", "icewars nick");
        if(!properties.containsKey("localfile"))
            properties.put("localfile", "./scan.xml");
        
        url.setText(properties.getProperty("url"));
        // The stored limit is parsed with Integer.parseInt, so a non-numeric value in
        // properties.xml throws NumberFormatException out of the constructor.
        limitOfPlanetsPerDocument.setValue(Integer.parseInt(properties.getProperty("limitOfPlanetsPerDocument")));
        limitOfPlanetsPerDocument.setInputVerifier(new PositiveInputVerifier());
        user.setText(properties.getProperty("user"));
        scanfile.setText(properties.getProperty("localfile"));
        // The saved path is used as the selection even if no such file exists yet; the chooser
        // opens with it preselected.
        selectedFile = new File(scanfile.getText());
        
        fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(new GenericFileFilter(new String[] {"xml", "zip"}));
        fileChooser.setSelectedFile(selectedFile);
        scanfile.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Cancelling the dialog keeps the previous selection. The button label and
                // selectedFile are updated together so the label shows what will be uploaded.
                if(fileChooser.showOpenDialog(ScanXMLToIWDB.this) == JFileChooser.APPROVE_OPTION)
                {
                    scanfile.setText(fileChooser.getSelectedFile().getAbsolutePath());
                    selectedFile = fileChooser.getSelectedFile();
                }
            }
        });
        submit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                try
                {
                    // Settings are saved before the login attempt, so they survive a failed login;
                    // the password is left out.
                    properties.setProperty("url", url.getText());
                    properties.setProperty("limitOfPlanetsPerDocument", limitOfPlanetsPerDocument.getText());
                    properties.setProperty("user", user.getText());
                    properties.setProperty("localfile", scanfile.getText());
                    properties.storeToXML(new FileOutputStream("properties.xml"), "IWDB current Settings");             
                    
                    String sid = "";
                    try
                    {
                        // The action value is set through setParameters, while the credentials and
                        // the form's button values are passed to post.
                        ClientHttpRequest request = new ClientHttpRequest(new URL(url.getText()));
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("action", "memberlogin2");
                        request.setParameters(parameters);
                        parameters = new HashMap<String, String>();
                        parameters.put("login_id", user.getText());
                        parameters.put("login_password", new String(password.getPassword()));
                        parameters.put("login_cookie", "0");
                        parameters.put("B1", "OK");
                        parameters.put("B2", "reset");

                        BufferedReader responseReader = new BufferedReader(new InputStreamReader(request.post(parameters)));
                        String line, responseValue = "";
                        
                        // The whole response is collected into one string so the link search below
                        // can span line breaks.
                        while((line = responseReader.readLine()) != null)
                            responseValue += line + "\n";
                        // the session id is taken from the query of the first index.php link in the login response
                        int link = responseValue.indexOf("<a href=\"index.php?");
                        // If no index.php link is found, link is -1, and the search for '?' then
                        // starts at the beginning of the page.
                        int queryStart = responseValue.indexOf("?", link) + 1;
                        int queryEnd = responseValue.indexOf("\"", queryStart);
                        // For example, href="index.php?action=x&sid=abc" yields the query
                        // action=x&sid=abc, which splits on = or & into [action, x, sid, abc];
                        // stepping by two over the keys picks abc.
                        String[] param = responseValue.substring(queryStart, queryEnd).split("=|&");
                        for(int i = 0; i < param.length; i += 2)
                        {
                            if(param[i].equalsIgnoreCase("sid"))
                                sid = param[i + 1].trim();
                        }
                    }
                    catch(MalformedURLException murle)
                    {
                        // A malformed URL skips the login but still starts the worker below, with
                        // "failed" as the sid.
                        sid = "failed";
                    }
                    // This border must be a TitledBorder before the timer starts, since the timer
                    // task casts the bar's border to that type on every tick.
                    progress.setBorder(new TitledBorder("sid=" + sid + " logged in to iwdb"));
                    progress.setBorderPainted(true);
                    
                    try
                    {
                        int limit = Integer.parseInt(limitOfPlanetsPerDocument.getText());
                        
                        // The worker constructor loads the whole scan file and disables the
                        // inputs; parse and read errors surface here as JDOMException or
                        // IOException.
                        worker = new XMLToIWDBWorker(ScanXMLToIWDB.this, url.getText(), limit, sid, user.getText(),
                                                     selectedFile);
                        progress.setMaximum(maximum = worker.getMaximum());
                        progress.setMinimum(0);
                        progress.setValue(0);
                        progress.setString(0 + " %");
                        // The instance initializer captures progress and worker when the task is
                        // created, so a later submit that replaces the worker field does not
                        // change which worker this task polls.
                        TimerTask update = new TimerTask()
                        {
                            public JProgressBar p;
                            XMLToIWDBWorker w;
                            {
                                this.p = progress;
                                this.w = worker;
                            }
                            public void run()
                            {                            
                                int current = w.getCurrentState();
                                p.setValue(current);
                                // The percent uses integer division; for example 37 of 120 planets
                                // gives 3700 / 120 = 30 %. This runs on the Timer's own thread.
                                p.setString(current * 100 / maximum + " %");
                                ((TitledBorder)p.getBorder()).setTitle(w.getBorderText());
                            } 
                        };
                        // The worker receives the bar and timer so its finished method can cancel
                        // the timer and write the final summary.
                        worker.progress = progress;
                        worker.timer = new Timer();
                        // The first update runs after 10 ms, then every 50 ms until the worker
                        // cancels the timer.
                        worker.timer.schedule(update, 10, 50);
                        // The window is packed again because the new border title can change the
                        // bar's preferred size.
                        pack();
                        // The worker is started only after progress and timer are assigned,
                        // because finished reads both.
                        worker.start();
                    }
                    catch(JDOMException e)
                    {
                        err.println(e.fillInStackTrace());
                        err.flush();
                        JOptionPane.showMessageDialog(ScanXMLToIWDB.this, e.fillInStackTrace(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                }
                catch(IOException e)
                {
                    // This catches IOException from saving the settings, from the login post and
                    // read, and from loading the file; a failure while saving means no login is
                    // attempted.
                    err.println(e.fillInStackTrace());
                    err.flush();
                    JOptionPane.showMessageDialog(ScanXMLToIWDB.this, e.fillInStackTrace(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                }
            }
        });
        // The bar is created after the submit listener is registered; the listener only reads it
        // when clicked, after the constructor has assigned it.
        add((progress = new JProgressBar()), BorderLayout.SOUTH);
        progress.setStringPainted(true);
        addWindowListener(new WindowListener()
        {

            public void windowActivated(WindowEvent event)
            {
            }

            public void windowClosed(WindowEvent event)
            {
                if(err != null)
                    err.close();
                if(out != null)
                    out.close();
                System.exit(0);
            }

            // A user's close request arrives here. With JFrame's default hide-on-close behaviour,
            // windowClosed fires only on dispose, so both handlers close the logs and exit.
            public void windowClosing(WindowEvent event)
            {
                if(err != null)
                    err.close();
                if(out != null)
                    out.close();
                System.exit(0);
            }

            public void windowDeactivated(WindowEvent event)
            {
            }

            public void windowDeiconified(WindowEvent event)
            {
            }

            public void windowIconified(WindowEvent event)
            {
            }

            public void windowOpened(WindowEvent event)
            {
            }
        });
        pack();
    }
    /**
     * Toggles both enabled and editable state on the text fields, and enabled state on both
     * buttons. The worker's constructor calls it with false and finished calls it with true.
     */
    public void enableInput(boolean enabled)
    {
        
        url.setEnabled(enabled);
        limitOfPlanetsPerDocument.setEnabled(enabled);
        user.setEnabled(enabled);
        password.setEnabled(enabled);
        url.setEditable(enabled);
        limitOfPlanetsPerDocument.setEditable(enabled);
        user.setEditable(enabled);
        password.setEditable(enabled);
        submit.setEnabled(enabled);
        scanfile.setEnabled(enabled);
    }
}
