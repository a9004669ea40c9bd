/*
 * Starts the importer through IWDBTool.main, reaches the window's private fields by reflection and
 * plays clicks and typing on the event dispatch thread. Each test gets a fresh IWDBServer and no
 * properties.xml, so settings come from the program's defaults or from what settings() writes.
 * Modal dialogs are found by polling the open windows; they are closed by hiding them, and their
 * message text goes back to the assertions. The tests cover the default window, printing without a
 * valid URL, the limit field's verifier, a double import and three failure paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tool.ScanXMLToIWDB;

// Drives the program as a user does, against the IWDB stand-in of stubs/iwdb; the working folder is target/.
public class IWDBToolTest {

	/**
	 * The scan path is resolved from the working folder to an absolute, normalized path. This lets
	 * the chooser's selection be compared with the scanfile button text through getAbsolutePath.
	 */
	private static final File SCAN = new File("../stubs/scan.xml").toPath().toAbsolutePath().normalize().toFile();

	private IWDBServer iwdb;
	private ScanXMLToIWDB frame;

	@Before
	public void startIWDB() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back. The single account
		// matches the user spieler and password geheim that the tests type.
		iwdb = new IWDBServer(0, "spieler:geheim");
		// Deleting saved settings makes a plain start show the program's defaults.
		new File("properties.xml").delete();
	}

	@After
	public void stopIWDB() {
		iwdb.stop();
		if (frame != null)
			frame.setVisible(false); // windowClosed exits the JVM: hide the frame, never dispose it
	}

	@Test
	public void startOpensTheWindowWithDefaultSettingsAndTheLogs() throws Exception {
		// Deleting err.log first means the exists check proves that this start created it.
		new File("err.log").delete();
		start();
		assertTrue(frame.getTitle().startsWith("UniversumsXML-Importer"));
		assertEquals("iwdb url (htt://usw.)", text("url"));
		assertEquals("50", text("limitOfPlanetsPerDocument"));
		assertEquals("./scan.xml", this.<JButton>get("scanfile").getText());
		assertTrue(new File("err.log").exists() && new File("response.log").exists());
	}

	@Test
	public void withoutValidUrlPrintsEachSubDocumentAndKeepsTheSettings() throws Exception {
		// The scan is copied under the default name ./scan.xml because the URL field keeps its
		// placeholder here.
		Files.copy(SCAN.toPath(), new File("scan.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		start();
		type("limitOfPlanetsPerDocument", "2");
		type("user", "spieler");
		PrintStream standardOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because, without a usable URL, the sub documents are printed
		// instead of posted.
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals("XML -> DB\n completed", submit(""));
		} finally {
			System.setOut(standardOut);
		}
		// With limit 2 the seven planets come in four documents (2, 2, 2, 1), each with its own
		// XML declaration. Splitting on standalone="yes" therefore gives five pieces, and 5 - 1 =
		// 4.
		assertEquals(4, printed.toString().split("standalone=\"yes\"").length - 1);
		assertTrue(printed.toString().startsWith("failed"));

		// A second start must read back the properties.xml written by the first run.
		start();
		assertEquals("2", text("limitOfPlanetsPerDocument"));
		assertEquals("spieler", text("user"));
	}

	@Test
	public void limitFieldKeepsTheFocusUntilAWholeNumberAboveZero() throws Exception {
		start();
		JTextComponent limit = get("limitOfPlanetsPerDocument");
		InputVerifier verifier = limit.getInputVerifier();
		type("limitOfPlanetsPerDocument", "3");
		assertTrue(verifier.verify(limit));
		// setValue lets the field's formatter render the number, so the verifier is checked on
		// formatted text rather than typed digits. The assertion message shows that text if it is
		// refused.
		SwingUtilities.invokeAndWait(() -> ((JFormattedTextField) limit).setValue(1000)); // as a start shows a saved limit
		assertTrue(limit.getText(), verifier.verify(limit));
		// Zero, a negative number and a word must each be refused.
		for (String refused : new String[] { "0", "-2", "zwei" }) {
			type("limitOfPlanetsPerDocument", refused);
			assertFalse(refused, verifier.verify(limit));
		}
	}

	@Test
	public void importsTheChosenScanAndCountsUpdatesOnTheSecondImport() throws Exception {
		// The saved file name differs from SCAN, so the button text can only match after the
		// chooser has run.
		settings(url(), "none.xml");
		start();
		JButton scanfile = get("scanfile");
		// invokeLater is used because the chooser dialog is modal and would block an invokeAndWait
		// call until it closes.
		SwingUtilities.invokeLater(scanfile::doClick);
		// The chooser is expected to be the first component of the dialog's content pane.
		JFileChooser chooser = (JFileChooser) waitForDialog().getContentPane().getComponent(0);
		assertEquals("*.xml; *.zip", chooser.getFileFilter().getDescription());
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(SCAN);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {}); // the file button's listener goes on once the chooser is closed
		assertEquals(SCAN.getAbsolutePath(), scanfile.getText());

		assertEquals("XML -> DB\n completed", submit("geheim"));
		// On the first import all seven planets are new, in four systems not seen before, and none
		// is updated.
		assertEquals("done :: (updates0:neu:7:sys neu:4)[1, 2]", this.<JProgressBar>get("progress").getString());
		assertEquals("XML -> DB\n completed", submit("geheim"));
		// The server keeps its planets between requests, so the same scan now counts seven updates
		// and nothing new.
		assertEquals("done :: (updates7:neu:0:sys neu:0)[1, 2]", this.<JProgressBar>get("progress").getString());
	}

	@Test
	public void wrongPasswordEndsInItsErrorDialog() throws Exception {
		settings(url(), SCAN.getPath());
		start();
		// The password falsch doesn't match geheim, so the server answers its login error page.
		// The program reports that page's message as an Exception.
		assertEquals("java.lang.Exception: Falscher Benutzername oder Passwort!", submit("falsch"));
		assertEndsWithoutSuccess();
	}

	@Test
	public void unknownAnswerIsWrittenToErrorHtml() throws Exception {
		File noPla = new File("no-pla.xml");
		// Removing the one pla element with value 3 leaves a planet the server rejects. Decoding
		// and encoding as ISO-8859-1 maps each byte to one char and back, so every other byte
		// stays unchanged.
		Files.write(noPla.toPath(), new String(Files.readAllBytes(SCAN.toPath()), "ISO-8859-1")
				.replace("<pla value=\"3\"/>", "").getBytes("ISO-8859-1"));
		new File("error.html").delete();
		settings(url(), noPla.getPath());
		start();
		assertEquals("java.lang.Exception: error occurs while connected to db, connection terminated",
				submit("geheim"));
		assertEndsWithoutSuccess();
		// The server's error page ends up in error.html, so its fault text can be found there.
		assertTrue(new String(Files.readAllBytes(new File("error.html").toPath())).contains("Planet ohne pla value"));
	}

	@Test
	public void unreachableIwdbShowsAnErrorAndLogsIt() throws Exception {
		settings(url(), SCAN.getPath());
		// Stopping the server before the import leaves its port closed, so the connection is
		// refused.
		iwdb.stop();
		start();
		assertEquals("java.net.ConnectException: Connection refused", submit("geheim"));
		assertTrue(new String(Files.readAllBytes(new File("err.log").toPath())).contains("ConnectException"));
	}

	// after an error the input is enabled again, with no "completed" dialog before it and no title of success
	private void assertEndsWithoutSuccess() throws Exception {
		JButton submit = get("submit");
		// This waits up to 600 × 50 ms = 30 s for the background work to enable the button again.
		for (int i = 0; i < 600 && !submit.isEnabled(); i++)
			Thread.sleep(50);
		assertTrue(submit.isEnabled());
		assertFalse(((TitledBorder) this.<JProgressBar>get("progress").getBorder()).getTitle().startsWith("success"));
	}

	private String url() {
		return "http://127.0.0.1:" + iwdb.getPort() + "/index.php";
	}

	/**
	 * Writes the settings that start() loads in place of the defaults: limit 2 and user spieler,
	 * plus the given URL and file.
	 */
	private static void settings(String url, String localfile) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("url", url);
		properties.setProperty("limitOfPlanetsPerDocument", "2");
		properties.setProperty("user", "spieler");
		properties.setProperty("localfile", localfile);
		try (OutputStream out = new FileOutputStream("properties.xml")) {
			properties.storeToXML(out, null);
		}
	}

	// starts the program as a user does and takes the window it opens
	private void start() {
		// Hiding the earlier window makes the search below find only the new one.
		if (frame != null)
			frame.setVisible(false);
		IWDBTool.main(new String[0]);
		// Frame.getFrames also lists hidden frames from earlier starts, so only a visible
		// ScanXMLToIWDB is taken. The window must already be showing when main returns.
		for (Frame shown : Frame.getFrames())
			if (shown instanceof ScanXMLToIWDB && shown.isVisible())
				frame = (ScanXMLToIWDB) shown;
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception {
		// getDeclaredField sees only fields declared in ScanXMLToIWDB itself, and a wrong name
		// throws NoSuchFieldException.
		Field field = ScanXMLToIWDB.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(frame);
	}

	private String text(String name) throws Exception {
		return this.<JTextComponent>get(name).getText();
	}

	// types into a field on the event dispatch thread, as a user's keys do
	private void type(String name, String text) throws Exception {
		JTextComponent field = get(name);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	// types the password, presses "anmelden & eintragen" and closes the dialog that follows
	private String submit(String password) throws Exception {
		type("password", password);
		JButton submit = get("submit");
		// The click runs later on the event thread, because the dialog it opens would otherwise
		// hold this thread.
		SwingUtilities.invokeLater(submit::doClick);
		return closeDialog();
	}

	private static String closeDialog() throws Exception {
		JDialog dialog = waitForDialog();
		// The option pane is expected to be the dialog's only content. String.valueOf turns a
		// message object, such as an exception, into the compared text.
		String message = String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
		Thread.sleep(200); // read it first, as a user does: a modal dialog hidden as it opens can keep its caller waiting
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
		return message;
	}

	private static JDialog waitForDialog() throws InterruptedException {
		// Polls every 50 ms for up to 600 rounds (30 s) and returns the first showing JDialog.
		for (int i = 0; i < 600; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					return (JDialog) window;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog within 30 s");
	}
}
