/*
 * Defines command codes as long constants, each formed by OR-ing a low command byte with
 * higher-order bits; the class holds no logic and only supplies these values.
 */
package rep;

// KOMENDY
public class Command {

	public static final long ResetModemCommand = (0x01) | 0x100; // 0x101
	public static final long CloseConnectionCommand = (0x02) | 0x200; // 0x202
	/**
	 * From ResetModemCommand through CommandShutConnection the second byte repeats the low byte,
	 * so 0x0c | 0xc00 gives 0xC0C.
	 */
	public static final long SyncTimeCommand = (0x03) | 0x300;
	public static final long SendSMSCommand = (0x04) | 0x400; // 0x404
	public static final long SendTestCommand = (0x05) | 0x500;
	public static final long SendHiddenTestCommand = (0x06) | 0x600;
	public static final long TestConnectionCommand = (0x07) | 0x700;
	public static final long AbortSendingCommand = (0x08) | 0x800;
	public static final long ClearErrorsCommand = (0x09) | 0x900;
	public static final long CommandEnable2ndConnection = (0x0a) | 0xa00;
	public static final long CommandDisable2ndConnection = (0x0b) | 0xb00;
	public static final long CommandShutConnection = (0x0c) | 0xc00;
	/**
	 * The two alarm commands share the upper bits 0x1500 and differ only in the low byte.
	 */
	public static final long CommandAddAlarm = (0x75) | 0x1500; // 0x1575
	public static final long CommandAdd10Alarms = (0x77) | 0x1500; // 0x1577
	public static final long ResetSettingsToFactoryDefaults = (0xA1) | 0xE400; // 0xE4A1

	// REMOTES
	public static final long REMOTES_LEARN = (0x07) | 0x1100; // 0x1107
	public static final long REMOTES_ERASE_ALL = (0x08) | 0x1100; // 0x1108
	public static final long REMOTES_ERASE_ALT = (0x09) | 0x1100; // 0x1109
	public static final long REMOTES_RX_TEST = (0x0B) | 0x1100; // 0x110B
	public static final long REMOTES_ACT_LEARN = (0x0a) | 0x1100; // 0x110a
	public static final long REMOTES_HCS_PROGARM = (0x0C) | 0x1100; // 0x110C

	// AKUMULATOR
	public static final long BATTERY_VOLTAGE_TEST = (0x0b) | 0x1ee0; // 0x1EEB
	public static final long BATTERY_CURRENT_TEST = (0x0b) | 0x1ed0; // 0x1EDB

}
