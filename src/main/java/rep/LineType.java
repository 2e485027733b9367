/*
 * Maps each input line configuration to a numeric code, a Polish display label and a selection id,
 * and offers lookup, filtering for a selection list and bit tests on codes. get turns a stored
 * code back into a constant and falls back to Unknown. selectableValues builds the choice list
 * from the id range and the global MAIN.isCA flag. The is...Line helpers classify raw codes by
 * their upper nibble or by bits 4 and 5.
 */
package rep;

import ctrl.MAIN;

import java.util.Vector;

public enum LineType {
	/**
	 * Codes follow the layout in LineTypes: the upper nibble is the line logic, bits 1 to 3 the
	 * wiring, and bit 0 is set for NC.
	 */
	Off                         (0x00, "Wy\u0142\u0105czona", 0),
	NO                          (0x10, "Dwustanowa, NO", 1),
	NC                          (0x11, "Dwustanowa, NC", 2),
	_1EOL_NC                    (0x13, "EOL, NC", 3),
	_1EOL_NO                    (0x12, "EOL, NO", 4),
	_2EOL_NC                    (0x15, "2EOL, NC", 5),
	_2EOL_NO                    (0x14, "2EOL, NO", 6),
	Timed_NO                    (0x20, "Czasowa, resetowana zwarciem", 7),
	Timed_NC                    (0x21, "Czasowa, resetowana rozwarciem", 8),
	Timed_1EOL_NC               (0x23, "Czasowa EOL, resetowana rozwarciem", 9),
	Timed_1EOL_NO               (0x22, "Czasowa EOL, resetowana zwarciem", 10),
	Timed_2EOL_NC               (0x25, "Czasowa 2EOL, resetowana rozwarciem", 11),
	Timed_2EOL_NO               (0x24, "Czasowa 2EOL, resetowana zwarciem", 12),
	Alarm24H_NO                 (0x30, "Napadowa24H, NO", 13),
	Alarm24H_NC                 (0x31, "Napadowa24H, NC", 14),
	Alarm24H_NC_EOL             (0x33, "Napadowa24H, EOL NC", 15),
	Alarm24H_NO_EOL             (0x32, "Napadowa24H, EOL NO", 16),
	Alarm24H_NC_2EOL            (0x35, "Napadowa24H, 2EOL NC", 17),
	Alarm24H_NO_2EOL            (0x34, "Napadowa24H, 2EOL NO", 18),
	Arming_NO                   (0x40, "Uzbrajanie, aktywne zwarciem", 20),
	Arming_NC                   (0x41, "Uzbrajanie, aktywne rozwarciem", 21),
	Arming_NC_1EOL              (0x43, "Uzbrajenie EOL, aktywne rozwarciem", 22),
	Arming_NO_1EOL              (0x42, "Uzbrajenie EOL, aktywne zwarciem", 23),
	Arming_NC_2EOL              (0x45, "Uzbrajenie 2EOL aktywne rozwarciem", 24),
	Arming_NO_2EOL              (0x44, "Uzbrajanie 2EOL aktywne zwarciem", 25),
	Tracking_NO                 (0x50, "\u015aledz\u0105ca NO", 30),
	Tracking_NC                 (0x51, "\u015aledz\u0105ca NC", 31),
	Tracking_NO_1EOL            (0x52, "\u015aledz\u0105ca EOL aktywne zwarciem", 32),
	Tracking_NC_1EOL            (0x53, "\u015aledz\u0105ca EOL aktywne rozwarciem", 33),
	Tracking_NO_2EOL            (0x54, "\u015aledz\u0105ca 2EOL aktywne zwarciem", 34),
	Tracking_NC_2EOL            (0x55, "\u015aledz\u0105ca 2EOL aktywne rozwarciem", 35),
	AlarmLineArming_Remote_Manipulator(0x46, "Uzbrajanie z pilota lub manipulatora", 36),
	Unknown                     (0xFF, "Brak danych", 255);

	public int code;
	public String name;
	/**
	 * Ids are not contiguous; selectableValues relies on ids 0 to 18 covering Off through the
	 * 24-hour types.
	 */
	public int id;

	LineType(int code, String name, int id) {
		this.code = code;
		this.name = name;
		this.id = id;
	}

	public int getCode() {
		return code;
	}
	public String toString() {
		return name;
	}

	/**
	 * Linear search over all constants; an unmatched code such as 0x16 returns Unknown rather than
	 * null.
	 */
	public static LineType get(int c) {
		for (LineType m : LineType.values()) {
			if (m.code == c) {
				return m;
			}
		}
		return Unknown;
	}

    public static Vector<LineType> selectableValues(int index) { // zawieraja tylko te, ktore mozna wybrac z listy
        Vector<LineType> l = new Vector<LineType>();
        if(MAIN.isCA) {
            for(LineType type : values()) {
            	// Arming types (ids 20 to 25 and 36) are added only when index is 0; tracking
            	// types and Unknown are never added.
            	if(type.id >= 0 && type.id <= 18) { l.add(type); }
                else if(index == 0 && isArmingLine(type)) { l.add(type); }
            }

        } else {
            // Without the CA flag the list is fixed at these three entries, in this order.
            l.add(NO); l.add(NC); l.add(Off);
        }

        return l;
    }

    public static boolean isArmingLine(LineType type) {
    	if((type.code & 0xF0) == 0x40) return true; else return false;
   }

    public static boolean isTrackingLine(LineType type) {
        if((type.code & 0xF0) == 0x50) return true; else return false;
    }

    public static boolean isArmingLine(long code) {
        if((code & 0xF0) == 0x40) return true; else return false;
    }

    public static boolean isTrackingLine(long code) {
       if((code & 0xF0) == 0x50) return true; else return false;
    }

    public static boolean is24hLine(long code) {
        if((code & 0xF0) == 0x30) return true; else return false;
    }

    public static boolean isTimedLine(long code) {
        // Tests bit 5 set and bit 4 clear rather than the whole nibble: 0x25 has bit 5 set and bit
        // 4 clear and passes, while 0x35 has bit 4 set and fails.
        if(((code >> 5) & 1) == 1 && ((code >> 4) & 1) != 1) return true; else return false;
    }
}
