/*
 * Loads a scan XML file, plain or zipped, into a SubDocument and hands it out one sub document at
 * a time. Each call to toClipboard, toURL or toString takes the next piece from getSubDocument and
 * serializes it as pretty-printed ISO-8859-1 XML. toClipboard places that text on the system
 * clipboard. toURL posts it through ClientHttpRequest and parses the HTML reply, adding to
 * counters and a galaxy list that persist across calls and are read through the getters. toURL and
 * toString return null once getSubDocument yields null.
 */
package tool;

import com.javaworld.BrowserControl;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ClipboardWriter implements ClipboardOwner {

	private Toolkit toolkit;
	private Clipboard systemClip;
	private SubDocument document;
	private XMLOutputter out;
	
	private int planetenUpdates;
	private int planetenNeu;
	private int systemeNeu;
	private LinkedList<Integer> galaxien;

	public ClipboardWriter(File scanFile, int childLimit) throws JDOMException,
			IOException {

		// Only names ending in "zip", in any case, are opened as archives; every other file is
		// parsed directly.
		GenericFileFilter zip = new GenericFileFilter(new String[] { "zip" });
		if (zip.accept(scanFile)) {
			ZipFile zipFile = new ZipFile(scanFile);
			String zipFileName = scanFile.getName();
			// The entry name is the archive name without its last extension, with a leading slash;
			// "scan.xml.zip" becomes "/scan.xml".
			String xmlEntryName = "/"
					+ zipFileName.substring(0, zipFileName.lastIndexOf("."));
			ZipEntry xmlFileEntry = zipFile.getEntry(xmlEntryName);

			InputStream inputStream = zipFile.getInputStream(xmlFileEntry);

			this.document = new SubDocument(inputStream, childLimit);
		} else {
			this.document = new SubDocument(scanFile, childLimit);
		}

		this.toolkit = Toolkit.getDefaultToolkit();
		this.systemClip = Toolkit.getDefaultToolkit().getSystemClipboard();

		Format usedFormat = Format.getPrettyFormat();
		// Empty elements are written as an open and close tag pair rather than a self-closing tag.
		usedFormat.setExpandEmptyElements(true);
		
		this.out = new XMLOutputter(usedFormat);
		// This encoding produces the exact XML declaration that toURL and toString later search
		// for.
		this.out.setEncoding("ISO-8859-1");
		
		// These totals accumulate over every toURL call on this instance and are never reset.
		this.planetenUpdates = 0;
		this.planetenNeu     = 0;
		this.systemeNeu      = 0;
		this.galaxien        = new LinkedList<Integer>();
	}

	public void toClipboard() {
		Document subset = this.document.getSubDocument();
		if (subset != null) {
			StringSelection clip = new StringSelection(this.out
					.outputString(subset));
			// Registering this object as owner means lostOwnership runs when another program
			// replaces the clipboard contents.
			this.systemClip.setContents(clip, this);
			System.out.println("copy next sub document to clipboard");
			this.toolkit.beep();
		}
	}

	public String toURL(ClientHttpRequest request, String user, String sid)
			throws Exception {

		Document subset = this.document.getSubDocument();
		if (subset != null) {
			Map<String, String> parameters = new HashMap<String, String>();

			String docString = this.out.outputString(subset);

			// Pattern.quote is needed because "?" and "." in the declaration are regex
			// metacharacters. If the outputter writes a different declaration, nothing is replaced
			// and no standalone flag is added.
			docString = docString.replaceFirst(
					Pattern.quote("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"),
					"<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");

			parameters.put("seluser", user);
			parameters.put("text", docString);
			parameters.put("B1", "abspeichern");

			InputStream in = request.post(parameters);

			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			String response = "", line;
			// Lines are joined without separators, so the markers below are searched for in one
			// continuous string.
			while ((line = rd.readLine()) != null)
				response += line;
			rd.close();

			// Replies are checked in this order: failed login, the UniXML path, the summary path,
			// and otherwise an error.
			if (response
					.contains("Falscher Benutzername oder Passwort!")) {
				System.err.println("error occured during submission!");
				ScanXMLToIWDB.err
						.println("error occured during submission!");
				throw new Exception("Falscher Benutzername oder Passwort!");
			} else if (response.contains("UniXML erkannt. Parse ...")){
				// Adds the number of pieces that splitting on "aktualisiert" yields; for example,
				// "a aktualisiert b aktualisiert c" adds 3.
				this.planetenUpdates += response.split("aktualisiert").length;
			} else if (response.contains("XML ausgelesen")) {
				int beginIndex = response.indexOf("XML ausgelesen</pre>")
						+ "XML ausgelesen</pre>".length();
				// The end index includes the phrase "neue Systeme entdeckt" but not its closing
				// tag, so every later indexOf on info stays inside this block.
				int endIndex = response.indexOf("neue Systeme entdeckt</pre>")
						+ "neue Systeme entdeckt".length();

				// summary block: planets read, planets updated, new planets, new systems
				String info = response.substring(beginIndex, endIndex);
				
				// e.g. "Planeten von 1 bis 20 ausgelesen"
				beginIndex = info.indexOf("Planeten von ") + "Planeten von ".length();
				endIndex   = info.indexOf("bis ", beginIndex);

				try {
					// Each galaxy number is added only once, so galaxien keeps the distinct values
					// in the order they were first seen.
					int galaxieVon = Integer.parseInt(info.substring(beginIndex, endIndex).trim());
					if (!this.galaxien.contains(galaxieVon))
						this.galaxien.add(galaxieVon);
					
					beginIndex = endIndex + "bis ".length();
					endIndex   = info.indexOf(" ausgelesen", beginIndex);
					
					int galaxieBis = Integer.parseInt(info.substring(beginIndex, endIndex).trim());
					if (!this.galaxien.contains(galaxieBis))
						this.galaxien.add(galaxieBis);
					
					// The update count is the text between the blue pre tag and " Planeten
					// geupdatet".
					beginIndex = info.indexOf("<pre style='color:blue'>", endIndex) + "<pre style='color:blue'>".length();
					endIndex   = info.indexOf(" Planeten geupdatet", beginIndex);
					
					int anzahlUpdates = Integer.parseInt(info.substring(beginIndex, endIndex).trim());
					this.planetenUpdates+=anzahlUpdates;	
					
					// Skips the fixed closing and opening tag sequence so that the substring
					// starts at the new-planet count. This depends on the server's exact markup.
					beginIndex = endIndex + " Planeten geupdatet</pre><pre style='color:red'>".length();
					endIndex   = info.indexOf(" neu hinzugef&uuml;gt", beginIndex);
					
					int anzahlNeuPlanet = Integer.parseInt(info.substring(beginIndex, endIndex).trim());
					this.planetenNeu+=anzahlNeuPlanet;
					
					// The same fixed-markup skip, this time landing on the new-system count.
					beginIndex = endIndex + " neu hinzugef&uuml;gt</pre><pre style='color:red'>".length();
					endIndex   = info.indexOf(" neue Systeme entdeckt", beginIndex);
					
					int anzahlNeuSystem = Integer.parseInt(info.substring(beginIndex, endIndex).trim());
					this.systemeNeu+=anzahlNeuSystem;
				} catch (NumberFormatException nfe) {
					System.err.println(info);
					ScanXMLToIWDB.err.println(info);
					nfe.printStackTrace();
				}				
			} else {
				System.err.println(response);
				ScanXMLToIWDB.err.println(response);

				// An unrecognised reply is saved as error.html in the working directory and opened
				// in a browser. The exception then aborts further submission.
				File errorResponse = new File("error.html");
				PrintWriter out = new PrintWriter(new FileWriter(errorResponse));
				out.println(response);
				out.close();

				BrowserControl.displayURL("error.html");

				throw new Exception(
						"error occurs while connected to db, connection terminated");
			}

			// Returned for all three recognised reply kinds, including when summary parsing
			// failed.
			return "success";
		} else
			return null;

	}

	/**
	 * Builds the same declaration-patched XML that toURL would post, without sending it. Neither
	 * parameter affects the result.
	 */
	public String toString(String user, String sid)
			throws Exception {

		Document subset = this.document.getSubDocument();
		if (subset != null) {
			String docString = this.out.outputString(subset);

			docString = docString.replaceFirst(
					Pattern.quote("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"),
					"<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");

			return docString;
		} else
			return null;

	}

	public int getAvailableChildCount() {
		return this.document.getAvailableChildCount();
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		System.out.println("lost clipboard ownership");
	}

	/**
	 * Returns the live list, so the caller sees galaxies added by later toURL calls.
	 */
	public LinkedList<Integer> getGalaxien() {
		return galaxien;
	}

	public int getPlanetenNeu() {
		return planetenNeu;
	}

	public int getPlanetenUpdates() {
		return planetenUpdates;
	}

	public int getSystemeNeu() {
		return systemeNeu;
	}
}
