/*
 * Decodes one record read from a logger and renders it as Polish display text. The input array
 * holds an address word followed by eight body words. The constructor splits the body into
 * timestamp, index and event key, data, four extra words, and a packed word holding flags, ext and
 * a stored 16-bit checksum. newRecord picks the subclass from the body words, calcCRC checks the
 * stored checksum and caches the result, and getEvent, getInfo and getSystemStateInfo turn the
 * fields into captions chosen by the event key.
 */
package rep;

import codes.Event.Id;

import ctrl.MAIN;

import java.util.BitSet;

import util.CRC;
import util.Common;
import util.ContactId;
import util.RShelper;
import util.Time;
import util.XPrintF;

public class Record {
    /**
     * The eight body words, copied from bin[1..8]: timestamp, idx and key, data, extra1..extra4,
     * and the packed crc/flags/ext word.
     */
    public long[] raw;

    /**
     * First input word; getAddress and reportRaw print it as eight hex digits.
     */
    public long address;
    public long timestamp;

    /**
     * Body word 1: idx in the upper bits and the event key in the low byte.
     */
    public long idxid;
    public long idx;
    /**
     * Matched against Id.key to name the event; newRecord uses the same byte to choose
     * RecordReport.
     */
    public int key;
    /**
     * Event-specific parameter; getInfo reads it differently for each event kind.
     */
    public long data;

    /**
     * Stored checksum, bits 16..31 of raw[7]; calcCRC compares its own result with this value.
     */
    public long crc;

    public long crc1; // unused
    public long crc2; // unused

    /**
     * Full copy of the constructor input; getBin returns this array itself.
     */
    private long[] bin;

    /**
     * extra1 packs 3-bit input line states and extra2 packs status bits, voltage, current and
     * temperature, as read by getSystemStateInfo.
     */
    public long extra1;
    public long extra2;

    /**
     * extra3 and extra4 hold the remote frame read by ParseRemoteFrame and the data passed to
     * ContactId.
     */
    public long extra3;
    public long extra4;

    int ext;
    /**
     * Bits 8..15 of raw[7]; bit 0 picks the main or backup number in ExtendSmsInfo.
     */
    int flags;
    /**
     * Null until calcCRC first runs, then holds the cached comparison result.
     */
    protected Boolean crcOk = null;
    public Type type;

    /**
     * Scratch text filled by ParseRemoteFrame and ParseUserNumber during getInfo; null until one
     * of them runs.
     */
    String pilot;
    String funkcja;
    String vlowstring;
    String userNumber;
    int serial;
    int btn;

    int fun;
    int fre;

    int idxremote;
    int vlow;

    public enum Type {Event, Report}

    ;

    /**
     * @param bin - record from logger (internal format)
     */
    protected Record(long[] bin) {
        // Element copy, so later writes to the caller's array do not change getBin's result.
        this.bin = new long[bin.length];
        for (int i = 0; i < bin.length; i++) {
            this.bin[i] = bin[i];
        }

        // Needs the address plus eight body words, nine in all; on shorter input raw and type stay
        // null.
        if (bin.length < (2 + 7)) {
            XPrintF.xprintfn(Common.colorRed, "ERROR: Event constructor called with less then 5 words!");
            return;
        } else {
            // Input words past the ninth are ignored.
            raw = new long[8];
            for (int i = 0; i < 8; i++) {
                raw[i] = bin[i + 1];
            }

            address = bin[0];

            timestamp = raw[0];

            idxid = raw[1];
            // Example: idxid 0x00001234 gives idx 0x12 and key 0x34.
            idx = idxid >>> 8;
            key = (int) (idxid & 0xff);
            data = raw[2];

            extra1 = raw[3];
            extra2 = raw[4];

            extra3 = raw[5];
            extra4 = raw[6];


            // Layout of raw[7]: bits 0..7 ext, 8..15 flags, 16..31 crc. Example: 0xABCD0201 gives
            // crc 0xABCD, flags 0x02, ext 0x01.
            crc = (raw[7] >> 16) & 0xffff;
            ext = (int) (raw[7]) & 0xff;
            flags = ((int) (raw[7]) >> 8) & 0xff;
            this.type = Type.Event;
        }
    }

    public String getSystemStateInfo() {
        return getSystemStateInfo(extra1, extra2);
    }

    /**
     * Static so a caller can format a pair of state words without building a Record; the instance
     * overload passes extra1 and extra2.
     */
    public static String getSystemStateInfo(final long extra1, final long extra2) {

        // Bit n of the BitSet is bit n of extra2.
        BitSet bits = BitSet.valueOf(new long[]{extra2});

        String result = "<HTML><B>Stan wejść:</B><BR>";

        for (int i = 0; i < (MAIN.hasDialer ? 4 : 8) * 3; i += 3) {
            long res = (extra1 >> i) & 0x7;
            LineState state = LineState.getLineState((int) res);
            result += (i / 3 + 1) + ". " + state.getInternalName() + "<BR>";
        }

        result += "<B>Statusy:</B>";
        result += "<BR>1. " + (bits.get(0) ? "uzbrojony" : "nieuzbrojony");
        result += "<BR>2. " + (bits.get(1) ? "niski stan baterii" : "stan baterii normalny");
        result += "<BR>3. " + (bits.get(2) ? "wyjście 1 w stanie stałego wysterowania" : "wyjście 1 nie jest w stanie stałego wysterowania");
        result += "<BR>4. " + (bits.get(3) ? "wyjście 2 w stanie stałego wysterowania" : "wyjście 2 nie jest w stanie stałego wysterowania");
        result += "<BR>5. " + (bits.get(4) ? "tamper aktywny" : "tamper nieaktywny");
        result += "<BR>6. " + (bits.get(5) ? "zasygnalizowany brak zasilania AC" : "nie zasygnalizowany brak zasilania AC");
        result += "<BR>7. " + (bits.get(6) ? "numer własny skonfigurowany" : "numer własny nie jest skonfigurowany");
        result += "<BR>8. " + (bits.get(7) ? "nadajnik ma aktualny czas" : "nadajnik nie ma aktualnego czasu");
        result += "<BR><B>Napięcie zasilania: </B>";

        // Seven bits at 8..14 in 100 mV steps above 5000 mV, shown only when bit 15 (AC present)
        // is set. Example: 70 gives 12000 mV.
        int voltage = (int) ((extra2 >> 8) & 0x7F);

        result += bits.get(15) ? "zasilanie AC" : "brak zasilania AC";
        if (bits.get(15)) {
            result += " napięcie ";
            result += (voltage * 100) + 5000;
            result += " mV";
        }
        result += "<BR><B>Prąd z AC: </B>";

        // Bits 16..23 in 10 mA steps; example: 25 gives 250 mA.
        int current = (int) ((extra2 >> 16) & 0xFF);

        result += current * 10;
        result += " mA";

        result += "<BR><B>Temperatura: </B>";

        // Four bits at 24..27: 0 means below -10 °C, 15 means a measurement error, and 1..14 mean
        // a ten-degree band from -20+10r to -10+10r. Example: r = 3 gives 10 °C to 20 °C.
        int rawTemp = (int) ((extra2 >> 24) & 0xF);
        int lowTemp = -20 + rawTemp * 10;
        int highTemp = -10 + rawTemp * 10;

        String temperatureString = "";

        if (rawTemp == 0) {
            temperatureString += "poniżej -10 °C";
        } else if (rawTemp > 0 && rawTemp < 0xF) {
            temperatureString += "w zakresie od " + (lowTemp) + "°C do " + (highTemp) + "°C";
        } else {
            temperatureString += "BŁĄD POMIARU";
        }

        result += temperatureString;

        result += "</HTML>";

        return result;
    }

    /**
     * The checksum is computed at most once; later calls return the cached value.
     */
    public boolean crcOk() {
        if (crcOk == null) {
            calcCRC();
        }
        return crcOk;
    }

    public long[] getBin() {
        return bin;
    }

    protected void calcCRC() {
        // Chains CRC.calc over raw[0..6] from seed 0xffffffff, then over only the low half of
        // raw[7] (ext and flags), because the stored crc sits in its upper half.
        long crc = CRC.calc(0xffffffffL, raw[0]);
        crc = CRC.calc(crc, raw[1]);
        crc = CRC.calc(crc, raw[2]);

        crc = CRC.calc(crc, raw[3]);
        crc = CRC.calc(crc, raw[4]);

        crc = CRC.calc(crc, raw[5]);
        crc = CRC.calc(crc, raw[6]);

        crc = CRC.calc(crc, (raw[7] & 0x0000ffff));

        // Only the low 16 bits are kept, to match the width of the stored crc.
        crc = crc & 0x0000ffff;
        crcOk = new Boolean(crc == this.crc);
    }

    public boolean isEmpty() {
        // A body whose first four words are all ones counts as empty; newRecord runs the same test
        // on d[1..4] before construction.
        if (raw[0] == 0xffffffffL &&
                raw[1] == 0xffffffffL &&
                raw[2] == 0xffffffffL &&
                raw[3] == 0xffffffffL) {
            return true;
        } else {
            return false;
        }
    }

    public String getAddress() {
        return String.format("0x%08x", address);
    }

    public String getIndex() {
        // Empty records give blank strings here and in both timestamp getters, so unused slots
        // show no index or time.
        return isEmpty() ? "" : String.valueOf(idx);
    }

    public String getTimestamp() {
        if (isEmpty()) {
            return "";
        }
        return Time.secToLocalTimeDate(timestamp);
    }

    public String getUtcTimestamp() {
        if (isEmpty()) {
            return "";
        }
        return Time.secToUtcTimeDate(timestamp);
    }

    public String getEvent() {
        Id rid = null;

        // Linear scan of the Id values; the first one whose key matches wins, and no match gives
        // an empty name.
        for (Id id : Id.values()) {
            if (id.key == key) {
                rid = id;
                break;
            }
        }
        if (rid == null) {
            return "";
        }
        // Turns an enum name into display text. "___" must be replaced before "__", or a triple
        // would become "(" plus a space. Example: "A__B___" becomes "A(B)", and "$" becomes "/".
        return rid.getName().replace("___", ")").replace("__", "(").replace('_', ' ').replace('$', '/');
    }

    public String getInfo() {

        Id rid = null;

        for (Id id : Id.values()) {
            if (id.key == key) {
                rid = id;
                break;
            }
        }
        if (rid == null) {
            // Keys that match no Id are returned with this fixed label and no further decoding.
            return "NIEZNANY REKORD ";
        }

        String caption = "";
        String chStr = "";
        String lineDescription = "";


        // For line mute events the low 16 bits of data pick the source: 0..7 are inputs 1..8, 8
        // and 9 are outputs 1 and 2, and 10..17 are named sources. Other values leave the
        // description empty. Example: 9 gives "linia wyjściowa 2".
        if (rid == Id.Linia_aktywna_po_wyciszeniu || rid == Id.Linia_wyciszona) {
            long lineNum = data & 0xffff;
            if ((lineNum >= 0) & (lineNum < 8)) {
                lineDescription = "linia wejściowa " + (lineNum + 1);
            }
            if (lineNum == 8 || lineNum == 9) {
                lineDescription = "linia wyjściowa " + (lineNum - 7);
            }
            if (lineNum == 10) {
                lineDescription = "zasilanie";
            }
            if (lineNum == 11) {
                lineDescription = "bateria";
            }
            if (lineNum == 12) {
                lineDescription = "tamper";
            }
            if (lineNum == 13) {
                lineDescription = "malfunction";
            }
            if (lineNum == 14) {
                lineDescription = "inne";
            }
            if (lineNum == 15) {
                lineDescription = "linia uzbrajająca";
            }
            if (lineNum == 16) {
                lineDescription = "syrena";
            }
            if (lineNum == 17) {
                lineDescription = "manipulator";
            }
        }


        // bootloader events get no prefix
        if (rid != Id.Aktywacja_bootloadera &&
                rid != Id.Wyjście_z_bootloadera) {
            if (chStr.length() > 0) {
                caption += "ALARM, wys. przez " + chStr;
            } else {
                caption += "zdarzenie";
            }
            if (caption.length() > 0)
                caption += "; ";
        }


        // Bits 8..31 of the low data word form a mask of parameter groups, with mask bit 0 meaning
        // "Pozostałe". Example: data 0x00000301 gives mask 0x3, the first two groups, and channel
        // byte 0x01, CCH_COM.
        if (rid == Id.Zmiana_parametrów_konfiguracyjnych ||
                rid == Id.Automatyczny_zapis_konfiguracji) {
            caption += " Dotyczy parametrów z grup: ";
            BitSet param = BitSet.valueOf(new long[]{(data & 0xffffffffL) >> 8});
            if (param.get(0))
                caption += "Pozostałe, ";
            if (param.get(1))
                caption += "Ustawienie hasła, ";
            if (param.get(2))
                caption += "Wyłączenie hasła, ";
            if (param.get(3))
                caption += "Telefon programujący, ";
            if (param.get(4))
                caption += "Serwer SMS, ";
            if (param.get(5))
                caption += "Telefony użytkowników, ";
            if (param.get(6))
                caption += "Serwer IP, ";
            if (param.get(7))
                caption += "Wejścia, ";
            if (param.get(8))
                caption += "Kody zdarzeń, ";
            if (param.get(9))
                caption += "Raporty, ";
            if (param.get(10))
                caption += "Zmiana PINu, ";
            if (param.get(11))
                caption += "Weryfikacja numeru własnego, ";
            if (param.get(12))
                caption += "Numer własny, ";
            if (param.get(13))
                caption += "Sterowanie wyjściem, ";
            if (param.get(14))
                caption += "Zasilanie, ";
            if (param.get(15))
                caption += "Monitoring, ";
            if (param.get(16))
                caption += "Piloty, ";
            if (param.get(17))
                caption += "Manipulator, ";
            // Drops the last ", ". With no group bits set the caption keeps its trailing ": ".
            if (caption.endsWith(", ")) {
                caption = caption.substring(0, caption.length() - 2);
            }

            if (rid == Id.Zmiana_parametrów_konfiguracyjnych) { // show channel where request come fom
                // The low byte of data is a channel bitmask; only manual configuration changes
                // print it.
                BitSet channel = BitSet.valueOf(new long[]{data & 0x000000ff});
                caption += "   kanał zmiany: ";
                if (channel.get(0)) caption += "CCH_COM, ";
                if (channel.get(1)) caption += "CCH_TCP, ";
                if (channel.get(2)) caption += "CCH_UDP, ";
                if (channel.get(3)) caption += "CCH_NA, ";
                if (channel.get(4)) caption += "CCH_SMS, ";
                if (caption.endsWith(", ")) {
                    caption = caption.substring(0, caption.length() - 2);
                }
            }
        }
        // Both remote events call ParseRemoteFrame first, because the format reads the fields it
        // fills.
        if (rid == Id.getValueOf("Pilot_dodany")) {
            ParseRemoteFrame();
            caption += String.format("%s serial %d przycisk %d funkcja %s",
                    pilot, serial, btn, funkcja);
        } else if (rid == Id.getValueOf("Aktywacja_pilota")) {
            ParseRemoteFrame();
            caption += String.format("Użyty %s,%d przycisk %d funkcja %s, bateria %s",
                    pilot, serial, btn, funkcja, vlowstring);
        } else if (rid == Id.Uruchomienie_procedury_identyfikacji_numeru_własnego) {
            caption += "Specjalny tryb wejścia w procedurę ";
            // Data values other than 0 and 1 leave only the fixed prefix.
            if (data == 0)
                caption += "wejście manualne z przycisku";
            if (data == 1)
                caption += "wejście automatyczne w związku z brakiem numeru własnego";
        } else if (rid == Id.Weryfikacja_numeru_własnego) {

            caption += "Wysłano sms dot. rozpoznania numeru własnego ";
            if (data == 0)
                caption += "na stację odbiorczą";
            if (data == 1)
                caption += "do siebie";

        } else if (rid == Id.Wyjście_zdalnie_sterowane_1_aktywne ||
                rid == Id.Wyjście_zdalnie_sterowane_2_aktywne ||
                rid == Id.Wyjście_zdalnie_sterowane_1_nieaktywne ||
                rid == Id.Wyjście_zdalnie_sterowane_2_nieaktywne) {
            // Sets userNumber from data before it is printed.
            ParseUserNumber();
            caption += String.format("%s", userNumber);
        } else {
            if (rid == Id.Jamming_Stopped) {
                caption += String.format("Czas trwania jammingu: %d", data);
            } else if (rid == Id.Wprowadzono_Kod_rozbrajania$uzbrajania) {
                // Byte 0 of data selects arming when zero and disarming otherwise; byte 1 is the
                // user. Example: 0x0301 gives disarming by user 3.
                caption += String.format("Zmiana stanu na %s przez użytkownika %d",
                        (data & 0xff) == 0 ? "uzbrajanie" : "rozbrajania",
                        (data >> (1 * 8)) & 0xff);
            } else if (rid == Id.Manipulator_programowanie) {
                caption += Parse_M_programowanie();
            } else {
                // Event kinds without a case add nothing beyond the prefix built above.
                switch (rid) {
                    case Reset_systemu:
                        caption += resetInfo(data);
                        break;
                    case Zapis_konfiguracji:
                        // The configuration checksum is shown only when MAIN.fullControl is set.
                        if (MAIN.fullControl)
                            caption += String.format(" (CRC konf: %08x)", data);
                        break;
                    case Ustawienia_fabryczne:
                        caption += "Reset do ustawień fabrycznych";
                        break;
                    case Przestawienie_zegara:
                        caption += "Stary czas: " + Time.sec2TimeDate(data);
                        break;
                    case Reset_modemu:
                        caption += resetModemInfo(data);
                        break;
                    case Awaria:
                        // Bit 31 clear means the fault was raised and set means it was cleared.
                        // The full mask is printed, then a text for each of bits 1, 7, 8 and 9
                        // that is set.
                        caption += (data & 0x80000000L) == 0 ? "AWARIA SYSTEMU!" : "AWARIA SYSTEMU USUNIĘTA!";
                        caption += String.format(" maska: %08x", data);

                        caption += (data & 0x00000002) != 0 ? " Brak połączenia z serwerem UDP; " : "";

                        caption += (data & 0x00000080) != 0 ? " Powrót zasilania po zaniku zasilania; " : "";
                        caption += (data & 0x00000100) != 0 ? " Błąd konfiguracji nadajnika; " : "";
                        caption += (data & 0x00000200) != 0 ? " Brak możliwości zalogowania do sieci GSM; " : "";
                        break;
                    case Aktywacja_bootloadera:
                    case Wyjście_z_bootloadera:
                        caption += versionInfo(data & 0xff);
                        break;

                    case Linia_wyciszona:
                        // The upper 16 bits of data give the mute time in seconds, or in the next
                        // case the count of ignored events.
                        caption += lineDescription + ", wyciszona na " + ((data >> 16) & 0xffff) + "s; ";
                        break;

                    case Linia_aktywna_po_wyciszeniu:
                        caption += lineDescription + ", zignorowano " + ((data >> 16) & 0xffff) + " zdarzeń; ";
                        break;
                    case SMS_info:
                        // Assigns instead of appending, so the prefix built above is replaced.
                        caption = ExtendSmsInfo(data);
                        break;
                    case Contact_Id:
                        caption += ContactId.getCIDCompressedData(extra3, extra4);
                        break;
                    case Zmiana_wersji_firmware:
                        // The low byte of data is the new version and the next byte the previous
                        // one.
                        caption += versionInfo(data & 0xff) + " (poprzednia " + versionInfo((data >> 8) & 0xff) + ")";
                        break;

                    case Manipulator_błąd:
                        caption += "Brak komunikacji z klawiatura";
                        break;

                    case Manipulator_ok:
                        caption += "Powrót komunikacji z klawiatura";
                        break;

                    case Manipulator_Kod_pod_przymusem:
                        caption += "Wprowadzono kod pod przymusem";
                        break;

                    case Manipulator_Kod_błędny_kod:
                        caption += "Wprowadzono niepoprawny kod";
                        break;
                }
            }
        }

        return caption;
    }

    /**
     * The low byte of data selects the operation (0 deletes all users, 1 deletes one code, 2
     * programs one code) and byte 1 names the user.
     */
    private String Parse_M_programowanie() {
        String text = "";
        if ((data & 0xff) == 0) {
            text += String.format("Skasowanie wszystkich użytkowników");
        } else if ((data & 0xff) == 1) {
            text += String.format("Skasowanie kodu ");
            text += String.format("użytkownika %d", (data >> 8) & 0xff);
        } else if ((data & 0xff) == 2) {
            text += String.format("Zaprogramowanie kodu ");
            text += String.format("użytkownika %d", (data >> 8) & 0xff);
        } else {
            text += String.format("Błąd odczytu operacji!");
        }

        return text;
    }

    /**
     * Values 6..9 and anything above 19 fall through to the error text. Example: 12 gives user 3.
     */
    private void ParseUserNumber() {
//		0 - powrót automatyczny
        if (data == 0) {
            userNumber = "Powrót automatyczny";
        }
//		1 ... 3 - numer programujący
        else if (data >= 1 && data <= 3) {
            userNumber = "Aktywował numer programujący " + data;
        }
//		4 - numer administracyjny
        else if (data == 4) {
            userNumber = "Aktywował numer administracyjny";
        }
//		5 - dostęp nieograniczony
        else if (data == 5) {
            userNumber = "Dostęp nieograniczony";
        }
//		10 ... 19 - numer użytkownika
        else if (data >= 10 && data <= 19) {
            userNumber = "Aktywował użytkownik " + (data - 9);
        } else {
            userNumber = "nieznany numer (błąd)";
        }
    }

    private void ParseRemoteFrame() {
        // Layout of extra3: bits 0..7 remote index, 8..15 button, 16..23 function, bit 24 low
        // battery, 25..31 the fre field. extra4 is cut to an int serial.
        idxremote = (int) (extra3 & 0x000000FF);
        btn = ((int) (extra3 & 0x0000FF00)) >> 8;
        fun = ((int) (extra3 & 0x00FF0000)) >> 16;
        vlow = ((int) (extra3 & 0x01000000)) >> 24;
        fre = ((int) (extra3 & 0xFE000000)) >> 25;

        serial = ((int) extra4);

        // Debug output is written on each call, so on each getInfo for a remote event.
        RShelper.printfRS("RSdebug zmienna fre piloty:" + fre);
        if (vlow == 0) {
            vlowstring = "dobra";
        } else if (vlow == 1) {
            vlowstring = "słaba";
        } else {
            vlowstring = "nieznana wartość";
        }
        // The masked index is never negative; 0..5 are shown as "Pilot 1" to "Pilot 6".
        if (idxremote >= 0 && idxremote <= 5) {
            pilot = "Pilot " + Integer.toString(idxremote + 1);
        } else {
            pilot = "Pilot nieznany";
        }
        if (fun == 0) {
            funkcja = "brak funkcji";
        } else if (fun == 1) {
            funkcja = "napad";
        } else if (fun == 2) {
            funkcja = "ster. wyj1";
        } else if (fun == 3) {
            funkcja = "ster. wyj2";
        } else if (fun == 4) {
            funkcja = "zawsze uzbrajaj";
        } else if (fun == 5) {
            funkcja = "zawsze rozbrajaj";
        } else if (fun == 6) {
            funkcja = "zmiana uzb/rozb";
        } else {
            funkcja = "nieznana";
        }
    }

    /**
     * Treats data as the address of the alarm record and looks it up through Database.LocateAddr;
     * when it is not found, "..." is shown in place of its index and name.
     */
    public String ExtendSmsInfo(long data) {
        String s = "";

        s = s + String.format("Alarm idx: ");

        Record alarmRec = Database.LocateAddr(data);
        if (alarmRec != null)
            s = s + String.format("%d, \"%s\" ", alarmRec.idx, alarmRec.getEvent());
        else
            s = s + "... ";

        s = s + "wysłano na " + ((flags & 0x01) == 0 ? "główny" : "zapasowy") + " numer bazy.";
        return s;
    }

    /**
     * Bits 26..31 of reg each add a reset cause, and the low byte is the version. Example: 123
     * gives "1.23" and 5 gives "0.05".
     */
    public static String resetInfo(long reg) {
        String s = "";

        if ((reg & 0x04000000L) != 0) {
            s = s
                    + "pin RESET; ";
        }
        if ((reg & 0x08000000L) != 0) {
            s = s
                    + "włączenie/wyłączenie zasilania; ";
        }
        if ((reg & 0x10000000L) != 0) {
            s = s
                    + "programowy; ";
        }
        if ((reg & 0x20000000L) != 0) {
            s = s
                    + "niezależny watchdog; ";
        }
        if ((reg & 0x40000000L) != 0) {
            s = s
                    + "window watchdog; ";
        }
        if ((reg & 0x80000000L) != 0) {
            s = s
                    + "słabe zasilanie; ";
        }
        s = s + " wersja = ";
        s = s
                + String.format("%d.%d%d", (reg & 0xFF) / 100, (reg & 0xFF) % 100 / 10,
                (reg & 0xFF) % 10);
        return s;
    }

    /**
     * Formats reg as hundreds, then tens and units digits; callers mask it to a byte first.
     * Example: 205 gives "2.05".
     */
    public static String versionInfo(long reg) {
        String s = "";
        s = s + "wersja = ";
        s = s
                + String.format("%d.%d%d", reg / 100, reg % 100 / 10, reg % 10);
        return s;
    }

    /**
     * The raw value is always shown in parentheses; codes 0..12 add a RecordEvents text, and other
     * codes leave only the number.
     */
    public static String resetModemInfo(long data) {
        String s = "(" + data + ") ";
        switch ((int) data) {
            case 0:
                s += RecordEvents.MODEM_RST_UNKNOWN;
                break;
            case 1:
                s += RecordEvents.MODEM_RST_COMMAND;
                break;
            case 2:
                s += RecordEvents.MODEM_RST_REG_Q_RETRY_LIMIT;
                break;
            case 3:
                s += RecordEvents.MODEM_RST_STATUS_Q_RETRY_LIMIT;
                break;
            case 4:
                s += RecordEvents.MODEM_RST_OPER_Q_RETRY_LIMIT;
                break;
            case 5:
                s += RecordEvents.MODEM_RST_COM_ERR_RETRY_LIMIT;
                break;
            case 6:
                s += RecordEvents.MODEM_RST_CSEQ_COM_ERR_RETRY_LIMIT;
                break;
            case 7:
                s += RecordEvents.MODEM_RST_NO_CON_TIMEOUT;
                break;
            case 8:
                s += RecordEvents.MODEM_RST_CTRL_CON_FAIL_TIMEOUT;
                break;
            case 9:
                s += RecordEvents.MODEM_RST_READY_TO_SEND_SMS_TIMEOUT;
                break;
            case 10:
                s += RecordEvents.MODEM_RST_SETTINGS_CHANGED;
                break;
            case 11:
                s += RecordEvents.MODEM_RST_SETTINGS_CHANGED_DELAYED;
                break;
            case 12:
                s += RecordEvents.MODEM_RST_BATTERY_CURRENT_TEST;
                break;
        }
        return s;
    }

    /**
     * Calls crcOk(), so the checksum is computed here if it has not been already.
     */
    public String crcCaption() {
        return String.format("%s 0x%04x", crcOk() ? "ok" : "fail", this.crc);
    }

    public void reportRaw(boolean nl) {
        // nl decides only whether the hex dump ends with a newline; the key line after it never
        // adds one.
        XPrintF.xprintf("Record: @%08x: %08x %08x %08x %08x %08x %08x %08x %08x%s",
                address,
                raw[0], raw[1], raw[2], raw[3], raw[4], raw[5], raw[6], raw[7],
                nl ? "\n" : ""
        );

        XPrintF.xprintf("record id: " + key + " is: " + (this instanceof RecordReport ? " record report " : "record"));
    }

    /**
     * d has the constructor's layout. Empty bodies become RecordEmpty, the five alarm and
     * notification keys become RecordReport, and everything else a plain Record. d needs at least
     * five words before any length check runs.
     */
    public static Record newRecord(long[] d) {
        if (d[1] == 0xffffffffL &&
                d[2] == 0xffffffffL &&
                d[3] == 0xffffffffL &&
                d[4] == 0xffffffffL) {
            return new RecordEmpty(d);
        } else {
            // Same key byte the constructor takes from idxid: the low byte of body word 1.
            int key = (int) (d[2] & 0xff);
            if (key == Id.Wysyłka_alarmu_przez_GPRS.key ||
                    key == Id.Wysyłka_alarmu_przez_SMS.key ||
                    key == Id.Powiadomienie_grupy_użytk_1.key ||
                    key == Id.Powiadomienie_grupy_użytk_2.key ||
                    key == Id.Powiadomienie_grupy_użytk_3.key) {
                return new RecordReport(d);
            } else {
                return new Record(d);
            }
        }
    }
}
