/*
 * Parses a scan XML file with external entities, external DTD loading and entity expansion turned
 * off. It keeps the text of informationen/aktualisierungszeit and then removes the informationen
 * element, leaving only planet elements under the root. getChildren then removes the planets in
 * batches and tries to end each batch where the sol value changes, so that planets sharing a sol
 * stay in the same batch.
 */
package tool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DocumentContainer {

	private Document scan;
	private boolean empty;
	private String aktualisierungszeit;

	public DocumentContainer(InputStream document) throws JDOMException,
			IOException {
		SAXBuilder builder = createBuilder();
		this.scan = builder.build(document);
		
		// The root must contain informationen with an aktualisierungszeit child; otherwise
		// getChild returns null and this line throws a NullPointerException.
		this.aktualisierungszeit = this.scan.getRootElement().getChild("informationen").getChild("aktualisierungszeit").getTextTrim();
		// Removing the element after reading it means getPlanetCount and getChildren see only
		// planet elements.
		this.scan.getRootElement().removeChild("informationen");
		
		this.empty = false;
	}

	public DocumentContainer(File document) throws JDOMException, IOException {
		SAXBuilder builder = createBuilder();
		this.scan = builder.build(document);
		
		this.aktualisierungszeit = this.scan.getRootElement().getChild("informationen").getChild("aktualisierungszeit").getTextTrim();
		this.scan.getRootElement().removeChild("informationen");

		this.empty = false;
	}

	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setExpandEntities(false);
		return builder;
	}

	/**
	 * The count shrinks as getChildren removes batches from the tree.
	 */
	public int getPlanetCount() {
		return this.scan.getRootElement().getChildren().size();
	}

	// removes and returns the next planets (at most limit); null once all have been handed out
	public List<Content> getChildren(int limit) {
		Element root = this.scan.getRootElement();

		if (this.empty)
			return null;

		// When at most limit planets remain, all root content is removed at once and empty is set,
		// so the next call returns null.
		if (root.getChildren().size() <= limit) {
			this.empty = true;
			return root.removeContent();
		}

		int index = 0;
		if (!root.getChildren().isEmpty()) {
			if (root.getChildren().size() > limit) {
				// The planet at position limit is the first one outside a full batch, and its sol
				// decides where the batch ends.
				Element limitPlanet = (Element) root.getChildren().get(limit);

				String solLast = null;
				String limitSol = limitPlanet.getChild("koordinaten").getChild(
						"sol").getAttributeValue("value");

				// Walks backwards from position limit-1 while planets share that sol. For example,
				// with limit 5 and sols A A A B B B, the walk stops at index 3 (position 2, sol
				// A).
				do {
					List children = root.getChildren();
					index++;
					Element lastPlanet = (Element) children.get(limit - index);

					solLast = lastPlanet.getChild("koordinaten").getChild("sol")
							.getAttributeValue("value");
				} while (solLast.equalsIgnoreCase(limitSol) && index < limit);

				// index-1 counts the trailing planets that share limitSol and are dropped from the
				// batch; in the example that is 2, giving a batch of 3. If all limit planets share
				// limitSol, index becomes 0 and the full batch is taken, splitting that sol.
				index = solLast.equalsIgnoreCase(limitSol) ? 0 : index - 1;
			}
		}

		if ((limit - (index - 1)) == 0) {
			if (!root.getChildren().isEmpty()) {
				if (root.getChildren().size() < limit) {
					index = -1;

					Element limitPlanet = (Element) root.getChildren().get(
							limit - 1);

					String solLast = null;
					String limitSol = limitPlanet.getChild("koordinaten")
							.getChild("sol").getAttributeValue("value");

					do {
						List children = root.getChildren();
						index--;
						Element lastPlanet = (Element) children.get(limit
								- index);

						solLast = lastPlanet.getChild("koordinaten").getChild(
								"sol").getAttributeValue("value");
					} while (solLast.equalsIgnoreCase(limitSol));

					index++;
				}
			}
		}

		LinkedList<Content> planets = new LinkedList<Content>();
		// subList is a view of the live child list, so it is copied before the elements are
		// removed.
		planets.addAll(root.getChildren().subList(0, limit - index));

		for (Content c : planets)
			root.removeContent(c);

		return planets;
	}

	public Element getRootElement() {
		return this.scan.getRootElement();
	}
	
	public String getAktualisierungszeit() {
		return this.aktualisierungszeit;
	}
}
