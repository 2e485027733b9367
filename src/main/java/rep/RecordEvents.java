package rep;

public enum RecordEvents {
    // Modem reset reasons
    MODEM_RST_UNKNOWN(0x0000,"Powód nieznany"),                                      // Unknown reason
    MODEM_RST_COMMAND(0x0001,"Reset z terminala"),                                        // User command
    MODEM_RST_REG_Q_RETRY_LIMIT(0x0002,"Modem nie zarejestrował się do sieci"),	                  // Registration failure
    MODEM_RST_STATUS_Q_RETRY_LIMIT(0x0003,"Brak połączenia GPRS"),	                  // Status failure
    MODEM_RST_OPER_Q_RETRY_LIMIT(0x0004,"Nieprawidłowa weryfikacja operatora sieci"),	                  // Operator failure
    MODEM_RST_COM_ERR_RETRY_LIMIT(0x0005,"Error lub timeout w czasie łączenia"),	                  // Error or timeout while connecting
    MODEM_RST_CSEQ_COM_ERR_RETRY_LIMIT(0x0006,"Błąd komunikacji modemu"),	          // CSEQ failure
    MODEM_RST_NO_CON_TIMEOUT(0x0007,"Brak połączenia z siecią"),	                          // No connection for a long time
    MODEM_RST_CTRL_CON_FAIL_TIMEOUT(0x0008,"Brak komunikacji z serwerem"),	                  // Control connection failed too long
    MODEM_RST_READY_TO_SEND_SMS_TIMEOUT(0x0009,"Modem nie jest gotowy do wysyłki SMS"),	                      // Modem not ready to send SMS after long time
    MODEM_RST_SETTINGS_CHANGED(0x000A,"Reset modemu po zmianie ustawień z terminala"),                     // Reset after a change to settings done by user
    MODEM_RST_SETTINGS_CHANGED_DELAYED(0x000B, "Reset modemu po zmianie " +
    		"parametrów zdalnie"),   // Reset after a change to settings done remotely
    MODEM_RST_BATTERY_CURRENT_TEST(0x000C, "Reset modemu w trakcie testu poboru prądu");            // Reset during battery current test
    public int code;
    private String text;

    RecordEvents(int code, String text){
        this.code = code;
        this.text = text;
    }

    @Override
    public String toString(){
        return text;
    }
}
