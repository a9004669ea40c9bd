/*
 * Stand-in for com.javaworld.BrowserControl (a JavaWorld tip that no registry serves),
 * which shows a page in the system's web browser: it opens the page with java.awt.Desktop
 * where the desktop can browse, else prints the page's absolute path to standard output.
 */
package com.javaworld;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class BrowserControl {

	public static void displayURL(String url) {
		// Reads url as a file path, unlike the public class, which hands the string to the browser
		// unchanged.
		File page = new File(url);
		try {
			if (Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(page.toURI());
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(page.getAbsolutePath());
	}
}
