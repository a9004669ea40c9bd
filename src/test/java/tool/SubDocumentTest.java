/*
 * Uses the shared seven-planet scan to check two things. SubDocument hands out planets in
 * documents of at most the limit, each keeping the universum root and the informationen update
 * time. ClipboardWriter reads a scan stored as a zip entry and returns null once everything has
 * been written.
 */
package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class SubDocumentTest {

	private static final File SCAN = new File("../stubs/scan.xml");

	@Test
	public void splitsTheScanIntoSubDocumentsOfAtMostLimitPlanets() throws Exception {
		SubDocument scan = new SubDocument(SCAN, 2);
		int[] sizes = { 2, 2, 2, 1 };
		for (int i = 0; i < sizes.length; i++) {
			// Each call removes its planets, so the count left goes 7, 5, 3, 1 and then 0, where
			// getSubDocument gives null.
			assertEquals(7 - 2 * i, scan.getAvailableChildCount());
			Document subset = scan.getSubDocument();
			List<Element> planets = subset.getRootElement().getChildren("planet");
			assertEquals(sizes[i], planets.size());
			assertEquals("universum", subset.getRootElement().getName());
			assertEquals("1796976000", subset.getRootElement().getChild("informationen")
					.getChildText("aktualisierungszeit"));
			// The second planet's owner is expected to come through as a single space, not trimmed
			// to empty.
			if (i == 0)
				assertEquals(" ", planets.get(1).getChildText("besitzer"));
		}
		assertEquals(0, scan.getAvailableChildCount());
		assertNull(scan.getSubDocument());

		// a solar system (2:10) that the limit would cut moves on whole to the next sub document
		SubDocument systems = new SubDocument(SCAN, 5);
		// With limit 5, the first document stops at 4 planets and the other 3 follow, which makes
		// 4 + 3 = 7.
		assertEquals(4, systems.getSubDocument().getRootElement().getChildren("planet").size());
		assertEquals(3, systems.getSubDocument().getRootElement().getChildren("planet").size());
	}

	@Test
	public void readsAZippedScanFromItsEntry() throws Exception {
		File zip = new File("scan.xml.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("/scan.xml"));
			out.write(Files.readAllBytes(SCAN.toPath()));
		}
		ClipboardWriter writer = new ClipboardWriter(zip, 50);
		assertEquals(7, writer.getAvailableChildCount());
		String subDocument = writer.toString("spieler", "failed");
		assertTrue(subDocument.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>"));
		// Eight pieces mean seven planet elements, so limit 50 puts the whole scan into one
		// document and the next call gives null.
		assertEquals(8, subDocument.split("<planet>").length);
		assertNull(writer.toString("spieler", "failed"));
	}
}
