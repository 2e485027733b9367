/*
 * Describes each device setting and live status value as an enum constant with a numeric id, a
 * wire type, an allowed range, a read-only flag and a display format. The current value of each
 * lives in mutable fields on the constant itself, so all code shares one copy per parameter.
 * loadFromBites turns incoming bytes into values: it reads an id, a type code and the payload,
 * checks the stored type against the declared one, decodes through Type, records the consumed
 * slice and clamps numbers into range. Text typed by a user reaches the same fields through
 * setValue(String) and the setNumParam and setStringParam helpers, which also clamp. valueToString
 * and Type.encode turn stored values back into display text or bytes, and getCurrentValues with
 * checkParamsListEquals snapshot and compare the writable set.
 */
package rep;

import codes.BiteMatrix;

import ctrl.MAIN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.IntHolder;

import util.Common;
import util.XPrintF;

/**
 * Constants are found by id through linear scans of values(), so ids must stay unique. A
 * constructor with an explicit min and max makes the constant writable. The flag form takes its
 * limits from the full range of its Type.
 */
public enum Parameter {
	/**
	 * getFromId and offset return this when no id matches, so a record with an unknown id is still
	 * type-checked and decoded as this one-byte unsigned setting.
	 */
	UNDEFINED_PARAM(0,Type.UINT8,0,255),
	DEVICE_ID(1,Type.UINT32,0,4294967295L),
	DEVICE_NAME(2,Type.STRING,0,20),
	RTC_SEC(3,Type.UINT32,0,4294967295L),
	TEST_TRIGGER(4,Type.UINT32,0,4294967295L),
	TEST_PARAM(5,Type.UINT32,0,4294967295L),
	ADC_LVL_SHORT_LO_M_V(6,Type.UINT16,0,4000),
	ADC_LVL_EOL2_HI_M_V(7,Type.UINT16,0,4000),
	ADC_LVL_EOL2_LO_M_V(8,Type.UINT16,0,4000),
	ADC_LVL_BREAK_HI_M_V(9,Type.UINT16,0,4000),
	ADC_LVL_EOL1_LO_M_V(10,Type.UINT16,0,4000),
	ADC_LVL_EOL1_HI_M_V(11,Type.UINT16,0,4000),
	ADC_LVL_BAT_LO_M_V(12,Type.UINT16,0,15003),
	ADC_LVL_BAT_HI_M_V(13,Type.UINT16,0,15000),
	/**
	 * div100 shows and takes the stored count in hundredths: the stored range 1..30000 appears as
	 * 0.01 to 300.00, and typing "2.5" stores 250.
	 */
	ADC_TIMED_INPUTS_SENS_DS(14,Type.UINT16,1,30000,EditType.div100),
	ADC_LVL_EOL_RESISTORS_H_W(15,Type.UINT8,0,100),
			SYS_ARMING_DELAY_S(16,Type.UINT16,1,600),
			SYS_DISARMING_DELAY_S(17,Type.UINT16,1,600),
			POWER_TARGET_VDC_M_V(18,Type.UINT16,11500,14000),
			POWER_BAT_TEST_PERIOD_M(19,Type.UINT16,0,65535),
			POWER_MAX_CURRENT_M_A(20,Type.UINT16,250,2000),
			/**
			 * 4*60*60 gives a limit of 14400 seconds, which fits the two-byte UINT16 width.
			 */
			POWER_NO_ACC_ALARM_DELAY_S(21,Type.UINT16,0,4*60*60),
			POWER_ACC_ALARM_RETURN_DELAY_S(22,Type.UINT16,0,65535,EditType.hms),
			POWER_NO_ACC_RECORD_DELAY_S(23,Type.UINT16,0,65535,EditType.hms),
			POWER_ACC_RETURN_RECORD_DELAY_S(24,Type.UINT16,0,65535,EditType.hms),
	ADC_LINE_0_TYPE(25,Type.UINT8,0,1500),
	ADC_LINE_1_TYPE(26,Type.UINT8,0,1500),
	ADC_LINE_2_TYPE(27,Type.UINT8,0,1500),
	ADC_LINE_3_TYPE(28,Type.UINT8,0,1500),
	ADC_LINE_4_TYPE(29,Type.UINT8,0,1500),
	ADC_LINE_5_TYPE(30,Type.UINT8,0,1500),
	ADC_LINE_6_TYPE(31,Type.UINT8,0,1500),
	ADC_LINE_7_TYPE(32,Type.UINT8,0,1500),
	ADC_LINE_0_DELAY_DS(33,Type.UINT32,0,4294967295L,EditType.div100),
	ADC_LINE_1_DELAY_DS(34,Type.UINT32,0,4294967295L,EditType.div100),
	ADC_LINE_2_DELAY_DS(35,Type.UINT32,0,4294967295L,EditType.div100),
	ADC_LINE_3_DELAY_DS(36,Type.UINT32,0,4294967295L,EditType.div100),
	ADC_LINE_4_DELAY_DS(37,Type.UINT32,0,4294967295L,EditType.div100),
	ADC_LINE_5_DELAY_DS(38,Type.UINT32,0,4294967295L,EditType.div100),
	ADC_LINE_6_DELAY_DS(39,Type.UINT32,0,4294967295L,EditType.div100),
	ADC_LINE_7_DELAY_DS(40,Type.UINT32,0,4294967295L,EditType.div100),
	OUTPUT_0_TYPE(41,Type.UINT8,0,21),
	OUTPUT_1_TYPE(42,Type.UINT8,0,21),
	/**
	 * The limit 3*60*1000 is 180000, which needs the four-byte UINT32 width; div1000 shows it as
	 * "180.000".
	 */
	OUTPUT_0_DURATION_MS(43,Type.UINT32,1,3*60*1000,EditType.div1000),
	OUTPUT_1_DURATION_MS(44,Type.UINT32,1,3*60*1000,EditType.div1000),
	/**
	 * Signed 16-bit range -500..1500. Negative values come back sign-extended from
	 * Type.decodeValue, so stored bytes forming 0xFE0C (65036) decode to -500 and pass the range
	 * check.
	 */
	POWER_CT_0_TEMP_D_C(45,Type.INT16,-5*100,15*100),
	POWER_CT_1_TEMP_D_C(46,Type.INT16,-5*100,15*100),
	POWER_CT_2_TEMP_D_C(47,Type.INT16,-5*100,15*100),
	POWER_CT_3_TEMP_D_C(48,Type.INT16,-5*100,15*100),
	POWER_CT_4_TEMP_D_C(49,Type.INT16,-5*100,15*100),
	POWER_CT_5_TEMP_D_C(50,Type.INT16,-5*100,15*100),
	POWER_CT_6_TEMP_D_C(51,Type.INT16,-5*100,15*100),
	POWER_CT_7_TEMP_D_C(52,Type.INT16,-5*100,15*100),
	POWER_CT_0_CURRENT_M_A(53,Type.UINT16,250,2000),
	POWER_CT_1_CURRENT_M_A(54,Type.UINT16,250,2000),
	POWER_CT_2_CURRENT_M_A(55,Type.UINT16,250,2000),
	POWER_CT_3_CURRENT_M_A(56,Type.UINT16,250,2000),
	POWER_CT_4_CURRENT_M_A(57,Type.UINT16,250,2000),
	POWER_CT_5_CURRENT_M_A(58,Type.UINT16,250,2000),
	POWER_CT_6_CURRENT_M_A(59,Type.UINT16,250,2000),
	POWER_CT_7_CURRENT_M_A(60,Type.UINT16,250,2000),
	POWER_CT_CNT(61,Type.UINT8,0,0x8),
	SYS_HIDDEN_TEST_INTERVAL_E(62,Type.UINT8,0,3),
			SYS_TEST_INTERVAL_S(63,Type.UINT32,0,600000),
			/**
			 * Shown through the pinRed check in valueToString and entered through Common.parsePIN.
			 * getCurrentValues leaves this one out while MAIN reports chTCP().
			 */
			PIN_CODE(64,Type.UINT32,0,4294967295L,EditType.pinRed),
			/**
			 * The address is held as one 32-bit number; Common.ipFormat displays it and
			 * Common.parseIP reads it back from text.
			 */
			MODEM_UDP_SERVER_1_IP(65,Type.UINT32,0,4294967295L,EditType.ip),
			MODEM_UDP_SERVER_2_IP(66,Type.UINT32,0,4294967295L,EditType.ip),
			MODEM_UDP_SERVER_1_PORT(67,Type.UINT16,0,65535),
			MODEM_UDP_SERVER_2_PORT(68,Type.UINT16,0,65535),
			MODEM_CONTROL_SERVER_IP(69,Type.UINT32,0,4294967295L,EditType.ip),
			MODEM_CONTROL_SERVER_PORT(70,Type.UINT16,0,65535),
			MODEM_UDP_SERVER_1_DOMAIN(71,Type.STRING,0,25),
			MODEM_UDP_SERVER_2_DOMAIN(72,Type.STRING,0,25),
			MODEM_CONTROL_SERVER_DOMAIN(73,Type.STRING,0,25),
			MODEM_PHONE_TO_GROUP_MAP(74,Type.UINT32,0,4294967295L),
			MODEM_RESERVED_1(75,Type.UINT32,0,4294967295L),
			MODEM_RESERVED_2(76,Type.UINT32,0,4294967295L),
			MODEM_CTRL_TIMEOUT_S(77,Type.UINT16,0,65535),
			MODEM_CONF_CTRL_TIMEOUT_S(78,Type.UINT16,0,65535),
			MODEM_ALARM_SPAM_LIMIT_VALUE_N(79,Type.UINT8,0,255),
			MODEM_ALARM_SPAM_LIMIT_WINDOW_M(80,Type.UINT16,0,65535),
			MODEM_ALARM_SPAM_LIMIT_BLACKOUT_M(81,Type.UINT16,0,65535),
			MODEM_ALARM_SPAM_LIMIT_GLOBAL_N(82,Type.UINT16,0,65535),
			MODEM_SMS_SPAM_LIMIT_VALUE_N(83,Type.UINT8,0,255),
			MODEM_SMS_SPAM_LIMIT_WINDOW_M(84,Type.UINT16,0,65535),
			MODEM_SMS_SPAM_LIMIT_BLACKOUT_M(85,Type.UINT16,0,65535),
			MODEM_SMS_SPAM_LIMIT_GLOBAL_N(86,Type.UINT16,0,65535),
			MODEM_PHONE_ID(87,Type.STRING,0,15),
			MODEM_PHONE_SMS_0(88,Type.STRING,0,15),
			MODEM_PHONE_SMS_1(89,Type.STRING,0,15),
			MODEM_PHONE_USER_0(90,Type.STRING,0,15),
			MODEM_PHONE_USER_1(91,Type.STRING,0,15),
			MODEM_PHONE_USER_2(92,Type.STRING,0,15),
			MODEM_PHONE_USER_3(93,Type.STRING,0,15),
			MODEM_PHONE_USER_4(94,Type.STRING,0,15),
			MODEM_PHONE_USER_5(95,Type.STRING,0,15),
			MODEM_PHONE_USER_6(96,Type.STRING,0,15),
			MODEM_PHONE_USER_7(97,Type.STRING,0,15),
			MODEM_PHONE_USER_8(98,Type.STRING,0,15),
			MODEM_PHONE_USER_9(99,Type.STRING,0,15),
			MODEM_PHONE_PROG_0(100,Type.STRING,0,15),
			MODEM_PHONE_PROG_1(101,Type.STRING,0,15),
			MODEM_PHONE_PROG_2(102,Type.STRING,0,15),
			MODEM_APN_NAME(103,Type.STRING,0,20),
			MODEM_APN_USER(104,Type.STRING,0,20),
			MODEM_APN_PWD(105,Type.STRING,0,20),
			MODEM_TMPCODE(106,Type.STRING,0,8),
			MODEM_COMMAND(107,Type.UINT16,0,65535),
			MODEM_RETRIES_UDP(108,Type.UINT8,0,10),
			MODEM_RETRIES_SMS(109,Type.UINT8,0,10),
			MODEM_CONTROL_CONNECTION_RETRY_S(110,Type.UINT8,0,10),
			MODEM_SEND_TIMEOUT_X_4S(111,Type.UINT8,0,10),
			/**
			 * Built with the read-only constructor although its id sits among writable settings.
			 * getCurrentValues therefore omits it, and loadFromBites with skipRO stops after its
			 * id.
			 */
			MODEM_TIMEOUT_RETURN_TO_SERVER_1_MIN(112,Type.UINT8,true),
			MODEM_TIMEOUT_UDPCONFIRM_S(113,Type.UINT8,1,60),
			MODEM_TIMEOUT_SMSCONFIRM_S(114,Type.UINT8,0,60),
			MODEM_TIMEOUT_REPORT_GLOBAL_S(115,Type.UINT16,true),
			MODEM_CONNECTION_TEST_INTERVAL_S(116,Type.UINT8,0,60),
			CLOCK_SYNC_INTERVAL_S(117,Type.UINT32,0,2*24*60*60,EditType.hms),

			SYS_DEBUG_MODEM(118,Type.UINT8,0,255),
			SYS_DEBUG_COM(119,Type.UINT8,0,255),
			SYS_DEBUG_POWER(120,Type.UINT8,0,255),
			SYS_DEBUG_TERM(121,Type.UINT8,0,255),
			SYS_DEBUG_PARAMS(122,Type.UINT8,0,255),
			SYS_DEBUG_TEMPERATURE(123,Type.UINT8,0,255),
			SYS_DEBUG_REPORTS(124,Type.UINT8,0,255),
			SYS_DEBUG_OUT(125,Type.UINT8,0,255),
			SYS_DEBUG_QUEUE(126,Type.UINT8,0,255),

			OPTIONS_WORD(127,Type.UINT32,0L,4294967295L),
			KEELOQ_REMOTE_CNT(128,Type.UINT8,0,255),
			KEELOQ_REMOTE_0_ENABLED(129,Type.UINT8,0,255),
			KEELOQ_REMOTE_1_ENABLED(130,Type.UINT8,0,255),
			KEELOQ_REMOTE_2_ENABLED(131,Type.UINT8,0,255),
			KEELOQ_REMOTE_3_ENABLED(132,Type.UINT8,0,255),
			KEELOQ_REMOTE_4_ENABLED(133,Type.UINT8,0,255),
			KEELOQ_REMOTE_5_ENABLED(134,Type.UINT8,0,255),
			KEELOQ_REMOTE_6_ENABLED(135,Type.UINT8,0,255),

			KEELOQ_REMOTE_0_FUN_0(136,Type.UINT8,0,255),
			KEELOQ_REMOTE_1_FUN_0(137,Type.UINT8,0,255),
			KEELOQ_REMOTE_2_FUN_0(138,Type.UINT8,0,255),
			KEELOQ_REMOTE_3_FUN_0(139,Type.UINT8,0,255),
			KEELOQ_REMOTE_4_FUN_0(140,Type.UINT8,0,255),
			KEELOQ_REMOTE_5_FUN_0(141,Type.UINT8,0,255),
			KEELOQ_REMOTE_6_FUN_0(142,Type.UINT8,0,255),

			KEELOQ_REMOTE_0_FUN_1(143,Type.UINT8,0,255),
			KEELOQ_REMOTE_1_FUN_1(144,Type.UINT8,0,255),
			KEELOQ_REMOTE_2_FUN_1(145,Type.UINT8,0,255),
			KEELOQ_REMOTE_3_FUN_1(146,Type.UINT8,0,255),
			KEELOQ_REMOTE_4_FUN_1(147,Type.UINT8,0,255),
			KEELOQ_REMOTE_5_FUN_1(148,Type.UINT8,0,255),
			KEELOQ_REMOTE_6_FUN_1(149,Type.UINT8,0,255),

			KEELOQ_REMOTE_0_FUN_2(150,Type.UINT8,0,255),
			KEELOQ_REMOTE_1_FUN_2(151,Type.UINT8,0,255),
			KEELOQ_REMOTE_2_FUN_2(152,Type.UINT8,0,255),
			KEELOQ_REMOTE_3_FUN_2(153,Type.UINT8,0,255),
			KEELOQ_REMOTE_4_FUN_2(154,Type.UINT8,0,255),
			KEELOQ_REMOTE_5_FUN_2(155,Type.UINT8,0,255),
			KEELOQ_REMOTE_6_FUN_2(156,Type.UINT8,0,255),

			KEELOQ_REMOTE_0_FUN_3(157,Type.UINT8,0,255),
			KEELOQ_REMOTE_1_FUN_3(158,Type.UINT8,0,255),
			KEELOQ_REMOTE_2_FUN_3(159,Type.UINT8,0,255),
			KEELOQ_REMOTE_3_FUN_3(160,Type.UINT8,0,255),
			KEELOQ_REMOTE_4_FUN_3(161,Type.UINT8,0,255),
			KEELOQ_REMOTE_5_FUN_3(162,Type.UINT8,0,255),
			KEELOQ_REMOTE_6_FUN_3(163,Type.UINT8,0,255),

			KEELOQ_REMOTE_0_SERIAL_NO(164,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_1_SERIAL_NO(165,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_2_SERIAL_NO(166,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_3_SERIAL_NO(167,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_4_SERIAL_NO(168,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_5_SERIAL_NO(169,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_6_SERIAL_NO(170,Type.UINT32,0,4294967295L),

			KEELOQ_REMOTE_0_CODE_H(171,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_1_CODE_H(172,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_2_CODE_H(173,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_3_CODE_H(174,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_4_CODE_H(175,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_5_CODE_H(176,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_6_CODE_H(177,Type.UINT32,0,4294967295L),

			KEELOQ_REMOTE_0_CODE_L(178,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_1_CODE_L(179,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_2_CODE_L(180,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_3_CODE_L(181,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_4_CODE_L(182,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_5_CODE_L(183,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_6_CODE_L(184,Type.UINT32,0,4294967295L),

			KEELOQ_REMOTE_0_LEARN_TIME(185,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_1_LEARN_TIME(186,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_2_LEARN_TIME(187,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_3_LEARN_TIME(188,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_4_LEARN_TIME(189,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_5_LEARN_TIME(190,Type.UINT32,0,4294967295L),
			KEELOQ_REMOTE_6_LEARN_TIME(191,Type.UINT32,0,4294967295L),

			KEELOQ_REMOTE_0_NAME(192,Type.STRING,0,20),
			KEELOQ_REMOTE_1_NAME(193,Type.STRING,0,20),
			KEELOQ_REMOTE_2_NAME(194,Type.STRING,0,20),
			KEELOQ_REMOTE_3_NAME(195,Type.STRING,0,20),
			KEELOQ_REMOTE_4_NAME(196,Type.STRING,0,20),
			KEELOQ_REMOTE_5_NAME(197,Type.STRING,0,20),
			KEELOQ_REMOTE_6_NAME(198,Type.STRING,0,20),

			/**
			 * Ids jump from 198 to 210. getFromId for any id in between returns UNDEFINED_PARAM,
			 * and so does an offset call that lands there.
			 */
			PSWD_HASH_1(210,Type.STRING,0,32),
			BLOCKED_LINES(211,Type.UINT16,0,65535),
			QUIET_LINES(212,Type.UINT8,0,255),
			BATTERY_ALARM_INTERVAL(213,Type.UINT16,1,1440),
			LINE1_CLIP_BLOCKING(214,Type.UINT8,0,1),
			LINE2_CLIP_BLOCKING(215,Type.UINT8,0,1),
			POWER_LOW_BAT_ALARM_DELAY(216,Type.UINT16,0,65535),
			MODEM_NONCON_MALF_ON_DELAY(217,Type.UINT16,0,65535),
			MY_NUMBER_SETTINGS(219,Type.UINT8,0,255),
			CLIENTACCESS(220,Type.UINT16,0,65535),
			OUTDATED_EVENTS(221,Type.UINT16,1,65535),
			OUT_IMPULSDURATION1(223,Type.UINT8,1,255),
			OUT_IMPULSOFFDURATION1(224,Type.UINT8,1,255),
			OUT_IMPULSDURATION2(225,Type.UINT8,1,255),
			OUT_IMPULSOFFDURATION2(226,Type.UINT8,1,255),
			EVENT_ON_RESET_LINE(227,Type.UINT8,0,255),
			BLOCKED_LINES2(228,Type.UINT16,0,65535),

			SYS_TEST_SIGNALINFO(229,Type.UINT8,0,255),
			P_POWERUP(230,Type.UINT8,0,255),
			P_EXTTESTS(231,Type.UINT8,0,255),
			P_JAMMING(232,Type.UINT8,0,255),
			P_KEY_SN(233,Type.UINT16,0,65535),
			P_KEY_ENABLE(234,Type.UINT8,0,255),
			P_KEY_USERS(235,Type.UINT8,0,255),
			P_KEY_CFG(236,Type.UINT16,0,65535),

			/**
			 * The dialer settings start a separate id block at 300, so offset steps from the 2xx
			 * settings do not reach them.
			 */
			DIAL_ENABLE_NUM1(300,Type.UINT8,0,1),
			DIAL_ENABLE_NUM2(301,Type.UINT8,0,1),
			DIAL_CONFIRMATION_FROM_STATION(302,Type.UINT8,0,1),
		
			DIAL_NUM1(303,Type.STRING,0,14),
			DIAL_NUM2(304,Type.STRING,0,14),
			
			DIAL_ACTIVE_FILT(305,Type.UINT8,0,1),
			DIAL_MIN_TIME_CODE(306,Type.UINT16,0,65535),
			DIAL_MAX_TIME_CODE(307,Type.UINT16,0,65535),
			DIAL_TIMEOUT_TO_RESET_PROTOCOL(308,Type.UINT16,0,65535),
		
								
			/**
			 * Every constant from here to the end is built read-only with its type's full range.
			 * These status values are decoded for display, but doNotLoad and getCurrentValues
			 * exclude them.
			 */
			DB_NEXT_IDX(10000,Type.UINT32,true),
			/**
			 * hex32 shows the value as eight hex digits, for example 4096 as "0x00001000".
			 */
			DB_FREE_RECORD(10001,Type.UINT32,true,EditType.hex32),
			DB_START(10002,Type.UINT32,true,EditType.hex32),
			DB_END(10003,Type.UINT32,true,EditType.hex32),
			SYS_COMPILATION_DATE(10004,Type.UINT32,true),
			SYS_FIRMWARE_REVISION(10005,Type.UINT32,true),
			ADC_TOTAL_CONVERSIONS(10006,Type.UINT32,true),
			SYS_ENTRY_TRIG_TIME_S(10007,Type.UINT32,true),
			SYS_ARMING_TRIG_TIME_S(10008,Type.UINT32,true),

			SYS_ARMED(10009,Type.UINT8,true),
			SYS_ARMING(10010,Type.UINT8,true),
			SYS_ENTERING(10011,Type.UINT8,true),
			ADC_ALARM_LINE_0_CURR_COND_TYPE(10012,Type.UINT8,true),
			ADC_ALARM_LINE_1_CURR_COND_TYPE(10013,Type.UINT8,true),
			ADC_ALARM_LINE_2_CURR_COND_TYPE(10014,Type.UINT8,true),
			ADC_ALARM_LINE_3_CURR_COND_TYPE(10015,Type.UINT8,true),
			ADC_ALARM_LINE_4_CURR_COND_TYPE(10016,Type.UINT8,true),
			ADC_ALARM_LINE_5_CURR_COND_TYPE(10017,Type.UINT8,true),
			ADC_ALARM_LINE_6_CURR_COND_TYPE(10018,Type.UINT8,true),
			ADC_ALARM_LINE_7_CURR_COND_TYPE(10019,Type.UINT8,true),
			ADC_LINE_0_VOLTAGE_M_V(10020,Type.UINT16,true),
			ADC_LINE_1_VOLTAGE_M_V(10021,Type.UINT16,true),
			ADC_LINE_2_VOLTAGE_M_V(10022,Type.UINT16,true),
			ADC_LINE_3_VOLTAGE_M_V(10023,Type.UINT16,true),
			ADC_LINE_4_VOLTAGE_M_V(10024,Type.UINT16,true),
			ADC_LINE_5_VOLTAGE_M_V(10025,Type.UINT16,true),
			ADC_LINE_6_VOLTAGE_M_V(10026,Type.UINT16,true),
			ADC_LINE_7_VOLTAGE_M_V(10027,Type.UINT16,true),
			ADC_ALARM_LINE_0_RESET_S(10028,Type.UINT32,true),
			ADC_ALARM_LINE_1_RESET_S(10029,Type.UINT32,true),
			ADC_ALARM_LINE_2_RESET_S(10030,Type.UINT32,true),
			ADC_ALARM_LINE_3_RESET_S(10031,Type.UINT32,true),
			ADC_ALARM_LINE_4_RESET_S(10032,Type.UINT32,true),
			ADC_ALARM_LINE_5_RESET_S(10033,Type.UINT32,true),
			ADC_ALARM_LINE_6_RESET_S(10034,Type.UINT32,true),
			ADC_ALARM_LINE_7_RESET_S(10035,Type.UINT32,true),
			ADC_ALARM_LINE_0_TIMEOUT_B(10036,Type.UINT8,true),
			ADC_ALARM_LINE_1_TIMEOUT_B(10037,Type.UINT8,true),
			ADC_ALARM_LINE_2_TIMEOUT_B(10038,Type.UINT8,true),
			ADC_ALARM_LINE_3_TIMEOUT_B(10039,Type.UINT8,true),
			ADC_ALARM_LINE_4_TIMEOUT_B(10040,Type.UINT8,true),
			ADC_ALARM_LINE_5_TIMEOUT_B(10041,Type.UINT8,true),
			ADC_ALARM_LINE_6_TIMEOUT_B(10042,Type.UINT8,true),
			ADC_ALARM_LINE_7_TIMEOUT_B(10043,Type.UINT8,true),

			TIMER_S(10044,Type.UINT32,true),
			SYS_GMTSYNC_OFFSET_S(10045,Type.UINT32,true),
			MODEM_REG(10046,Type.UINT8,true),
			MODEM_CSQ(10047,Type.UINT8,true),
			MODEM_OPERATOR(10048,Type.UINT32,true),
			MODEM_IMEI(10049,Type.STRING,true),

			MODEM_STATE(10050,Type.UINT8,true),
			MODEM_COM(10051,Type.UINT8,true),
			MODEM_STEP(10052,Type.UINT8,true),
			MODEM_RETRY_CNT(10053,Type.UINT8,true),
			MODEM_TIMESTAMP_S(10054,Type.UINT32,true),
			MODEM_DELAY_MS(10055,Type.UINT32,true),
			MODEM_TIMEOUT_MS(10056,Type.UINT32,true),
			MODEM_LOCAL_IP(10057,Type.UINT32,true,EditType.ip),

			MODEM_CONNECTION_0_IP(10058,Type.UINT32,true,EditType.ip),
			MODEM_CONNECTION_1_IP(10059,Type.UINT32,true,EditType.ip),
			MODEM_CONNECTION_0_PORT(10061,Type.UINT16,true),
			MODEM_CONNECTION_1_PORT(10062,Type.UINT16,true),
			MODEM_CONNECTION_0_STATE(10064,Type.UINT8,true),
			MODEM_CONNECTION_1_STATE(10065,Type.UINT8,true),
			
			MODEM_CONNECTION_0_BITFIELDS(10070,Type.UINT8,true),
			MODEM_CONNECTION_1_BITFIELDS(10071,Type.UINT8,true),
			SYS_LONGITUDE(10073,Type.UINT32,true),
			SYS_LATITUDE(10074,Type.UINT32,true),
			SYS_LAST_HIDDEN_TEST_TIME_S(10075,Type.UINT32,true),
			SYS_LAST_TEST_TIME_S(10076,Type.UINT32,true),
			SYS_GMTSYNC_TIMER_S(10077,Type.UINT32,true),
			SYS_LAST_CONNECTION_TEST_TIME_S(10078,Type.UINT32,true),
			SYS_LAST_RECEPTION_TIME_S(10079,Type.UINT32,true),
			SYS_LAST_FORCED_RESET_TIME_S(10080,Type.UINT32,true),
			SYS_LAST_CONNECTED_TIME_S(10081,Type.UINT32,true),
			SYS_LAST_DISCONNECTED_TIME_S(10082,Type.UINT32,true),
			/**
			 * TimeDate0 calls Common.timeDateFormat with true, while TimeDate passes false.
			 */
			SYS_LAST_SMSSENT_TIME_S(10083,Type.UINT32,true,EditType.TimeDate0),
			SYS_LAST_SMSRECEIVED_TIME_S(10084,Type.UINT32,true,EditType.TimeDate0),
			SYS_TOTAL_DISCONNECTED_TIME_S(10085,Type.UINT32,true),
			SYS_TOTAL_CONNECTED_TIME_S(10086,Type.UINT32,true),
			SYS_TOTAL_MODEM_RESETS(10087,Type.UINT32,true),
			SYS_TOTAL_BYTES_SENT(10088,Type.UINT32,true),
			SYS_TOTAL_BYTES_RECEIVED(10089,Type.UINT32,true),
			SYS_TOTAL_HIDDEN_TESTS_SENT(10090,Type.UINT32,true),
			SYS_TOTAL_SMSSENT(10091,Type.UINT32,true),
			SYS_TOTAL_SMSRECEIVED(10092,Type.UINT32,true),
			POWER_STATUS(10093,Type.UINT32,true),
			POWER_BAT_TEST_TIME_S(10094,Type.UINT32,true),
			POWER_BAT_VOLTAGE_M_V(10095,Type.UINT16,true),
			POWER_BAT_CURRENT_M_A(10096,Type.UINT16,true),
			/**
			 * Signed 32-bit: decodeValue narrows through int, so four 0xFF bytes decode to -1
			 * rather than 4294967295.
			 */
			POWER_ACC_FAIL_TIME_SEC(10097,Type.INT32,true),
			POWER_ACC_RETURN_TIME_SEC(10098,Type.INT32,true),
			POWER_VOLTAGE_M_V(10099,Type.UINT16,true),
			POWER_CURRENT_M_A(10100,Type.UINT16,true),
			POWER_DAC(10101,Type.UINT16,true),
			POWER_CURRENT_LIMIT_M_A(10102,Type.UINT16,true),
			POWER_TEMP_0(10103,Type.INT32,true),
			POWER_TEMP_1(10104,Type.INT32,true),
			SYS_OUTPUT_0_STATE_BITS(10105,Type.UINT8,true),
			SYS_OUTPUT_1_STATE_BITS(10106,Type.UINT8,true),
			SYS_OUTPUT_0_TOGGLE_TIME_US(10107,Type.UINT32,true),
			SYS_OUTPUT_1_TOGGLE_TIME_US(10108,Type.UINT32,true),
			SYS_ALARM(10109,Type.UINT8,true),
			SYS_REMOTE_0_LAST_CODE(10110,Type.UINT32,true),
			SYS_REMOTE_1_LAST_CODE(10111,Type.UINT32,true),
			SYS_REMOTE_2_LAST_CODE(10112,Type.UINT32,true),
			SYS_REMOTE_3_LAST_CODE(10113,Type.UINT32,true),
			SYS_REMOTE_4_LAST_CODE(10114,Type.UINT32,true),
			SYS_REMOTE_5_LAST_CODE(10115,Type.UINT32,true),
			SYS_REMOTE_6_LAST_CODE(10116,Type.UINT32,true),

			SYS_REMOTE_0_LAST_FUNCTION(10117,Type.UINT32,true),
			SYS_REMOTE_1_LAST_FUNCTION(10118,Type.UINT32,true),
			SYS_REMOTE_2_LAST_FUNCTION(10119,Type.UINT32,true),
			SYS_REMOTE_3_LAST_FUNCTION(10120,Type.UINT32,true),
			SYS_REMOTE_4_LAST_FUNCTION(10121,Type.UINT32,true),
			SYS_REMOTE_5_LAST_FUNCTION(10122,Type.UINT32,true),
			SYS_REMOTE_6_LAST_FUNCTION(10123,Type.UINT32,true),

			SYS_REMOTE_0_LAST_ACTIVATION_TIME(10124,Type.UINT32,true),
			SYS_REMOTE_1_LAST_ACTIVATION_TIME(10125,Type.UINT32,true),
			SYS_REMOTE_2_LAST_ACTIVATION_TIME(10126,Type.UINT32,true),
			SYS_REMOTE_3_LAST_ACTIVATION_TIME(10127,Type.UINT32,true),
			SYS_REMOTE_4_LAST_ACTIVATION_TIME(10128,Type.UINT32,true),
			SYS_REMOTE_5_LAST_ACTIVATION_TIME(10129,Type.UINT32,true),
			SYS_REMOTE_6_LAST_ACTIVATION_TIME(10130,Type.UINT32,true),


			SILENCED_MASK(10131,Type.UINT32,true),

			SYS_TAMPER(10136,Type.UINT8,true),
			SYS_FLAGS(10137,Type.UINT32,true),
			P_JAMMING_TIME(10147,Type.UINT32,true),
			P_MANIPULATOR_ONLINE(10148,Type.UINT8,true),

			P_FLASH_VERIFY_ERROR(10200,Type.UINT32,true),
			P_FLASH_FFFF_ERROR(10201,Type.UINT32,true),
			P_FLASH_CORRECTED_ERROR(10202,Type.UINT32,true),
			DIAL_TEL_STATUS(10300,Type.UINT8,true),
			DIAL_CID_PROTOCOL_STATUS(10301,Type.UINT8,true),
			DIAL_CID_SHORTEST_TIME_CODE(10302,Type.UINT16,true),
			DIAL_CID_LONGEST_TIME_CODE(10303,Type.UINT16,true),
			DIAL_CID_AVARAGE_TIME_CODE(10304,Type.UINT16,true),
			/**
			 * A read-only string decoded through the length-prefixed path. Its 0..255 limit comes
			 * from Type.STRING.
			 */
			DIAL_DTMF_CODE_WATCHER(10305,Type.STRING,true),
			DIAL_RELAY(10306,Type.UINT8,true),
			DIAL_SENSOR_T1(10307,Type.UINT8,true),
			DIAL_SENSOR_TIP(10308,Type.UINT8,true),

			
			/**
			 * P_K0..P_K19 and P_P0..P_P19 use ids 11000..11039 without gaps. So offset(P_K0, n)
			 * reaches P_Kn for n up to 19, and offset(P_K0, 20+n) reaches P_Pn.
			 */
			P_K0(11000,Type.UINT32,true),
			P_K1(11001,Type.UINT32,true),
			P_K2(11002,Type.UINT32,true),
			P_K3(11003,Type.UINT32,true),
			P_K4(11004,Type.UINT32,true),
			P_K5(11005,Type.UINT32,true),
			P_K6(11006,Type.UINT32,true),
			P_K7(11007,Type.UINT32,true),
			P_K8(11008,Type.UINT32,true),
			P_K9(11009,Type.UINT32,true),
			P_K10(11010,Type.UINT32,true),
			P_K11(11011,Type.UINT32,true),
			P_K12(11012,Type.UINT32,true),
			P_K13(11013,Type.UINT32,true),
			P_K14(11014,Type.UINT32,true),
			P_K15(11015,Type.UINT32,true),
			P_K16(11016,Type.UINT32,true),
			P_K17(11017,Type.UINT32,true),
			P_K18(11018,Type.UINT32,true),
			P_K19(11019,Type.UINT32,true),
			P_P0(11020,Type.UINT8,true),
			P_P1(11021,Type.UINT8,true),
			P_P2(11022,Type.UINT8,true),
			P_P3(11023,Type.UINT8,true),
			P_P4(11024,Type.UINT8,true),
			P_P5(11025,Type.UINT8,true),
			P_P6(11026,Type.UINT8,true),
			P_P7(11027,Type.UINT8,true),
			P_P8(11028,Type.UINT8,true),
			P_P9(11029,Type.UINT8,true),
			P_P10(11030,Type.UINT8,true),
			P_P11(11031,Type.UINT8,true),
			P_P12(11032,Type.UINT8,true),
			P_P13(11033,Type.UINT8,true),
			P_P14(11034,Type.UINT8,true),
			P_P15(11035,Type.UINT8,true),
			P_P16(11036,Type.UINT8,true),
			P_P17(11037,Type.UINT8,true),
			P_P18(11038,Type.UINT8,true),
			P_P19(11039,Type.UINT8,true)
			;
	
	
	public static final int SETTINGS_VERSION=22;
	
	
	
	/**
	 * Range limits for each Type, kept in long so that the unsigned 32-bit maximum fits.
	 */
	public static final long BOOL_MIN=0;
	public static final long BOOL_MAX=1;
	public static final long INTXX_U_MIN=0;
	public static final long INT08_S_MIN=(-128);
	public static final long INT08_S_MAX=(127);
	/**
	 * (127+1)*2-1 gives 255; the same pattern gives 65535 for sixteen bits.
	 */
	public static final long INT08_U_MAX=(INT08_S_MAX+1)*2-1;
	public static final long INT16_S_MIN=(-32768);
	public static final long INT16_S_MAX=(32767);
	public static final long INT16_U_MAX=(INT16_S_MAX+1)*2-1;
	public static final long INT32_S_MIN=(-(1L<<31));
	public static final long INT32_S_MAX=(1L<<31)-1;
	/**
	 * Built from 1L<<31, the sum is done in long arithmetic: (2147483647+1)*2-1 is 4294967295 and
	 * never overflows int.
	 */
	public static final long INT32_U_MAX=(INT32_S_MAX+1)*2-1;
	public static final long STRING_MIN=(0);
	public static final long STRING_MAX=(255);
	
	/**
	 * setValue(String) takes this lock, while getValue and setValue(long) synchronize on the
	 * constant instead.
	 */
	public static Object ParameterMutex=new Object();
	
	/**
	 * True for every read-only status value plus RTC_SEC and DEVICE_ID. With skipRO, loadFromBites
	 * returns early for these without touching value, raw or updateTime.
	 */
	public boolean doNotLoad() {
		return this.readOnly||this==RTC_SEC||this==DEVICE_ID; 
	}
	
	/**
	 * The fixed byte width of the type. STRING reports 0 because its encoded size is one length
	 * byte plus the text, which Type.encode(String) builds.
	 */
	public int length() {
		return this.type.len;
	}
	/**
	 * Returns the bytes as sent. A numeric value is split into length() bytes; a string becomes a
	 * length byte followed by the text.
	 */
	public List<Integer> encode(){
		return this.type.encode(this);
	}
	
	/**
	 * Wire types. id is the one-byte code that precedes each value in a record, len is the byte
	 * width, and min and max are the limits a parameter gets from the read-only constructor.
	 */
	public enum Type{
		UNDEFINED(0,0,INTXX_U_MIN,INTXX_U_MIN),
		BOOL(1,1,BOOL_MIN,BOOL_MAX),
		UINT8(2,1,INTXX_U_MIN,INT08_U_MAX),
		INT8(3,1,INT08_S_MIN,INT08_S_MAX),
		UINT16(4,2,INTXX_U_MIN,INT16_U_MAX),
		INT16(5,2,INT16_S_MIN,INT16_S_MAX),
		UINT32(6,4,INTXX_U_MIN,INT32_U_MAX),
		INT32(7,4,INT32_S_MIN,INT32_S_MAX),
		STRING(8,0,STRING_MIN,STRING_MAX),;
		
		final int id;final int len;final long min;final long max;
		
		Type(int id, int len, long min, long max) {
			this.id=id;
			this.len=len;
			this.min=min;
			this.max=max;
		}
		public int getId() {
			return id;
		}
		public String getName() {
			return name();
		}
		/**
		 * Linear search by type code. An unknown code yields UNDEFINED, which no parameter
		 * declares, so loadFromBites rejects such a record as a type mismatch.
		 */
		public static Type findId(int id) {
			for(Type t:values()) 
				if(t.id==id)
					return t;
			return UNDEFINED;
		}
		
		/**
		 * Reads len bytes starting at startPos, passes each with its index i to BiteMatrix.setBite
		 * and ORs the results into value. debug is fixed at false, so the XPrintF traces print
		 * nothing.
		 */
		public long decodeValue(long currentVal,int startPos, List<Integer> raw) {
			boolean debug=false;
			// String payloads carry a length prefix and must go through the String overload, so
			// calling this on STRING throws.
			if(this==STRING) throw new RuntimeException("Decoding string param type with numerical decode method");
			int pos=startPos;
			// Only prints the raw bytes in hex for the trace; pos is not advanced here.
			for (int i=0;i<len;i++) {
				XPrintF.xtprintf(debug, Common.colorOrange, "%02x", raw.get(startPos+i));
			}
			long value=0;
			XPrintF.xtprintf(debug, Common.colorOrange, "\n  [***  Decoding: ");
			for (int i=0;i<len;i++) {
				value|=BiteMatrix.setBite(raw.get(pos++), i);
				XPrintF.xtprintf(debug, "  [%d:%d(%016x)%d]",i,value,value,raw.get(pos-1));
			}
			// For INT16, the next step maps 32768..65535 to negatives. For example, 0xFFFE (65534)
			// plus 0xFFFF0000 is 0xFFFFFFFE, and the int cast turns that into -2; values up to
			// 32767 are left alone.
			XPrintF.xtprintf(debug, "  ***  Decoded: %d(%016x) ",value,value);
			// sign-extend negative 16 and 32 bit values
			if(this==INT16&&value<=65535&&value>32767)
				value=(int)(value+4294901760l);
			// For INT32, the int cast maps any pattern from 0x80000000 up to a negative, for
			// example 4294967295 to -1.
			if(this==INT32&&value<=4294967295l)
				value=(int)value;
			XPrintF.xtprintf(debug, "Decoded: %d]",value);
			return value;
		}
		
		/**
		 * Reads a length byte at startPos, then that many following bytes, which
		 * Common.stringFromBites converts. A length above the type's limit of 255 is logged and
		 * yields null; the parameter's own limit, such as 20 for DEVICE_NAME, is not checked here.
		 * A length that runs past the end of the list makes subList throw
		 * IndexOutOfBoundsException.
		 */
		public String decodeValue(String currentVal,int startPos, List<Integer> raw) {
			if(this!=STRING) 
				throw new RuntimeException("Decoding numerical parameter type with string decode method");
			int strLen=raw.get(startPos);
			if(strLen>max) {
				XPrintF.xprintfn(Common.colorRed,"Invalid string parameter length @%d %d>%d! Max %d characters",startPos,strLen,max);
				return null;
			}
			return Common.stringFromBites(raw.subList(startPos+1, startPos+1+strLen));
		}
		
		public List<Integer> encode(Parameter p) {
			if(this==STRING) return encode(p.string);
			return encode(p.value);
		}
		
		/**
		 * Emits exactly len bytes from BiteMatrix.pickBite(value, i) for i from 0, the same index
		 * order in which decodeValue combines them. UNDEFINED and STRING have len 0 and give an
		 * empty list here.
		 */
		public List<Integer> encode(long value) {
			List<Integer> bintList=new ArrayList<Integer>();
			for(int i=0;i<len;i++) 
				bintList.add(BiteMatrix.pickBite(value, i));
			return bintList;
		}
		
		/**
		 * The length goes out as a single byte via pickBite(length, 0), matching the one-byte
		 * prefix that decodeValue reads. A null string throws NullPointerException at length().
		 */
		public List<Integer> encode(String string) {
			List<Integer> bintList=new ArrayList<Integer>();
			bintList.add(BiteMatrix.pickBite(string.length(), 0));
			bintList.addAll(Common.bitesForString(string));		
			return bintList;
		}
		
	};
	
	/**
	 * Chooses how valueToString shows a value and how setValue(String) parses one. none falls
	 * through to the plain number or text.
	 */
	public enum EditType{none,ip,hms,ms,TimeDate,TimeDate0,hex32,div10,
		div100,div1000,pinRed,pinOld};
	public enum RChk{OK,BELOW,ABOVE;
		/**
		 * Classifies v against an inclusive range: chk(0, 1, 600) is BELOW and chk(600, 1, 600) is
		 * OK.
		 */
		public static RChk chk(long v,long min,long max) {
			return v<min?BELOW:v>max?ABOVE:OK;
		}
	};
	/**
	 * id, limits, type and the read-only flag are fixed when the constant is built. Everything
	 * below them is changed at run time and shared by all users of the constant.
	 */
	public final int id;
	public final long min;
	public final long max;
	public final Type type;
	public final boolean readOnly;
	public static boolean loadingFromFile=false;
	
	public long value;
	public String string="";
	/**
	 * loadFromBites sets this to raw.subList over the last decoded record, id and type bytes
	 * included. It is therefore a view backed by the caller's list, not a copy.
	 */
	public List<Integer> raw;
	
	/**
	 * Milliseconds from System.currentTimeMillis, set on each decode and each setNumParam or
	 * setStringParam call. It stays 0 until one of these runs.
	 */
	public long updateTime=0;
	
	
	/**
	 * Copied from MAIN.DEBUG_PARAM_READ once, when the enum class initialises. loadFromBites also
	 * turns tracing on when test is true.
	 */
	public static boolean DEBUG_PARAM_DECODE=MAIN.DEBUG_PARAM_READ;

	/**
	 * The explicit-range forms mark the constant writable; the read-only forms take min and max
	 * from the Type.
	 */
	Parameter(int id,Type type,long min,long max,EditType editType) {
		this(id,type,false,min,max,editType);
	}
	Parameter(int id,Type type, boolean ro,EditType editType) {
		this(id,type,ro,type.min,type.max,editType);
	}
	Parameter(int id,Type type,long min,long max) {
		this(id,type,false,min,max,EditType.none);
	}
	Parameter(int id,Type type, boolean ro) {
		this(id,type,ro,type.min,type.max,EditType.none);
	}
	    
	//by  default
	public EditType editType=EditType.none;
	/**
	 * Every other constructor delegates here. The none default on editType is overwritten by the
	 * assignment below, because field initialisers run before this body.
	 */
	Parameter(int id,Type type, boolean ro,long min,long max,EditType editType) {
		this.id=id;
		this.type=type;
		readOnly=ro;
		this.min=min;
		this.max=max;
		this.editType=editType;
	}
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name();
	}
	public Type getType() {
		return type;
	}
	
	/**
	 * Formats as [id;TYPE;NAME], for example "[64;UINT32;PIN_CODE]".
	 */
	public String idToString() {
		return String.format("[%d;%s;%s]",id,type.getName(),getName());
	}
	
	public String allToString() {
		return idToString()+"=\""+valueToString()+"\"";
	}
	
	/**
	 * Case-insensitive linear search by constant name. Null or no match gives null rather than
	 * UNDEFINED_PARAM, unlike getFromId.
	 */
	public static Parameter getValueOf(String name) {
		try {
			if(name!=null)
				for(Parameter param:values())
					if(name.equalsIgnoreCase(param.name()))
						return param;
			return null;
		} catch (Throwable t) {}
		return null;
	}
	
	public synchronized long getValue() {
		return value;
	}
	public synchronized void setValue(long value) {
		this.value=value;
	}

	/**
	 * Each lookup is one pass over all constants, and the result is never null.
	 */
	public static Parameter getFromId(int id) {
		for(Parameter param:Parameter.values()) {
			if(param.id==id) 	return param;
		}
		return UNDEFINED_PARAM;
	}
	/**
	 * Resolves by id, not by declaration position. offset(ADC_LINE_0_TYPE, 3) finds id 25+3=28,
	 * ADC_LINE_3_TYPE. offset(KEELOQ_REMOTE_6_NAME, 1) asks for 199, which has no constant, and
	 * returns UNDEFINED_PARAM.
	 */
	public static Parameter offset(Parameter base, int offset) {
		for(Parameter param:Parameter.values()) {
			if(param==base)	return getFromId(param.id+offset);
		}
		return UNDEFINED_PARAM;
	}
	/**
	 * The name is looked up again on every pass of the loop. An unknown name never matches and
	 * ends in UNDEFINED_PARAM.
	 */
	public static Parameter offset(String baseName, int offset) {
		for(Parameter param:Parameter.values()) {
			if(param==Parameter.getValueOf(baseName))	return getFromId(param.id+offset);
		}
		return UNDEFINED_PARAM;
	}
	
	/**
	 * Returns a fresh modifiable list, so callers may add or remove entries without affecting
	 * values().
	 */
	public static List<Parameter> getAll(){
		return new ArrayList<Parameter>(Arrays.asList(Parameter.values()));
	}
	
	/**
	 * The prefix match is case-sensitive, unlike getValueOf, and results keep declaration order.
	 */
	public static List<Parameter> getAllStartingWith(String s){
		List<Parameter> list=new ArrayList<>();
		for(Parameter p:values()) {
			if(p.name().startsWith(s)) list.add(p);
		}
		return list;
	}
		
	/**
	 * This and the int-position overloads wrap startPos in a new IntHolder, so the caller never
	 * learns where decoding stopped. Only the IntHolder form reports the end position.
	 */
	public static Parameter loadFromBites(List<Integer> raw,int startPos) {
		return loadFromBites(raw, startPos,false);
	}
	
	public static Parameter loadFromBites(List<Integer> raw,int startPos,boolean test) {
		return loadFromBites(raw,new IntHolder(startPos),test,false);		
	}
		
	public static Parameter loadFromBites(List<Integer> raw,int startPos,boolean test,boolean skipRO) {
		return loadFromBites(raw,new IntHolder(startPos),test,skipRO);
	}
	
	/**
	 * Reads the 16-bit id and then the 8-bit type code through oPos, decodes the payload at the
	 * position oPos then holds, and advances oPos by the payload size. A caller holding the same
	 * IntHolder can therefore step through consecutive records. After logging, it returns null on
	 * a type mismatch, an over-long string or an unrecognised type.
	 */
	public static Parameter loadFromBites(List<Integer> raw,IntHolder oPos,boolean test,boolean skipRO) {
		boolean debug=DEBUG_PARAM_DECODE||test;
		// startPos marks the record's first byte; it is used in log messages and for the raw
		// slice.
		int startPos=oPos.value;
		int id=BiteMatrix.get16(raw, oPos);
		Parameter param=getFromId(id);
		if(param==null) {
			XPrintF.xeprintfn("Invlaid parameter id:%d",id);
			return null;
		}
		// With skipRO set, records for read-only constants, RTC_SEC and DEVICE_ID return here
		// before the type byte and payload are read, so nothing on the constant changes.
		if(skipRO&&param.doNotLoad()) return param;
		
		// The timestamp is set before validation, so a record rejected below still updates
		// updateTime.
		param.updateTime=System.currentTimeMillis();
		int rawType=BiteMatrix.get8(raw,oPos);
		Type type=Type.findId(rawType);
		if(param.type==null) {
			XPrintF.xeprintfn("Parameter @%d (id:%d name:%s) has unknown type %d!",startPos,id,param.getName(),rawType);
			return null;
		}
		
		// This also catches unknown type codes, since findId gives UNDEFINED. A STRING code of 8
		// arriving for DEVICE_ID, which is UINT32, is likewise rejected here.
		if(type!=param.type) {
			XPrintF.xeprintfn("Parameter @%d (id:%d name:%s) type mismatch (stored:%d!=%d:actual)!",
					startPos,id,param.getName(),type.id,param.type.id);
			return null;
		}
		switch(type) {
		case BOOL:
		case UINT8:
		case INT8: 
		case UINT16: 
		case INT16: 
		case UINT32: 
		case INT32:
			// Numeric path: for UINT16 the value comes from two bytes and oPos moves on by 2.
			param.value=type.decodeValue(param.value, oPos.value, raw);	
			oPos.value+=type.len;
			// These settings also refresh widgets on the outputs panel. Decoding them relies on
			// MAIN.get().mainPanel.outputsPanel being reachable.
			if(param==BLOCKED_LINES) {
				MAIN.get().mainPanel.outputsPanel.updateBlockedLines();
			}
			if(param==LINE1_CLIP_BLOCKING||param==LINE2_CLIP_BLOCKING){
				MAIN.get().mainPanel.outputsPanel.updateClipCheckBoxes();
			}
			break;
		case STRING: 
			String str=type.decodeValue(param.string,oPos.value, raw);
			if(str==null) {
				XPrintF.xeprintfn("Error decoding string parameter @%d:%s",startPos,param.idToString());
				return null;
			}
			// Moves past one length byte plus the decoded text, for example 5 for "ABCD".
			oPos.value+=str.length()+1;
			param.string=str;
			break;
		default:
			XPrintF.xeprintfn("Unrecognized parameter @%d[id:%d;%s] type:%s",startPos,id,param.name(),type.toString());
			return null;		
		}
		
		// The slice covers the id, type and payload bytes of this record.
		param.raw=raw.subList(startPos, oPos.value);
		
		RChk chk;
		// Strings skip the range check. Numbers outside min..max are logged and replaced by the
		// nearer limit: POWER_TARGET_VDC_M_V decoded as 9000 becomes 11500.
		if(type!=Type.STRING&&(chk=RChk.chk(param.value,param.min,param.max))!=RChk.OK) {
			long limit=chk==RChk.BELOW?param.min:param.max;
			XPrintF.xeprintfn("Parameter %s[id:%d;%s] %s limit (%d %s %d)!",
					param.toString(),id,param.name(),chk.name(),param.value,chk.name(),limit);
			param.value=limit;
		}
		
		XPrintF.xtprintfn(debug, "PARAMS: ", param.allToString()+" decoded OK");
					
		return param;
	}
	
	/**
	 * Picks a formatter by editType, falling back to the raw number, or the text for STRING. For
	 * pinRed, PIN 1234 is 0x04D2 and its complement 0xFB2D, so a stored 0xFB2D04D2 shows "1234".
	 * Halves that do not match, or a low half above 9999, show "?". div100 shows 1250 as "12.50".
	 */
	public String valueToString() {
		return
		editType==EditType.ip?Common.ipFormat(value):
			editType==EditType.ms?Common.msFormat(value):
				editType==EditType.hms?Common.hmsFormat(value):
					editType==EditType.TimeDate?Common.timeDateFormat(value, false):
						editType==EditType.TimeDate0?Common.timeDateFormat(value, true):
							editType==EditType.hex32?String.format("0x%08x", value):
								editType==EditType.div10?String.format("%.1f", (double)value/10):
									editType==EditType.div100?String.format("%.2f", (double)value/100):
										editType==EditType.div1000?String.format("%.3f", (double)value/1000):
											// PIN in the low 16 bits, its complement in the high 16 bits
											editType==EditType.pinRed?(~(value>>16)&0xffff)==(value&0xffff)&&(value&0xffff)<=9999?
												String.format("%04d",value&0xffff):"?":
											editType==EditType.pinOld?value<=9999?
													String.format("%04d",value):"?":
											(type==Type.STRING?string:value)+"";	
	}
	/**
	 * Parses typed text by editType under ParameterMutex. The div forms scale and then clamp: "0"
	 * for ADC_TIMED_INPUTS_SENS_DS becomes 0 and then the minimum 1. The ip, hms, ms and pin forms
	 * store the parser result unclamped. Strings are stored without a length check or an
	 * updateTime change. Other numbers go through setNumParam, which clamps them and leaves value
	 * unchanged when the text is not a whole number.
	 */
	public void setValue(String s) {
		synchronized (ParameterMutex) {
		if(editType==EditType.ip) value=Common.parseIP(s);
		else if(editType==EditType.ms) value=Common.parseHMS(s);
		else if(editType==EditType.hms) value=Common.parseHMS(s);
		else if(editType==EditType.div10) value=Math.min(max, Math.max(min, Math.round(Common.parseDouble(s)*10)));
		else if(editType==EditType.div100) value=Math.min(max, Math.max(min, Math.round(Common.parseDouble(s)*100)));
		else if(editType==EditType.div1000) value=Math.min(max, Math.max(min, Math.round(Common.parseDouble(s)*1000)));
		else if(editType==EditType.pinRed) value=Common.parsePIN(s);
		else if(editType==EditType.pinOld) value=Common.parsePINOld(s);
		else if(type==Type.STRING) string=s;
		else 
			setNumParam(this, s);
		}
	}
	
	/**
	 * Returns null for null, empty or non-numeric text, or for anything outside the long range.
	 * Each of these makes the Long constructor throw NumberFormatException.
	 */
	public static Long str2Long(String s) {
		Long val=null;
		try {
			val = new Long(s);
		} catch (NumberFormatException nfe) {
			return null;
		} 
		return val;
	}
	/**
	 * The id forms resolve through getFromId, so an unknown id writes to UNDEFINED_PARAM.
	 */
	public static Long setNumParam(int id,String strVal) {
		return setNumParam(id, str2Long(strVal));
	}
	public static Long setNumParam(int id,Long value) {
		return setNumParam(getFromId(id), value);
	}
	public static Long setNumParam(Parameter p,String strVal) {
		
		return p.setNumParam(str2Long(strVal));
	}
	public static Long setNumParam(Parameter p,Long value) {
		
		return p.setNumParam(value);
	}
	
	/**
	 * A null input returns null and changes nothing. Otherwise the value is clamped first:
	 * POWER_MAX_CURRENT_M_A given 5000 stores and returns 2000. Unlike setValue(long), this method
	 * takes no lock.
	 */
	public Long setNumParam(Long value) {
		if(value==null) return null;
		if(value<min) value=min;
		if(value>max) value=max;
		updateTime=System.currentTimeMillis();
		return this.value=value;
	}
	
	public static String setStringParam(Parameter p,String s) {
		return p.setStringParam(s);
	}
	/**
	 * An unknown id resolves to UNDEFINED_PARAM, whose string field then receives the text.
	 */
	public static String setStringParam(int id,String s) {
		Parameter p=getFromId(id);
		return p.setStringParam(s);
	}
	
	/**
	 * No check against max, so text longer than the parameter's limit is kept as given.
	 */
	public String setStringParam(String s) {
		updateTime=System.currentTimeMillis();
		return string=s;	
	}
	
	/**
	 * Builds a snapshot of the writable settings in declaration order. It leaves out read-only
	 * constants, RTC_SEC, and PIN_CODE while MAIN.get().chTCP() is true. DEVICE_ID is included
	 * here even though doNotLoad excludes it.
	 */
	public static ArrayList<ParamKeyValue> getCurrentValues(){
		ArrayList<ParamKeyValue> list=new ArrayList<>();
		for(Parameter p: Parameter.values()) {
			if(!p.readOnly&&p!=Parameter.RTC_SEC
					&&!(MAIN.get().chTCP()&&p==Parameter.PIN_CODE))
				list.add(new ParamKeyValue( p));
		}
		return list;
	}
	/**
	 * Compares position by position, so the same entries in a different order fail. A size
	 * difference throws "error 0x02". The first unequal pair throws "error 0x03" with both ids,
	 * values and strings. Equality is whatever ParamKeyValue.equals defines.
	 */
	public static void checkParamsListEquals(ArrayList<ParamKeyValue> list1 
			,ArrayList<ParamKeyValue> list2) throws Exception {
		if(list1.size()!=list2.size()) throw new Exception("error 0x02");
		for (int i=0;i<list1.size();i++) {			
			ParamKeyValue pkv1=list1.get(i);
			ParamKeyValue pkv2=list2.get(i);
			if(!pkv1.equals(pkv2))
				throw new Exception("error 0x03  "+
						(pkv1.getParameter().getId())+" " 
						+(pkv2.getParameter().getId())+" " 
						+(pkv1.getValue())+" " 
						+(pkv2.getValue())
						+" *"
						+(pkv1.getString())+"**"
						+(pkv2.getString())+"*");
		}
	}
	
}
