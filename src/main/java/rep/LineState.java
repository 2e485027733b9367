/*
 * Maps numeric line-state codes to display names, and each constant may also carry an internal
 * name.
 */
package rep;

public enum LineState {
    Undefined(0, "Nieokre\u015blony"),
    Inactive(1, "Czuwanie", "Nieaktywny"),
	Alarm1(2, "Aktywne, zwarcie"),
	Alarm2(3, "Aktywne, rozwarcie"),
	Alarm3(4, "Aktywne, 2EOL zamkni\u0119te"),
	Alarm4(5, "Aktywne, 2EOL otwarte"),
	Alarm5(6, "Sabota\u017c, zwarcie"),
	Alarm6(7, "Sabota\u017c, rozwarcie"),
	Alarm7(10, "Zanik zasilania"),
	Alarm8(11, "Alarm akumulatora"),
	unknown(12, "NIEZNANY");

	public int code;
	public String name;
    public String internalName;

	LineState(int code, String name) {
		this.code = code;
		this.name = name;
        this.internalName = null;
	}

    LineState(int code, String name, String internalName) {
        this(code, name);
        this.internalName = internalName;
    }

    /**
     * Linear search over the constants; codes 8 and 9, and any other unlisted code, resolve to
     * unknown, and getLineState gives the same result.
     */
    public static LineState get(int c) {
		for (LineState m : LineState.values()) {
			if (m.code == c) {
				return m;
			}
		}
		return unknown;
	}

    public String getInternalName() {
        // Only Inactive sets an internal name, so every other state returns its display name.
        if(internalName == null) return name;	else return internalName;
    }

	public static LineState getLineState(int arg) {
		for (LineState lt : LineState.values()) {
			if (lt.code == arg) {
				return lt;
			}
		}
		return unknown;
	}
}
