package ctrl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.Common;
import util.XPrintF;

/**
 * Firmware image: an 8-byte header followed by 1048-byte pages. Flash page 8 maps to file page 0.
 * Flash pages 9 to 13 are settings pages and are skipped, so flash page 14 maps to file page 1.
 */
public class Firmware {
	// First flash page for upgrade; also the length of the file header in bytes
	public static final int FIRST_PAGE = 8;
	// Number of settings pages skipped after the first page
	public static final int SETTINGS_PAGES = 5;

	public int filePages;
	// flash pages for upgrade: from page 8, the settings pages are skipped
	public int flashPageIdx = FIRST_PAGE;
	byte firmware[];
	
	/**
	 * Used as the current flash page without checks. getPage rejects settings pages.
	 */
	public void setLastComplete(int pageIdx) {
		flashPageIdx = pageIdx;
	}
	
	public boolean readFile(File file) {
		if (file == null) return false;
		XPrintF.xprintfn("Loading firmware: " + file.getAbsolutePath() + " " + file.length());
		filePages = 0;
		try {
			// A 10488-byte file gives len 10480, which is 10 pages of 1048.
			int len = (int) file.length() - FIRST_PAGE;
			if (len == 0) return false; // empty file

			filePages = len / 1048;
			if (len % 1048 != 0) {
				XPrintF.xprintfn("Firmware length error! " + (len + FIRST_PAGE));
				return false; // invalid length
			}
			byte codeRaw[] = new byte[len + FIRST_PAGE];
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(codeRaw);
			dis.close();
			// Drops the header, so firmware holds only whole pages.
			firmware = Arrays.copyOfRange(codeRaw, FIRST_PAGE, filePages * 1048 + FIRST_PAGE);
			return true;
		} catch(IOException e) {
			XPrintF.xprintfn(Common.colorRed, "Exception when reading file ("+file.getName()+"):" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/** Returns file page index for given flash page index
	 * 
	 * @param flashPageIdx - flash page index
	 * @return - page index in file
	 */
	static int flash2FilePageIdx(int flashPageIdx) {
		// Flash page 14 gives 14 - 8 - 5 = 1. Both 0 and 8 map to file page 0.
		return flashPageIdx == 0 ? 0 : flashPageIdx == FIRST_PAGE ? 0 : flashPageIdx - FIRST_PAGE - SETTINGS_PAGES;
	}
	
	/**
	 * Returns the current page as 1048 values in 0..255. Returns null for a settings page or past
	 * the last file page.
	 */
	public List<Integer> getPage() {
		List<Integer> page = new ArrayList<>(1048); 
		if (flashPageIdx > FIRST_PAGE 
				&& flashPageIdx <= FIRST_PAGE + SETTINGS_PAGES) {
			XPrintF.xprintfn(Common.colorRed, "Invalid flash page: %d", flashPageIdx);
			return null;
		}
		int filePageIdx = flash2FilePageIdx(flashPageIdx);
		if (filePageIdx < filePages) {
			for (int i = 0; i < 1048; i++) 
				page.add(firmware[filePageIdx * 1048 + i] & 0xff);
			return page;
		} else
			return null;
	}

	/**
	 * Prepare for the first page
	 */
	public void firstPage() {
		this.flashPageIdx = FIRST_PAGE;
	}
	
	/**
	 * Moves to next page
	 * @return true if there is a next page, false otherwise
	 */
	public boolean nextPage() {
		flashPageIdx++;
		// Stepping from page 8 lands on 14, past the settings pages.
		if (flashPageIdx == FIRST_PAGE + 1) flashPageIdx += SETTINGS_PAGES;  
		if (flash2FilePageIdx(flashPageIdx) < filePages) return true;
		else return false;
	}
}
