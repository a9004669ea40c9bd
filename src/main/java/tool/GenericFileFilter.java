/*
 * A Swing file-chooser filter that accepts directories, plus files whose text after the last dot
 * matches one of the given extensions, ignoring case. Its description lists the extensions, for
 * example "*.xml; *.zip".
 */
package tool;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class GenericFileFilter extends FileFilter {
	
	String[] extensions;

	public GenericFileFilter(String[] extensions) {
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		if(f.isDirectory()) {
			return true;
		}

		String fileExtension = "";

		// lastIndexOf returns -1 for a name with no dot, which makes index 0 and leaves the
		// extension empty.
		int index = f.getName().lastIndexOf(".") + 1;

		if (index > 0) {
			fileExtension = f.getName().substring(index);
		}

		for(String extension : extensions) {
			if (extension.equalsIgnoreCase(fileExtension)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString(){
		StringBuffer out = new StringBuffer();

		// The patterns are joined with "; ", so {"xml", "zip"} gives "*.xml; *.zip".
		for(int index = 0; index < this.extensions.length; index++){
			if(index > 0)
				out.append("; ");
			out.append("*.");
			out.append(this.extensions[index]);
		}

		return out.toString();
	}

	@Override
	public String getDescription(){
		return this.toString();
	}

}
