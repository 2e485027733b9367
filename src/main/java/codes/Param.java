/*
 * Describes one settings parameter: its path-like root, value type, bounds and edit style, and
 * derives names and a numeric id from them. The overloaded constructors only store what they are
 * given. compute() then reads the prefix markers and any bracketed repeat count from root, builds
 * varName and paramName, takes the next id from a counter shared by all instances, and fills any
 * unset bounds from the type's range. setReadOnly must come before compute() to affect varName.
 * The static helpers turn bounds into literal text and pad text to columns.
 */
package codes;

public class Param {

    public static enum EditType {none, ip, hms, ms, TimeDate, TimeDate0, hex32, div10, div100, div1000, div1000_INV, MHz, hex8, pinOld, pinRed };

    /**
     * Each constant carries the inclusive value range used as the default min/max of a Param of
     * that type.
     */
    public static enum Type {
        BOOL(0, 1),
        UINT8(0, 0xFFl),
        INT8(Byte.MIN_VALUE, Byte.MAX_VALUE),
        UINT16(0, 0xFFFFl),// 0xFFFF
        INT16(Short.MIN_VALUE, Short.MAX_VALUE),
        UINT32(0, 0xFFFFFFFFl),
        INT32(Integer.MIN_VALUE, Integer.MAX_VALUE),
        INT32_0(Integer.MIN_VALUE, Integer.MAX_VALUE),
        STRING(0, 100l),
        ;

        private long min, max;

        private Type(long min, long max) {
            this.min = min;
            this.max = max;
        }

        public String cName() {
            return "PTYPE_" + this.name();
        }

        public String jName() {
            return this.name();
        }

        public Long getMin() {
            return min;
        }

        public Long getMax() {
            return max;
        }
    }

    /**
     * Shared by every Param; compute() takes an id from it only when none was set.
     */
    public static int nextId = 0;
    public String root;
    public String constMax;
    Integer id;
    static int maxId = 0;
    /**
     * Stays null until a constructor gets a non-null bound or compute() copies the type's range.
     */
    Long min;
    Long max;
    Type type = Type.UINT8;
    boolean settingsPrefix = true;
    boolean readOnly = false;
    boolean customVar = false;
    boolean computed = false;
    /**
     * Set by compute() from a bracket such as "[8+2]", which gives repeats 8 and offset 2.
     */
    int repeats = 1;
    int offset = 0;
    public EditType editType = EditType.none;
    public String varName, paramName;

    public Param(String r) {
        root = r;
    }

    public Param(String r, Type t) {
        this(r);
        type = t;
    }

    public Param(String r, Type t, EditType et) {
        this(r, t);
        editType = et;
    }

    public Param(String r, Type t, String constMax) {
        this(r);
        type = t;
        this.constMax = constMax;
    }

    /**
     * A null max leaves the bound unset, so compute() falls back to the type's maximum.
     */
    public Param(String r, Type t, Long max) {
        this(r, t);
        if (max != null) {
            this.max = max;
        }
    }

    public Param(String r, Type t, Integer max) {
        this(r, t);
        if (max != null) {
            this.max = new Long(max);
        }
    }

    public Param(String r, Type t, Long min, Long max) {
        this(r, t, max);
        if (min != null) {
            this.min = min;
        }
    }

    public Param(String r, Type t, Integer min, Integer max) {
        this(r, t, max);
        if (min != null) {
            this.min = new Long(min);
        }
    }

    public Param(String r, Type t, String constMax, EditType et) {
        this(r, t, constMax);
        editType = et;
    }

    public Param(String r, Type t, Long max, EditType et) {
        this(r, t, max);
        editType = et;
    }

    public Param(String r, Type t, Integer max, EditType et) {
        this(r, t, max);
        editType = et;
    }

    public Param(String r, Type t, Long min, Long max, EditType et) {
        this(r, t, min, max);
        editType = et;
    }

    public Param(String r, Type t, Integer min, Integer max, EditType et) {
        this(r, t, min, max);
        editType = et;
    }

    /**
     * Tracing ".ch[8+2].val": the dot is removed and settingsPrefix is cleared. The split finds
     * "ch" and ".val", and the text between '[' and ']' is "8+2", so repeats is 8 and offset is 2.
     * root becomes "ch[].val", so varName is "ch[].val" and paramName is "CH[]_VAL".
     */
    void compute() {
        if (root.startsWith(".")) {
            root = root.substring(1);
            settingsPrefix = false;
        }

        String s[] = root.split("\\[\\d?\\+?\\d*\\]", 2);
        String repStr;
        if (s.length > 1) {
            int start = s[0].length() + 1;
            int end = root.indexOf("]", start);
            repStr = root.substring(start, end);
            String sp2[] = repStr.split("\\+", 2);
            if (sp2.length > 1) {
                repStr = sp2[0];
                offset = new Integer(sp2[1]);
            }
            repeats = new Integer(repStr);
            root = s[0] + "[]" + s[1];
        }

        // The "!" marker is checked only after the bracket has been handled, and it makes every
        // such parameter share the one name "customParam".
        if (root.startsWith("!")) {
            root = root.substring(1);
            customVar = true;
            varName = "customParam";
        } else {
            varName = (settingsPrefix ? "settings." : "") + root;
        }
        // formatName turns "a_Bc" into "a__Bc", so the double underscore is collapsed here.
        paramName = formatName(root.replaceAll("\\.", "_")).replaceAll("__", "_");
        if (id == null) {
            id = new Integer(nextId++);
        }
        if (min == null) {
            min = new Long(type.getMin());
        }
        if (max == null) {
            max = new Long(type.getMax());
        }
        computed = true;
        maxId = Math.max(id, maxId);
    }

    /**
     * Whole-type maxima are written as hex literals, for example 65535 becomes "0xffffL", and
     * other values become decimal with an L suffix.
     */
    public String chk(Long max) {
        String s = String.format("%dL", max);
        if (s.equals("4294967295L")) {
            return "0xffffffffL";
        }
        if (s.equals("65535L")) {
            return "0xffffL";
        }
        if (s.equals("255L")) {
            return "0xffL";
        }
        return s;
    }

    public Param setReadOnly() {
        readOnly = true;
        // Clearing the prefix means compute() builds varName without "settings.".
        settingsPrefix = false;
        return this;
    }

    /**
     * An underscore goes before an uppercase letter whose predecessor is not uppercase, and before
     * a digit that follows a non-digit. So "rxPin2" becomes "RX_PIN_2".
     */
    public static String formatName(String s) {
        String res = "";
        String sL = s.toLowerCase();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) {
                byte cur = s.getBytes()[i];
                byte prev = s.getBytes()[i - 1];
                if (cur != sL.getBytes()[i] && prev == sL.getBytes()[i - 1]) {
                    res += "_";
                } else if (cur >= '0' && cur <= '9' && (prev < '0' || prev > '9')) {
                    res += "_";
                }
            }
            res += s.substring(i, i + 1);
        }
        return res.toUpperCase();
    }

    public static String extend(String s, int space) {
        s = s.replaceAll("\t", "@@@@");
        int len = s.length();
        // This rounds up the number of tab stops still needed. For "abc" with space 12, the gap is
        // 9, giving 2 plus 1, so 3 tabs are added.
        int cnt = (space - len) / 4 + (((space - len) % 4) != 0 ? 1 : 0);
        for (int i = 0; i < cnt; i++) s += '\t';
        return s;
    }
    
    public static String spcExtend(String s, int x) {
    	s = s.replaceAll("\t", "    ");
    	// The width counts the text after tabs are expanded. Padding happens only while the width
    	// is below x, so for "ab" with x 5, 3 spaces are added.
    	int len = s.replaceAll("\t", ".###").length();
    	int y = x - len; while (y-- > 0) s+=" ";
    	return s;
    }
}
