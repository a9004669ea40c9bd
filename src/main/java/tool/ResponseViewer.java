/*
 * A window that starts hidden and shows HTML from input streams, one new tab per call. It becomes
 * visible on the first call and stays visible for later tabs.
 */
package tool;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

public class ResponseViewer extends JFrame {

   private static final long serialVersionUID = -2882504298313573091L;
   private JTabbedPane tabs;
   private int count = 0; 
   
   public ResponseViewer(){
      this.setLayout(new BorderLayout());
      this.add(tabs = new JTabbedPane(), BorderLayout.CENTER);
      this.setVisible(false);
   }
   
   public void createTabFromStream(URL url, InputStream in) throws IOException, BadLocationException{
      JEditorPane jep = new JEditorPane();
      // Without a URL, the tab title is a running counter: 0, 1, 2 and so on across calls.
      if (url == null)
         this.tabs.addTab(String.valueOf(count++), new JScrollPane(jep));
      else
         this.tabs.addTab(url.toExternalForm(), new JScrollPane(jep));
      
      HTMLEditorKit heKit = new HTMLEditorKit();
      jep.setEditorKit(heKit);
      heKit.install(jep);
      
      // The window is shown before reading, so a read that throws leaves a visible but empty tab.
      this.setVisible(true);
      
      // The stream is parsed into a fresh HTML document created by the installed kit, replacing
      // the pane's content.
      jep.read(in, jep.getEditorKit().createDefaultDocument());
   }
}
