/*
 * Builds, checks and moves a fixed-size binary block of event codes between the device's event
 * list, the code table panel and files on disk. The block has a 24-byte inner header, one
 * descriptor per code page, one 4-byte head per stored code, and a body of length-prefixed code
 * bytes closed by a 32-bit CRC. generateCodesBlock turns the device events into that block.
 * parseCodesBlock validates a block and replaces MAIN.device's events with what it holds. The file
 * methods link a file chooser to these two methods, and the static status strings record when the
 * set was read, changed and saved.
 */
package codes;

import static util.XPrintF.*;

import ctrl.MAIN;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import ui.CodesTablePanel;
import ui.CodesTablePanel.TableStatus;

import util.CRC;
import util.Common;
import util.Common.CustomFileFilter;
import util.RShelper;
import util.Time;

public class CodesIO {
	
	/**
	 * Written as the first 4 bytes of every block; parseCodesBlock refuses any block whose
	 * signature or version field differs from these constants.
	 */
	private static final long CODES_SIGNATURE = 0xDEC0DEC0L;
	private static final int CODES_VERSION = 0x0006;
	
	private static final boolean DEBUG_CODES = MAIN.DEBUG_CODES_TASKS;
	private static final boolean PRINT_STORED_CODES = false;
	
	/** Domyslna nazwa pliku z zestawem kodow z folderu C_BUILD */
	private static final String DEF_C_BUILD_BIN_CODES_FILE_NAME = "codes.bin";
	
	/** Domyslna relatywna sciezka do plikow z kodami; podawac ze slashem */
	private static final String DEF_CODES_DIR = "/settings/";
	
	/**
	 * Capacity of every CodesMatrix and of each block read from a file; the actual size stored in
	 * the header can be smaller.
	 */
	public static final int CODES_BLOCK_MAX_SIZE = 2048;
	public static final int CODES_SEND_CHUNK_SIZE = 512;
	public static final int CODES_RECEIVE_CHUNK_SIZE = 256;
	
	/**
	 * Inner header layout: signature 4, version 2, max size 2, actual size 2, page count 2,
	 * creation millis low 4 and high 4, header CRC 4, which adds up to 24 bytes.
	 */
	private static final int CODES_INNER_HEADER_SIZE = 24;
	/**
	 * Each page descriptor holds four 16-bit fields: page index, code count, start offset of that
	 * page's code heads, and exclusive end offset.
	 */
	private static final int CODES_PAGE_DESCRIPTOR_SIZE = 8;
	/**
	 * Each code head holds event id 1 byte, enabled-channel bits 1 byte, and a 16-bit field with
	 * the body offset in the low 12 bits and the page mask in the high 4.
	 */
	private static final int CODE_HEAD_SIZE = 4;
	
	
	// Debug output
	private static final String H = "CODES: ";
	private static final Color DBG_COLOR = new Color(0x773355);
	/**
	 * These two helpers print nothing unless the codes/tasks debug flag from MAIN is set.
	 */
	public static void xCSprintf(String fms, Object...args) { if(DEBUG_CODES) xtprintf(true, H, DBG_COLOR, fms, args); }
	public static void xCSprintfn(String fms, Object...args) { if(DEBUG_CODES) xtprintfn(true, H, DBG_COLOR, fms, args); }
	
	/**
	 * Joins the origin text with the modified, saved-to-device and saved-to-file suffixes, so an
	 * empty suffix simply drops out.
	 */
	public static String getInfo() { return info + modified + savedToDevice + savedToFile; }
	
	public static void resetInfo(String str) { modified = savedToDevice = savedToFile = ""; info = str; xprintfn(H + info); }
	public static void setRead(String filename) { resetInfo("Zestaw kod\u00f3w odczytany z pliku \"" + filename + "\" o " + Time.timestamp2()); }
	/**
	 * Marks the set as unsaved to both the device and a file. The log line uses the bare text, and
	 * the ", ostatnio" prefix is added only afterwards so that getInfo reads as a list.
	 */
	public static void setModified() { modified = " zmodyfikowany o " + Time.timestamp2(); savedToDevice = ", niezapisany do urz\u0105dzenia"; savedToFile = ", niezapisany do pliku"; xprintfn(H + "Zestaw kod\u00f3w zosta\u0142 " + modified); modified = ", ostatnio" + modified; }
	public static void setSavedToFile(String filename) { savedToFile = " zapisany do pliku \"" + filename + "\" o " + Time.timestamp2(); xprintfn(H + "Zestaw kod\u00f3w zosta\u0142" + savedToFile); savedToFile = ", ostatnio" + savedToFile; }
	public static void setSavedToDevice() { savedToDevice = " zapisany do urz\u0105dzenia o " + Time.timestamp2(); xprintfn(H + "Zestaw kod\u00f3w zosta\u0142" + savedToDevice); savedToDevice = ", ostatnio" + savedToDevice; }
	
	
	/**
	 * These status strings are static, so every CodesIO instance shares and overwrites the same
	 * state.
	 */
	private static String info = "Domy\u015blny zestaw kod\u00f3w przechowywany w terminalu";
	private static String modified = "", savedToFile = "", savedToDevice = "";
	
	private Device device;
	
	/**
	 * Snapshot of the device's events taken when this object is built; resetCodesToDefault parses
	 * this snapshot again rather than rebuilding it from the current events.
	 */
	private final List<Integer> defaultCodesBlock;
	
	/**
	 * Builds the default block from the device's current events, then parses it straight back
	 * through resetCodesToDefault. That replaces MAIN.device's events and needs MAIN's main panel
	 * to exist already.
	 */
	public CodesIO(Device device) { 
		super();
		
		this.device = device;
		
		defaultCodesBlock = generateCodesBlock();
		
		xprintfn(H + "Zainicjowano domy\u015blny zestaw kod\u00f3w przechowywanych w urz\u0105dzeniu " + Time.timestamp2());
		
		resetCodesToDefault();
	}	// METHOD
	
	
	/**
	 * Reloads the constructor's snapshot into MAIN.device, sets the codes panel status to the
	 * terminal default, and resets the status strings to the default text.
	 */
	public void resetCodesToDefault() {
		parseCodesBlock(defaultCodesBlock);
		CodesTablePanel codesPanel = MAIN.get().mainPanel.codesPanel;
		codesPanel.setStatusText(TableStatus.TERMINAL_DEFAULT);
		
		resetInfo("Domy\u015blny zestaw kod\u00f3w przechowywany w terminalu");
		xprintfn(H + "Przywr\u00f3cono domy\u015blny zestaw kod\u00f3w przechowywanych w urz\u0105dzeniu " + Time.timestamp2());
	}	// METHOD
	
	
	
	/**
	 * Matrix with two independent cursors: headPtr walks the header and code heads while bodyPtr
	 * walks the code bytes. After each access the cursor takes the position the base matrix
	 * reports through getPtr.
	 */
	class CodesMatrix extends BiteMatrix {
		private int headPtr;
		private int bodyPtr;
		
		public CodesMatrix(int capacity) { super(capacity); }
		public CodesMatrix(int capacity, List<Integer> list) { super(capacity, list); }
		
		
		@SuppressWarnings("serial")
		public class OutOfCodesMemoryException extends Exception {
			public OutOfCodesMemoryException() { super(); }
			public OutOfCodesMemoryException(String message) { super(message); }
			public OutOfCodesMemoryException(String message, Throwable cause) { super(message, cause); }
			public OutOfCodesMemoryException(Throwable cause) { super(cause); }
		}	// CLASS
		
		
		// Setters & getters
		public void setHeadPtr(int headPtr) { this.headPtr = headPtr; }
		public void setBodyPtr(int bodyPtr) { this.bodyPtr = bodyPtr; }
		
		public int getHeadPtr() { return headPtr; }
		public int getBodyPtr() { return bodyPtr; }
		
		public int incHeadPtr(int i) { return headPtr += i; }
		public int incBodyPtr(int i) { return bodyPtr += i; }
		
		
		// Write methods for head
		public CodesMatrix writeHead8(int v) { write8(headPtr, v); headPtr = getPtr(); return this; }
		public CodesMatrix writeHead16(int v) { write16(headPtr, v); headPtr = getPtr(); return this; }
		public CodesMatrix writeHead32(long v) { write32(headPtr, v); headPtr = getPtr(); return this; }
		
		// Write methods for body
		public CodesMatrix writeBody8(int v) { write8(bodyPtr, v); bodyPtr = getPtr(); return this; }
		public CodesMatrix writeBody32(long v) { write32(bodyPtr, v); bodyPtr = getPtr(); return this; }
		
		// Read methods for head
		public int readHead8() { int i = read8(headPtr); headPtr = getPtr(); return i; }
		public int readHead16() { int i = read16(headPtr); headPtr = getPtr(); return i; }
		public long readHead32() { long v = read32(headPtr); headPtr = getPtr(); return v; }
		
		// Read methods for body
		public int readBody8() { int i = read8(bodyPtr); bodyPtr = getPtr(); return i; }
		
		
		// Check that the given position still lies within the matrix capacity
		public void checkSpace(int ptr) throws OutOfCodesMemoryException {
			// Positions 0 through capacity-1 pass; for a 2048-byte matrix, position 2048 or more
			// throws OutOfCodesMemoryException.
			if(ptr >= getCapacity())
				throw new OutOfCodesMemoryException(String.format("Codes overflow designated memory %d > %d (hPtr:%d bPtr:%d eventId:%d", 
						ptr, CODES_BLOCK_MAX_SIZE, headPtr, bodyPtr, 0));
		}	// METHOD
	}	// CLASS

	
	/**
	 * Lays the block out in two passes: descriptors first, then one head and body entry per event
	 * for each page. The actual size and both CRCs are filled in last. Returns a copy of the
	 * matrix, or null when the header or a code does not fit in CODES_BLOCK_MAX_SIZE.
	 */
	public synchronized List<Integer> generateCodesBlock() {
		
		// Prepare data structures
		final int pageCnt = Event.TOTAL_CODE_PAGES;
		int[] 	
				pageCodeCnt = new int[pageCnt],
				pageHeadBlockStartOffsIn = new int[pageCnt], 
				pageHeadBlockEndOffsEx = new int[pageCnt]
		;
		int totalCodesToWriteCnt = 0;
		
		
		// Initialize data structures
		for(CodePage page : Event.CODE_PAGES) {
			// An event counts once for each page it has a code on, so one event can add a head to
			// several pages.
			pageCodeCnt[page.idx] = 0;
			for(Event e: device.getEvents()) {
				if(e.isCodePagePresent(page)) pageCodeCnt[page.idx]++;
			}
			totalCodesToWriteCnt += pageCodeCnt[page.idx];
		}	// FOR
		
		xCSprintf("\nCodes Info\nCode pages:%d, codes to store:%d, ", pageCnt, totalCodesToWriteCnt);
		for(CodePage page : Event.CODE_PAGES) xCSprintf("Page[pg:%d]:%d, ", page.idx, pageCodeCnt[page.idx]);
		xtprintnl(DEBUG_CODES);
		
		
		// Size of the header needed to store the inner header, all page descriptors and all code heads
		final int totalHeaderSize = CODES_INNER_HEADER_SIZE + pageCnt * CODES_PAGE_DESCRIPTOR_SIZE + totalCodesToWriteCnt * CODE_HEAD_SIZE;
		xCSprintfn("Total header size: %d (%d + %d + %d)", totalHeaderSize, 
				CODES_INNER_HEADER_SIZE, pageCnt * CODES_PAGE_DESCRIPTOR_SIZE, totalCodesToWriteCnt * CODE_HEAD_SIZE);
		
		
		CodesMatrix m = new CodesMatrix(CODES_BLOCK_MAX_SIZE);
		
		try {
			// Check if the header fits in the block
			m.checkSpace(totalHeaderSize);
			
			m.setHeadPtr(0);
			
			// Signature, version and the maximum block size take bytes 0 to 7 of the inner header.
			m.writeHead32(CODES_SIGNATURE)	.writeHead16(CODES_VERSION)	.writeHead16(CODES_BLOCK_MAX_SIZE);
			xCSprintfn("Block size: %d ", CODES_BLOCK_MAX_SIZE);
			
			// The actual size is only known after every code is stored, so its 2-byte slot is
			// skipped here and filled through this saved offset.
			int headActualSizePtr = m.getHeadPtr();
			m.incHeadPtr(2);	// Block size (will write it at the end)
			
			m.writeHead16(pageCnt);
			
			long millis = System.currentTimeMillis();
			// The 64-bit creation time is split into low and high 32-bit words, low first;
			// parseCodesBlock joins them in the same order.
			m.writeHead32(millis & 0xffffffffL)	.writeHead32((millis >> 32) & 0xffffffffL);
			
			// The header CRC slot at offset 20 is reserved now and written once the header fields
			// before it are final.
			int headCRCPtr = m.getHeadPtr();	// Save head CRC offset, address will be held for later calculation
			m.incHeadPtr(4);
			// The body begins right after the last code head, so code bytes never overlap the head
			// area sized above.
			m.setBodyPtr(totalHeaderSize);	// Automatically start body after header block...
	
			// Body data content creation - body has those parts:
			// 1. Page data descriptors in head including offset
			// 2. Codes data content placed after header including head itself,
			//     by specifying offset block size we calculate where body data start
			
			final int codePageCnt = Event.CODE_PAGES.size();
			int codeOffs = 0;
			for(CodePage page : Event.CODE_PAGES) {
				int sPtr = m.getHeadPtr();
				
				m.writeHead16(page.idx)		.writeHead16(pageCodeCnt[page.idx]);
				// Start offsets run consecutively after the descriptors. With 2 pages of 3 and 5
				// codes, page 0 spans 40 to 52 and page 1 spans 52 to 72.
				m.writeHead16(pageHeadBlockStartOffsIn[page.idx] = CODES_INNER_HEADER_SIZE + codePageCnt * CODES_PAGE_DESCRIPTOR_SIZE + codeOffs);
				m.writeHead16(pageHeadBlockEndOffsEx[page.idx] = pageHeadBlockStartOffsIn[page.idx] + pageCodeCnt[page.idx] * CODE_HEAD_SIZE);
				
				codeOffs += pageCodeCnt[page.idx] * CODE_HEAD_SIZE;
				
				xCSprintf("Page %d descriptor: ", page.idx);
				xCSprintfn("pgId:%d, codeCnt:%d, pageHeadStartOffsIn:%d, pageHeadBlockEndOffsEx:%d", 
						m.read16(sPtr), m.read16(sPtr + 2), m.read16(sPtr + 4), m.read16(sPtr + 6));
					
			}	// FOR
			
			
			// Generate data for each page
			for(CodePage page : Event.CODE_PAGES) {
				// A page with no codes still has a descriptor but writes no heads or body bytes.
				if(pageCodeCnt[page.idx] == 0) continue;
				xCSprintfn("\nPage %d codes, first code head at offs %d, body at offs %d:", page.idx, m.getHeadPtr(), m.getBodyPtr());
	
				for(Event e : device.getEvents()) {
					if(!e.isCodePagePresent(page)) continue;
					// Heads are written in page order and, within a page, in device event order.
					// parseCodesBlock reads them back in that same sequence.
					new CodeRep(e, e.getChsAvailableBint(), e.getChsEnabledBint(), e.getCodeBitesFromPage(page))
							.store(m);
				}	// FOR codes for each page
				
			}	// FOR pages
	
	
			// To complete the creation of code block we write actual codes data size
			int totalMatrixSize = m.getBodyPtr() + 4;
			m.write16(headActualSizePtr, totalMatrixSize);
			
			// Calculate and write CRC of header and full block
			long crc = CRC.calcBiteMatrixCRC(m.getMatrixCopy(), headCRCPtr);
			m.write32(headCRCPtr, crc);
			// The full CRC uses the body end as its limit and is written right there. It covers
			// the header CRC just stored.
			crc = CRC.calcBiteMatrixCRC(m.getMatrixCopy(), m.getBodyPtr());	// Calc CRC also counts CRC data from header which is also here...
			m.writeBody32(crc);
	
			xtprintfn(true, "Matrix generated:" + Time.sysMillisToDateTimeStr(millis) + " Total length:%d  CRC:%08x", 
					totalMatrixSize, crc);
			
		} catch(CodesMatrix.OutOfCodesMemoryException exception) {
			xeprintfn("Codes block creation failed");
			return null;
		}	// TRY to catch
		
		return m.getMatrixCopy();
	}	// METHOD
	
	
	/**
	 * Returns "OK" when both CRCs match; otherwise returns both values in hex, stored first.
	 */
	public static String crc2Str(long scrc, long ccrc) { return scrc == ccrc ? String.format("OK") : String.format("WRONG(s:%08x != c:%08x)", scrc, ccrc); }
	
	/**
	 * Validates the block's signature, header CRC, version, page count and full CRC, in that
	 * order. On success it rebuilds MAIN.device's events from the base and user pages and appends
	 * any missing default events as disabled. Returns false on null input or on any failed check,
	 * and then the device's events are left unchanged.
	 */
	public synchronized boolean parseCodesBlock(List<Integer> block) {
		if(block == null) return false;
		
		CodesMatrix m = new CodesMatrix(CODES_BLOCK_MAX_SIZE, block);

		int pc;
		
		final int pageCnt = Event.TOTAL_CODE_PAGES;
		
		m.setHeadPtr(0);
		
		// Decode signatures of code block - write info which are wrong and prepare data to process
		final long storedSig = m.readHead32();
		final int storedVer = m.readHead16();
		final int storedMaxSize = m.readHead16();
		final int storedActSize = m.readHead16();
		final int storedPageCnt = (pc = m.readHead16());
		// Java evaluates the operands left to right, so the low word is read before the high word,
		// matching the write order.
		final long creationMillis =  m.readHead32() | (m.readHead32() << 32);
		// The header pointer is now at offset 20, the same limit used when the header CRC was
		// generated.
		long calcHeaderCRC = CRC.calcBiteMatrixCRC(m.getMatrixCopy(), m.getHeadPtr());
		final long storedHeaderCRC = m.readHead32();
		long calcCodesCRC = 0xffffffffl;
		long storedCodesCRC = 0xffffffffl;
		
		// The actual-size field is used to find the full CRC only after the header has proved
		// intact. Otherwise both values stay at 0xffffffff and compare equal, but an earlier check
		// has already failed.
		if(storedSig == CODES_SIGNATURE &&
			storedHeaderCRC == calcHeaderCRC &&
			storedVer == CODES_VERSION) {
			
			calcCodesCRC = CRC.calcBiteMatrixCRC(m.getMatrixCopy(), storedActSize - 4);
			storedCodesCRC = m.read32(storedActSize - 4);
		}	// IF
		
		xCSprintf("Codes sig:%s(%08x) ver:%d size:%d/%d pages:%d created:%s headCRC:%s fullCRC:%s",
				(storedSig == CODES_SIGNATURE) ? "OK" : "WRONG", storedSig, 
				storedVer,
				storedActSize, storedMaxSize, storedPageCnt,
				Time.sysMillisToDateTimeStr(creationMillis),
				crc2Str(storedHeaderCRC, calcHeaderCRC),
				crc2Str(storedCodesCRC, calcCodesCRC)
		);
		
		// Here errors which lead to not parsing of proposed codes block occur
		if(storedSig != CODES_SIGNATURE) { xeprintfn("Not a valid codes file, signature wrong! (stored:%08x should be:%08x)", storedSig, CODES_SIGNATURE); return false; }
		// The header CRC is checked before the version so that a damaged version field is reported
		// as a CRC error.
		if(storedHeaderCRC != calcHeaderCRC) { xeprintfn("Matrix header crc error! %s", crc2Str(storedHeaderCRC, calcHeaderCRC)); return false; }
		if(storedVer != CODES_VERSION) { xeprintfn("Matrix version mismatch! (stored:%d current:%d)", storedVer, CODES_VERSION); return false; }
		if(storedPageCnt != Event.TOTAL_CODE_PAGES) {
			xeprintfn("Matrix has wrong number of code pages! (stored:%d should be:%d)", storedPageCnt, Event.TOTAL_CODE_PAGES);
			return false;
		}
		if(storedCodesCRC != calcCodesCRC) { xeprintfn("Matrix global crc error! %s", crc2Str(storedCodesCRC, calcCodesCRC)); return false; }

		
		// Processing of pages, first header block is below
		int totalStoredCodes = 0;
		int[] 
				pageCodeCnt = new int[pageCnt],
				pageHeadBlockStartOffsIn = new int[pageCnt], 
				pageHeadBlockEndOffsEx = new int[pageCnt]
		;
		
		xprintfn("Page info: ");
		// Reads exactly the stored page count of descriptors, which advances headPtr to the first
		// code head. An index outside 0 to pageCnt-1 stops parsing.
		while(pc-- > 0) {
			int idx = m.readHead16();
			if(idx < 0 || idx >= pageCnt) {
				xeprintfn("Matrix has wrong page idx! (stored:%d should be 0 <= idx < %d)", idx, pageCnt);
				return false;
			}	// IF
			
			// A repeated page index overwrites that page's earlier count in the array, but its
			// codes still add to the running total.
			totalStoredCodes += (pageCodeCnt[idx] = m.readHead16());
			
			pageHeadBlockStartOffsIn[idx] = m.readHead16();
			pageHeadBlockEndOffsEx[idx] = m.readHead16();
			xCSprintf("(idx:%d codes:%d HeadBlockStartOffIn:%d HeadBlockEndOffsEx:%d)", idx, pageCodeCnt[idx], pageHeadBlockStartOffsIn[idx], pageHeadBlockEndOffsEx[idx]);
		}	// WHILE pages
		xtprintnl(DEBUG_CODES);
		
		
		// Show size of the whole header structure
		int totalHeaderPageDescBlockSize = pageCnt * CODES_PAGE_DESCRIPTOR_SIZE;
		int totalHeaderCodePtrBlockSize = totalStoredCodes * CODE_HEAD_SIZE;
		int totalHeaderSize = CODES_INNER_HEADER_SIZE + totalHeaderPageDescBlockSize + totalHeaderCodePtrBlockSize;
		
		xCSprintf("Total header size:%d (%d + %d + %d)", 
				totalHeaderSize, CODES_INNER_HEADER_SIZE, totalHeaderPageDescBlockSize, totalHeaderCodePtrBlockSize);
		
		
		// Storing each code in device memory from the data read;
		//  the base page's codes come first, then the user page's codes
		
		ArrayList<Event> eventList = new ArrayList<Event>();
		// The head cursor moves strictly forward, so base page heads are consumed first and the
		// user page heads after them.
		for (int i = 0; i < pageCodeCnt[CodePage.BASE]; i++) {
			eventList.add(createEventWithBaseCode(m));
		}
		// A user code only changes an existing base event with the same key; a user code whose key
		// has no base event is dropped.
		for (int i = 0; i < pageCodeCnt[CodePage.USER]; i++) {
			Event event = createEventWithUserCode(m);
			for (int j = 0; j < eventList.size(); j++) {
				// Every base event with a matching key gets the user code, so duplicate keys all
				// receive it.
				if (eventList.get(j).getKey() == event.getKey()) {
					eventList.get(j).setUserCode(event.codes[1].getStr());
				}
			}
		}
		
		// The new list replaces the device's events, so events missing from the block disappear
		// except for the defaults appended below.
		MAIN.device.setEvents(eventList);
		
		xprintfn("Loaded codes count: %d", pageCodeCnt[CodePage.BASE]);
		// Default events whose keys are absent from the block are kept but disabled, so the table
		// still lists every known event.
		List<Event> defaultEvents = GARTDefaultDevice.createDefaultEvents(250);
		List<Event> additionalKnownEvents = new ArrayList<Event>();
		for (Event defaultEvent : defaultEvents) {
			boolean contains = false;
			for (Event devEvent : eventList) {
				if (defaultEvent.getKey() == devEvent.getKey()) {
					contains = true;
				}
			}
			if (!contains) {
				defaultEvent.setEnabled(false);
				additionalKnownEvents.add(defaultEvent);
			}
		}
		int i = 0;
		for (Event e : MAIN.device.getEvents()) {
			RShelper.printfRS(" RSDEBUG codes: " + e.codes[1].getStr() + " idx: " + i++);
		}
		
		// The appended events follow the events loaded from the block in the device's list.
		for (Event e : additionalKnownEvents) {
			MAIN.device.getEvents().add(e);
		}
		RShelper.printfRS(" RSDEBUG events size: " + MAIN.device.getEvents().size());
		
		return true;
	}	// METHOD
	
	
	/**
	 * Reads one 4-byte code head at headPtr, jumps bodyPtr to that code's offset and reads its
	 * length-prefixed bytes. It returns an event whose first code slot holds the text and whose
	 * channel list comes from the enabled bits.
	 */
	public Event createEventWithBaseCode(CodesMatrix m) {
		final int eId = m.readHead8();						// EventId
		
		final int chsEnabledBint = m.readHead8();			// Enabled channels state in bint
		
		final int offsAndOnPages = m.readHead16();			// Offset in body where the code is and the code page (upper nibble)
		
		// Only the low 12 bits are an offset; the page mask in the high nibble is ignored here.
		m.setBodyPtr(offsAndOnPages & 0x0fff);
		int len = m.readBody8();
		ArrayList<Integer> data = new ArrayList<Integer>();

		for (int i = 0; i < len; i++) {
			Integer codeBint = new Integer(m.readBody8());
			data.add(codeBint);
		}
		
		// The code text comes from the raw bytes, so a length byte of 0 gives an event with an
		// empty base code.
		String codeStr = Common.stringFromBites(data);
		final List<Channel> channelList = Channel.chsAvailableBintToChList(chsEnabledBint);
		Event event = new Event(eId, GARTDefaultDevice.DEFA_CH, channelList, 
				new String[] {codeStr, ""});
		event.setChsEnabledFromBint(chsEnabledBint);
		
		return event;
	}
	
	/**
	 * Same head and body reading as the base variant, but the text goes into the second code slot
	 * and the enabled-channel state is not set. The result serves only as a carrier for the key
	 * and user code.
	 */
	public Event createEventWithUserCode(CodesMatrix m) {
		final int eId = m.readHead8();						// EventId
		
		final int chsEnabledBint = m.readHead8();			// Enabled channels state in bint
		
		final int offsAndOnPages = m.readHead16();			// Offset in body where the code is and the code page (upper nibble)
		
		m.setBodyPtr(offsAndOnPages & 0x0fff);
		int len = m.readBody8();
		ArrayList<Integer> data = new ArrayList<Integer>();

		for (int i = 0; i < len; i++) {
			Integer codeBint = new Integer(m.readBody8());
			data.add(codeBint);
		}
		
		String codeStr = Common.stringFromBites(data);
		final List<Channel> channelList = Channel.chsAvailableBintToChList(chsEnabledBint);
		Event event = new Event(eId, GARTDefaultDevice.DEFA_CH, channelList, 
				new String[] {"", codeStr});
		
		return event;
	}
	
	// Related to code representation
	public class CodeRep {
		/**
		 * Joins one event with its code bytes, either to store them into a CodesMatrix or, through
		 * the second constructor, to decode them from one.
		 */
		private Event event;
		private int chsEnabledBint;
		private int chsAvailableBint;
		
		/**
		 * The packed 16-bit value written in the head: the body offset in the low 12 bits and the
		 * page bitmask in the high 4.
		 */
		private int offsAndOnPages;
		private int offs;
		private int onPages;
		
		private CodePage page;
		
		private List<Integer> data;
		
		private String codeStr;
		
		boolean DEBUG = MAIN.DEBUG_CODES_TASKS;

		public int getChsAvailableBint() { return chsAvailableBint; }
		public int getChsEnabledBint() { return chsEnabledBint; }
		
		public int getOnPages() { return onPages; }
		
		public int getCodeOffs() { return offs; }
		
		public CodePage getCodePage() { return page; }
		
		public String getCodeStr() { return codeStr; }
		
		public CodeRep(Event event, int chsAvailableBint, int chsEnabledBint, List<Integer> data) { 
			super();
			
			this.event = event;
			this.chsEnabledBint = chsEnabledBint;
			this.chsAvailableBint = chsAvailableBint;
			this.data = data;
			
			// Sets bit n for each page n the event has a code on. For example, codes on pages 0
			// and 1 give 0b11.
			for(CodePage page : Event.CODE_PAGES) if(event.isCodePagePresent(page)) onPages |= (1 << page.idx);
			
		}	// CONSTRUCTOR
		
		/**
		 * Writes the 4-byte head, then the body entry: one length byte followed by the code bytes,
		 * each masked to 8 bits.
		 */
		public CodeRep store(CodesMatrix m) throws CodesMatrix.OutOfCodesMemoryException {
			
			m.writeHead8(event.getKey())	.writeHead8(chsEnabledBint);
			
			// Example: body at offset 0x150 with onPages 0b11 gives 0x3150. Offsets above 0xfff
			// would lose bits, but a 2048-byte block stays under that.
			offsAndOnPages = (m.getBodyPtr() & 0x0fff) | ((onPages & 0xf) << 12);
			
			m.writeHead16(offsAndOnPages);
			// Reserves the length byte plus the trailing 4-byte CRC. At body offset 2000, 42 code
			// bytes reach 2047 and fit, while 43 reach 2048 and throw. The 4-byte head is written
			// before this check.
			m.checkSpace(m.getBodyPtr() + data.size() + 1 + 4);
			
			m.writeBody8(data.size());	// Store data length
			
			for(int i: data) m.writeBody8(i & 0xff); // Store data
			
			return this;
		}	// METHOD
		
		
		/**
		 * Reads one code head at the current headPtr and resolves its event by key in eventList,
		 * then decodes the body bytes at the packed offset into data and codeStr.
		 */
		public CodeRep(CodesMatrix m, List<Event> eventList, CodePage page) {
			super();
			
			this.page = page;
			
			int savedHeadPtr = m.getHeadPtr();
			event = null;
			offsAndOnPages = 0;
			chsEnabledBint = 0;
			int eId = m.readHead8();						// EventId
			
			for(Event e : eventList) { if(e.getKey() == eId) {
				event = e; chsAvailableBint = event.getChsAvailableBint(); break;
			} }
			
			// When no event matches, only the id byte has been consumed and the remaining fields
			// stay at their defaults.
			if(event == null) { xeprintf("Error: Event with id %d not found!", eId); return; }
			
			chsEnabledBint = m.readHead8();					// Enabled channels state in bint
			
			offsAndOnPages = m.readHead16();				// Offset in body where the code is and the code page (upper nibble)
			// Splits the packed value back into the 4-bit page mask and the 12-bit body offset.
			onPages = ((offsAndOnPages >> 12) & 0xf);
			offs = offsAndOnPages & 0x0fff;
			m.setBodyPtr(offs);
			
			int len = m.readBody8();
			data = new ArrayList<Integer>();

			for (int i = 0; i < len; i++) {
				Integer codeBint = new Integer(m.readBody8());
				data.add(codeBint);
			}
			
			codeStr = Common.stringFromBites(data);
			
			// The no-argument read8 calls rely on the base matrix position following the first
			// read at savedHeadPtr, so they print the four head bytes.
			xtprintf(true, Common.colorGreen, 
					"\nCode id:%d en:%02x len:%d header(@0x%04x[%d]):%02x%02x%02x%02x",
					event.getKey(), chsEnabledBint, data.size(), savedHeadPtr, savedHeadPtr,
					m.read8(savedHeadPtr), m.read8(), m.read8(), m.read8());
		}	// CONSTRUCTOR
		
	}	// CLASS
	
	
	/**
	 * Writes a freshly generated block to codes.bin, resolved against the process's working
	 * directory.
	 */
	public synchronized void writeCBuildCodesBinFile() {
		File file = new File(DEF_C_BUILD_BIN_CODES_FILE_NAME);
		if(file != null) writeCodesBlockToFile(file, generateCodesBlock());
	}	// METHOD
	
	/**
	 * Returns false when opening or writing fails, or when the block is null, for example after
	 * generateCodesBlock ran out of space.
	 */
	public static boolean writeCodesBlockToFile(File file, List<Integer> block) {
		boolean success = true;
		xprintfn("\nWriting codes to file %s", file.getAbsolutePath());

		try ( DataOutputStream writer = new DataOutputStream(new FileOutputStream(file)) ) {
			writeCodesBlockToWriter(block, writer);
		} catch(IOException | NullPointerException e) {
			success = false;
			xeprintfn("Exception when writing to codes to binary file: \n" + e.getMessage());
		}

		return success;
	}	// METHOD
	
	/**
	 * Writes each list element as one byte, keeping its low 8 bits. The hex dump goes to the print
	 * helper with its flag set to false.
	 */
	private static void writeCodesBlockToWriter(List<Integer> block, DataOutputStream writer) throws IOException {
		if(block == null) throw new NullPointerException("Codes block cannot be null");
		int bIdx = 0;
		for(Integer i : block) {
			if(i == null) throw new NullPointerException("Codes block cannot contain nulls");
			writer.writeByte(i);
			// The dump breaks the line after every 64 bytes.
			xtprintf(false, "%02x%s", i, (++bIdx % 64 == 0) ? "\n" : "");
		}	// FOR bytes
	}	// METHOD
	
	
	
	public static final Common.CustomFileFilter CODES_FILE_FILTER = new Common.CustomFileFilter("bin", "Files storing event codes (*.bin)");
	
	/**
	 * Asks for a target file, confirms any overwrite, writes a new block and updates the status
	 * strings and panel. Returns true only when the file was written.
	 */
	public boolean saveCodesToFile() {
		
		// Create a file chooser based on information data in panel and open accept/reject dialog
		JFileChooser chooser = Common.setChooserOptions("Zapis kod\u00f3w do pliku", DEF_CODES_DIR, CODES_FILE_FILTER, null);
		
		int result = chooser.showSaveDialog(MAIN.frame);
		
		// Accept dialog or maybe error when selecting directory
		if(result == JFileChooser.APPROVE_OPTION) {
			
			File file = chooser.getSelectedFile();
			CustomFileFilter filter = chooser.getFileFilter() instanceof CustomFileFilter ? (CustomFileFilter)(chooser.getFileFilter()) : null;
			
			// When the codes filter is active and the name lacks its extension, the default
			// extension is appended.
			if(filter != null && filter == CODES_FILE_FILTER && !filter.accept(file))
				file = new File(file.getAbsolutePath() + "." + filter.getDefaultExt());
				
			// An existing file that the user declines to overwrite becomes a cancel, so nothing is
			// written.
			if(file == null) result = JFileChooser.ERROR_OPTION;
			else if(file.exists() && !(file.exists() && Common.confirmOverwrite(file))) result = JFileChooser.CANCEL_OPTION;
			
			// OK button clicked in dialog, write data to file
			else if(writeCodesBlockToFile(file, generateCodesBlock())) {
				
				Common.infoMsgDialog("Zapis kod\u00f3w udany", "CODES: Kody zosta\u0142y pomy\u015blnie zapisane do pliku \"" + file.getAbsolutePath() + "\"");
				setSavedToFile(file.getName());
				
				CodesTablePanel codesPanel = MAIN.get().mainPanel.codesPanel;
				codesPanel.setStatusText(TableStatus.SAVED_TO_FILE);
				
				return true;
			} else {
				Common.errorMsgDialog("Zapis kod\u00f3w nie udany!", "CODES: Zapis kod\u00f3w z pliku \"" + file.getAbsolutePath() + "\" nie powi\u00f3d\u0142 si\u0119!");
			}	// IF saved OK
		}	// IF approved
		
		if(result == JFileChooser.CANCEL_OPTION) xprintfn(H + "Anulowano zapis kod\u00f3w!");
		else if(result == JFileChooser.ERROR_OPTION) xeprintfn(H + "B\u0142\u0105d podczas wyboru pliku do zapisu!");
		
		return false;
	}	// METHOD
	
	
	
	/**
	 * Asks for a file, reads and parses it, and on success records the source name, revalidates
	 * parameters and updates the panel status. Returns false on cancel, a missing file or a failed
	 * parse.
	 */
	public synchronized boolean loadCodesFromFile() {
		// Create a file chooser based on information data in panel and open accept/reject dialog
		JFileChooser chooser = Common.setChooserOptions("Otw\u00f3rz plik z kodami", DEF_CODES_DIR, CODES_FILE_FILTER, null);
		int res = chooser.showOpenDialog(MAIN.frame);
		
		// Accept dialog or maybe error when selecting directory
		if(res == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// The default extension is appended only when the codes filter is selected and the
			// chosen name contains no dot.
			if(file != null && chooser.getFileFilter() == CODES_FILE_FILTER && !file.getName().contains(".")) file = new File(file.getAbsolutePath() + "." + CODES_FILE_FILTER.getDefaultExt()); 
			if(file.exists()) {
				
				// readCodesBlockFromFile returns null on errors, and parseCodesBlock turns that
				// null into false, so both failures lead to the same dialog.
				if(parseCodesBlock(readCodesBlockFromFile(file))) {
					Common.infoMsgDialog("Odczyt kod\u00f3w udany", "CODES: Kody zosta\u0142y pomy\u015blnie odczytane z pliku \"" + file.getAbsolutePath() + "\"");
					setRead(file.getName());
					MAIN.get().paramControl.validate();
					
					CodesTablePanel codesPanel = MAIN.get().mainPanel.codesPanel;
					codesPanel.setStatusText(TableStatus.READED_FROM_FILE);
					
					return true;
				} else Common.errorMsgDialog("Odczyt kod\u00f3w nie udany!", "CODES: Odczyt kod\u00f3w z pliku \"" + file.getAbsolutePath() + "\" nie powi\u00f3d\u0142 si\u0119!");
			} else Common.errorMsgDialog("Nie znaleziono pliku!", "CODES: Nie znaleziono pliku \"" + file.getAbsolutePath() + "\" z kt\u00f3rego mia\u0142y zosta\u0107 odczytane kody!");
		} else if(res == JFileChooser.CANCEL_OPTION) xprintfn("CODES: Anulowano odczyt kod\u00f3w!");
		else if(res == JFileChooser.ERROR_OPTION) xeprintfn("CODES: B\u0142\u0105d podczas wyboru pliku do odczytu!");
		
		return false;
	}	// METHOD
	
	
	/**
	 * Returns a fixed-size list of CODES_BLOCK_MAX_SIZE unsigned values (0 to 255). Positions past
	 * size stay 0, since the whole array is converted.
	 */
	public static List<Integer> readCodesBlockFromStream(DataInputStream dis, int size) throws IOException {
		int i = 0;
		
		byte[] bytesArr = new byte[CODES_BLOCK_MAX_SIZE];
		
		// readFully throws EOFException if the stream ends before size bytes, and the caller
		// reports this as an IOException.
		dis.readFully(bytesArr, 0, size);
		
		// Arrays.asList gives a fixed-size list, which allows set but not add or remove.
		List<Integer> block = Arrays.asList(new Integer[CODES_BLOCK_MAX_SIZE]);

		for(byte b : bytesArr) block.set(i++, b & 0xFF);
		
		return block;
	}	// METHOD
	
	
	/**
	 * Reads at most CODES_BLOCK_MAX_SIZE bytes of the file into a block. Returns null for files
	 * shorter than the inner header or when reading fails.
	 */
	@SuppressWarnings("resource")
	public static List<Integer> readCodesBlockFromFile(File file) {
		xprintfn("\nReading codes from file %s...", file.getAbsolutePath());
		
		// Longer files are cut at the block size; for example, a 3000-byte file yields its first
		// 2048 bytes.
		int size = (int)((file.length() > CODES_BLOCK_MAX_SIZE) ? CODES_BLOCK_MAX_SIZE : file.length());

		// sanity checks
		if(file.length() < CODES_INNER_HEADER_SIZE) {
			// File.length returns 0 for a missing file, so this one check covers both the
			// too-short and the not-found cases.
			xeprintf(file.exists() ? "File too short!" : "File not found!");
			return null;
		}
			
		// try-with-resources closes the stream on both the return and the exception path.
		try ( DataInputStream dis = new DataInputStream(new FileInputStream(file)) ) {
			return readCodesBlockFromStream(dis, size);
		} catch(IOException e) {
			xeprintfn("Exception when reading codes: \n" + e.getMessage());
			return null;
		}
	}	// METHOD

}	// CLASS
