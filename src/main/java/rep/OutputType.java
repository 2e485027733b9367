/*
 * Lists output modes with a numeric code, a Polish label and a flag for whether a duration can be
 * set; get maps a stored code back to a constant, and outputValues builds the selectable list
 * according to MAIN.isCA.
 */
package rep;

import ctrl.MAIN;

import java.util.Arrays;
import java.util.Vector;

public enum OutputType {
	Off						(0x00, "Wy\u0142\u0105czone"),
	Siren					(0x01, "Syrena", true),
	Armed					(0x02, "System uzbrojony (stan)"),
	Disarmed				(0x03, "System rozbrojony (stan)"),
	ArmingChanged			(0x04, "Zmiana stanu uzbrojenia (szczekni\u0119cie)", true),
	ExitDelay				(0x05, "Czas na wyj\u015bcie"),
	EntryDelay				(0x06, "Czas na rozbrojenie po wej\u015bciu"),
	Acknowledge				(0x07, "Potwierdzenie dostarczenia alarmu", true),
	RadioFault				(0x08, "Sygnalizacja awarii GSM"),
	GeneralFault			(0x09, "Sygnalizacja awarii systemu"),
	SirenArmingChanged		(0x0b, "Zmiana stanu uzbrojenia (szczekni\u0119cie) i syrena"),
	RemoteControlMonostabile(0x0c, "Zdalne sterowanie monostabilne"),
	RemoteControlBistabile	(0x0d, "Zdalne sterowanie bistabilne"),
	Mirror					(0x0f, "Lustrzana"),
	LowBat                  (0x10, "S\u0142aba bateria"),
	Assult                  (0x12, "Napad"),
	Sabotage                (0x13, "Sabota\u017c"),
	NoAck                   (0x14, "Awaria komunikacji"),
	OUT_JAMMING             (0x15, "Jamming"),
	Unknown					(0xFF, "Brak danych");

	public int code;
	public String name;
	/**
	 * Stays false for constants built with the two-argument constructor, so only Siren,
	 * ArmingChanged and Acknowledge allow a duration.
	 */
	public boolean durSettable; // czy mozna ustawic czas trwania

	OutputType(int code, String name) {
		this.code = code;
		this.name = name;
	}

	OutputType(int code, String name, boolean durSettable) {
		this.code = code;
		this.name = name;
		this.durSettable = durSettable;
	}

	public String toString() {
		return name;
	}

	/**
	 * Codes are not contiguous; values such as 0x0a or 0x11 match nothing and return Unknown.
	 */
	public static OutputType get(int c) {
		for (OutputType m : OutputType.values()) {
			if (m.code == c) {
				return m;
			}
		}
		return Unknown;
	}

    public static Vector<OutputType> outputValues() {
        Vector<OutputType> vec;
        if(MAIN.isCA) {
            // setSize drops the last declared constant, which is Unknown; adding a constant after
            // Unknown would drop that one and keep Unknown in the list.
            vec = new Vector<OutputType>(Arrays.asList(OutputType.values())); vec.setSize(vec.size() - 1);
        } else {
            vec = new Vector<OutputType>();
            // Without the CA flag only these six modes are offered, in this order.
            vec.add(Off); vec.add(RadioFault); vec.add(Mirror); vec.add(RemoteControlMonostabile);  vec.add(RemoteControlBistabile); vec.add(OUT_JAMMING);
        }
        return vec;
    }
	}
