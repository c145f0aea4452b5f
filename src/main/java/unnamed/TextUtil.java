package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Fitting text to a width: shortened with "..", or broken into lines.
 */
public final class TextUtil {

	private TextUtil() {
	}

	/** The text as it is when it fits, otherwise its longest start that fits with ".." added. */
	public static String fitToWidth(final Font font, final String text, final int width) {
		if (font.stringWidth(text) <= width) {
			return text;
		}
		int end = text.length();
		while (end > 0 && font.stringWidth(text.substring(0, end) + "..") > width) {
			end--;
		}
		return text.substring(0, end) + "..";
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces where it can, inside a word where
	 * a word alone is too wide. A line break in the text always starts a new line.
	 */
	public static Vector wrap(final Font font, final String text, final int width) {
		final Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int newline = text.indexOf('\n', start);
			if (newline < 0) {
				newline = text.length();
			}
			String rest = text.substring(start, newline);
			do {
				int end = rest.length();
				while (end > 1 && font.stringWidth(rest.substring(0, end)) > width) {
					final int space = rest.lastIndexOf(' ', end - 1);
					end = space > 0 ? space : end - 1;
				}
				lines.addElement(rest.substring(0, end));
				rest = rest.substring(end).trim();
			} while (rest.length() > 0);
			start = newline + 1;
		}
		return lines;
	}
}
