/*
 * Builds input line type codes from three bit fields: bit 0 selects NO or NC, bits 1 to 3 the
 * wiring, and bits 4 to 7 the line logic. Each composite constant is the OR of one value from each
 * field, and the results match the codes carried by the LineType enum, so a code can be split
 * again by AND-ing it with the three masks.
 */
package rep;

class LineTypes {
    public final static int ADC_LINETYPE_NONC_MASK		= 0x01;

    /**
     * NO is zero, so an NO variant differs from its NC twin only in bit 0, as 0x12 against 0x13.
     */
    public final static int ADC_LINETYPE_NONC_NO		= 0x00;
    public final static int ADC_LINETYPE_NONC_NC		= 0x01;

    public final static int ADC_LINETYPE_HW_MASK		= 0x0E;
    /**
     * A plain digital input adds no bits, so a simple NO line of any logic is just the logic
     * value, for example 0x10.
     */
    public final static int ADC_LINETYPE_HW_DINPUT	= 0x00;
    /**
     * 1EOL and 2EOL each take one bit of the 0x0E mask, which leaves room for combined wiring
     * values.
     */
    public final static int ADC_LINETYPE_HW_1EOL		= 0x02;
    public final static int ADC_LINETYPE_HW_2EOL		= 0x04;

    /**
     * Masking a code with 0xF0 yields its logic value, the same test LineType uses to find arming
     * and tracking lines.
     */
    public final static int ADC_LINETYPE_LOGIC_MASK	= 0xF0;
    public final static int ADC_LINETYPE_LOGIC_OFF	= 0x00;
    public final static int ADC_LINETYPE_LOGIC_LINE	= 0x10;
    public final static int ADC_LINETYPE_LOGIC_TIME	= 0x20;
    public final static int ADC_LINETYPE_LOGIC_24H	= 0x30;
    public final static int ADC_LINETYPE_LOGIC_ARM	= 0x40;
    public final static int ADC_LINETYPE_LOGIC_TRACKING= 0x50;

    /**
     * Both wiring bits set gives 0x06, a pattern distinct from the three single wiring values.
     */
    public final static int ADC_LINETYPE_HW_REMOTE 	= ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_HW_1EOL; //0x06
    // LINE
    public final static int AlarmLineOff             = ADC_LINETYPE_LOGIC_OFF;        //0x00
    public final static int AlarmLineNO              = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_LINE;        //0x10
    public final static int AlarmLineNC              = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_LINE;        //0x11
    /**
     * Worked example: 0x02 | 0x01 | 0x10 = 0x13, a 1EOL NC line.
     */
    public final static int AlarmLineNC1EOL          = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_LINE;    //0x13
    public final static int AlarmLineNO1EOL          = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_LINE;    //0x12
    public final static int AlarmLineNC2EOL          = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_LINE;    //0x15
    public final static int AlarmLineNO2EOL          = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_LINE;    //0x14
    // TIME
    public final static int AlarmLineTimedNO        = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_TIME;        //0x20
    /**
     * Timed codes 0x20 to 0x25 all have bit 5 set and bit 4 clear, which is what
     * LineType.isTimedLine checks.
     */
    public final static int AlarmLineTimedNC        = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_TIME;        //0x21
    public final static int AlarmLineTimedNC1EOL    = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_TIME;        //0x23
    public final static int AlarmLineTimedNO1EOL    = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_TIME; //0x22
    public final static int AlarmLineTimedNC2EOL    = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_TIME;        //0x25
    public final static int AlarmLineTimedNO2EOL    = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_TIME; //0x24
    // ARMING
    public final static int AlarmLineArmingNC       = ADC_LINETYPE_HW_DINPUT      | ADC_LINETYPE_NONC_NC    | ADC_LINETYPE_LOGIC_ARM; // 0x41
    public final static int AlarmLineArmingNO       = ADC_LINETYPE_HW_DINPUT      | ADC_LINETYPE_NONC_NO    | ADC_LINETYPE_LOGIC_ARM; // 0x40
    public final static int AlarmLineArmingNC1EOL   = ADC_LINETYPE_HW_1EOL      | ADC_LINETYPE_NONC_NC    | ADC_LINETYPE_LOGIC_ARM; // 0x43
    public final static int AlarmLineArmingNO1EOL   = ADC_LINETYPE_HW_1EOL      | ADC_LINETYPE_NONC_NO    | ADC_LINETYPE_LOGIC_ARM; // 0x42
    public final static int AlarmLineArmingNC2EOL   = ADC_LINETYPE_HW_2EOL      | ADC_LINETYPE_NONC_NC    | ADC_LINETYPE_LOGIC_ARM; // 0x45
    public final static int AlarmLineArmingNO2EOL   = ADC_LINETYPE_HW_2EOL      | ADC_LINETYPE_NONC_NO    | ADC_LINETYPE_LOGIC_ARM; // 0x44
    // NATYCHMIASTOWE
    public final static int NatychmiastowaNO = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_24H; //0x30
    public final static int NatychmiastowaNC = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_24H; //0x31
    public final static int NatychmiastowaNC2EOL = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_24H; //0x35
    public final static int NatychmiastowaNO2EOL = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_24H; //0x34
    /**
     * 0x02 | 0x01 | 0x30 = 0x33; the 24-hour group uses logic value 0x30.
     */
    public final static int NatychmiastowaNCEOL = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_24H; //0x33
    public final static int NatychmiastowaNOEOL = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_24H; //0x32

    // TRACKING
    public final static int AlarmLineTrackingNO = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_TRACKING; //0x50
    /**
     * Tracking codes use logic value 0x50, for example 0x00 | 0x01 | 0x50 = 0x51.
     */
    public final static int AlarmLineTrackingNC = ADC_LINETYPE_HW_DINPUT | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_TRACKING; //0x51
    public final static int AlarmLineTrackingNO1EOL = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_TRACKING; //0x52
    public final static int AlarmLineTrackingNC1EOL = ADC_LINETYPE_HW_1EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_TRACKING; //0x53
    public final static int AlarmLineTrackingNO2EOL = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_TRACKING; //0x54
    public final static int AlarmLineTrackingNC2EOL = ADC_LINETYPE_HW_2EOL | ADC_LINETYPE_NONC_NC | ADC_LINETYPE_LOGIC_TRACKING; //0x55

    /**
     * 0x06 | 0x00 | 0x40 = 0x46, the code of LineType.AlarmLineArming_Remote_Manipulator; its
     * upper nibble is 0x40, so it counts as an arming line.
     */
    public final static int AlarmLineRemoteArmingNO = ADC_LINETYPE_HW_REMOTE | ADC_LINETYPE_NONC_NO | ADC_LINETYPE_LOGIC_ARM; //0x46
}
