/*
 * Sends bootloader and upgrade commands and interprets the replies for one task, chosen by its
 * TaskId. The constructor queues one out packet picked by the id. For UPGRADE_PAGE it instead lets
 * the upgrade info object held by MAIN build the packet. parseResponse reads the last in packet
 * and, for the bootloader ids, prints a BootRecord or BootRecordExt reply, also handing the
 * extended form to upgrade info. UPGRADE_PAGE replies go straight to upgrade info, and timeouts do
 * nothing.
 */
package ctrl.tasks;

import ctrl.MAIN;

import util.Common;
import util.XPrintF;

public class ComUpgradeTask extends ComTask {

  /**
   * Same value as UPGRADE_RESET_CMD, so ENTER_BOOTLOADER's extended form and RESET_UPGRADE send an
   * identical command word.
   */
  public static final long ENTER_BOOTLOADER_CMD = 1671080084L;   // boot command to jump into boot loader
  public static final long UPGRADE_RESET_CMD = 1671080084L;   // boot command to reset to boot loader 
  public static final long UPGRADE_INFO_CMD = 1671080083L;   // boot command to request upgrade info
  public static final long DEV_RESET_CMD = 0L;   // boot command

  final MAIN main;

  ////******************************************************************************************
  //// constructors

  public ComUpgradeTask(TaskId id) {
    super(id);
    // Set before the switch because the UPGRADE_PAGE case reads main.upgradeInfo.
    main = MAIN.get();

  // build our out packet
    switch(id) { 
      case TEST_U0: 
        // Each TEST_U case shown sends the extended command with a zero second argument; ids with
        // no case here, such as TEST_U1 and TEST_U2, fall to default and queue no packet.
        addOutPacket(Packet.buildBootloaderCommandExt(ENTER_BOOTLOADER_CMD, 0L));
        break;
      case TEST_U3: 
        addOutPacket(Packet.buildBootloaderCommandExt(ENTER_BOOTLOADER_CMD, 0L));
        break;
      case TEST_U4: 
        addOutPacket(Packet.buildBootloaderCommandExt(ENTER_BOOTLOADER_CMD, 0L));
        break;
      case TEST_U5: 
        addOutPacket(Packet.buildBootloaderCommandExt(ENTER_BOOTLOADER_CMD, 0L));
        break;
      case ENTER_BOOTLOADER: 
        // ENTER_BOOTLOADER and READ_BOOT_RECORD send this same literal through the plain builder,
        // not the extended one.
        addOutPacket(Packet.buildBootloaderCommand(-1412623820L));
        break;
      case EXIT_BOOTLOADER:
          XPrintF.xprintfn(Common.colorRed,"EXIT_BOOTLOADER_EXT");
          addOutPacket(Packet.buildBootloaderCommandExt(DEV_RESET_CMD, 0L));
          break;
      case READ_BOOT_RECORD:
        addOutPacket(Packet.buildBootloaderCommand(-1412623820L));
        break;
      case RESET_UPGRADE: 
        addOutPacket(Packet.buildBootloaderCommandExt(UPGRADE_RESET_CMD, 0L));
        break;
      case UPGRADE_INFO: 
        addOutPacket(Packet.buildBootloaderCommandExt(UPGRADE_INFO_CMD, 0L));
        break;
      case UPGRADE_PAGE: // upgrade info builds the packet
        // The task itself is passed so upgrade info can add its own out packet to it.
        main.upgradeInfo.buildTask(this);
        break;
      default:
        break;
    }
  }

    //******************************************************************************************
    //* parse response
    public void parseResponse() {
        // Only the most recent in packet is examined.
        Packet packet = getLastInPacket();
        Packet.Type pType = packet.getType();
        switch (getId()) {
            case TEST_U0:
            case TEST_U1:
            case TEST_U2:
            case TEST_U3:
            case TEST_U4:
            case TEST_U5:
            case ENTER_BOOTLOADER:
            case READ_BOOT_RECORD:
            case RESET_UPGRADE:
            case UPGRADE_INFO:
                if (pType == Packet.Type.BootRecord) {
                    // A BootRecord reply is shown as words 0 to 7, each as eight hex digits.
                    XPrintF.xprintfn(Common.colorGreen, "Boot record: %08x,%08x,%08x,%08x,%08x,%08x,%08x,%08x"
                            , packet.getWord(0), packet.getWord(1), packet.getWord(2), packet.getWord(3), packet.getWord(4), packet.getWord(5), packet.getWord(6), packet.getWord(7)
                    );
                }
                else if(pType == Packet.Type.BootRecordExt) {
                    XPrintF.xprintfn(Common.colorRed,"\nPARSE BootRecordExt\n");
                    // Parsed before printing; the print then groups words 0 to 7 as A, 8 to 10 as
                    // B and 11 to 13 as C.
                    main.upgradeInfo.parseBootrecExt(packet);
                    XPrintF.xprintfn(Common.colorGreen, "Boot record A:%08x,%08x,%08x,%08x,%08x,%08x,%08x,%08x B:%08x,%08x,%08x C:%08x,%08x,%08x"
                            , packet.getWord(0), packet.getWord(1), packet.getWord(2), packet.getWord(3), packet.getWord(4), packet.getWord(5), packet.getWord(6), packet.getWord(7)
                            , packet.getWord(8),packet.getWord(9), packet.getWord(10), packet.getWord(11), packet.getWord(12), packet.getWord(13)

                    );

                }
                else {
                    // Any other packet type is only reported; nothing else changes.
                    XPrintF.xprintfn(Common.colorRed,"Unrecognized response!");
                }
                break;

            case UPGRADE_PAGE: // pass response to upgrade info
                if (main.upgradeInfo != null)
                    main.upgradeInfo.parseResponse(packet);
                break;
            default:
                break;
        }
    }

  //******************************************************************************************
  //* processTimeout
  @Override
  public void processTimeout() {
  }
}
