/*
 * Starts the tool by creating and showing the ScanXMLToIWDB window. A FileNotFoundException or
 * OutOfMemoryError raised during that start is shown in an error dialog and its stack trace is
 * printed.
 */
import java.io.FileNotFoundException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import tool.ScanXMLToIWDB;

public class IWDBTool {

	public static void main(String[] args) {
		ScanXMLToIWDB instance = null;
		
		try {
			instance = new ScanXMLToIWDB();
			instance.setVisible(true);
			
		} catch (FileNotFoundException e) {
			// instance is still null when the constructor itself threw, so a new JFrame serves as
			// the dialog parent instead.
			if (instance != null)
				JOptionPane.showMessageDialog(instance, e.fillInStackTrace(),
						e.getClass().getSimpleName(),
						JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(new JFrame(), e
						.fillInStackTrace(), e.getClass().getSimpleName(),
						JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (OutOfMemoryError err) {
			if (instance != null)
				JOptionPane.showMessageDialog(instance, err.fillInStackTrace(),
						err.getClass().getSimpleName(),
						JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(new JFrame(), err
						.fillInStackTrace(), err.getClass().getSimpleName(),
						JOptionPane.ERROR_MESSAGE);
			// The static ScanXMLToIWDB.err stream may still be null at this point, so it is
			// written only when set.
			if (ScanXMLToIWDB.err != null)
				ScanXMLToIWDB.err.println(err.fillInStackTrace());
			err.printStackTrace();
			
		}
	}
}
