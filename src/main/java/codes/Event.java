/*
 * Models one device event: a numeric key tied to an Id constant, the channels it may be sent on
 * and those enabled, a global enable flag, and one code per code page. The constructor copies the
 * given lists, marks a code slot available for each page any channel uses, and fills the code
 * strings. Channel state converts to and from an int bitmask whose bit 0 carries the enable flag.
 * Id can also find the Event objects held by MAIN.device, and getDeepCopy rebuilds an event
 * through the constructor.
 */
package codes;

import ctrl.MAIN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.Common;
import util.XPrintF;

public class Event {

    /**
     * Starts empty; the constructor replaces it with the name looked up for the key.
     */
    public String polishName = "";

    /**
     * Each constant's name is its display text and key is its numeric event code. The keys are not
     * contiguous, for example nothing between 0x0E and 0x12, so lookups scan values() rather than
     * index an array.
     */
    public static enum Id {
        Reset_systemu(0x01),
        Zapis_konfiguracji(0x02),
        Ustawienia_fabryczne(0x03),
        Przestawienie_zegara(0x04),
        Reset_ADC(0x05),
        Reset_modemu(0x06),
        Reset_procesora(0x07),
        Dostęp_administracyjny(0x08),
        Awaria(0x09),
        System_rozbrojony(0x0A),
        Uzbrajanie(0x0B),
        System_uzbrojony(0x0C),
        Czas_na_rozbrojenie(0x0D),
        System_sabotaż(0x0E),
        Aktywacja_bootloadera(0x12),
        Wyjście_z_bootloadera(0x13),
        Linia_wyciszona(0x14),
        Linia_aktywna_po_wyciszeniu(0x15),
        Test_okresowy(0x16),
        Test_niejawny(0x17),
        Wysyłka_alarmu_przez_GPRS(0x18),
        Wysyłka_alarmu_przez_SMS(0x19),
        Powiadomienie_grupy_użytk_1(0x1A),
        Powiadomienie_grupy_użytk_2(0x1B),
        Powiadomienie_grupy_użytk_3(0x1C),
        Syrena_aktywny(0x1E),
        Syrena_nieaktywny(0x1F),
        Brak_zasilania(0x28),
        Powrót_zasilania(0x29),
        Alarm_braku_zasilania(0x2A),
        Powrót_z_alarmu_zasilania(0x2B),
        Niski_stan_baterii(0x2C),
        Stan_baterii_ok(0x2D),
        Sabotaż_aktywny(0x2E),
        Sabotaż_nieaktywny(0x2F),
        Wejście_1_aktywne(0x32),
        Wejście_1_nieaktywne(0x33),
        Wejście_1_sabotaż(0x34),
        Wejście_2_aktywne(0x37),
        Wejście_2_nieaktywne(0x38),
        Wejście_2_sabotaż(0x39),
        Wejście_3_aktywne(0x3C),
        Wejście_3_nieaktywne(0x3D),
        Wejście_3_sabotaż(0x3E),
        Wejście_4_aktywne(0x41),
        Wejście_4_nieaktywne(0x42),
        Wejście_4_sabotaż(0x43),
        Wejście_5_aktywne(0x46),
        Wejście_5_nieaktywne(0x47),
        Wejście_5_sabotaż(0x48),
        Wejście_6_aktywne(0x4B),
        Wejście_6_nieaktywne(0x4C),
        Wejście_6_sabotaż(0x4D),
        Wejście_7_aktywne(0x50),
        Wejście_7_nieaktywne(0x51),
        Wejście_7_sabotaż(0x52),
        Wejście_8_aktywne(0x55),
        Wejście_8_nieaktywne(0x56),
        Wejście_8_sabotaż(0x57),
        Wyjście_1_aktywne(0x5A),
        Wyjście_1_nieaktywne(0x5B),
        Wyjście_2_aktywne(0x5F),
        Wyjście_2_nieaktywne(0x60),
        Piloty_skasowane(0x64),
        Pilot_dodany(0x65),
        Aktywacja_pilota(0x66),
        Uzbrojenie_pilotem(0x67),
        Rozbrojenie_pilotem(0x68),
        Alarm_z_pilota(0x69),
        Wyjście_zdalnie_sterowane_1_aktywne(0x6A),
        Wyjście_zdalnie_sterowane_1_nieaktywne(0x6B),
        Wyjście_zdalnie_sterowane_2_aktywne(0x6C),
        Wyjście_zdalnie_sterowane_2_nieaktywne(0x6D),
        Awaria_akumulatora(0x6E),
        Powrót_akumulatora(0x6F),
        SMS_info(0x80),
        Zmiana_parametrów_konfiguracyjnych(0x81),
        Automatyczny_zapis_konfiguracji(0x82),
        Contact_Id(0x83),
        Zmiana_wersji_firmware(0x84),
        Uruchomienie_procedury_identyfikacji_numeru_własnego(0x85),
        Weryfikacja_numeru_własnego(0x86),
        Wykonenie_funkcji_SMSowej_przez_klienta(0x87),
        Brak_łączności_z_serwerem(0x88),
        Powrót_łączności_z_serwerem(0x89),
        Bateria_wyłączona(0x8A),
        Bateria_włączona(0x8B),
        Powrót_z_sabotażu(0x8C),
        Napad_pilot(0x8D),
        Wejście_w_tryb_programowania_pilotów(0x8E),
        Wyjście_z_trybu_programowania_pilotów(0x8F),
        Awaria_linii_telefonicznej(0x90),
        Powrót_linii_telefonicznej(0x91),
        Jamming_Detected(0x92),
        Jamming_Stopped(0x93),
        Alarm_medyczny(0x94),
        Alarm_napadowy(0x95),
        Alarm_przeciwpożarowy(0x96),
        Wprowadzono_Kod_rozbrajania$uzbrajania(0x97),
        Manipulator_programowanie(0x98),
        Manipulator_błąd(0x99),
        Manipulator_ok(0x9A),
        Manipulator_Kod_pod_przymusem(0x9B),
        Manipulator_Kod_błędny_kod(0x9C),
        Manipulator_sabotaż(0x9D),
        Powrót_z_sabotażu_manipulatora(0x9E)
        ;

        public final int key;

        /**
         * Matches the raw constant name, ignoring case, so "reset_systemu" finds Reset_systemu.
         * The spaced text from getName ("Reset systemu") does not match. Returns null for null or
         * an unknown name instead of throwing as valueOf would.
         */
        public static Id getValueOf(String name) {
            if (name == null) return null;
            for (Id eId : Id.values()) {
                if (name.equalsIgnoreCase(eId.name())) return eId;
            }
            return null;
        }

        private Id(int key) {
            this.key = key;
        }
        /**
         * Linear scan by key; returns null for a key with no constant, such as 0x0F. setKey then
         * stores that null as the event's id.
         */
        public static Id get(int key){
            for (Id eId : Id.values()) {
                if(eId.key==key){
                    return eId;
                }
            }
            return null;
        }

        /**
         * Returns the first event in the device's current list whose key equals this constant's
         * key, or null. Depends on MAIN.device being set up.
         */
        public Event getEvent() {
            for (Event event : MAIN.device.getEvents()) {
                if (event.getKey() == this.key) return event;
            }
            return null;
        }
        /**
         * Same search by raw key, so it also finds events whose key has no Id constant.
         */
        public static Event getEventForKey(int key) {
            for (Event event : MAIN.device.getEvents()) {
                if (event.getKey() == key) return event;
            }
            return null;
        }


        /**
         * Turns underscores into spaces, e.g. Wejście_1_aktywne becomes "Wejście 1 aktywne"; the
         * '$' in Wprowadzono_Kod_rozbrajania$uzbrajania is kept.
         */
        public String getName() {
            return name().replace("_", " ");
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    ;

    // Fields
    private int key = -1;
    /**
     * Null when the key has no Id constant.
     */
    public Id id;
    private boolean enabled;

    // Statics and Consts
    public static final int BLANK_KEY = -1;
    /**
     * Bit 0 is the event's global enable flag, and bits 1 to 7 are per-channel masks.
     * CH_ID_MASK_ALL leaves out LAN, PSTN and bit 0: 2|4|32|64|128 = 230.
     */
    public static final int
            CH_ID_MASK_NULL = 0,
            CH_GLOBAL_ENABLE_MASK = 1 << 0,
            CH_ID_MASK_BASE_GPRS = 1 << 1,
            CH_ID_MASK_BASE_SMS = 1 << 2,
            CH_ID_MASK_BASE_LAN = 1 << 3,
            CH_ID_MASK_BASE_PSTN = 1 << 4,
            CH_ID_MASK_USERG1_SMS = 1 << 5,
            CH_ID_MASK_USERG2_SMS = 1 << 6,
            CH_ID_MASK_USERG3_SMS = 1 << 7,

    CH_ID_MASK_BASE_GPRS_SMS = (CH_ID_MASK_BASE_GPRS | CH_ID_MASK_BASE_SMS),
            CH_ID_MASK_ALL = CH_ID_MASK_BASE_GPRS | CH_ID_MASK_BASE_SMS
                    | CH_ID_MASK_USERG1_SMS | CH_ID_MASK_USERG2_SMS | CH_ID_MASK_USERG3_SMS;

    /**
     * A page's idx selects its slot in codes, so CODE_PAGES order (0, 1) must match the order of
     * the codes array.
     */
    public static final CodePage BASE_PAGE = new CodePage(0, CodePage.Type.UINT16);
    public static final CodePage USER_PAGE = new CodePage(1, CodePage.Type.STRING);
    public static final List<CodePage> CODE_PAGES = Arrays.asList(
            BASE_PAGE,
            USER_PAGE
    );

    public static final int TOTAL_CODE_PAGES = CODE_PAGES.size();
    /**
     * Both slots start with empty strings; the constructor marks a slot available when some
     * channel uses its page.
     */
    public Code[] codes = {
            new Code(BASE_PAGE, "", false),
            new Code(USER_PAGE, "", false)
    };

    /**
     * Fixed at construction. setChEnabled only adds channels found here.
     */
    private final List<Channel> chsAvailable;
    private List<Channel> chsEnabled = new ArrayList<Channel>();

    /**
     * One-shot: key starts at BLANK_KEY, so the constructor's call succeeds and any later call
     * throws IllegalAccessError.
     */
    public Event setKey(int key) {
        if (this.key != BLANK_KEY) throw new IllegalAccessError("Cannot change non blank event id!");
        this.key = key;
        this.id = Id.get(key);
        return this;
    }

    public int getKey() {
        return key;
    }

    public String getPolishName() {
        return polishName;
    }

    /**
     *     chsAvailable Trx Ch List
     *     chsEnabled Enabled Ch List (default all)
     *     codeStrs Enabled global passwords (max 2)
     * @param key
     * @param chsAvailable
     * @param chsEnabled
     * @param codeStrs
     */
    public Event(int key, List<Channel> chsAvailable, List<Channel> chsEnabled, String[] codeStrs) {
        polishName = GARTDefaultDevice.DefaultEventsNames.getNameFromId(key);
        setKey(key);
        // A null list becomes empty, so isTrx is false and no code page is marked available. The
        // parameter is reassigned so the loop below can iterate it.
        if (chsAvailable == null) {
            this.chsAvailable = chsAvailable = new ArrayList<Channel>();
        } else {
            this.chsAvailable = new ArrayList<Channel>(chsAvailable);
        }
        // Each channel marks the code slot of its own page; channels that share a page mark the
        // same slot again.
        for (Channel ch : chsAvailable) {
            this.codes[ch.getCodePage().idx].setAvailable();
        }
        // A null enabled list defaults to every available channel, and the enable flag follows
        // whether the list is non-empty. With GPRS and SMS available: null gives both enabled and
        // the flag true, while an empty list gives the flag false.
        if (chsEnabled == null) {
            this.chsEnabled = chsEnabled = new ArrayList<Channel>(chsAvailable);
        } else {
            this.chsEnabled = new ArrayList<Channel>(chsEnabled);
        }
        setEnabled(!chsEnabled.isEmpty());
        // Strings are assigned by index, and at most TOTAL_CODE_PAGES (2) are used. Extra entries
        // are ignored, and a shorter array leaves later codes empty.
        if (codeStrs != null) {
            for (int i = 0; i < Math.min(codeStrs.length, TOTAL_CODE_PAGES); i++) {
                this.codes[i].forceSetStr(codeStrs[i]);
            }
        }
    }

    /**
     * Checks if there is any available transmission channel.
     */
    public boolean isTrx() {
        return !this.chsAvailable.isEmpty();
    }

    public boolean isCodePagePresent(CodePage page) {
        return getCodeFromPage(page).isAvailable();
    }

    public List<Integer> getCodeBitesFromPage(CodePage page) {
        return Common.bitesForString(getCodeFromPage(page).getStr());
    }

    /**
     * Only the upper bound is checked; pages come from the two static constants.
     */
    public Code getCodeFromPage(CodePage page) {
        if (page.idx < codes.length) {
            return codes[page.idx];
        } else throw new IllegalArgumentException(String.format("Page idx %d >= codes.length", page.idx));
    }

    public CodePage.Type getCodePageType(int pageIdx) {
        if (pageIdx < codes.length) {
            return CODE_PAGES.get(pageIdx).type;
        } else throw new IllegalArgumentException(String.format("Page index out of range", pageIdx));
    }

    /**
     * ORs the masks of the enabled channels and adds bit 0 when the event is enabled. For example,
     * GPRS and SMS enabled with the flag set gives 2|4|1 = 7.
     */
    public int getChsEnabledBint() {
        int chsEnabledBint = 0;
        for (Channel ch : chsEnabled) {
            chsEnabledBint |= ch.getMask();
        }
        if (enabled) {
            chsEnabledBint |= CH_GLOBAL_ENABLE_MASK;
        }
        return chsEnabledBint;
    }

    /**
     * Inverse of getChsEnabledBint, but only available channels are checked, so bits for other
     * channels are dropped. Bit 0 sets the flag independently of the channel list. For example, 7
     * with only GPRS available gives chsEnabled [GPRS] and the flag true.
     */
    public void setChsEnabledFromBint(int bint) {
        chsEnabled.clear();
        for (Channel ch : chsAvailable) {
            if ((bint & ch.getMask()) != 0) {
                setChEnabled(ch, true);
            }
        }
        setEnabled((bint & CH_GLOBAL_ENABLE_MASK) != 0);
    }

    /**
     * Returns the internal list itself, so callers that modify it change this event.
     */
    public List<Channel> getChsAvailable() {
        return chsAvailable;
    }

    public List<Channel> getChsEnabled() {
        return chsEnabled;
    }

    /**
     * Pages are compared by identity, so only the slot built with USER_PAGE (codes[1]) is changed.
     */
    public void setUserCode(String userCode) {
        for (Code code : codes) {
            if (code.page == USER_PAGE) {
                code.setStr(userCode);
            }
        }
    }

    public boolean isChAvailable(Channel ch) {
        return getChsAvailable().contains(ch);
    }

    public boolean isChEnabled(Channel ch) {
        return getChsEnabled().contains(ch);
    }

    /**
     * Returns false only when the channel is unavailable, and true even if nothing changed. Never
     * adds duplicates and never touches the global enable flag.
     */
    public boolean setChEnabled(Channel ch, boolean newState) {
        if (!isChAvailable(ch)) return false;
        if (newState) {
            if (!isChEnabled(ch)) {
                chsEnabled.add(ch);
            }
        } else {
            if (isChEnabled(ch)) {
                chsEnabled.remove(ch);
            }
        }
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Unlike getChsEnabledBint, bit 0 is never set here.
     */
    public int getChsAvailableBint() {
        int chsAvailableBint = 0;
        for (Channel ch : chsAvailable) {
            chsAvailableBint |= ch.getMask();
        }
        return chsAvailableBint;
    }

    public List<Integer> getCodeBintsForChannel(Channel ch) {
        return getCodeBitesFromPage(ch.getCodePage());
    }

    /**
     * Passed as the first argument to every xtprintf call in printShort.
     */
    public boolean PRINT_INFO = false;

    /**
     * Print Info of an event. If page to print is null, prints both code pages.
     *
     * @param pageToPrint null or specified code page. Present pages are separated by comma, absent ones print "-"
     */
    public void printShort(CodePage pageToPrint) {
        XPrintF.xtprintf(PRINT_INFO, "e(%d)c[", key);
        boolean comma = false;
        List<CodePage> pages;
        // Output looks like "e(22)c[1234-]": each value from the page's code is printed as two hex
        // digits. A comma is printed only before a present page that follows another present page,
        // and an absent page prints "-" with no separator.
        if (pageToPrint == null) {
            pages = CODE_PAGES;
        } else {
            pages = Arrays.asList(pageToPrint);
        }
        for (CodePage page : pages) {
            if (isCodePagePresent(page)) {
                if (comma) XPrintF.xtprintf(PRINT_INFO, ",");
                comma = true;
                for (Integer i : getCodeBitesFromPage(page)) {
                    XPrintF.xtprintf(PRINT_INFO, "%02x", i);
                }
            } else {
                XPrintF.xtprintf(PRINT_INFO, "-");
            }
        }
        XPrintF.xtprintf(PRINT_INFO, "]");
    }

    /**
     * The channel lists are copied, but the Channel objects are shared with this event. polishName
     * and code-slot availability are derived again from the key and the channels.
     */
    public Event getDeepCopy() {
        int key = this.key;
        List<Channel> chsAvailable = new ArrayList<Channel>(this.chsAvailable);
        List<Channel> chsEnabled = new ArrayList<Channel>(this.chsEnabled);
        // Only two slots are copied, which matches TOTAL_CODE_PAGES.
        String[] codesString = {
                new String(this.codes[0].getStr()),
                new String(this.codes[1].getStr())
        };

        Event event = new Event(key, chsAvailable, chsEnabled, codesString);
        // The constructor sets the flag from whether the channel list is empty, which can differ
        // from this event's flag. For example, after setChsEnabledFromBint with bit 0 clear,
        // channels stay enabled but the flag is false, so it is copied explicitly.
        event.setEnabled(isEnabled());
        return event;

    }

}
