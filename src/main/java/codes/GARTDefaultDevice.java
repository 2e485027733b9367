package codes;

import codes.Param.EditType;
import codes.Param.Type;
import ctrl.MAIN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.Settings;

/**
 * Default definition of the GART device: 8 input lines, 2 outputs, no power outputs, plus its
 * default event list and its two parameter tables. createDevice puts these together into a Device.
 */
public class GARTDefaultDevice {
	private static final String DEVICE_NAME = "GART";

	/**
	 * Matches the eight input event triples (ids 50 to 87) in DefaultEventsNames and in the module
	 * branch of createDefaultEvents. Dialer builds create events for only the first 4 inputs.
	 */
	private static final int INPUT_LINES = 8;
	private static final int OUTPUT_LINES = 2;
	private static final int PWR_OUTPUT_LINES = 0;
	public static final boolean KEELOQ = false;

	/**
	 * Maps each event id to its Polish display name. Each id appears once, and declaration order
	 * has no effect on lookup. The lookup covers every known id, whether or not
	 * createDefaultEvents enables that event for the current build.
	 */
	public enum DefaultEventsNames {
		SYSTEM_RESET(1, "Reset systemu"),
		CONFIGURATION_CHANGE(2, "Zapis konfiguracji"),
		ADMIN_ACCESS(8, "Dostęp administracyjny"),
		INPUT1_ACTIVE(50, "Wejście 1 aktywne"),
		INPUT1_INACTIVE(51, "Wejście 1 nieaktywne"),
		INPUT1_MALFUNCTION(52, "Wejście 1 sabotaż"),
		INPUT2_ACTIVE(55, "Wejście 2 aktywne"),
		INPUT2_INACTIVE(56, "Wejście 2 nieaktywne"),
		INPUT2_MALFUNCTION(57, "Wejście 2 sabotaż"),
		INPUT3_ACTIVE(60, "Wejście 3 aktywne"),
		INPUT3_INACTIVE(61, "Wejście 3 nieaktywne"),
		INPUT3_MALFUNCTION(62, "Wejście 3 sabotaż"),
		INPUT4_ACTIVE(65, "Wejście 4 aktywne"),
		INPUT4_INACTIVE(66, "Wejście 4 nieaktywne"),
		INPUT4_MALFUNCTION(67, "Wejście 4 sabotaż"),
		INPUT5_ACTIVE(70, "Wejście 5 aktywne"),
		INPUT5_INACTIVE(71, "Wejście 5 nieaktywne"),
		INPUT5_MALFUNCTION(72, "Wejście 5 sabotaż"),
		INPUT6_ACTIVE(75, "Wejście 6 aktywne"),
		INPUT6_INACTIVE(76, "Wejście 6 nieaktywne"),
		INPUT6_MALFUNCTION(77, "Wejście 6 sabotaż"),
		INPUT7_ACTIVE(80, "Wejście 7 aktywne"),
		INPUT7_INACTIVE(81, "Wejście 7 nieaktywne"),
		INPUT7_MALFUNCTION(82, "Wejście 7 sabotaż"),
		INPUT8_ACTIVE(85, "Wejście 8 aktywne"),
		INPUT8_INACTIVE(86, "Wejście 8 nieaktywne"),
		INPUT8_MALFUNCTION(87, "Wejście 8 sabotaż"),
		SYSTEM_DISARMED(10, "System rozbrojony"),
		SYSTEM_ARMED(12, "System uzbrojony"),
		ARMING_MALFUNCTION(14, "System sabotaż"),
		PERIODIC_TEST(22, "Test okresowy"),
		ALARM_ACTIVE(30, "Syrena aktywny"),
		ALARM_INACTIVE(31, "Syrena nieaktywny"),
		MAINS_FAILURE_ACTIVE(42, "Alarm braku zasilania"),
		MAINS_FAILURE_INACTIVE(43, "Powrót z alarmu zasilania"),
		BATTERY_LOW_ACTIVE(44, "Niski stan baterii"),
		BATTERY_LOW_INACTIVE(45, "Stan baterii ok"),
		TAMPER_ACTIVE(46, "Sabotaż aktywny"),
		TAMPER_INACTIVE(47, "Sabotaż nieaktywny"),
		CONTACT_ID(131, "ContactID"),
		MALFUNCTION_END(140, "Powrót z sabotażu"),
		ALARM_Panic(141, "Napad pilot"),
		Remote_Activated(102, "Aktywacja pilota"),
		E_DialerLineFault(144, "Awaria linii telefonicznej"),
		E_DialerLineReturn(145, "Powrót linii telefonicznej"),
		E_BatteryFailureActive(110, "Awaria akumulatora"),
		E_BatteryFailureInactive(111, "Powrót awarii akumulatora"),
		UPGRADE_FIRMWARE(132, "Aktualizacja firmware"),
		E_JammingDetected(146, "Jamming Detected"),
		E_JammingStopped(147, "Jamming Stopped"),
		E_FireAlarm(150, "Alarm przeciwpożarowy(M)"),
		E_StressAlarm(149, "Alarm napadowy(M)"),
		E_MedicalAlarm(148, "Alarm medyczny(M)"),
		E_KeyboardCode(151, "Wprowadzono kod rozbr/uzbr(M)"),
		E_KeyboradForeceCode(155, "Wprowadzono kod pod przymusem(M)"),
		E_KeyboardTamper(157, "Sabotaż manipulatora(M)"),
		E_KeyboardTamperReturn(158, "Powrót z sabotażu manipulatora(M)");

		private int id;
		private String polishName;

		/**
		 * Both fields are set only here and never reassigned, so each constant keeps one fixed id
		 * and name.
		 */
		private DefaultEventsNames(int id, String polishName) {
			this.id = id;
			this.polishName = polishName;
		}

		/**
		 * Linear scan over all constants. An id that no constant uses returns the fixed fallback
		 * text rather than null.
		 */
		public static String getNameFromId(int id) {
			for (DefaultEventsNames eventName : values()) {
				if (eventName.id == id)
					return eventName.polishName;
			}
			return "NIEZNANE ZDARZENIE";
		}
	}

	/**
	 * This one list instance is given to every default event. Arrays.asList returns a fixed-size
	 * list, so add or remove on it throws UnsupportedOperationException.
	 */
	public static final List<Channel> DEFA_CH = Arrays.asList(Channel.BASE_GPRS, //Base
			Channel.BASE_SMS, //Base
			Channel.USERG1_SMS, //User
			Channel.USERG2_SMS, //User
			Channel.USERG3_SMS); //User

	private static final List<Channel> GPRS_CH = Arrays.asList(Channel.BASE_GPRS); //Base
	/**
	 * Shared by every default event, with the same fixed-size rule as DEFA_CH.
	 */
	private static final List<Channel> GPRS_OR_SMS_CH = Arrays.asList(Channel.BASE_GPRS, Channel.BASE_SMS); //Base

	/**
	 * Replaced on each createDevice call, never appended to.
	 */
	private List<Event> events = new ArrayList<Event>();
	private List<Param> params = new ArrayList<Param>();
	private List<Param> paramsRO = new ArrayList<Param>();

	/**
	 * Appends to the instance lists params and paramsRO, so every call adds the full set again.
	 * The Device built after the call receives both lists.
	 */
	private void defineParams() {
		params.addAll(Arrays.asList(
				new Param(".UndefinedParam"),
				new Param("deviceId", Type.UINT32), //id urzadzenia
				new Param("deviceName", Type.STRING, "STR_DEV_NAME_LEN"), //nazwa urzadzenia
				new Param("!RtcSec", Type.UINT32),
					new Param(".testTrigger", Type.UINT32), //[debug]for manual trigger test with desired input
					new Param(".testParam", Type.UINT32), //[debug]test free parameter
				new Param("adc.lvl.shortLo_mV", Type.UINT16, 4000), //dzielnik4k7 - poziom ADC do zwarcia linii
				new Param("adc.lvl.shortHi_mV", Type.UINT16, 4000),
				new Param("adc.lvl.breakLo_mV", Type.UINT16, 4000),
				new Param("adc.lvl.breakHi_mV", Type.UINT16, 4000),
				new Param("adc.lvl.eolLo_mV", Type.UINT16, 4000),
				new Param("adc.lvl.eolHi_mV", Type.UINT16, 4000),
				new Param("adc.lvl.batLo_mV", Type.UINT16, 15000), //[mV]
				new Param("adc.lvl.batHi_mV", Type.UINT16, 15000), //[mV]
				new Param("adc.timedInputsSens_ds", Type.UINT16, 1, 600, EditType.div10),
				new Param("!adc.lvl.eolResistors_hW", Type.UINT8, 100), //[h#]rezystory EOL * 2 peka
				new Param("sys.armingDelay_s", Type.UINT16, 1, 600), //[s] opozniony czas uzbrojenia
				new Param("sys.disarmingDelay_s", Type.UINT16, 1, 600), //[s] opozniony czas rozbrojenia

				//rf/power
				new Param(".power.targetVdc_mV", Type.UINT16, 12000, 14000), //[mV] wartosc adc dc po dzielniku R14/R15
				new Param("power.batTestPeriod_m", Type.UINT16, 5, 24 * 60), //[m] interwal miedzy testami akumulatora
				new Param("power.maxCurrent_mA", Type.UINT16, 250, 2000), //[mA] prog dla buzzera
				new Param("power.noAccAlarmDelay_s", Type.UINT16, EditType.hms), //[s] czas po ktorym nastepuje alarm braku zasilania
				new Param("power.accAlarmReturnDelay_s", Type.UINT16, EditType.hms), //[s] czas po ktorym jest potwierdzony powrot zasilania - odwolanie buzzera
				new Param("power.noAccRecordDelay_s", Type.UINT16, EditType.hms), //[s] czas po ktorym jest zapisywany braku zasilania do bazy zdarzen
				new Param("power.accReturnRecordDelay_s", Type.UINT16, EditType.hms), //[s] czas po ktorym jest zapisywany powrot zasilania do bazy zdarzen

				//LINE
				new Param("adc.line[1].type", Type.UINT8, 8),
				new Param("adc.line[7+1].type", Type.UINT8, 6), //manipulator
				new Param("adc.line[8].delay_ds", Type.UINT32, EditType.div10),
				//OUTPUT
				new Param("output[2].type", Type.UINT8, 11), //tylko ostatnie 2 wyjscia moga miec definiowalne typy
				new Param("output[2].duration_ms", Type.UINT32, EditType.div1000), //czsas trwania pulsu na wyjsciu przekaznikowym - uzywane dla wyjsc typu modem, reset

				//NTC
				new Param("power.ct[8].temp_dC", Type.INT16, -500, 1500), //wartosc progu [dC] dzialania czujnika temperatury
				new Param("power.ct[8].current_mA", Type.UINT16, 250, 2000), //[mA] - 2A
				new Param("power.ctCnt", Type.UINT8, 8), //liczba czujnikow podlaczonych do SPG

				new Param("sys.hiddenTestInterval_e", Type.UINT8, 3),
				new Param("sys.testInterval_s", Type.UINT32, 600000, EditType.hms), //[s]

				new Param("pinCode", Type.UINT32, EditType.pinRed),

				new Param("modem.udpServer1IP", Type.UINT32, EditType.ip), //serwer udp alarmowy
				new Param("modem.udpServer2IP", Type.UINT32, EditType.ip), //serwer udp alarmowy
				new Param("modem.udpServer1Port", Type.UINT16), // serwer udp alarmowy
				new Param("modem.udpServer2Port", Type.UINT16), // serwer udp alarmowy
				new Param("modem.controlServerIP", Type.UINT32, EditType.ip), // serwer udp control
				new Param("modem.controlServerPort", Type.UINT16), // serwer udp control

				new Param("modem.udpServer1Domain", Type.STRING, "DOMAIN_ADDRESS_LEN"),
				new Param("modem.udpServer2Domain", Type.STRING, "DOMAIN_ADDRESS_LEN"),
				new Param("modem.controlServerDomain", Type.STRING, "DOMAIN_ADDRESS_LEN"),

				//8-fazowe przypisanie telefonow do grup [3b] 0-all,1-err,2-test,3-LINE1,4-LINE2,5-mng...
				new Param("modem.phoneToGroupMap", Type.UINT32),
				//wolne (PATIENCE_MODE - maska kanalow zapisanych telefonow)
				new Param("modem.reserved1", Type.UINT32),
				//wolne (PATIENCE_MODE - recence, priority)
				new Param("modem.reserved2", Type.UINT32),

				new Param("modem.ctrlTimeout_s", Type.UINT16), //[s]timeout sesji TCP - zgodny z timerem NOP servera
				new Param("modem.confCtrlTimeout_s", Type.UINT16), //[s]timeout bezczynnosci konfiguracji

				new Param("modem.alarmSpamLimitValue_n", Type.UINT8), //[n]maksymalna liczba alarmow wyslanych do jednego odbiorcy zanim nastapi blokada WYSYLKI LOKALNIE!
				new Param("modem.alarmSpamLimitWindow_m", Type.UINT16), //[min]okno czasu aktywnego blokowania alarmow
				new Param("modem.alarmSpamLimitBlackout_m", Type.UINT16), //[min]czas blokady po przekroczeniu limitu (liczony tez po przekroczeniu okna, kasowany po upływie okna)
				new Param("modem.alarmSpamLimitGlobal_n", Type.UINT16), //[n]globalny parametr alarmow - im wiekszy, tym blokada serwera zadziala sie wyzej niz (oraniczenie[#telefonow]*modem.alarmSpamLimitValue) => zwieksza limit bo serwer tez liczy alarmy do kazdego nr osobno!

				new Param("modem.smsSpamLimitValue_n", Type.UINT8), //[n]maksymalna liczba sms wyslanych do jednego odbiorcy zanim nastapi blokada WYSYLKI LOKALNIE!
				new Param("modem.smsSpamLimitWindow_m", Type.UINT16), //[min]okno czasu aktywnego blokowania sms
				new Param("modem.smsSpamLimitBlackout_m", Type.UINT16), //[min]czas blokady po przekroczeniu limitu (liczony tez po przekroczeniu okna, kasowany po upływie okna)
				new Param("modem.smsSpamLimitGlobal_n", Type.UINT16), //[n]globalny parametr sms - im wiekszy, tym blokada serwera zadziala sie wyzej niz (oraniczenie[#telefonow]*modem.smsSpamLimitValue) => zwieksza limit bo serwer tez liczy sms do kazdego nr osobno!

				new Param("modem.phoneId", Type.STRING, "PHONE_NUMBER_BUF_SIZE"), //PHONE_ID
				new Param("modem.phoneSMS[2]", Type.STRING, "PHONE_NUMBER_BUF_SIZE"), //PHONE_SMS - numery do wysylania sms
				new Param("modem.phoneUser[10]", Type.STRING, "PHONE_NUMBER_BUF_SIZE"), //PHONE_USER - numery z uprawnieniami uzytkownika
				new Param("modem.phoneProg[3]", Type.STRING, "PHONE_NUMBER_BUF_SIZE"), //PHONE_PROG - numery do zdalnego wprowadzania nastaw i kasowania zdarzen z karty
				new Param("modem.apnName", Type.STRING, "APN_STR_LEN"), // nazwa APN
				new Param("modem.apnUser", Type.STRING, "APN_STR_LEN"), // uzytkownik APN
				new Param("modem.apnPwd", Type.STRING, "APN_STR_LEN"), // haslo APN
					new Param(".modem.tmpcode", Type.STRING, 8), //tymczasowa memka na hex
					new Param(".modem.command", Type.UINT16), //[debug] numer komendy z menu do uruchomienia

				new Param("modem.retriesUDP", Type.UINT8, 10), //[lp] liczba prob transmisji UDP - nie jest to czas retry
				new Param("modem.retriesSMS", Type.UINT8, 10), //[lp] liczba prob transmisji SMS - proby do uslugi
				new Param("modem.controlConnectionRetry_s", Type.UINT8, 10), //[s]co jaki lacze serwer zdarzeń jesli nie mialo alarmow
				new Param("modem.sendTimeout_x4s", Type.UINT8, 10), //[x4sec]okres do ponawiania sygnalizacji NOK
				new Param("modem.timeoutReturnToServer1_s", Type.UINT8, 60), //[s]po tym czasie wracamy na podstawowy server UDP jesli jestesmy na serwerze 2
				new Param("modem.timeoutUDPConfirm_s", Type.UINT8, 60), //[s]sekund na potwierdzenie wyslanego komunikatu UDP
				new Param("modem.timeoutSMSConfirm_s", Type.UINT8, 60), //[s]sekund na potwierdzenie wyslanego komunikatu SMS
				new Param("modem.timeoutReportGlobal_s", Type.UINT16, 3600), //[s]max czas bezczynnosci - mniej niz send i nizej wartosci reportow
				new Param("modem.connectionTestInterval_s", Type.UINT8, 60), //[s] opóźnienie kolejnego testu połączenia z serwerem gdy jesteśmy podłączeni
				new Param("clock.syncInterval_s", Type.UINT32, 60 * 60 * 24 * 2, EditType.hms),
						//[focus] debug switches
					new Param(".sys.debug.modem", Type.UINT8),
					new Param(".sys.debug.com", Type.UINT8),
					new Param(".sys.debug.power", Type.UINT8),
					new Param(".sys.debug.term", Type.UINT8),
					new Param(".sys.debug.params", Type.UINT8),
					new Param(".sys.debug.temperature", Type.UINT8),
					new Param(".sys.debug.reports", Type.UINT8),
					new Param(".sys.debug.out", Type.UINT8),
					new Param(".sys.debug.queue", Type.UINT8),
				new Param("options.word", Type.UINT32) //dodatkowe wartosci w grupach bitowych
				));
		// Second parameter table, passed to Device separately from params.
		paramsRO.addAll(Arrays.asList(
				//baza
				new Param("db.nextIdx", Type.UINT32), //nastepny indeks zapisu bazy
				new Param("db.freeRecord", Type.UINT32, EditType.hex32), //adres kolejnego wolnego miejsca w bazie
				new Param("db.start", Type.UINT32, EditType.hex32), //adres na ktorym zaczyna sie baza
				new Param("db.end", Type.UINT32, EditType.hex32), //adres na ktorym konczy sie baza
				new Param("sys.compilationDate", Type.UINT32),
				new Param("sys.firmwareRevision", Type.UINT32),
				new Param("adc.totalConversions", Type.UINT32),
				new Param("sys.entryTrigTime_s", Type.UINT32), //czas wejscia 1raz sys.arming =1 czyli wyzwolenie inputu po uzbrojeniu (1 wejsc. trigger time)
				new Param("sys.armingTrigTime_s", Type.UINT32), //czas wejscia sys.entering = 1 rozbrojam

				new Param("!sys.armed"),
				new Param("!sys.arming"),
				new Param("!sys.entering"),
				new Param("adc.alarmLine[8].currCond.type", Type.UINT8),
				new Param("adc.line[8].voltage_mV", Type.UINT16),

				new Param("adc.alarmLine[8].reset_s", Type.UINT32),
				new Param("adc.alarmLine[8].timeout_b", Type.UINT8),

				new Param("!timer_s", Type.UINT32),
				new Param("sys.GMTsync.offset_s", Type.UINT32),
				new Param("modem.reg", Type.UINT8),
				new Param("modem.csq", Type.UINT8),
				new Param("modem.operator", Type.UINT32),
				new Param("modem.imei", Type.STRING),
				new Param("modem.state", Type.UINT8),
				new Param("modem.com", Type.UINT8),
				new Param("modem.step", Type.UINT8),
				new Param("modem.retryCnt", Type.UINT8),
				new Param("!modem.timestamp_s", Type.UINT32),
				new Param("modem.delay_ms", Type.UINT32),
				new Param("modem.timeout_ms", Type.UINT32),
				new Param("modem.localIP", Type.UINT32, EditType.ip),
				new Param("modem.connection[3].ip", Type.UINT32, EditType.ip),
				new Param("modem.connection[3].port", Type.UINT16),
				new Param("modem.connection[3].state", Type.UINT8),
				new Param("modem.connection[3].attempt", Type.UINT8),
				new Param("modem.connection[3].bitfields", Type.UINT8),
				new Param("sys.longitude", Type.UINT32),
				new Param("sys.latitude", Type.UINT32),
				new Param("sys.lastHiddenTestTime_s", Type.UINT32),
				new Param("sys.lastTestTime_s", Type.UINT32),
				new Param("sys.GMTsync.timer_s", Type.UINT32), //kolejny okres synchronizacji GMT
				new Param("sys.lastConnectionTestTime_s", Type.UINT32),
				new Param("sys.lastReceptionTime_s", Type.UINT32),
				new Param("sys.lastForcedResetTime_s", Type.UINT32),
				new Param("sys.lastConnectedTime_s", Type.UINT32),
				new Param("sys.lastDisconnectedTime_s", Type.UINT32),
				new Param("sys.lastSMSSentTime_s", Type.UINT32, EditType.TimeDate0),
				new Param("sys.lastSMSReceivedTime_s", Type.UINT32, EditType.TimeDate0),
				new Param("sys.totalDisconnectedTime_s", Type.UINT32),
				new Param("sys.totalConnectedTime_s", Type.UINT32),
				new Param("sys.totalModemResets", Type.UINT32),
				new Param("sys.totalBytesSent", Type.UINT32),
				new Param("sys.totalBytesReceived", Type.UINT32),
				new Param("sys.totalHiddenTestsSent", Type.UINT32),
				new Param("sys.totalSMSSent", Type.UINT32), //licznik wysylki SMS
				new Param("sys.totalSMSReceived", Type.UINT32), //licznik otrzymanych SMS

				new Param("power.status", Type.UINT16),
				new Param("power.batTestTime_s", Type.UINT32), //[s] czas ostatniego testu
				new Param("power.batVoltage_mV", Type.UINT16), //[mV] napiecie ostatniego testu
				new Param("power.batCurrent_mA", Type.UINT16), //[mA] prad ostatniego testu
				new Param("power.accFailTimeSec", Type.INT32), //[s] czas braku zasilania
				new Param("power.accReturnTimeSec", Type.INT32), //[s] czas powrotu zasilania
				new Param("power.voltage_mV", Type.UINT16), //[mV] adc
				new Param("power.current_mA", Type.UINT16), //[mA] adc
				new Param("power.dac", Type.UINT16),
				new Param("power.currentLimit_mA", Type.UINT16), //[mA] aktualny limit pradu z DAC
				new Param("power.temp[2]", Type.INT32),
				new Param("sys.output[2].stateBits", Type.UINT8), //[bit] debug przerzutników wyjściowych
				new Param("!sys.output[2].toggleTime_us", Type.UINT32), //[us] debug ile trwa jedno przełączenie przerzutnika wyjściowego
				new Param("!sys.alarm", Type.UINT8) //ostatni alarm
				));
	}

	/**
	 * Builds a new list on every call. The MAIN flags and Settings.swRev decide which events it
	 * contains, and the list is ordered as the events are added.
	 */
	public static List<Event> createDefaultEvents (int fwVer) {
		//pobieranie aktualna wersje
		long version = Settings.swRev;

		// A new local list, so callers may change the result without touching another device's
		// events.
		List<Event> events = new ArrayList<Event>();

		events.add(new Event(1, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"RS", "Reset systemu"})); // reset systemu
		events.add(new Event(2, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"CF", "Zapis konfiguracji"})); // zapis konfiguracji
		events.add(new Event(8, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"AD", "Dostęp administracyjny"})); // dostep administracyjny

		// Arming events 10, 12 and 14 exist only when MAIN.isCA is set. The same flag gates the
		// siren pair, the input sabotage events and event 140.
		if (MAIN.isCA) {
			events.add(new Event(10, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"RZ", "System rozbrojony"}));
			events.add(new Event(12, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"UZ", "System uzbrojony"}));
			events.add(new Event(14, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"US", "System sabotaż"})); //zdarzenie gdy centrala wykryje ze nie udalo uzbroic/rozbroic systemu
		}

		events.add(new Event(22, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"TO", "Test okresowy"}));
		if (MAIN.isCA) {
			events.add(new Event(30, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"SA", "Syrena aktywny"}));
			events.add(new Event(31, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"SB", "Syrena nieaktywny"}));
		}
		//brak zasilania
		events.add(new Event(42, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"AZ", "Alarm braku zasilania"}));
		events.add(new Event(43, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"PZ", "Powrót z alarmu zasilania"}));
		events.add(new Event(44, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"A9", "Niski stan baterii"}));
		events.add(new Event(45, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"B9", "Stan baterii ok"}));
		events.add(new Event(46, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"CA", "Sabotaż aktywny"}));
		events.add(new Event(47, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"CB", "Sabotaż nieaktywny"}));

		// Shared input counter: it starts at 1 and goes up once per 5-id block, so line n owns ids
		// 50 + 5*(n-1) to 52 + 5*(n-1).
		int lineNum = 1;
		// Dialer builds cover inputs 1 to 4 only: i takes 50, 55, 60, 65 and stops at 70. Module
		// builds run i up to 85 and cover all 8 inputs.
		if (MAIN.hasDialer) {
			//<wejscia typu dialer>
			for (int i = 50; i < 70; i += 5) {
				events.add(new Event(i, DEFA_CH, GPRS_OR_SMS_CH, new String[]{String.format("A%d", lineNum), "Wejście " + String.format("%d", lineNum) + " aktywne"}));
				events.add(new Event(i + 1, DEFA_CH, GPRS_OR_SMS_CH, new String[]{String.format("B%d", lineNum), "Wejście " + String.format("%d", lineNum) + " powrót"}));
				// Sabotage event id i + 2 and code "C" + n are added only with MAIN.isCA. Without
				// it, ids ending in 2 or 7 in the 50 to 87 range are not created.
				if (MAIN.isCA) {
					events.add(new Event(i + 2, DEFA_CH, GPRS_OR_SMS_CH, new String[]{String.format("C%d", lineNum), "Wejście " + String.format("%d", lineNum) + " sabotaż"}));
				}
				// Must advance once per iteration, or the codes and texts would stop matching the
				// 5-id block.
				lineNum++;
			}
			//</wejscia typu dialer>
		} else {
			//<wejscia typu moduł>
			for (int i = 50; i < 90; i += 5) {
				events.add(new Event(i, DEFA_CH, GPRS_OR_SMS_CH, new String[]{String.format("A%d", lineNum), "Wejście " + String.format("%d", lineNum) + " aktywne"}));
				events.add(new Event(i + 1, DEFA_CH, GPRS_OR_SMS_CH, new String[]{String.format("B%d", lineNum), "Wejście " + String.format("%d", lineNum) + " powrót"}));
				if (MAIN.isCA) {
					events.add(new Event(i + 2, DEFA_CH, GPRS_OR_SMS_CH, new String[]{String.format("C%d", lineNum), "Wejście " + String.format("%d", lineNum) + " sabotaż"}));
				}
				// Must advance once per iteration, or the codes and texts would stop matching the
				// 5-id block.
				lineNum++;
			}
			//</wejscia typu moduł>
		}

		//<zdarzenia brakujące w module CONTACT_IDu>
		if (MAIN.isCA) {
			// Added only with MAIN.isCA, independently of MAIN.hasDialer.
			events.add(new Event(140, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"PS", "Powrót z sabotażu"}));
		}

		if (MAIN.hasDialer) {
			// Contact ID event and the phone line fault and return pair (144, 145) exist only on
			// dialer builds.
			events.add(new Event(131, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"CI", "Contact Id"})); //131
			events.add(new Event(144, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"AL", "Awaria linii telefonicznej"})); //144
			events.add(new Event(145, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"PL", "Powrót linii telefonicznej"})); //145
		}
		//</zdarzenia w module CONTACT_IDu>

		//<pilot>
		if (MAIN.isRF) {
			// Remote control events are added only with MAIN.isRF. Event 102 uses "--" as its
			// code, as do 132 and 151.
			events.add(new Event(141, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"RP", "Napad pilot"})); //141 panic
			events.add(new Event(102, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"--", "Aktywacja pilota"})); //102
		}
		//</pilot>

		//<akumulator>
		if (MAIN.hasAC) {
			// Battery failure and return pair, added only when MAIN.hasAC is set.
			events.add(new Event(110, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"BF", "Awaria akumulatora"})); //110
			events.add(new Event(111, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"BR", "Powrót awarii akumulatora"})); //111
		}
		//</akumulator>

		events.add(new Event(132, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"--", "Aktualizacja firmware"})); //132

		//zdarzenia jammingu
		if (version > 218) {
			// Added only when swRev is strictly above 218, so revision 218 itself gets no jamming
			// events and 219 does.
			events.add(new Event(146, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"JD", "Jamming Detected"})); // JD / JammingDetected
			events.add(new Event(147, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"JS", "Jamming Stopped"})); // JS / JammingStopped
		}

		//zdarzenia z manipulatora - 148-158
		if (MAIN.hasManipulator && version >= MAIN.ManipulatorSinceVer) {
			// Needs both MAIN.hasManipulator and swRev at or above MAIN.ManipulatorSinceVer. Ids
			// are added in the order 148, 150, 149, not in numeric order. Event 151 has no
			// two-letter code.
			events.add(new Event(148, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"AM", "Alarm medyczny"})); // MA - alarm medyczny
			events.add(new Event(150, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"AP", "Alarm przeciwpożarowy"})); // FA - alarm pożarowy
			events.add(new Event(149, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"AN", "Alarm napadowy"})); // SA - silent
			events.add(new Event(151, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"--", "Wprowadzono kod rozbr/uzbr"})); // ID - kod
			events.add(new Event(155, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"WP", "Wprowadzono kod pod przymusem"})); // FC - force kod
			events.add(new Event(157, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"BM", "Sabotaż manipulator"})); // TB - sabotaż manipulatora
			events.add(new Event(158, DEFA_CH, GPRS_OR_SMS_CH, new String[]{"CM", "Powrót z sabotażu manipulatora"})); // TB - powrót sabotażu manipulatora
		}
		return events;
	}

	/**
	 * Uses the instance lists, so each call replaces events and adds the parameter definitions
	 * again.
	 */
	public Device createDevice() {
		events = createDefaultEvents(250);
		// Runs after the events are built; the Device constructor below is the first to receive
		// params and paramsRO.
		defineParams();
		return new Device(DEVICE_NAME, INPUT_LINES, OUTPUT_LINES, PWR_OUTPUT_LINES, events, params, paramsRO);
	}
}
