/*
 * Builds, saves, loads and parses a binary settings image of at most PARAMS_BLOCK_MAX_SIZE bytes.
 * The image holds a fixed header, then the codes block produced by MAIN's codes object, then one
 * framed record per parameter, and ends with a CRC over all records. Saving runs saveParamsToFile,
 * generateParamsBlock and writeParamsBlockToFile. Loading runs readParamsBlockFromFile and then
 * parseParamsBlock, which checks the header, returns the codes to the codes object and passes each
 * record to Parameter.loadFromBites. The synchronized methods share the class lock, so no two of
 * them run at once. Writer and parser must agree on every offset.
 */
package rep;

import codes.BiteMatrix;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import ctrl.MAIN;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import util.CRC;
import util.Common;
import util.Time;
import util.XPrintF;

public class ParamIO {
    /**
     * Written into each header; parseParamsBlock reads the stored ID back only for its debug log
     * and never compares it.
     */
    private static final long DEVICE_ID_1 = 0x10A04100L;	// Device ID stored in param file
    private static final long PARAMS_SIGNATURE = 0x834123AAL; // Parameters file signature
    /**
     * Caps both the in-memory BiteMatrix and the number of bytes read from a file, so a longer
     * file is read only up to this length.
     */
    private static final int PARAMS_BLOCK_MAX_SIZE = 0x4000;	// Maximum size of the parameters block
    /**
     * Counts every Parameter constant, UNDEFINED_PARAM included, although generateParamsBlock
     * writes no record for that constant.
     */
    private static final int PARAMS_COUNT = Parameter.values().length;
    /**
     * Each parameter record begins with the start marker and ends with the stop marker just before
     * its CRC; parseParamsBlock rejects a record if either marker differs.
     */
    private static final long PARAM_START_MARKER = 0xAA55BB66L;
    private static final long PARAM_STOP_MARKER  = 0xCC77DD88L;

    /**
     * Copied from MAIN when the class is initialized; they switch on the per-record logging in
     * generateParamsBlock and parseParamsBlock.
     */
    public static final boolean DEBUG_PARAM_READ = MAIN.DEBUG_PARAM_READ;
    public static final boolean DEBUG_PARAM_WRITE = MAIN.DEBUG_PARAM_WRITE;

    private ParamIO(){}

    public static final String H = "PARAMS: ";

    private static final String DEF_PARAMS_DIR = "/settings/";
    /**
     * A single shared instance, because the save and load methods compare the chooser's active
     * filter against it by reference.
     */
    private static final Common.CustomFileFilter PARAMS_FILE_FILTER = new Common.CustomFileFilter("params","Files storing parameters (*.params)");

    /**
     * Asks for a target file, builds a fresh block and writes it, returning true only after a
     * successful write. ret first holds the chooser result, where 1 is cancel and -1 is error. It
     * is then reused: 1 when the user refuses to overwrite and -1 when no file came back, so both
     * paths reach the same log lines below.
     */
    public static boolean saveParamsToFile() {
        int ret = 0;
        File rf = null;
        JFileChooser c = Common.setChooserOptions("Save current configuration to file",DEF_PARAMS_DIR,PARAMS_FILE_FILTER,null);
        ret = c.showSaveDialog(MAIN.frame);
        if (ret == JFileChooser.APPROVE_OPTION) {
            rf = c.getSelectedFile();
            Common.CustomFileFilter ff = c.getFileFilter() instanceof Common.CustomFileFilter ? (Common.CustomFileFilter)c.getFileFilter() : null;
            // With the params filter selected, a name the filter does not accept gets a dot and
            // the filter's default extension appended.
            if(ff!=null && ff==PARAMS_FILE_FILTER && !ff.accept(rf)) {
                rf = new File(rf.getAbsolutePath() + "." + ff.getDefaultExt());
            }
            // An existing file is overwritten only after the user confirms.
            if (rf!=null && (!rf.exists() || (rf.exists() && Common.confirmOverwrite(rf)))) {
                if(writeParamsBlockToFile(rf, generateParamsBlock())){
                    Common.infoMsgDialog("Zapis parametrów udany", H + "Parametry zostały pomyślnie zapisane do pliku \"" + rf.getAbsolutePath()+ "\"");
                    return true;
                } else {
                    Common.errorMsgDialog("Zapis parametrów nie udany!", H + "Zapis parametrów do pliku \"" + rf.getAbsolutePath() + "\" nie powiódł się!");
                }
            } else {
                ret = rf == null ? -1 : 1;
            }
        }
        if(ret==1){
            XPrintF.xtprintfn(true, H, "Anulowano zapis parametrów!");
        } else if (ret==-1){
            XPrintF.xeprintfn("Błąd podczas wyboru pliku do zapisu!");
        }
        return false;
    }

    /**
     * Returns false after logging any IOException, and try-with-resources closes the stream even
     * when a write fails; the " complete" line is printed in both cases.
     */
    public static boolean writeParamsBlockToFile(File rf, List<Integer> paramBlock){
        boolean ret = true;
        XPrintF.xtprintf(true, H, "\nWriting parameters to file %s...", rf.getAbsolutePath());
        try (DataOutputStream drf = new DataOutputStream(new FileOutputStream(rf))) {
            writeParamsBlockToWriter(paramBlock, drf);
        } catch(final IOException e) {
            XPrintF.xeprintfn("Exception when writing parameters file: " + e.getMessage());
            ret = false;
        }
        XPrintF.xtprintfn(true, H, " complete\n");
        return ret;
    }

    /**
     * DataOutputStream.writeByte keeps only the low 8 bits of each value, so elements should lie
     * in 0..255. A null list throws NullPointerException, which is not an IOException and so is
     * not caught by writeParamsBlockToFile.
     */
    private static void writeParamsBlockToWriter(List<Integer> param, DataOutputStream drf) throws IOException {
        if(param==null) { throw new NullPointerException("Params block cannot be null"); }
        for (Integer p : param){
            drf.writeByte(p);
        }
    }

    /**
     * readFully either fills the first size bytes or throws EOFException. The rest of the buffer
     * stays zero, so the returned list always has PARAMS_BLOCK_MAX_SIZE entries, with zeros after
     * a short file's content.
     */
    public static List<Integer> readParamsBlockFromStream(DataInputStream drf, int size) throws IOException {
        int ptr = 0;
        byte[] a = new byte[PARAMS_BLOCK_MAX_SIZE];
        drf.readFully(a, 0, size);
        List<Integer> param = Arrays.asList(new Integer[PARAMS_BLOCK_MAX_SIZE]);
        for (byte b : a) {
            // Masking maps the signed byte into 0..255; for example, byte -1 becomes 255 and -86
            // becomes 170.
            param.set(ptr++, 0x000000FF & b);
        }
        return param;
    }

    public static List<Integer> readParamsBlockFromFile(File rf){
        List<Integer> param = null;
        XPrintF.xprintfn("\nReading params from file %s...", rf.getAbsolutePath());
        // Clamped so that a file longer than the block is read only up to PARAMS_BLOCK_MAX_SIZE
        // bytes and cannot overflow the buffer.
        int size = (int)(rf.length() > PARAMS_BLOCK_MAX_SIZE ? PARAMS_BLOCK_MAX_SIZE : rf.length());
        try (DataInputStream drf = new DataInputStream(new FileInputStream(rf));) {
            param = readParamsBlockFromStream(drf, size);
        } catch(final IOException ex) {
            XPrintF.xeprintfn("Exception when reading parameters file" + ex.getMessage());
            // Throwables.propagate rethrows the IOException wrapped in a RuntimeException, so
            // callers see a failure rather than a null result.
            Throwables.propagate(ex);
        }
        return param;
    }

    private static final String DEFAULT_CONFIG_FILE = "settings/default.params";

    /**
     * The fixed path is relative and resolves against the process working directory. Any
     * exception, including a failed check in parseParamsBlock, yields false with only a log line.
     */
    public static synchronized boolean loadDefaultParamsFromFile(){
        boolean res = false;
        try {
            List<Integer> param = readParamsBlockFromFile(new File(DEFAULT_CONFIG_FILE));
            parseParamsBlock(param);
            XPrintF.xprintfn("Default configuration loaded from " + DEFAULT_CONFIG_FILE);
            res = true;
        } catch(Exception e) {
            XPrintF.xeprintfn("Error loading default config from " + DEFAULT_CONFIG_FILE);
        }
        return res;
    }

    public static synchronized boolean loadParamsFromFile(){
        int ret = 0;
        File rf = null;
        JFileChooser c = Common.setChooserOptions("Open params file",DEF_PARAMS_DIR, PARAMS_FILE_FILTER,null);
        ret = c.showOpenDialog(MAIN.frame);
        if (ret == JFileChooser.APPROVE_OPTION) {
            rf = c.getSelectedFile();
            // ".params" is added only when the params filter is active and the name has no dot, so
            // "net" opens "net.params" while "net.old" opens as typed.
            if(rf!=null && c.getFileFilter()==PARAMS_FILE_FILTER && !rf.getName().contains(".")){
                rf = new File(rf.getAbsolutePath() + ".params");
            }
            try {
                List<Integer> param = readParamsBlockFromFile(rf);
                parseParamsBlock(param);
                Common.infoMsgDialog("Odczyt parametrów udany", H + "Parametry zostały pomyślnie odczytane z pliku \"" + rf.getAbsolutePath()+ "\"");
                return true;
            } catch(Exception e){
                Common.errorMsgDialog("Odczyt parametrów nie udany!", e.getMessage() + "\n" + H + "Odczyt parametrów z pliku \"" + rf.getAbsolutePath() + "\" nie powiódł się!");
                e.printStackTrace();
            }
        } else if(ret==1){
            XPrintF.xtprintfn(true, H, "Anulowano odczyt parametrów!");
        } else if (ret==-1){
            XPrintF.xeprintfn("Błąd podczas wyboru pliku do odczytu!");
        }
        return false;
    }

    /**
     * Encodes the header, the codes block and every parameter except UNDEFINED_PARAM into one list
     * of byte values. Header fields that are not yet known (block start, block size, total size
     * and header CRC) are first reserved as slots, then filled with set32 once the records are
     * written.
     */
    public static synchronized List<Integer> generateParamsBlock(){

        XPrintF.xtprintfn(true, H, "\nEncoding Parameter Block");
        int paramCount = 0;
        int headerSize, paramBlockStart;
        int paramBlockSize;
        int totalSize;
        long headerCRC, paramBlockCRC;

        BiteMatrix bm = new BiteMatrix(PARAMS_BLOCK_MAX_SIZE);
        bm.write32(PARAMS_SIGNATURE);
        bm.write32(Parameter.SETTINGS_VERSION);
        long millis = System.currentTimeMillis();
        // The 64-bit creation time is split into a low and a high 32-bit word, and
        // parseParamsBlock joins them back as low | high << 32.
        bm.write32(millis & 0xFFFFFFFFL);
        bm.write32((millis >> 32) & 0xFFFFFFFFL);
        bm.write32(DEVICE_ID_1);
        bm.write16(PARAMS_COUNT);
        // The slots follow the order in which the parser reads them: a 16-bit header size, then
        // 32-bit block start, block size, total size and header CRC. headerSize is the offset just
        // after the header CRC slot.
        int hSizePtr = bm.getPtr();						// Header size
        int paramBlockStartPtr = bm.movePtr(2);			// Parameter block start
        int paramBlockSizePtr = bm.movePtr(4);			// Parameter block size
        int totalSizePtr = bm.movePtr(4);				// Total size
        int hcrcPtr = bm.movePtr(4);					// Header CRC
        headerSize = bm.movePtr(4);
        bm.write16(hSizePtr, headerSize);
        List<Integer> codesBlock = MAIN.get().codes.generateCodesBlock();
        XPrintF.xprintfn("HSize: %d", headerSize);
        bm.setPtr(headerSize);
        // The codes block sits right after the header as a 32-bit length followed by one byte per
        // code.
        bm.write32(codesBlock.size());
        for(int code:codesBlock){
            bm.write8(code);
        }

        bm.set32(paramBlockStartPtr, paramBlockStart = bm.getPtr());
        for(Parameter p:Parameter.values()){
            if(p == Parameter.UNDEFINED_PARAM) continue;
            XPrintF.xtprintf(DEBUG_PARAM_WRITE, H, "%s  id:%d  type:%s  v:%d  s:%s  encoded:", p.name(), p.id, p.type.name(), p.value, p.string);
            List<Integer> data = p.encode();
            // The record length counts 9 bytes (4 for the start marker, 2 for the length, 2 for
            // the id and 1 for the type), plus the data, the 4-byte stop marker and the 4-byte
            // CRC. For example, 3 data bytes give bSize 20.
            int bSize = 9 + data.size() + 4 + 4;
            int paramCRCStart = bm.getPtr();
            bm.write32(PARAM_START_MARKER);
            bm.write16(bSize);
            bm.write16(p.id);
            bm.write8(p.type.id);
            XPrintF.xtprintf(DEBUG_PARAM_WRITE, H, "<<");
            for (Integer d:data){
                XPrintF.xtprintf(DEBUG_PARAM_WRITE, H, "%02x", d);
                bm.write8(d);
            }
            XPrintF.xtprintfn(DEBUG_PARAM_WRITE, H, ">>;");
            bm.write32(PARAM_STOP_MARKER);
            // The record CRC covers every record byte except the CRC itself, that is bSize - 4
            // bytes from the start marker; the 20-byte example covers 16 bytes.
            long paramCRC = CRC.calcBiteMatrixCRC(bm.getMatrixRange(paramCRCStart, bm.getPtr()), bSize - 4);
            bm.write32(paramCRC);
            paramCount++;
        }
        // The extra 4 bytes reserve room for the trailing block CRC, so both totalSize and
        // paramBlockSize include it.
        totalSize = bm.getPtr() + 4;
        bm.set32(paramBlockSizePtr, paramBlockSize = (totalSize - paramBlockStart));
        bm.set32(totalSizePtr, totalSize);
        // The header CRC covers the bytes before its own slot and is computed after the size
        // fields are set, so it protects them too. parseParamsBlock recomputes it over headerSize
        // - 4 bytes, which matches only while the CRC slot stays last in the header.
        bm.set32(hcrcPtr, headerCRC = CRC.calcBiteMatrixCRC(bm.getMatrix(), hcrcPtr));
        // The block CRC covers paramBlockSize - 4 bytes from paramBlockStart, meaning all records,
        // and is appended as the final four bytes.
        bm.write32(paramBlockCRC = CRC.calcBiteMatrixCRC(bm.getMatrixRange(paramBlockStart, totalSize - 4), paramBlockSize - 4));

        XPrintF.xtprintfn(DEBUG_PARAM_WRITE, H,"HEADER sig:%08x ver:%d created:%s devId:%08x paramCnt:%d", PARAMS_SIGNATURE, Parameter.SETTINGS_VERSION, Time.sysMillisToDateTimeStr(millis), DEVICE_ID_1, PARAMS_COUNT);
        XPrintF.xtprintfn(DEBUG_PARAM_WRITE, H,"HEADER hSize:%d  pbStart:%d  pBSize:%d  totalSize:%d  hCRC:%08x  pbCRC:%08x", headerSize, paramBlockStart, paramBlockSize, totalSize, headerCRC, paramBlockCRC);
        XPrintF.xtprintf(DEBUG_PARAM_WRITE, H, "HEADER: ");
        for(int i = 0; i < headerSize; i++) {
            XPrintF.xtprintf(DEBUG_PARAM_WRITE, H, "%02x", bm.get8(i));
        }
        XPrintF.xtprintnl(DEBUG_PARAM_WRITE);

        XPrintF.xprintfn("Stored %d params total", paramCount);

        // Returns exactly totalSize entries, leaving out the unused capacity.
        return bm.getMatrixRange(0,totalSize);
    }

    /**
     * Logs its message as soon as it is constructed, so every throw leaves an error line even if
     * the caller ignores the exception.
     */
    public static class ParamParseException extends IOException {
        public ParamParseException(String msg) {
            super(msg);
            XPrintF.xeprintfn(msg);
        }
        public ParamParseException(String msg, Object... args) {
            this(String.format(msg, args));
        }
    }

    /**
     * Checks run in this order: signature, header CRC, version, parameter count and block CRC.
     * Only a count mismatch is logged instead of thrown. The method then passes the codes slice to
     * MAIN's codes object and walks the parameter records.
     */
    public static synchronized void parseParamsBlock(List<Integer> values) throws ParamParseException {
        Preconditions.checkNotNull(values, "Codes block to parse is null");

        int paramCount;
        int paramCnt = 0;
        int headerSize, paramBlockStart;
        int paramBlockSize, totalSize;
        long headerCRC, calcHeaderCRC, paramBlockCRC, calcParamBlockCRC;
        BiteMatrix bm = new BiteMatrix(PARAMS_BLOCK_MAX_SIZE, values);
        long signature = bm.read32();
        long version = bm.read32();
        long created0 = bm.read32();
        long created1 = bm.read32();
        long devId = bm.read32();
        paramCount = bm.read16();
        headerSize = bm.read16();
        paramBlockStart = (int)bm.read32();
        paramBlockSize = (int)bm.read32();
        totalSize = (int)bm.read32();
        headerCRC = bm.read32();
        // The stored block CRC is read from the last four bytes given by totalSize, where
        // generateParamsBlock appended it.
        paramBlockCRC = bm.get32(totalSize - 4);
        calcHeaderCRC = CRC.calcBiteMatrixCRC(bm.getMatrix(), headerSize - 4);
        calcParamBlockCRC = CRC.calcBiteMatrixCRC(bm.getMatrixRange(paramBlockStart, totalSize - 4), paramBlockSize - 4);

        XPrintF.xtprintfn(DEBUG_PARAM_READ, H, "Param sig:%08x ver:%d created:%s devId:%08x paramCnt:%d", signature, version, Time.sysMillisToDateTimeStr(created0 | (created1 << 32)), devId, paramCount);
        XPrintF.xtprintfn(DEBUG_PARAM_READ, H, "Param hSize:%d  pbStart:%d  pBSize:%d  totalSize:%d  shCRC:%08x:%08x  pbCRC:%08x:%08x", headerSize, paramBlockStart, paramBlockSize, totalSize, headerCRC,  calcHeaderCRC, paramBlockCRC, calcParamBlockCRC);
        if(signature != PARAMS_SIGNATURE) {
            throw new ParamParseException("Wrong file signature, not a valid parameters file! (stored:%08x should be:%08x)", signature, PARAMS_SIGNATURE);
        }
        if(headerCRC != calcHeaderCRC) {
            throw new ParamParseException("Param matrix header crc error! (stored:%08x calc:%08x)", headerCRC, calcHeaderCRC);
        }
        if(version != Parameter.SETTINGS_VERSION) {
            throw new ParamParseException("Param matrix version mismatch! (stored:%d current:%d)", version, Parameter.SETTINGS_VERSION);
        }
        if(paramCount != PARAMS_COUNT) {
            XPrintF.xeprintfn("Param matrix has wrong number of parameters! (stored:%d should be:%d)", paramCount, PARAMS_COUNT);
        }
        if(paramBlockCRC != calcParamBlockCRC) {
            throw new ParamParseException("Param matrix global crc error! (stored:%08x calc:%08x)", paramBlockCRC, calcParamBlockCRC);
        }

        // Decode codes
        bm.setPtr(headerSize);
        int ccBSize = (int)bm.read32();
        // subList gives a view of the ccBSize code bytes that follow the 32-bit length.
        List<Integer> codes = bm.getMatrix().subList(headerSize + 4, headerSize + 4 + ccBSize);
        MAIN.get().codes.parseCodesBlock(codes);

        // Decode params
        bm.setPtr(paramBlockStart);
        int paramCRCStart;
        // The loop stops after paramCount records or when the pointer reaches the trailing block
        // CRC, whichever comes first.
        for(int i = 0; i < paramCount && bm.getPtr() < totalSize-4; i++) {
            paramCRCStart = bm.getPtr();
            long psStart = bm.read32();
            int bSize = bm.read16();
            // The marker and CRC positions come from bSize alone. For a record at 100 with bSize
            // 20, the stop marker is at 112, the CRC at 116 and the next record at 120.
            int psStopAdr = paramCRCStart + bSize - 8;
            int psCRCAdr = psStopAdr + 4;
            long psStop = bm.get32(psStopAdr);
            long psHashRead = bm.get32(psCRCAdr);
            long psHashCalc = CRC.calcBiteMatrixCRC(bm.getMatrixRange(paramCRCStart, psCRCAdr), bSize - 4);

            if(psStart != PARAM_START_MARKER || psStop != PARAM_STOP_MARKER || psHashRead != psHashCalc) {
                throw new ParamParseException("Parameter CRC error!");
            }

            // The pointer now sits on the record's id field, just after the start marker and the
            // 16-bit length.
            Parameter param = Parameter.loadFromBites(bm.getMatrix(), bm.getPtr(), DEBUG_PARAM_READ, true);
            if(param == null) {
                throw new NullPointerException("Null parameter!");
            } else if(param == Parameter.UNDEFINED_PARAM) {
                throw new ParamParseException("Undefined parameter!");
            } else if(param.doNotLoad()) {
                XPrintF.xtprintf(DEBUG_PARAM_READ, ".");
            }
            paramCnt++;
            // Moves past the CRC by position rather than by what loadFromBites consumed, so each
            // record advances by exactly bSize.
            bm.setPtr(psCRCAdr + 4);
        }
        XPrintF.xprintfn("Updated %d parameters", paramCnt);
    }
}
