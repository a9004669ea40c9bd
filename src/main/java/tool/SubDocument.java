/*
 * Splits a parsed scan document into smaller documents. Each getSubDocument call takes up to
 * childLimit children from a DocumentContainer and places them under a new root with the source
 * root's qualified name. An informationen element carrying the source's aktualisierungszeit comes
 * first. Once the container returns null, the call returns null; getAvailableChildCount reports
 * the container's planet count.
 */
package tool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class SubDocument
{
    private int childLimit;
    private DocumentContainer container;
    
    public SubDocument(InputStream scanFile, int childLimit) throws JDOMException, IOException
    {
        container = new DocumentContainer(scanFile);
        this.childLimit = childLimit;
    }

    public SubDocument(File scanFile, int childLimit) throws JDOMException, IOException
    {
        container = new DocumentContainer(scanFile);
        this.childLimit = childLimit;
    }

    public Document getSubDocument()
    {
        List<Content> children;
        
        // A null list from the container signals that nothing is left, and no document is built.
        if((children = container.getChildren(childLimit)) == null)
            return null;
        
        Element root = new Element(container.getRootElement().getQualifiedName()); 
        Document subset = new Document(root);
        Element informationen = new Element("informationen");
        Element aktualisierungszeit = new Element("aktualisierungszeit");      
        aktualisierungszeit.setText(container.getAktualisierungszeit());
        informationen.addContent(aktualisierungszeit);
        root.addContent(informationen);
        
        for(Content e : children)
        {
            // Empty leaf elements in each moved child are padded right after it is attached.
            root.addContent(e);
            checkEmpty(e);
        }       
        return subset;
    }
    /**
     * Recurses through elements. Only elements without child elements are padded, and they are
     * padded when their text is null or empty, so <planet><name/></planet> becomes <planet><name>
     * </name></planet>.
     */
    private void checkEmpty(Content c)
    {        
        if(c instanceof Element)
        {
            List<Element> children = ((Element)c).getChildren();
            if(!children.isEmpty())
            {
                for(Element e: children )
                    checkEmpty(e);
                return;
            }
            if(((Element)c).getText() == null || ((Element)c).getText().length() < 1)
                ((Element)c).setText(" ");         
        }
    }
    
    public int getAvailableChildCount()
    {
        return container.getPlanetCount();
    }

}
