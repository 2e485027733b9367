/*
 * Builds and runs a parameter exchange with the device for one task, either reading values
 * (ParamQuery) or writing them (ParamValues). The constructor turns a TaskId into a list of
 * Parameters, trims it for writes, and sends the first packet straight away. Each reply reaches
 * parseInputPacket, which removes confirmed or decoded parameters from the pending list and calls
 * taskContinue to send the next batch or taskSuccess to finish. The list in trxParamList is what
 * the last packet carried; write replies depend on it. Decoded firmware revisions are checked
 * against the supported range, and the terminal exits if the revision is outside it.
 */
package ctrl.tasks;

import codes.BiteMatrix;

import ctrl.MAIN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.omg.CORBA.IntHolder;

import rep.Parameter;

import util.Common;
import util.Settings;
import util.XPrintF;

public class ComParamTask extends ComTask 
{
	/**
	 * Prefix for every log line this task prints.
	 */
	public static final String H = "PARAMS: ";
	/**
	 * Counts duplicates, because it is taken from the final request list size. It is used only in
	 * the progress log.
	 */
	public final int totalParametersRequested;	
	/**
	 * Running total of decoded parameters across all reply packets, for the progress log.
	 */
	public int totalParametersReceived=0;		
	
	/**
	 * Debug logging for all param tasks is switched on or off by this single MAIN flag.
	 */
	@Override public boolean isTest() { return MAIN.DEBUG_PARAM_TASKS; }
	
	/**
	 * Last packet built. It is kept so that its raw bytes can be dumped when a reply fails to
	 * decode.
	 */
	private Packet sentPacket;
	boolean split, write;
	boolean result=true;	
	
	/**
	 * Starts as an empty list. Cases that assign a new list replace it, which drops the
	 * DEVICE_NAME added for reads before the switch.
	 */
	List<Parameter>  reqParamList=new ArrayList<Parameter>();
	/**
	 * Parameters not yet confirmed or received. Each packet is built from the front of this list.
	 */
	List<Parameter>  pendingParamList;
	/**
	 * Subset of the pending list carried by the most recent packet. A write Ok removes exactly
	 * these.
	 */
	List<Parameter>  trxParamList;
	/**
	 * totalPackets numbers the built packets in the log. retryCnt counts empty replies over the
	 * whole task and is never reset.
	 */
	int totalPackets, retryCnt;
	
	/**
	 * Copies the requested list into a new task through the list constructor, so the copy gets
	 * TaskId.UNDEF_PARAMS instead of this task's id.
	 */
	public ComParamTask createNewTask() 
	{ return new ComParamTask(new ArrayList<Parameter>(reqParamList), write); }	
	
	public ComParamTask(TaskId id) 
	{
		this(id, false);
	}
	
	/**
	 * Uses the caller's list as reqParamList without copying it, while pending gets its own copy.
	 * The first packet is built and queued before the constructor returns.
	 */
	public ComParamTask(ArrayList<Parameter> parameterList, boolean write) 
	{
		super(TaskId.UNDEF_PARAMS, false);
		this.write=write;
		reqParamList=parameterList;
		totalParametersRequested=reqParamList.size();
		pendingParamList = new ArrayList<Parameter>(reqParamList);
		sentPacket = buildOutPacket();
		addOutPacket(sentPacket);
	}
	
	/**
	 * Arrays.asList gives a fixed-size list, so READ_TEST_PARAMS copies it before the common code
	 * appends to it.
	 */
	private static List<Parameter> testParamList = Arrays.asList(
		Parameter.DEVICE_ID, Parameter.DEVICE_NAME, 
		Parameter.SYS_COMPILATION_DATE, Parameter.SYS_FIRMWARE_REVISION, 
		Parameter.RTC_SEC, Parameter.TIMER_S
	);
	
	public ComParamTask(TaskId id, boolean test) 
	{
		super(id,test);
		
		// IDLE carries no parameter set and is rejected.
		if(id==TaskId.IDLE)throw new IllegalArgumentException(); 
		
		// Direction comes from the enum name: WRITE_RTC gives true, while READ_POWER_STATUS or
		// GET_SW_VER_SETTINGS give false.
		write=id.name().startsWith("WRITE");
		
		if(!write)reqParamList.add(Parameter.DEVICE_NAME);
		
		switch(id)
		{		
			case READ_TEST_PARAMS:
				reqParamList=new ArrayList<Parameter>(testParamList);
				XPrintF.xtprintfn(isTest(), H, "New ComParamTask: READ_TEST_PARAMS, requesting %d params: ", reqParamList.size());			
			break;
			
			// DEVICE_NAME is already in the list from the read prefix, so it appears twice here.
			case READ_BASIC_STATUS: 
				reqParamList.addAll(Arrays.asList(
	 		   	Parameter.DEVICE_NAME, Parameter.DEVICE_ID, Parameter.SYS_FIRMWARE_REVISION,
          Parameter.RTC_SEC, Parameter.TIMER_S, Parameter.PSWD_HASH_1,
          Parameter.MODEM_PHONE_ID, Parameter.POWER_VOLTAGE_M_V, Parameter.POWER_TEMP_0));
        reqParamList.addAll(Arrays.asList(
          Parameter.DB_NEXT_IDX, Parameter.DB_FREE_RECORD, Parameter.DB_START, Parameter.DB_END
        ));
        reqParamList.add(Parameter.POWER_STATUS);
        if(MAIN.hasAC) reqParamList.add(Parameter.POWER_CURRENT_M_A);
			break;

			case WRITE_RTC: 
				reqParamList=new ArrayList<Parameter>(Arrays.asList(Parameter.RTC_SEC));
			break;
			
			case READ_ALARM_LINES_CONFIG:
			case WRITE_ALARM_LINES_CONFIG:
				// Parameter.offset steps from the line-0 parameter, so i from 0 to 7 adds the
				// eight per-line entries.
				for(int i=0;i<8;i++)
				  reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_TYPE, i));
				for(int i=0;i<8;i++)
   				reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_DELAY_DS, i));
        reqParamList.add(Parameter.ADC_TIMED_INPUTS_SENS_DS);
   			reqParamList.add(Parameter.SYS_ARMING_DELAY_S); 
   			reqParamList.add(Parameter.SYS_DISARMING_DELAY_S);
   			reqParamList.add(Parameter.TIMER_S);
	   		reqParamList.add(Parameter.QUIET_LINES);
	   		reqParamList.add(Parameter.BLOCKED_LINES);
	   		reqParamList.add(Parameter.LINE1_CLIP_BLOCKING);
	   		reqParamList.add(Parameter.LINE2_CLIP_BLOCKING);
	   		
	   		reqParamList.add(Parameter.OPTIONS_WORD);
	   		reqParamList.add(Parameter.DEVICE_ID);
			break;
			case READ_TRIGGER_LEVELS:
			case WRITE_TRIGGER_LEVELS:
        reqParamList=Parameter.getAllStartingWith("ADC_LVL_");
        // For writes the two EOL levels are dropped, while reads keep every ADC_LVL_ parameter.
        if(write)
        {
           reqParamList.remove(Parameter.ADC_LVL_EOL1_LO_M_V);
           reqParamList.remove(Parameter.ADC_LVL_EOL2_HI_M_V);
        }
      break;

			case READ_PARAMS_ALL:
			case WRITE_PARAMS_ALL:
				reqParamList = Parameter.getAll();
			break;
			
			case READ_ALARM_LINES_STATUS:
			  for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_ALARM_LINE_0_CURR_COND_TYPE, i)); }
        for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_VOLTAGE_M_V, i)); }
        for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_ALARM_LINE_0_RESET_S, i)); }
        for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_ALARM_LINE_0_TIMEOUT_B, i)); }
        		reqParamList.add(Parameter.RTC_SEC); reqParamList.add(Parameter.TIMER_S);
        		reqParamList.add(Parameter.SYS_TAMPER);
        		
        		reqParamList.addAll(Arrays.asList(
        			Parameter.SYS_ENTERING, Parameter.SYS_ENTRY_TRIG_TIME_S, Parameter.SYS_ARMING_TRIG_TIME_S, 
        			Parameter.SYS_ARMED, Parameter.SYS_ARMING, Parameter.SILENCED_MASK
        		));
      break;
			
			case READ_POWER_CONFIG:
			case WRITE_POWER_CONFIG:
				reqParamList=Parameter.getAllStartingWith("POWER_");
			break;
			
			case READ_DEBUG_STATUS:
			case READ_DEBUG_CONFIG:
			case WRITE_DEBUG_CONFIG:
				reqParamList=Parameter.getAllStartingWith("SYS_DEBUG_");
			break;
			
			case READ_OUTPUT_CONFIG:
			case WRITE_OUTPUT_CONFIG:
				reqParamList=Parameter.getAllStartingWith("OUTPUT_");
				reqParamList.addAll(Parameter.getAllStartingWith("SYS_OUTPUT_"));
        		reqParamList.add(Parameter.TIMER_S);
        		reqParamList.add(Parameter.BLOCKED_LINES);
        		reqParamList.add(Parameter.LINE1_CLIP_BLOCKING);
        		reqParamList.add(Parameter.LINE2_CLIP_BLOCKING);
			break;
			
			case READ_MODEM_CONFIG:
			case WRITE_MODEM_CONFIG:
				reqParamList=Parameter.getAllStartingWith("MODEM_");
				// MODEM_PHONE_ID matches the MODEM_ prefix, but it is taken out of this set.
				reqParamList.remove(Parameter.MODEM_PHONE_ID);
				reqParamList.addAll(Arrays.asList(
					Parameter.SYS_TEST_INTERVAL_S,
					Parameter.POWER_NO_ACC_ALARM_DELAY_S,
					Parameter.SYS_HIDDEN_TEST_INTERVAL_E,
	   		Parameter.CLOCK_SYNC_INTERVAL_S,
	   		Parameter.PIN_CODE
        ));
				reqParamList.add(Parameter.OPTIONS_WORD);
				reqParamList.add(Parameter.CLIENTACCESS);
				// The revision gate reads the value held in the SYS_FIRMWARE_REVISION constant,
				// which is set by earlier decoded replies. Before any read, the gate sees whatever
				// that constant starts with.
				if (MAIN.fullControl && (Parameter.SYS_FIRMWARE_REVISION.value>=130))
				  reqParamList.add(Parameter.OUTDATED_EVENTS);
			break;		

			case READ_REMOTE_CONFIG:
			case WRITE_REMOTE_CONFIG:
				reqParamList=Parameter.getAllStartingWith("KEELOQ_REMOTE_");
				reqParamList.add(Parameter.OPTIONS_WORD);
			break;
			
			case READ_REMOTE_STATUS:
				reqParamList=Parameter.getAllStartingWith("KEELOQ_REMOTE_");
			break;			

			case READ_MODEM_COMMAND:
			case WRITE_MODEM_COMMAND:
				reqParamList.add(Parameter.MODEM_TMPCODE);
				reqParamList.add(Parameter.SYS_DEBUG_MODEM);
				reqParamList.add(Parameter.MODEM_COMMAND);
			break;
			
			// write test
			case WRITE_TEST:
				reqParamList.add(Parameter.TEST_TRIGGER);
				reqParamList.add(Parameter.TEST_PARAM);
			break;
			
			case WRITE_PASSWORD:
				reqParamList.add(Parameter.PSWD_HASH_1);
			break;			
		
			case READ_OWN_NUMBER_STATUS:
				reqParamList.add(Parameter.MODEM_PHONE_ID);
				reqParamList.add(Parameter.MY_NUMBER_SETTINGS);
				reqParamList.add(Parameter.SYS_FLAGS);
			break;
			
			case WRITE_OWN_NUMBER:
				reqParamList.add(Parameter.MODEM_PHONE_ID);
			break;
			
			case WRITE_OWN_NUMBER_SETTINGS:
				reqParamList.add(Parameter.MY_NUMBER_SETTINGS);
			break;
			
			case READ_DIALER_SETTINGS:
			case WRITE_DIALER_SETTINGS:
				reqParamList.add(Parameter.DIAL_CONFIRMATION_FROM_STATION);
				reqParamList.add(Parameter.DIAL_NUM1);
				reqParamList.add(Parameter.DIAL_NUM2);
				if(MAIN.fullControl)
				{
  				  reqParamList.add(Parameter.DIAL_ACTIVE_FILT);
  				  reqParamList.add(Parameter.DIAL_MIN_TIME_CODE);
  				  reqParamList.add(Parameter.DIAL_MAX_TIME_CODE);
  				  reqParamList.add(Parameter.DIAL_TIMEOUT_TO_RESET_PROTOCOL);
  			}
			break;			// status dialera			
			case READ_DIALER_STATUS:
				if(MAIN.fullControl)
				{  				
  				reqParamList.add(Parameter.DIAL_TEL_STATUS);
  				reqParamList.add(Parameter.DIAL_CID_PROTOCOL_STATUS);
  				reqParamList.add(Parameter.DIAL_CID_SHORTEST_TIME_CODE);
  				reqParamList.add(Parameter.DIAL_CID_LONGEST_TIME_CODE);
  				reqParamList.add(Parameter.DIAL_CID_AVARAGE_TIME_CODE);
  				reqParamList.add(Parameter.DIAL_DTMF_CODE_WATCHER);
  				reqParamList.add(Parameter.DIAL_RELAY);
  				reqParamList.add(Parameter.DIAL_SENSOR_T1);
  				reqParamList.add(Parameter.DIAL_SENSOR_TIP);
  			}
			break;

			case READ_REMOTES_SETTINGS:
			case WRITE_REMOTES_SETTINGS:
				// Six remotes with four parameters each give 24 entries, plus OPTIONS_WORD.
				for(int i=0;i<6;i++)
			  {
				  reqParamList.add(Parameter.offset(Parameter.KEELOQ_REMOTE_0_NAME, i));
				  reqParamList.add(Parameter.offset(Parameter.KEELOQ_REMOTE_0_FUN_0, i));
				  reqParamList.add(Parameter.offset(Parameter.KEELOQ_REMOTE_0_FUN_1, i));
				  reqParamList.add(Parameter.offset(Parameter.KEELOQ_REMOTE_0_SERIAL_NO, i));
			  }
			  reqParamList.add(Parameter.OPTIONS_WORD);
			break;	
			
			case READ_MANIPULATOR_STATUS:
				if(MAIN.hasManipulator&&(Parameter.SYS_FIRMWARE_REVISION.value>MAIN.ManipulatorSinceVer))
				{
					reqParamList.add(Parameter.P_MANIPULATOR_ONLINE);
					reqParamList.add(Parameter.P_KEY_USERS);
				}
			break;
			// Has no break, so a write first adds P_KEY_USERS and then falls into the read case's
			// three key parameters. Both steps require the manipulator flag and a revision above
			// ManipulatorSinceVer.
			case WRITE_MANIPULATOR_SETTINGS:
				if(MAIN.hasManipulator&&(Parameter.SYS_FIRMWARE_REVISION.value>MAIN.ManipulatorSinceVer))
					reqParamList.add(Parameter.P_KEY_USERS);
			case READ_MANIPULATOR_SETTINGS:
				if(MAIN.hasManipulator&&(Parameter.SYS_FIRMWARE_REVISION.value>MAIN.ManipulatorSinceVer))
			  {
					reqParamList.add(Parameter.P_KEY_SN);
					reqParamList.add(Parameter.P_KEY_ENABLE);
					reqParamList.add(Parameter.P_KEY_CFG);
			  }
			break;

			case READ_BASIC_POWER_SETTINGS:
			case WRITE_BASIC_POWER_SETTINGS:
        reqParamList.add(Parameter.ADC_LVL_BAT_LO_M_V);
        reqParamList.add(Parameter.ADC_LVL_BAT_HI_M_V);
			  reqParamList.add(Parameter.POWER_LOW_BAT_ALARM_DELAY);
			  reqParamList.add(Parameter.BATTERY_ALARM_INTERVAL);
        reqParamList.add(Parameter.POWER_NO_ACC_ALARM_DELAY_S);
        // The battery-test period and power-up parameters are added only above revision 210. The
        // battery-test period also needs AC.
        if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 210)
        {
          if(MAIN.hasAC)
            reqParamList.add(Parameter.POWER_BAT_TEST_PERIOD_M);
          reqParamList.add(Parameter.P_POWERUP);
        }
        // Flash error counters need revision 230 or higher, full control and the CR variant.
        if((Parameter.SYS_FIRMWARE_REVISION.getValue() >= 230)&&(MAIN.fullControl)&&(MAIN.isCR))
        {
          reqParamList.add(Parameter.P_FLASH_VERIFY_ERROR);
          reqParamList.add(Parameter.P_FLASH_FFFF_ERROR);
          reqParamList.add(Parameter.P_FLASH_CORRECTED_ERROR);
        }
      break;

			case READ_INPUT_STATUS:
			  for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_ALARM_LINE_0_CURR_COND_TYPE, i)); }
        for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_VOLTAGE_M_V, i)); }
        reqParamList.add(Parameter.SYS_TAMPER);
        reqParamList.add(Parameter.SILENCED_MASK);
        // In the CA branch SILENCED_MASK is added a second time, so the pending list holds it
        // twice.
        if(MAIN.isCA)
        {
  			  for(int i=0;i<8;i++)
          { reqParamList.add(Parameter.offset(Parameter.ADC_ALARM_LINE_0_RESET_S, i)); }
  			  for(int i=0;i<8;i++)
          { reqParamList.add(Parameter.offset(Parameter.ADC_ALARM_LINE_0_TIMEOUT_B, i)); }
  		    reqParamList.addAll(Arrays.asList(
  			    Parameter.SYS_ENTERING,Parameter.SYS_ENTRY_TRIG_TIME_S,Parameter.SYS_ARMING_TRIG_TIME_S,
  			    Parameter.SYS_ARMED, Parameter.SYS_ARMING, Parameter.SILENCED_MASK,
  			    Parameter.RTC_SEC, Parameter.TIMER_S
  		    ));
        }
			break;
			
			case READ_INPUT_SETTINGS:
			case WRITE_INPUT_SETTINGS:
			  for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_TYPE, i)); }
        for(int i=0;i<8;i++)
        { reqParamList.add(Parameter.offset(Parameter.ADC_LINE_0_DELAY_DS, i)); }
        reqParamList.add(Parameter.QUIET_LINES);
        reqParamList.add(Parameter.BLOCKED_LINES);
        if(MAIN.isCA)
        {
          reqParamList.add(Parameter.SYS_ARMING_DELAY_S); 
     			reqParamList.add(Parameter.SYS_DISARMING_DELAY_S);
          reqParamList.add(Parameter.ADC_TIMED_INPUTS_SENS_DS);
        	reqParamList.add(Parameter.EVENT_ON_RESET_LINE);
         reqParamList.add(Parameter.ADC_LVL_EOL_RESISTORS_H_W);
        }
      break;
			
			case READ_OUTPUT_STATUS:
			  reqParamList.addAll(Arrays.asList(
  			  Parameter.SYS_OUTPUT_0_STATE_BITS, Parameter.SYS_OUTPUT_1_STATE_BITS
  		  ));
  		  if(MAIN.fullControl)
  		    reqParamList.addAll(Arrays.asList(
  				  Parameter.SYS_OUTPUT_0_TOGGLE_TIME_US, 
  				  Parameter.SYS_OUTPUT_1_TOGGLE_TIME_US, 
  				  Parameter.TIMER_S
  			  ));
			break;
			
			case READ_OUTPUT_SETTINGS:
			case WRITE_OUTPUT_SETTINGS:
        reqParamList.addAll(Arrays.asList(
          Parameter.OUTPUT_0_TYPE, Parameter.OUTPUT_1_TYPE
        ));
        reqParamList.addAll(Arrays.asList(
          Parameter.OUTPUT_0_DURATION_MS, Parameter.OUTPUT_1_DURATION_MS
        ));
        reqParamList.add(Parameter.BLOCKED_LINES);
        reqParamList.add(Parameter.LINE1_CLIP_BLOCKING);
        reqParamList.add(Parameter.LINE2_CLIP_BLOCKING);
        // Impulse on and off durations need revision 150 or higher and the CA variant.
        if((Parameter.SYS_FIRMWARE_REVISION.getValue() >=  150)&&(MAIN.isCA))
        reqParamList.addAll(Arrays.asList(
         Parameter.OUT_IMPULSDURATION1, Parameter.OUT_IMPULSDURATION2,
         Parameter.OUT_IMPULSOFFDURATION1, Parameter.OUT_IMPULSOFFDURATION2
        ));
			break;
			
			case READ_PHONES_SETTINGS:
			case WRITE_PHONES_SETTINGS:
				if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 210)
				  reqParamList.add(Parameter.P_EXTTESTS);
				reqParamList.addAll(Arrays.asList(
					Parameter.MODEM_PHONE_SMS_0, Parameter.MODEM_PHONE_SMS_1
				));
				reqParamList.addAll(Arrays.asList(
					Parameter.MODEM_PHONE_PROG_0,Parameter.MODEM_PHONE_PROG_1,Parameter.MODEM_PHONE_PROG_2
				));
				// Adds ten consecutive user phone slots, starting at MODEM_PHONE_USER_0.
				for (int i=0;i<10;i++)
					reqParamList.add(Parameter.offset(Parameter.MODEM_PHONE_USER_0,i));
				reqParamList.add(Parameter.MODEM_PHONE_TO_GROUP_MAP);
	   		reqParamList.add(Parameter.CLIENTACCESS);
	   		reqParamList.add(Parameter.OPTIONS_WORD);
			break;						
			
			// Has no break, so a read adds the two timeouts and then shares the whole write list
			// below.
			case READ_MODEM_SETTINGS:
			  reqParamList.add(Parameter.MODEM_TIMEOUT_RETURN_TO_SERVER_1_MIN);
			  reqParamList.add(Parameter.MODEM_TIMEOUT_REPORT_GLOBAL_S);
			case WRITE_MODEM_SETTINGS:
				reqParamList.addAll(Arrays.asList(Parameter.PIN_CODE));
				reqParamList.add(Parameter.SYS_TEST_SIGNALINFO);
				reqParamList.addAll(Arrays.asList(
					Parameter.MODEM_UDP_SERVER_1_DOMAIN,
					Parameter.MODEM_UDP_SERVER_1_PORT,
					Parameter.MODEM_UDP_SERVER_2_DOMAIN,
					Parameter.MODEM_UDP_SERVER_2_PORT
				));
				reqParamList.addAll(Arrays.asList(
					Parameter.MODEM_APN_NAME,
					Parameter.MODEM_APN_USER,
					Parameter.MODEM_APN_PWD
				));
				reqParamList.addAll(Arrays.asList(
					Parameter.SYS_HIDDEN_TEST_INTERVAL_E,
					Parameter.MODEM_RETRIES_UDP,
					Parameter.MODEM_TIMEOUT_UDPCONFIRM_S,
					Parameter.MODEM_TIMEOUT_SMSCONFIRM_S,
				  Parameter.SYS_TEST_INTERVAL_S,
				  Parameter.MODEM_NONCON_MALF_ON_DELAY
				));
				reqParamList.addAll(Arrays.asList(
					Parameter.MODEM_ALARM_SPAM_LIMIT_VALUE_N,
					Parameter.MODEM_ALARM_SPAM_LIMIT_WINDOW_M,
					Parameter.MODEM_ALARM_SPAM_LIMIT_BLACKOUT_M
				));
				reqParamList.add(Parameter.OPTIONS_WORD);
				reqParamList.addAll(Arrays.asList(
					Parameter.MODEM_CONTROL_SERVER_DOMAIN,
					Parameter.MODEM_CONTROL_SERVER_PORT
				));
        if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 218)
          reqParamList.add(Parameter.P_JAMMING);

        if(MAIN.fullControl)
        {
  				reqParamList.addAll(Arrays.asList(
  					Parameter.MODEM_CONNECTION_TEST_INTERVAL_S, Parameter.OUTDATED_EVENTS
  				));
  			}
			break;
			
			case READ_MODEM_STATUS:
				// Two connections (0 and 1), with four parameters each.
				for (int i=0; i<=1; i++)
				{ 
				reqParamList.add(Parameter.offset(Parameter.MODEM_CONNECTION_0_IP, i));
				reqParamList.add(Parameter.offset(Parameter.MODEM_CONNECTION_0_PORT, i));
				reqParamList.add(Parameter.offset(Parameter.MODEM_CONNECTION_0_STATE, i));
				reqParamList.add(Parameter.offset(Parameter.MODEM_CONNECTION_0_BITFIELDS, i)); 
				}
				reqParamList.addAll(Arrays.asList(
				  Parameter.MODEM_STATE, Parameter.TIMER_S, 
				  Parameter.SYS_GMTSYNC_OFFSET_S,
				  Parameter.MODEM_IMEI
  			));
  			reqParamList.addAll(Arrays.asList(
  				Parameter.MODEM_REG, Parameter.MODEM_CSQ, Parameter.MODEM_OPERATOR, Parameter.MODEM_CONNECTION_TEST_INTERVAL_S, 
  				Parameter.SYS_LAST_CONNECTION_TEST_TIME_S
  			));
  			reqParamList.addAll(Arrays.asList(
  				Parameter.SYS_TOTAL_HIDDEN_TESTS_SENT, Parameter.SYS_HIDDEN_TEST_INTERVAL_E 
  				, Parameter.SYS_LAST_HIDDEN_TEST_TIME_S,
  				Parameter.SYS_LAST_TEST_TIME_S, Parameter.SYS_TEST_INTERVAL_S
  			));
  			reqParamList.addAll(Arrays.asList(
  				Parameter.SYS_TOTAL_SMSSENT, Parameter.SYS_TOTAL_SMSRECEIVED, // sms
  				Parameter.SYS_TOTAL_BYTES_SENT, Parameter.SYS_TOTAL_BYTES_RECEIVED, // modem
  				Parameter.SYS_LAST_RECEPTION_TIME_S, Parameter.SYS_LAST_CONNECTED_TIME_S, 
  				Parameter.SYS_TOTAL_CONNECTED_TIME_S, Parameter.SYS_LAST_DISCONNECTED_TIME_S
  			));
        if(Parameter.SYS_FIRMWARE_REVISION.getValue() > 218)
          reqParamList.addAll(Arrays.asList(
            Parameter.P_JAMMING_TIME
          ));
  			
  			if(MAIN.fullControl)
  			{
    			reqParamList.addAll(Arrays.asList(
    				Parameter.CLOCK_SYNC_INTERVAL_S, 
	    			Parameter.SYS_GMTSYNC_TIMER_S, Parameter.SYS_LATITUDE, Parameter.SYS_LONGITUDE
    			));
    			reqParamList.addAll(Arrays.asList(
    			  Parameter.MODEM_COM, Parameter.MODEM_DELAY_MS, Parameter.MODEM_TIMESTAMP_S, 
    			  Parameter.MODEM_STEP, Parameter.MODEM_RETRY_CNT, Parameter.SYS_TOTAL_MODEM_RESETS
    			));
  			}
			break;
			
			case READ_POWER_STATUS:
				reqParamList.addAll(Arrays.asList(
  				Parameter.POWER_VOLTAGE_M_V, Parameter.POWER_DAC, Parameter.POWER_TEMP_0,
  				Parameter.POWER_BAT_VOLTAGE_M_V, Parameter.POWER_BAT_CURRENT_M_A,
  				Parameter.POWER_CURRENT_LIMIT_M_A
  			));
        if(MAIN.hasAC) reqParamList.add(Parameter.POWER_CURRENT_M_A);
        if(MAIN.hasAC) reqParamList.add(Parameter.POWER_TARGET_VDC_M_V);
      break;
			
			case READ_POWER_SETTINGS:
			case WRITE_POWER_SETTINGS:
				reqParamList.add(Parameter.POWER_MAX_CURRENT_M_A);
				reqParamList.add(Parameter.POWER_CT_CNT);
				// Eight temperature and current pairs give 16 entries after the count and the
				// maximum.
				for(int i=0;i<8; i++)
				{
					  reqParamList.add(Parameter.offset(Parameter.POWER_CT_0_TEMP_D_C, i));
					  reqParamList.add(Parameter.offset(Parameter.POWER_CT_0_CURRENT_M_A, i));
				}				
			break;
			
			case GET_SW_VER_SETTINGS:
				reqParamList.add(Parameter.SYS_FIRMWARE_REVISION);
				reqParamList.add(Parameter.DEVICE_NAME);
			break;
			
			case READ_VITIAL_SETTINGS:
			  reqParamList.addAll(Arrays.asList(
	 			Parameter.DEVICE_NAME, Parameter.DEVICE_ID, Parameter.SYS_FIRMWARE_REVISION,
		    Parameter.RTC_SEC, Parameter.TIMER_S, Parameter.PSWD_HASH_1,
        Parameter.MODEM_PHONE_ID, Parameter.POWER_VOLTAGE_M_V, Parameter.POWER_TEMP_0));
      reqParamList.addAll(Arrays.asList(
        Parameter.DB_NEXT_IDX, Parameter.DB_FREE_RECORD, Parameter.DB_START, Parameter.DB_END
      ));
        if(MAIN.hasAC) reqParamList.add(Parameter.POWER_CURRENT_M_A);  
    	break;
    	
    	// Unlisted ids keep only the read prefix, if any, plus the firmware revision added below.
    	default:break;
    }
    
    // Appended to every request, so each reply re-runs the version check in parseInputPacket. For
    // writes it stays only if it is not marked read-only.
    reqParamList.add(Parameter.SYS_FIRMWARE_REVISION);
    
    // List.remove(Object) drops only the first UNDEFINED_PARAM, if one is present.
    reqParamList.remove(Parameter.UNDEFINED_PARAM);
    
    // Must run before the count below, so that read-only entries are never sent in a write.
    if(write)removeReadOnlyParams();
    
    // Only WRITE_RTC sends the clock. Other writes drop the first RTC_SEC entry.
    if(write&&(getId()!=TaskId.WRITE_RTC)) reqParamList.remove(Parameter.RTC_SEC);
  	
  	totalParametersRequested=reqParamList.size();
  	
    XPrintF.xtprintfn(isTest(), H, Common.colorCyan, "Task %s: total parameters to transfer: %d", 
  		getId().name(), reqParamList.size());
    		
    // The pending list is a copy, so removing sent or received parameters leaves reqParamList
    // intact for createNewTask.
    pendingParamList = new ArrayList<Parameter>(reqParamList);
		sentPacket = buildOutPacket();
		addOutPacket(sentPacket);
  }
  
  private void removeReadOnlyParams()
  {
    // Matches are collected first and removed afterwards. Removing inside the for-each would throw
    // ConcurrentModificationException. removeAll drops every occurrence.
    List<Parameter> roList = new ArrayList<Parameter>();
    for(Parameter p: reqParamList)
      if(p.readOnly) roList.add(p);
    reqParamList.removeAll(roList);
   }
  
  private Packet buildOutPacket() 
  {
		// Counter used only to number packets in the log.
		totalPackets++;
		XPrintF.xtprintfn(isTest(), H,"ComParamTask.buildPacket(): id:%s #:%d paramCnt: %d",
			getId().getName(), totalPackets, pendingParamList.size()
		);
		// A fresh batch list replaces the previous one, so a write Ok removes only what this
		// packet carried.
		trxParamList = new ArrayList<Parameter>();
		int len=0;	
		for(Parameter p : pendingParamList) 
		{					
			XPrintF.xtprintf(isTest(), H, p.name()+"; " );
			// Writes stop when 16 plus the summed value lengths would pass Packet.MAX_LEN. For
			// example, with 4-byte values the fourth check is 16+12+4=32. Reads ignore length,
			// because len stays 0.
			if (write&&(16+len+p.length()>Packet.MAX_LEN)) break;
			// No packet carries more than 100 parameters in either direction.
			if (trxParamList.size()==100) break;
				trxParamList.add(p);
			if (write) len+=p.length();
		}
		XPrintF.xtprintfn(isTest(), H, "\nRequesting %s %d/%d parameters",
			(trxParamList.size()==pendingParamList.size()) ? "all" : "part",
			trxParamList.size(), pendingParamList.size());			
		// Writes send the values themselves, while reads send a query for the same parameters.
		return new Packet().buildParamPacket(write ? Packet.Type.ParamValues : Packet.Type.ParamQuery,
			trxParamList);								
	}
	    
  public void taskSuccess()
  {
    XPrintF.xtprintfn(isTest(), H, "%s TASK COMPLETED", getName());
    setState(State.RESP_OK);
  }
  
  public void taskFailed()
  {
	  XPrintF.xeprintfn(H+"%s TASK FAILED", getName());
	  setState(State.RESP_ERROR);
  }
  
  public void taskContinue()
  {	  
	  // Stores the new packet in sentPacket, so a decode-error dump shows the latest request, and
	  // then sends it.
	  addOutPacket(sentPacket = buildOutPacket());
	  sendNextPacket();
  }

  @Override
  public void parseInputPacket() 
  {
  	Packet inPacket=getLastInPacket();
	  Packet.Type type = inPacket.getType();
	  
    // Only parameter replies and Ok are handled here. Every other type goes to ComTask's handling.
    if(((type==Packet.Type.ParamValues)||
        (type==Packet.Type.ParamValuesPart)||
        (type==Packet.Type.Ok))){
    } else { super.parseInputPacket(); return;}
    
    
	  // Ok finishes a write batch. For a read, an Ok reply falls through to decoding.
	  if(write&&(type==Packet.Type.Ok))
	  {
	    // removeAll drops every occurrence of the sent parameters, including duplicates.
	    pendingParamList.removeAll(trxParamList);
	    if(pendingParamList.size()>0) taskContinue();
	    else taskSuccess();
	    return;
	  }
	  
	  List<Integer> raw = inPacket.raw;
	  // At least 13 bytes are needed so that the count byte at index 12 exists.
	  if (raw.size() < 13) 
	    throw new RuntimeException("Invalid param packet length");
	  // parameter count is read from offset 12
	  IntHolder oPos = new IntHolder(12); 
		// The same oPos holder is passed to every decode call below, so all of them share one read
		// position into raw.
		int paramCnt = BiteMatrix.get8(raw, oPos);
		XPrintF.xtprintfn(isTest(), H, "Decoding %d parameters from packet %s", paramCnt, inPacket.toString());
		List<Parameter> receivedParams = new ArrayList<Parameter>();
		for (int i = 0; i < paramCnt; i++) 
		{
			Parameter p = Parameter.loadFromBites(raw, oPos, isTest(), false);
			// Both the received and the sent packets are dumped as hex. The loop still stops at
			// the null check further down.
			if (p==null)
			{
				String errorData = "";
				for (Integer val : inPacket.raw)
					errorData += String.format("%02X ", val);
				XPrintF.xeprintfn("abnormal packet row data: " + errorData);

				String taskPacketData = "";
				for (Integer val : sentPacket.raw)
					taskPacketData += String.format("%02X ", val);
				XPrintF.xeprintfn("task packet row data: " + taskPacketData);
			}
			if(p==Parameter.SYS_FIRMWARE_REVISION) 
			{
				Settings.swRev=p.value;
				Settings.save();
				// A revision outside MIN_FW_VERSION to MAX_FW_VERSION shows an error dialog and
				// ends the process. The value has already been saved to Settings before this
				// check.
				if((p.value>MAIN.MAX_FW_VERSION)||(p.value<MAIN.MIN_FW_VERSION))
				{
				 	// Shows the revision as a two-decimal number, so 215 becomes "2.15". The comma
				 	// replace covers locales that format with a decimal comma.
				 	String ver=String.format("%.2f", p.value/100.0);
				 	ver=ver.replace(',','.');
				 	String name=Settings.deviceName;
				 	JOptionPane.showMessageDialog(MAIN.frame,
				 	  "<HTML><CENTER>"+
				 	  "Wersja terminala jest niezgodna z wersją oprogramownia nadajnika. <BR>"+
				 	  "Wersja oprogramowania podłączonego nadajnika to "+name+" o wersji firmware "+ver+"<BR>"+
				 	  "Proszę pobrać najnowszy terminal ze strony www.device-maker.example "+
				 	  "<BR>"+
				 	  "Terminal zostanie zamknięty."+
				 	  "</CENTER></HTML>",
				 	  "Zła wersja oprogramowania nadajnika",
				 	  JOptionPane.ERROR_MESSAGE);
				 	System.exit(0);
				}
			}
			// Every decoded DEVICE_NAME is passed to MAIN for checking.
			if(p==Parameter.DEVICE_NAME) 
			  MAIN.verifyDeviceName(p.valueToString());
			if (p != null) 
				receivedParams.add(p);
				else { if (isTest()) XPrintF.xeprintfn("\nParameter %d decode error",i); break; }		
		}
		
	  // A reply with no decodable parameter counts as a failure. The first failure logs attempt 2,
	  // and the fourth gives up.
	  if((receivedParams==null)||(receivedParams.size()==0)) 
	  {
	    XPrintF.xeprintfn("\nParameter task response error! "+super.getId());
	    retryCnt++;
			if(retryCnt>=4){XPrintF.xeprintfn(Common.colorRed,"\rFour failures, giving up.");taskFailed();return;}
			else XPrintF.xeprintfn(Common.colorRed,"\rRetrying, attempt %d", retryCnt+1);
			// The retry rebuilds from the unchanged pending list, so it asks again for the same
			// parameters.
			taskContinue();
	    return;
		}
		
		int packetParamCnt = receivedParams.size();
		totalParametersReceived += packetParamCnt;
		
		// remove(Object) takes out one entry per decoded copy. A parameter listed twice stays
		// pending until a second copy arrives.
		for(Parameter p: receivedParams)	
			pendingParamList.remove(p);
		
		int cnt=pendingParamList.size();
		XPrintF.xtprintfn(isTest(), H, "Received %d out of %d requested parameters, %d in this packet%s",
			totalParametersReceived, totalParametersRequested, packetParamCnt, 
			cnt>0 ? String.format(", waiting for %d more.",cnt):""
			);
		
		// Any remaining pending parameter triggers another packet. Only an empty list completes
		// the task.
		if(cnt>0) 
		  taskContinue();
		  else taskSuccess();
  }  
}
