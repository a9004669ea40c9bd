package tool;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class PositiveInputVerifier extends InputVerifier {

	// true only while the text is a whole number above 0
	@Override
	public boolean verify(JComponent input) {
		try {
			// Works only on text components. Surrounding spaces, signs of grouping or an empty
			// text count as no number.
			return Integer.parseInt(((JTextComponent) input).getText()) > 0;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
}
